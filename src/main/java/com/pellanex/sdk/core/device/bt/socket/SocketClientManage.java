/*
 * Runs a dedicated looper thread whose handler takes socket-related messages by their what code,
 * logs a label for each code from 0x00 to 0x0E, and ignores other codes. getInstance lazily
 * creates one shared instance. The constructor starts the looper thread and blocks on a one-count
 * latch until that thread has assigned mSocketHandle. After that, callers post messages to the
 * handler, and the looper thread handles them one at a time in queue order.
 */
package com.pellanex.sdk.core.device.bt.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pellanex.sdk.utils.SobLog;

import java.net.Socket;
import java.util.concurrent.CountDownLatch;

public class SocketClientManage {
    public static String TAG = "--SocketClientManage--";

    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that sees a
     * non-null value also sees a fully constructed instance.
     */
    public static volatile SocketClientManage sInstance = null;

    public SocketLooperThread mSocketLooperThread;

    public Handler mSocketHandle;

    /**
     * Counted down exactly once, by the looper thread after it assigns mSocketHandle; the
     * constructor waits on it.
     */
    private final CountDownLatch mHandlerReady = new CountDownLatch(1);



    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both passed the first check from each constructing an instance.
     */
    static public SocketClientManage getInstance() {
        if (sInstance == null) {
            synchronized (SocketClientManage.class) {
                if (sInstance == null) {
                    sInstance = new SocketClientManage();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each construction starts a new looper thread and waits until that thread has created
     * mSocketHandle, so a message sent right after construction finds the handler.
     */
    public SocketClientManage() {
        SobLog.d(TAG,"-----SocketClientManage-----init----"+ mSocketLooperThread);
        // The field has no initializer, so in a new instance this check always passes and a thread
        // is started.
        if(mSocketLooperThread == null) {
            mSocketLooperThread = new SocketLooperThread();
            mSocketLooperThread.start();
        }
        boolean interrupted = false;
        // Interruption does not end the wait, because returning early would leave mSocketHandle
        // unset. The interrupt is remembered and the thread's interrupt status is restored
        // afterwards, so the caller can still see it.
        while (true) {
            try {
                mHandlerReady.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Socket socket = new Socket();
    }

    public class SocketLooperThread extends Thread {
        /**
         * Private, so only the enclosing class can create and start the thread.
         */
        private SocketLooperThread() {}

        @Override
        public void run() {
            // Must come before the Handler is created: the no-argument Handler constructor binds
            // to the current thread's looper and throws if that thread has none.
            Looper.prepare(); // 初始化一个消息队列

            // Assigned on the looper thread; the later countDown lets the waiting constructor see
            // the assignment.
            mSocketHandle = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    // Each known code only writes a log line; no socket work is done here.
                    switch (msg.what) {
                        case 0x00:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_SCOKET");
                            break;
                        case 0x01:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_BIND");
                            break;
                        case 0x02:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_GETSOCKETOPT");
                            break;
                        case 0x03:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_SETSOCKETOPT");
                            break;

                        case 0x04:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_CONNECT");
                            break;
                        case 0x05:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_RECV");
                            break;
                        case 0x06:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_RECVFROM");
                            break;
                        case 0x07:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_READ");
                            break;
                        case 0x08:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_SEND");
                            break;
                        case 0x09:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_SENDMSG");
                            break;
                        case 0x0A:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_WRITE");
                            break;
                        case 0x0B:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_SELECT");
                            break;
                        case 0x0C:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_FCNTL");
                            break;

                        case 0x0D:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_GETADDRINFO");
                            break;
                        case 0x0E:
                            SobLog.d(TAG, "收到Socket消息--MSG_SCOKET_GETHOSTBYNAME");
                            break;
                        default:
                            break;
                    }
                }
            };
            // Counted down before the loop starts, so messages posted in between wait in the queue
            // and are handled once Looper.loop runs.
            mHandlerReady.countDown();

            // Blocks for the life of the thread, dispatching queued messages to mSocketHandle.
            Looper.loop(); // 让消息队列工作起来
        }
    }

}
