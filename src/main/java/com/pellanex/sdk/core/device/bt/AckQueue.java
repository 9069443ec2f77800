/*
 * Resends acknowledgement frames one at a time from a first-in-first-out list on a looper thread
 * of its own. addAck queues a hex ack with its message id and starts a send cycle if the queue is
 * idle. The handler sends the head through BleMsgManager every 200 ms, then drops it after four
 * sends and moves to the next one. removeAck moves on early when the head's id matches. init must
 * have started the thread, which creates ackHandler, before addAck or removeAck post to it.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pellanex.sdk.business.BizIntLogUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.utils.SobLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AckQueue {
    public String TAG = "AckQueue";

    public static AckQueue instance;

    public AckLooperThread ackLooperThread;
    /**
     * Maps each queued ack string to its message id. A string queued twice keeps only the later
     * id, and the key is removed only when no copy is left in ackList.
     */
    public HashMap<String,Integer> ackMap = new HashMap<>();
    public Handler ackHandler;
    public ArrayList<String> ackList = new ArrayList<>();
    public final int MSG_SEND_ACK = 101;

    /**
     * Counts the sends of the current head and is reset to 0 whenever a new head starts.
     */
    public int sendNum = 0;
    /**
     * Stays true while a MSG_SEND_ACK cycle runs, so addAck posts a message only when the queue
     * was idle.
     */
    public boolean isSending = false;

    public static AckQueue getInstance() {
        if (instance == null) {
            instance = new AckQueue();
        }
        return instance;
    }

    public synchronized void clear() {
        SobLog.d(TAG,"clear--");
        ackMap.clear();
        ackList.clear();
        sendNum = 0;
        isSending = false;
        // The handler exists only after init's thread has run, so before that only the collections
        // and counters are reset.
        if(ackHandler == null){
            return;
        }
        ackHandler.removeMessages(MSG_SEND_ACK);
    }
    public synchronized void addAck(String ack,int id) {
       ackMap.put(ack,id);
        ackList.add(ack);
        SobLog.d(TAG,"addAck--" + isSending);
        if (!isSending){
            sendNum = 0;
            isSending = true;
                ackHandler.sendEmptyMessage(MSG_SEND_ACK);
        }
    }

    public synchronized void removeAck(int msgId){
        if (ackList.size() == 0) {
            SobLog.d(TAG,"ackList size 0");
            return;
        }
        BizIntLogUtils.log("removeAck--111--", msgId, TAG);
        //获取当前成功发送的队列头msgId，和即将移除的进行对比
        String ack = ackList.get(0);
        int existId = ackMap.get(ack);

        // Only the head can be acknowledged. An id that matches a later entry, or that arrives
        // while no cycle runs, changes nothing.
        if (existId == msgId && isSending) {
            BizIntLogUtils.log("removeAck--222--", msgId, TAG);
            // The pending 200 ms retry is cancelled first so the removed head is not sent again.
            ackHandler.removeMessages(MSG_SEND_ACK);
            ackList.remove(0);
            if (!ackList.contains(ack)) {
                ackMap.remove(ack);
            }
            sendNum = 0;
            if (ackList.size() > 0) {
                ackHandler.sendEmptyMessage(MSG_SEND_ACK);
            } else {
                isSending = false;
            }
        }
    }

    public void init() {
        if (ackLooperThread == null) {
            ackLooperThread = new AckLooperThread();
            ackLooperThread.start();
        }
    }

    public class AckLooperThread extends Thread{

        private AckLooperThread() {}

        @Override
        public void run() {
            Looper.prepare();
            ackHandler = new Handler(Looper.myLooper()){
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    synchronized (AckQueue.this) {
                    switch (msg.what){
                        case MSG_SEND_ACK:
                            if (ackMap == null) {
                                return;
                            }
                            SobLog.d(TAG,"MSG_SEND_ACK--" + sendNum);
                            // Example: the head is sent at 0, 200, 400 and 600 ms, with sendNum
                            // going from 1 to 4. The message at 800 ms sees 4 and drops the head,
                            // unless removeAck has already advanced the queue.
                            if (sendNum < 4) {
                                if (ackList.size() == 0) {
                                    sendNum = 0;
                                    isSending = false;
                                    ackHandler.removeMessages(MSG_SEND_ACK);
                                    return;
                                }
                                sendNum++;
                                String ack = ackList.get(0);
                                int messageId = ackMap.get(ack);
                                sendAck(ByteTools.hexToByteArr(ack),messageId);
                                ackHandler.sendEmptyMessageDelayed(MSG_SEND_ACK,200);
                            } else {
                                // All retries are used, so the head is discarded without an answer
                                // and the next entry starts at once.
                                String head = ackList.remove(0);
                                if (!ackList.contains(head)) {
                                    ackMap.remove(head);
                                }
                                sendNum = 0;
                                if (ackList.size() > 0) {
                                    ackHandler.sendEmptyMessage(MSG_SEND_ACK);
                                } else {
                                    isSending = false;
                                    ackHandler.removeMessages(MSG_SEND_ACK);
                                }

                            }
                            break;
                        default:
                            break;
                    }
                    }
                }
            };

            Looper.loop();
        }
    }
    public final void sendAck(byte[] ackFlag,int msgId){
        SobLog.d(TAG,"sendAck--sendAck--");
        // The hex ack is decoded and sent unencrypted with command value 255 and the message id it
        // was queued with.
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(255,
                msgId,ackFlag);
    }

}
