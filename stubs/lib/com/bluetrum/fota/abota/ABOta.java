// Stand-in for the vendor OTA library class that OtaChannelHandler imports; no registry serves it.
// A plain firmware sender: the image goes out in chunks through SendCallback, one chunk per nextRun(), with
// the status codes OtaChannelHandler maps (0 ready, 1 start, 2 updating, 5 success, 6 wait finish, 7 fail)
// and the percentage as the second argument of onStatusChanged. Device replies come in through handleData:
// 0x00 accepts (identification, or the installed image), 0x40 / 0x41 report a failure.
package com.bluetrum.fota.abota;

import java.util.Arrays;

public class ABOta {
    private static final int STATUS_READY = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_UPDATING = 2;
    private static final int STATUS_SUCCESS = 5;
    private static final int STATUS_WAIT_FINISH = 6;
    private static final int STATUS_FAIL = 7;
    private static final int CHUNK_SIZE = 128;
    /** The identification request: 'I' then the image length (4 bytes, little-endian). */
    private static final byte IDENTIFY = 'I';

    public interface EventListener {
        void onStatusChanged(int status, int errCode);

        void onReceiveVersion(int version);

        void onReceiveTwsInfo(boolean isTws, boolean isTwsConnected);

        void onReceiveChannel(boolean isLeft);
    }

    public interface SendCallback {
        void sendData(byte[] data);
    }

    /** Holds the identification switch, as the library's manager does. */
    static class BaseOtaManager {
        boolean needIdentification;

        public void setNeedIdentification(boolean needIdentification) {
            this.needIdentification = needIdentification;
        }
    }

    static class OtaManager extends BaseOtaManager {
    }

    private final OtaManager otaManager = new OtaManager();
    private EventListener eventListener;
    private SendCallback sendCallback;
    private byte[] otaData;
    private int offset;
    private int status = STATUS_READY;
    private int pendingRuns;
    private boolean running;

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void setSendCallback(SendCallback callback) {
        this.sendCallback = callback;
    }

    public void setOtaData(byte[] data) {
        this.otaData = data;
    }

    /** Without identification the library is ready at once; with it, after the device accepts the request. */
    public void prepareToUpdate() {
        offset = 0;
        setStatus(STATUS_START, 0);
        if (otaManager.needIdentification && otaData != null) {
            int n = otaData.length;
            sendCallback.sendData(new byte[]{IDENTIFY, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        } else {
            setStatus(otaData == null ? STATUS_FAIL : STATUS_READY, 0);
        }
    }

    public void startOTA() {
        offset = 0;
        setStatus(STATUS_UPDATING, 0);
        nextRun();
    }

    /** Sends the next chunk; a call made while a chunk is being sent is queued, so the send loop does not nest. */
    public void nextRun() {
        pendingRuns++;
        if (running) {
            return;
        }
        running = true;
        try {
            while (pendingRuns > 0 && status == STATUS_UPDATING) {
                pendingRuns--;
                if (offset >= otaData.length) {
                    setStatus(STATUS_WAIT_FINISH, 100);
                    break;
                }
                byte[] chunk = Arrays.copyOfRange(otaData, offset, Math.min(offset + CHUNK_SIZE, otaData.length));
                offset += chunk.length;
                setStatus(STATUS_UPDATING, (int) (offset * 100L / otaData.length));
                sendCallback.sendData(chunk);
            }
        } finally {
            pendingRuns = 0;
            running = false;
        }
    }

    public void handleData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        int code = data[0] & 0xFF;
        if (code == 0x40 || code == 0x41) {
            setStatus(STATUS_FAIL, code);
        } else if (code == 0x00 && status == STATUS_START) {
            setStatus(STATUS_READY, 0);
        } else if (code == 0x00 && status == STATUS_WAIT_FINISH) {
            setStatus(STATUS_SUCCESS, 100);
        }
    }

    private void setStatus(int newStatus, int errCode) {
        status = newStatus;
        if (eventListener != null) {
            eventListener.onStatusChanged(newStatus, errCode);
        }
    }
}
