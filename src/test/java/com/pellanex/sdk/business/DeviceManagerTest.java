package com.pellanex.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.api.IDeviceManagerApi;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device manager over the earbud message layer, the earbud played by hand: the link is
 * initialised (cmd 79 0xF0, answered with the device info), and the earbud's record start and stop
 * on cmd 72 reach OnDeviceRecordStateListener.
 */
public class DeviceManagerTest extends CloudTestBase {
    private final List<String> sent = new CopyOnWriteArrayList<>();

    /** cmd and payload (dataType first) of each packet sent to the earbud, as hex. */
    private String awaitSent(String cmdAndData) {
        await(() -> sent.contains(cmdAndData));
        return sent.contains(cmdAndData) ? cmdAndData : sent.toString();
    }

    private void receive(int cmd, byte... data) {
        AiAgentSdk.getInstance().onReceicerData(BleMsgManager.getInstance().buildPackets(cmd, 9, data, 0, data.length, false)[0]);
    }

    @Test
    public void initialisesTheLinkAndReportsTheEarbudsRecordState() {
        IDeviceManagerApi device = api.getDeviceManager();
        BleMsgManager.getInstance().setMsgMtu(244);
        device.setBtMsgCallBack(new IBtMsgCallback() {
            @Override
            public void setReceivedCallBack(IBtReceiverCallback callBack) {
            }

            @Override
            public void toSend(byte[] data) {
                sent.add(ByteTools.byteArrToHex(Arrays.copyOfRange(data, 7, data.length - 2)));
            }
        });
        device.initBtHandler(new IOnBtInitStateListener() {
            @Override
            public void onSuccess() {
                events.add("init ok");
            }

            @Override
            public void onFail() {
                events.add("init failed");
            }
        });
        assertEquals("4FF0", awaitSent("4FF0"));

        // Device info: VID, subtype, product key, versions, flags, MTU 200, block, interval.
        byte[] info = new byte[27];
        System.arraycopy(PK.getBytes(), 0, info, 4, PK.length());
        info[20] = (byte) 200;
        receive(79, info);
        assertNotNull(awaitEvent("init ok"));
        assertEquals(200, BleMsgManager.getInstance().getMsgMtu());

        device.setOnDeviceRecordStateListener(new OnDeviceRecordStateListener() {
            @Override
            public void onStateChange(int state, int type) {
                events.add("state " + state + " type " + type);
            }

            @Override
            public void onError(int type, int code) {
                events.add("error type " + type + " code " + code);
            }
        });
        // Started and stopped on the earbud; each is answered.
        receive(72, (byte) 0, (byte) OnDeviceRecordStateListener.TYPE_RECORD);
        assertEquals("480100", awaitSent("480100"));
        receive(72, (byte) 6, (byte) OnDeviceRecordStateListener.TYPE_RECORD);
        assertEquals("480700", awaitSent("480700"));
        awaitEvent("state 2");

        // Started on the phone and refused by the earbud (code 3): error, then the end.
        api.getSpeechProcessingManager().getBluetoothDeviceHandler().startDeviceRecorder(OnDeviceRecordStateListener.TYPE_CALL_RECORD);
        assertEquals("480002", awaitSent("480002"));
        receive(72, (byte) 1, (byte) 3);
        awaitEvent("error");
        idle(200);
        assertEquals(List.of("init ok", "state 1 type 1", "state 2 type 1", "state 1 type 2", "error type 2 code 3", "state 2 type 2"), events);
    }
}
