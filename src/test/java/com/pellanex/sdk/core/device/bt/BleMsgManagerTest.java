/*
 * Plays the earbud against the SDK's Bluetooth message layer: packets the SDK sends are captured
 * in sent, and the earbud's replies are framed with the SDK's own buildPackets and fed in through
 * AiAgentSdk. setUp clears the four singletons and waits for the receiver handler's data handler
 * so every test starts fresh. One test checks how a message is split into packets and how packets
 * missing from an ack are resent. The other sends a file in rounds sized by the device memory and
 * checks progress, resend and finish.
 */
package com.pellanex.sdk.core.device.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.device.bt.callback.IFileSendProgressCallback;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.feed.utils.CRC16Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The earbud side is played by hand: packets the SDK hands to IBtMsgCallback.toSend are taken
 * from a queue, the earbud's answers go in through AiAgentSdk.onReceicerData.
 */
@RunWith(RobolectricTestRunner.class)
public class BleMsgManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every packet handed to toSend in send order; next() takes them one at a time.
     */
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private BleMsgManager manager;

    @Before
    public void setUp() throws Exception {
        // Nulling the singletons makes getInstance build new ones, so no packets or state carry
        // over between tests.
        BleMsgManager.sInstance = null;
        FileManage.sInstance = null;
        BtMsgReceiverHandler.sInstance = null;
        MsgPackageManage.instance = null;
        manager = BleMsgManager.getInstance();
        manager.init(new IBtMsgCallback() {
            @Override
            public void setReceivedCallBack(IBtReceiverCallback callBack) {
            }

            @Override
            public void toSend(byte[] data) {
                sent.add(data);
            }
        });
        // An interval of zero keeps sends from waiting between packets.
        manager.setMsgInterval(0);
        BtMsgReceiverHandler.getInstance().init(null);
        // Polls up to 500 times at 10 ms, about 5 seconds, until mDataHandler is set, before any
        // earbud frame is fed in.
        for (int i = 0; i < 500 && BtMsgReceiverHandler.getInstance().mDataHandler == null; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesMessagesAndResendsThePacketsTheAckNames() throws Exception {
        // The agent's IAliBt path: sid JSON on cmd 0x41, one packet, msgId 1.
        AiAgentSdk.getInstance().btVtransfersendData("{\"sid\":\"FGS\"}".getBytes(StandardCharsets.UTF_8));
        // Header, length, cmd 0x41, the JSON bytes, then the packet's 2-byte CRC.
        assertEquals("0100010000" + "0E00" + "41" + "7B22736964223A2246475322" + "7D" + "68AD", hex(next()));

        // 25 bytes of data at 10 per packet: three packets, msgSplit 1, frameTotal 2.
        manager.setMsgMtu(20);
        byte[] data = new byte[24];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        manager.sendRequestMsgNoEncryption(74, 0x0C, data);
        byte[][] packets = {next(), next(), next()};
        assertEquals("0101020200" + "0B00" + "4A", hex(Arrays.copyOf(packets[0], 8)));
        assertEquals("0101020201" + "0B00" + "4A", hex(Arrays.copyOf(packets[1], 8)));
        assertEquals("0101020202" + "0600" + "4A", hex(Arrays.copyOf(packets[2], 8)));
        assertEquals("0C000102030405060708", hex(Arrays.copyOfRange(packets[0], 8, 18)));
        assertEquals("090A0B0C0D0E0F101112", hex(Arrays.copyOfRange(packets[1], 8, 18)));
        assertEquals("1314151617", hex(Arrays.copyOfRange(packets[2], 8, 13)));
        assertArrayEquals(CRC16Util.toLittleEndianBytes(CRC16Util.calculate(Arrays.copyOf(packets[2], 13))),
                Arrays.copyOfRange(packets[2], 13, 15));

        // The earbud got packets 0 and 2: the ack is confirmed (group 0x11) and packet 1 goes again.
        receive(2, 255, 0x4A, 0x00, 0x00, 0x05);
        assertSent(frame(2, 255, 0x4A, 0x11, 0x00), packets[1]);
        // Flags 0x07 mark all three packets, so only the confirmation goes out.
        receive(2, 255, 0x4A, 0x00, 0x00, 0x07);
        assertSent(frame(2, 255, 0x4A, 0x11, 0x00));
        // No packet within 300 ms means nothing is resent after the full ack, and the split entry
        // for msgId 2 is gone.
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(manager.splitMsgMap.containsKey(2));
    }

    @Test
    public void sendsAFileInRoundsWithProgressAndResend() throws Exception {
        // MTU 30 gives 20 data bytes a packet, so the 40-byte device memory takes two packets in
        // the first round.
        manager.setMsgMtu(30);
        BleDeviceInfo deviceInfo = new BleDeviceInfo();
        deviceInfo.setDeviceMemory(40);
        BtMsgReceiverHandler.getInstance().bleDeviceInfo = deviceInfo;
        byte[] contents = new byte[45];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = (byte) (100 + i);
        }
        File file = tmp.newFile("note.txt");
        Files.write(file.toPath(), contents);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        FileManage fileManage = FileManage.getInstance();
        fileManage.setMsgTimeInterval(0);
        fileManage.setIFileSendProgressCallback(new IFileSendProgressCallback() {
            @Override
            public void onProgress(int percent) {
                events.add("progress " + percent);
            }

            @Override
            public void onFinish(int code) {
                events.add("finish " + code);
            }
        });

        fileManage.sendFileToDevice(file.getPath());
        byte[] info = next();
        // Byte 2 of the header is the msgId, as in the framing test; every later earbud reply for
        // this file uses it.
        int id = info[2] & 0xFF;
        // [0x00, type txt 0x20, size 45 LE4, CRC16 LE2, name length, name]
        assertEquals("0020" + "2D000000" + hex(CRC16Util.toLittleEndianBytes(CRC16Util.calculate(contents)))
                        + "08" + hex("note.txt".getBytes(StandardCharsets.UTF_8)),
                hex(Arrays.copyOfRange(info, 8, info.length - 2)));

        // Ready: the first round is the 40 bytes the device memory holds, two packets of 20.
        receive(id, 66, 0x01, 0x00);
        byte[] p0 = next();
        byte[] p1 = next();
        assertEquals("0101" + hex(new byte[]{(byte) id}) + "0100" + "1500" + "42", hex(Arrays.copyOf(p0, 8)));
        assertArrayEquals(Arrays.copyOfRange(contents, 20, 40), Arrays.copyOfRange(p1, 8, 28));

        receive(id, 255, 0x42, 0x00, 0x00, 0x01);
        assertSent(frame(id, 255, 0x42, 0x11, 0x00), p1);
        receive(id, 255, 0x42, 0x00, 0x00, 0x03);
        assertSent(frame(id, 255, 0x42, 0x11, 0x00));

        // The device holds 40 bytes and asks for the rest: one packet, still marked split.
        receive(id, 66, 0x03, 40, 0, 0, 0);
        assertEquals("progress 88", events.poll(5, TimeUnit.SECONDS));
        byte[] p2 = next();
        // The length 0x06 is the last 5 bytes plus the cmd byte.
        assertEquals("0101" + hex(new byte[]{(byte) id}) + "0000" + "0600" + "42", hex(Arrays.copyOf(p2, 8)));
        assertArrayEquals(Arrays.copyOfRange(contents, 40, 45), Arrays.copyOfRange(p2, 8, 13));
        receive(id, 255, 0x42, 0x00, 0x00, 0x01);
        assertEquals("progress 100", events.poll(5, TimeUnit.SECONDS));
        assertEquals("finish 0", events.poll(5, TimeUnit.SECONDS));
        // After finish code 0 the round's packets are dropped.
        assertNull(fileManage.roundPackets);
    }

    private byte[] next() throws InterruptedException {
        // Waits up to 5 seconds and fails with the message if the SDK sent nothing.
        byte[] packet = sent.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing sent to the earbud", packet);
        return packet;
    }

    /** The next packets are these, in any order (the file and message queues run apart). */
    private void assertSent(byte[]... expected) throws InterruptedException {
        // Sets ignore order and collapse duplicates; one packet is taken for each expected one.
        Set<String> want = new HashSet<>();
        Set<String> got = new HashSet<>();
        for (byte[] packet : expected) {
            want.add(hex(packet));
            got.add(hex(next()));
        }
        assertEquals(want, got);
    }

    /** A single packet from the earbud, in the layout checked by hand above. */
    private byte[] frame(int msgId, int cmd, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        // Uses the SDK's own framing unsplit and keeps the single packet, so the replies match
        // what the SDK parses.
        return manager.buildPackets(cmd, msgId, bytes, 0, bytes.length, false)[0];
    }

    private void receive(int msgId, int cmd, int... data) {
        AiAgentSdk.getInstance().onReceicerData(frame(msgId, cmd, data));
    }

    private static String hex(byte[] bytes) {
        return ByteTools.byteArrToHex(bytes);
    }
}
