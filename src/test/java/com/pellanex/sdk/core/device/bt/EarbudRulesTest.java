package com.pellanex.sdk.core.device.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixbera.host.EarbudMessages;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.model.Content;
import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.core.feed.model.TagListResponse;
import com.pellanex.sdk.core.feed.model.TextTagState;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.core.feed.utils.CRC16Util;
import com.pellanex.sdk.core.feed.utils.ImageConverter;
import com.pellanex.sdk.core.feed.utils.TextBinConveter;
import com.pellanex.sdk.core.opus.BaseOpusEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The rules under the earbud jobs: gathering a split message and the acks for it, the CRC, the
 * TTS start and stop frames, the local feed state, and the sizes of the text and image files made
 * for the earbud.
 */
@RunWith(RobolectricTestRunner.class)
public class EarbudRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();
    private final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> uploads = new LinkedBlockingQueue<>();
    private final EarbudMessages earbud = new EarbudMessages("x", b -> kotlin.Unit.INSTANCE);
    private final byte[] json = "{\"sid\":\"GTD\",\"data\":\"{}\"}".getBytes(StandardCharsets.UTF_8);

    /** The message layer's singletons outlive a test, their looper threads do not. */
    @Before
    @After
    public void resetMessageLayer() {
        BleMsgManager.sInstance = null;
        BtMsgReceiverHandler.sInstance = null;
        MsgPackageManage.instance = null;
        AckQueue.instance = null;
    }

    @Test
    public void splitMessageIsGatheredInOrderAndAckedByFlags() throws Exception {
        BtMsgReceiverHandler handler = startMessageLayer();

        // A sid message of 25 bytes from the earbud, 10 a packet; packet 1 is late.
        List<byte[]> packets = earbud.frames(65, 0x30, json);
        assertEquals(3, packets.size());
        handler.onReceiverData(packets.get(0));
        handler.onReceiverData(packets.get(2));
        // The last packet brings the ack: cmd 0x41, group 0, flags 0b101 (bit i = packet i); the
        // earbud confirms it (group 0x11) and sends packet 1 again.
        assertEquals("FF41000005", sent.poll(5, TimeUnit.SECONDS));
        handler.onReceiverData(earbud.frames(255, 0x30, new byte[]{0x41, 0x11, 0}).get(0));
        handler.onReceiverData(packets.get(1));
        assertEquals("FF41000007", next(sent, "FF41000007", 100));
        assertArrayEquals(json, uploads.poll(5, TimeUnit.SECONDS));
        // Unconfirmed, an ack goes again (200 ms on), until the earbud confirms it.
        assertEquals("FF41000007", next(sent, "FF41000007", 100));
        handler.onReceiverData(earbud.frames(255, 0x30, new byte[]{0x41, 0x11, 0}).get(0));
        Thread.sleep(100);
        sent.clear();
        assertEquals(null, next(sent, "FF41000007", 12));

        // The CRC of every frame and file is CRC-16/MODBUS, as the earbud's (check value 0x4B37).
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x4B37, CRC16Util.calculate(check));
        assertEquals(0x4B37, EarbudMessages.Companion.crc16(check));
    }

    @Test
    public void splitMessageAcksTheFramesThatCameAndTakesARepeatOnce() throws Exception {
        BtMsgReceiverHandler handler = startMessageLayer();
        // Packets 1 and 2 come first: the ack names packet 0 as missing (flags 0b110).
        List<byte[]> packets = earbud.frames(65, 0x30, json);
        handler.onReceiverData(packets.get(1));
        handler.onReceiverData(packets.get(2));
        assertEquals("FF41000006", next(sent, "FF41000006", 100));
        // Packet 0 twice (0, 1, 0, 2): the message is still the one sent.
        List<byte[]> again = earbud.frames(65, 0x31, json);
        for (int seq : new int[]{0, 1, 0, 2}) {
            handler.onReceiverData(again.get(seq));
        }
        assertArrayEquals(json, uploads.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void twoAcksAlikeLeaveTheAcksAfterThemGoing() throws Exception {
        BtMsgReceiverHandler handler = startMessageLayer();
        // Two whole messages ack alike (FF41000007); neither is confirmed, so each goes 4 times.
        for (int id : new int[]{0x30, 0x31}) {
            earbud.frames(65, id, json).forEach(handler::onReceiverData);
            assertArrayEquals(json, uploads.poll(5, TimeUnit.SECONDS));
        }
        List<byte[]> third = earbud.frames(65, 0x32, json);
        handler.onReceiverData(third.get(0));
        handler.onReceiverData(third.get(2));
        assertEquals("FF41000005", next(sent, "FF41000005", 100));
    }

    @Test
    public void ttsToTheEarbudStartsAndStopsWithItsCodes() throws Exception {
        BtMsgReceiverHandler handler = startMessageLayer();
        TtsBtDataManager.instance = null;
        StarBurstSdk.getInstance().mContext = context;
        // The app hands in its Opus encoder; the frames here need none of its output.
        StarBurstSdk.getInstance().setOpusEncoder(new BaseOpusEncoder() {
        });
        TtsBtDataManager tts = TtsBtDataManager.getInstance();
        // The first audio starts TTS on the earbud (0x30); a stop from the app sends 0x36.
        tts.enqueuePcmData(new byte[640], false);
        assertEquals("4B30", next(sent, "4B30", 20));
        tts.stopTts();
        assertEquals("4B36", next(sent, "4B36", 20));
        // The earbud's own stop (0x36) is answered 0x37, no error.
        handler.onReceiverData(earbud.frames(75, 0x40, new byte[]{0x36}).get(0));
        assertEquals("4B3700", next(sent, "4B3700", 20));
    }

    @Test
    public void localFeedStateKeepsReadingAcrossStartsAndResetsTextTagsOnResync() throws Exception {
        StarBurstSdk.getInstance().mContext = context;
        FeedManager feed = new FeedManager(context);
        feed.updateLocalTags(tags("{'type':'news','tags':[{'tagId':'n1','count':30},{'tagId':'n2','count':5}]},"
                + "{'type':'wallpaper','tags':[{'tagId':'w1','count':3}]}"));
        TextTagState n1 = feed.mLocalState.getNewsTagStates().get(0);
        feed.updateTextTagReadState(n1, 4);
        feed.mLocalState.getWallpaperTagStates().get(0).markContentRead("w1-1");
        feed.saveLocalState();
        File state = new File(feed.getLocalStateFilePath());
        for (int i = 0; i < 500 && !state.exists(); i++) {
            Thread.sleep(10);
        }

        // A new start reads the state back; a resync drops n2, adds n3, restarts n1, keeps w1's reading.
        FeedManager again = new FeedManager(context);
        assertEquals(4, again.mLocalState.getNewsTagStates().get(0).getReadCount());
        again.updateLocalTags(tags("{'type':'news','tags':[{'tagId':'n1','count':40},{'tagId':'n3','count':9}]},"
                + "{'type':'wallpaper','tags':[{'tagId':'w1','count':3}]}"));
        assertEquals("n1 0 40, n3 0 9", again.mLocalState.getNewsTagStates().stream()
                .map(t -> t.getTag().getTagId() + " " + t.getReadCount() + " " + t.getTotalCount()).collect(Collectors.joining(", ")));
        assertEquals(1, again.mLocalState.getWallpaperTagStates().get(0).getReadCount());
    }

    @Test
    public void textAndImageFilesHaveTheirSizes() throws Exception {
        // Text bin: 15-byte header, 8 bytes of index per item, each record (6 ints, its strings,
        // a 2-byte CRC), a 4-byte CRC of all before.
        List<ContentWithTag> items = Arrays.asList(item("a1", "Title", "Body text"), item("b22", "标题", "正文"));
        byte[] bin = TextBinConveter.convertToBinary(FeedManager.FILE_TYPE_INT_NEWS, items);
        int first = 24 + 2 + 7 + 2 + 5 + 9 + 2;
        int second = 24 + 2 + 7 + 3 + 6 + 6 + 2;
        assertEquals(15 + 16 + first + second + 4, bin.length);
        assertEquals("0F000000" + "01" + "02000000", ByteTools.byteArrToHex(Arrays.copyOf(bin, 9)));
        assertEquals(ByteTools.byteArrToHex(TextBinConveter.intToBytesLE(31)) + ByteTools.byteArrToHex(TextBinConveter.intToBytesLE(first)),
                ByteTools.byteArrToHex(Arrays.copyOfRange(bin, 15, 23)));
        assertArrayEquals(TextBinConveter.intToBytesLE(CRC16Util.calculate(Arrays.copyOf(bin, bin.length - 4))),
                Arrays.copyOfRange(bin, bin.length - 4, bin.length));

        // Image bin: a 4-byte header (height << 21 | width << 10 | 0x12) and 2 bytes a pixel.
        File png = tmp.newFile("in.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        File out = new File(tmp.getRoot(), "out.bin");
        ImageConverter.convertRgb565WithHeader(png.getPath(), out.getPath(), 32, 24);
        byte[] image = Files.readAllBytes(out.toPath());
        assertEquals(4 + 32 * 24 * 2, image.length);
        assertArrayEquals(TextBinConveter.intToBytesLE(24 << 21 | 32 << 10 | 0x12), Arrays.copyOf(image, 4));
    }

    /** The message layer sending to sent (cmd and data of each frame), gathering to uploads, the earbud framing 10 bytes a packet. */
    private BtMsgReceiverHandler startMessageLayer() throws InterruptedException {
        BleMsgManager.getInstance().init(new IBtMsgCallback() {
            @Override
            public void setReceivedCallBack(IBtReceiverCallback callBack) {
            }

            @Override
            public void toSend(byte[] data) {
                sent.add(ByteTools.byteArrToHex(Arrays.copyOfRange(data, 7, data.length - 2)));
            }
        });
        BleMsgManager.getInstance().setMsgInterval(0);
        AckQueue.getInstance().init();
        BtMsgReceiverHandler handler = BtMsgReceiverHandler.getInstance();
        handler.init(uploads::add);
        for (int i = 0; i < 500 && (handler.mDataHandler == null || MsgPackageManage.getInstance().mPkgHandler == null); i++) {
            Thread.sleep(10);
        }
        earbud.setMtu(20);
        return handler;
    }

    /**
     * The next packet sent that is want (repeats of an earlier ack are passed over); the clock of
     * the SDK's delayed messages moves with the main looper.
     */
    private static String next(BlockingQueue<String> sent, String want, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String s = sent.poll(50, TimeUnit.MILLISECONDS);
            if (want.equals(s)) {
                return s;
            }
        }
        return null;
    }

    private TagListResponse tags(String groups) {
        TagListResponse response = gson.fromJson("{'code':200,'results':[" + groups + "]}", TagListResponse.class);
        assertNotNull(response.getResults());
        return response;
    }

    private ContentWithTag item(String id, String title, String content) {
        Content c = gson.fromJson("{'id':'" + id + "','title':'" + title + "','content':'" + content + "'}", Content.class);
        return new ContentWithTag(c, "t1", "tag one");
    }
}
