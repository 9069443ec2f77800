package com.pellanex.sdk.core.device.bt.http;

import android.os.SystemClock;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.MsgPackageManage;
import com.pellanex.sdk.utils.SobLog;

/**
 * BLE throughput test that the device runs on cmd 127. The device uploads UP_LENGTH bytes as
 * dataType 1 (MsgPackageManage gathers them over several rounds); the app answers
 * [0x02, received length LE4, time in ms LE4]. Control messages are dataType 0: [0, 5] asks the
 * app for the download part (DOWN_LENGTH bytes as dataType 3), [0, 6, st1, st2] ends the
 * receive (st1) and send (st2) parts.
 */
public class StripWidthTestManage {
    public static String TAG = "StripWidthTestManage";

    public static final int UP_LENGTH = 10 * 1024;
    public static final int DOWN_LENGTH = 10 * 1024;

    public static volatile StripWidthTestManage sInstance;

    public StripWidthTest stripWidthTest;

    public static class StripWidthTest {
        public int upLenth = UP_LENGTH;
        public long startTime;

        public int getUpLenth() {
            return upLenth;
        }
    }

    public static StripWidthTestManage getInstance() {
        if (sInstance == null) {
            synchronized (StripWidthTestManage.class) {
                if (sInstance == null) {
                    sInstance = new StripWidthTestManage();
                }
            }
        }
        return sInstance;
    }

    public StripWidthTest getStripWidthTest() {
        return stripWidthTest;
    }

    public void startReciverData(int msgId) {
        SobLog.d(TAG, "startReciverData--" + msgId);
        if (stripWidthTest == null) {
            stripWidthTest = new StripWidthTest();
        }
        stripWidthTest.startTime = SystemClock.elapsedRealtime();
    }

    public void reciverData(int msgId, byte[] data) {
        long time = stripWidthTest == null ? 0 : SystemClock.elapsedRealtime() - stripWidthTest.startTime;
        SobLog.d(TAG, "reciverData--" + data.length + " bytes in " + time + " ms");
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(127, msgId, ByteTools.concatAll(new byte[]{0x02},
                ByteTools.little_intToByte(data.length, 4), ByteTools.little_intToByte((int) time, 4)));
    }

    public void next() {
        SobLog.d(TAG, "next--send " + DOWN_LENGTH);
        if (stripWidthTest == null) {
            stripWidthTest = new StripWidthTest();
        }
        stripWidthTest.startTime = SystemClock.elapsedRealtime();
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(127, 0x03, new byte[DOWN_LENGTH]);
    }

    /**
     * The device has the upload part done: drop what is still being gathered.
     */
    public void stopReceiver() {
        SobLog.d(TAG, "stopReceiver");
        MsgPackageManage.getInstance().stripWidthList = null;
    }

    public void stopSend() {
        if (stripWidthTest != null) {
            SobLog.d(TAG, "stopSend--" + (SystemClock.elapsedRealtime() - stripWidthTest.startTime) + " ms");
        }
    }

    public void closeStripWidth() {
        stopSend();
        stopReceiver();
        stripWidthTest = null;
    }
}
