/*
 * Runs the jobs that use the cloud's websockets through the SDK entry point: voice chat, image
 * voice chat, voice clone, streaming translation, stop handling and a raw ASR session. Before each
 * test, singleton instances are cleared, AppRecorder is installed as the SDK's recorder and a
 * fresh BLE message manager records every outgoing packet as hex. After each test, the speech
 * settings that streamingTranslation changes are put back. The tests act as microphone and speech
 * detector through the recorder's vadStateChange and fireAudioData. They read results from ChatLog
 * or AsrLog, which record callbacks as text and sum audio sizes.
 */
package com.pellanex.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.IMultiModalChatManager;
import com.pellanex.sdk.api.ISpeechProcessingCallback;
import com.pellanex.sdk.api.IVoiceChatCallback;
import com.pellanex.sdk.api.IVoiceChatManager;
import com.pellanex.sdk.api.IVoiceCloneCallback;
import com.pellanex.sdk.api.IVoiceCloneManager;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.clone.VoiceCloneWs;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed;
import com.pellanex.sdk.core.model.VoiceChatIntent;
import com.pellanex.sdk.core.multimodal.MultiModalChatWs;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.core.voicechat.VoiceChatWs;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.VcSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The jobs that run over the cloud's websockets, through the SDK's entry: voice chat, image
 * voice chat, voice clone and streaming translation. The app supplies the recorder (as the plugin
 * does); the test plays its microphone and its speech detection.
 */
public class WebSocketJobsTest extends CloudTestBase {
    /**
     * One recorder is used throughout. Its recording flag shows whether the SDK has stopped it.
     */
    private final AppRecorder rec = new AppRecorder();
    /**
     * Every packet written to the earbud, as uppercase hex, so tests can search it for a command.
     */
    private final List<String> ble = new CopyOnWriteArrayList<>();

    @Before
    public void freshSockets() throws Exception {
        // Static instances are cleared before each test so no socket or state carries over; fields
        // that are not accessible are cleared through reflection.
        VoiceChatWs.instance = null;
        VoiceCloneWs.instance = null;
        VoiceChatBtDataManager.instance = null;
        for (Class<?> c : new Class<?>[]{VoiceChatManager.class, MultiModalChatManager.class, MultiModalChatWs.class, VoiceCloneManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        StarBurstSdk.getInstance().setAudioRecorder(rec);
        // The message manager is rebuilt around a sender that only logs. With a zero interval set,
        // packets reach the log without delay between sends.
        BleMsgManager.sInstance = null;
        BleMsgManager.getInstance().init(new IBtMsgCallback() {
            @Override
            public void setReceivedCallBack(IBtReceiverCallback callBack) {
            }

            @Override
            public void toSend(byte[] data) {
                ble.add(hex(data));
            }
        });
        BleMsgManager.getInstance().setMsgInterval(0);
    }

    @After
    public void plainAsr() {
        // SpeechProcessingManager is not among the cleared instances, so its speaker separation
        // and 24 kHz TTS rate would otherwise carry over into later tests.
        api.getSpeechProcessingManager().enableSpeakerSeparate(false);
        api.getSpeechProcessingManager().setTtsSampleRate(16000);
    }

    @Test
    public void voiceChat() {
        IVoiceChatManager chat = api.getVoiceChatManager();
        ChatLog log = new ChatLog();
        chat.setVoiceChatCallback(log);
        List<VcSpeaker> speakers = new CopyOnWriteArrayList<>();
        // The list arrives asynchronously. Its first voice is "tone_low", and the second is used
        // for the chat.
        chat.getVcSpeakerList(speakers::addAll);
        await(() -> !speakers.isEmpty());
        assertEquals("tone_low", speakers.get(0).getId());
        chat.setVcSpeaker(speakers.get(1));
        chat.setTtsSpeed(2.0f);

        // A spoken turn: speech starts, three frames, silence; the reply is spoken at speed 2.
        chat.startVoiceChat();
        // Speech starts, three 640-byte frames (1920 bytes) follow, and the end of speech closes
        // the turn.
        rec.vadStateChange(true);
        for (int i = 0; i < 3; i++) {
            rec.fireAudioData(new byte[640]);
        }
        rec.vadStateChange(false);
        // An empty speech chunk marks the end of a dialog's audio, as ChatLog.onSpeech records.
        await(() -> log.spoken.contains(1));
        String heard = "heard 3 packets / 1920 bytes";
        // After the first frame, an interim result covers just 640 bytes.
        assertTrue(log.events.toString(), log.events.contains("asr 1 false heard 1 packets / 640 bytes"));
        assertTrue(log.events.contains("asr 1 true " + heard));
        assertTrue(log.events.contains("response 1 true You said: " + heard));
        assertTrue(log.events.contains("rate 1 16000"));
        assertTrue(log.events.contains("file"));
        // At speed 2 each character takes 1600 bytes. "You said: heard 3 packets / 1920 bytes" is
        // 38 characters, so 60800 bytes.
        assertEquals(("You said: " + heard).length() * 1600, log.speech(1));

        // The earbud hears when the reply plays (cmd 74: 8 = start, 10 = end, dialog id LE);
        // ten seconds after playback ends the chat is over and the recorder stops.
        chat.audioPlayStart();
        // The dialog id is read from the BLE manager so the packets below can be matched against
        // it.
        int dialog = VoiceChatBtDataManager.getInstance().getVcDialogId();
        chat.getBluetoothDeviceHandler().syncPlayTtsToDevice(dialog);
        chat.getBluetoothDeviceHandler().syncStopPlayTtsToDevice(dialog);
        chat.audioPlayEnd();
        // Packets are matched as substrings because each carries framing around the payload. The
        // wait covers both the end-of-play packet (0x0A) and the recorder stopping once the chat
        // is over.
        await(() -> !rec.recording && ble.stream().anyMatch(p -> p.contains("4A0A00" + hex(new byte[]{(byte) dialog, 0, 0, 0}))));
        assertTrue(ble.stream().anyMatch(p -> p.contains("4A0800" + hex(new byte[]{(byte) dialog, 0, 0, 0}))));
        assertTrue(log.events.contains("state 1 over"));

        // Interrupted, then a turn by text: its reply is spoken under the next dialog id.
        chat.interrupt();
        chat.requestByText("what time is it", true);
        await(() -> log.spoken.contains(2));
        assertTrue(log.events.contains("state 1 interrupt"));
        assertTrue(log.events.contains("response 2 true You said: what time is it"));
        // "You said: what time is it" is 25 characters, so 40000 bytes at speed 2.
        assertEquals("You said: what time is it".length() * 1600, log.speech(2));
        chat.stopVoiceChat();
        assertFalse(log.events.toString(), log.events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void imageVoiceChat() throws Exception {
        IMultiModalChatManager chat = api.getMultiModalChatManager();
        ChatLog log = new ChatLog();
        chat.setVoiceChatCallback(log);
        byte[] photo = jpeg(64, 48);
        byte[] snap = jpeg(32, 32);

        // A question about a photo, asked before the socket is open.
        chat.recognizeImageByText("what is this?", photo);
        await(() -> log.spoken.contains(1));
        String seen = "I see a jpeg image of 64x48 pixels, " + photo.length + " bytes; you asked: what is this?";
        assertTrue(log.events.toString(), log.events.contains("response 1 true " + seen));
        // At the default speed each character takes 3200 bytes, twice what speed 2 gives.
        assertEquals(seen.length() * 3200, log.speech(1));

        // A spoken question while a photo is taken: the turn's end waits for the photo.
        chat.startVoiceChat();
        rec.vadStateChange(true);
        rec.fireAudioData(new byte[640]);
        rec.fireAudioData(new byte[640]);
        // The photo is announced before speech ends and arrives after it. The reply must still
        // describe this 32x32 photo along with the 1280 bytes of speech.
        chat.prepareUploadImage();
        rec.vadStateChange(false);
        chat.fireImageData(snap);
        await(() -> log.spoken.contains(2));
        assertTrue(log.events.contains("asr 2 true heard 2 packets / 1280 bytes"));
        assertTrue(log.events.contains("response 2 true I see a jpeg image of 32x32 pixels, " + snap.length
                + " bytes; you asked: heard 2 packets / 1280 bytes"));
        // Ending playback of dialog 2 ends the chat, so the recorder is expected to stop.
        chat.audioPlayEnd(2);
        await(() -> !rec.recording);
        assertTrue(log.events.contains("state 2 over"));

        // A text request is a turn of its own.
        chat.requestByText("and now?");
        await(() -> log.spoken.contains(3));
        // The wait is followed by the same check, so a failure prints the events.
        await(() -> log.events.contains("response 3 true You said: and now?"));
        assertTrue(log.events.toString(), log.events.contains("response 3 true You said: and now?"));
        chat.stopVoiceChat();
        assertFalse(log.events.toString(), log.events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void voiceClone() {
        IVoiceCloneManager clone = api.getVoiceCloneManager();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        AtomicReference<VcSpeaker> made = new AtomicReference<>();
        clone.setVoiceCloneCallback(new IVoiceCloneCallback() {
            @Override
            public void onSuccess(VcSpeaker speaker) {
                made.set(speaker);
            }

            @Override
            public void onError(int code, String msg) {
                errors.add(code);
            }
        });
        // Without the text to read first, the clone is refused.
        clone.startVoiceClone();
        assertEquals(List.of(-1), errors);
        clone.stopVoiceClone();

        // Read the text aloud; the cloud processes it, and the new voice is offered for chat.
        assertTrue(clone.getVoiceCloneText().length() > 10);
        clone.startVoiceClone();
        // Audio is fed only once the clone socket reports open.
        await(() -> VoiceCloneWs.getInstance().isOpen);
        for (int i = 0; i < 5; i++) {
            rec.fireAudioData(new byte[3200]);
        }
        clone.stopVoiceClone();
        await(() -> made.get() != null);
        // The id is made from DN and a counter of 1, and the type is "clone".
        assertEquals("clone-" + DN + "-1", made.get().getId());
        assertEquals("clone", made.get().getType());
        List<VcSpeaker> speakers = new CopyOnWriteArrayList<>();
        // The SDK-wide voice list must now include the new clone voice.
        api.getVcSpeakerList(speakers::addAll);
        await(() -> !speakers.isEmpty());
        assertTrue(speakers.stream().anyMatch(s -> s.getId().equals(made.get().getId()) && "clone".equals(s.getType())));
        // The first refusal stays the only error.
        assertEquals(List.of(-1), errors);
    }

    @Test
    public void streamingTranslation() {
        SpeechProcessingManager speech = api.getSpeechProcessingManager();
        AsrLog log = new AsrLog();
        // The recorder is bound under id 7, and the same id is used to start and stop.
        speech.bindAudioRecorder(7, rec);
        speech.setTtsSampleRate(24000);
        speech.enableSpeakerSeparate(true);
        speech.startTranslateByAudio(7, LanguageType.ZH_CN, LanguageType.EN_US, true, TTsFormat.PCM, null, log);
        // 10 × 240 ms: the first sentence is definite after 2 s of audio, the rest at stop.
        for (int i = 0; i < 10; i++) {
            // Each 7680-byte frame is 240 ms at 16 kHz 16-bit. The ninth frame brings the total to
            // 69120 bytes (2160 ms), past 2 s, which makes the first sentence definite.
            rec.fireAudioData(new byte[7680]);
        }
        speech.stopRecoder(7);
        await(() -> log.events.contains("close"));
        String first = "heard 9 packets / 69120 bytes (2160 ms)";
        String second = "heard 10 packets / 76800 bytes (2400 ms)";
        assertTrue(log.events.toString(), log.events.containsAll(List.of("text 0 " + first, "text 1 " + second,
                "translation 0 [en-US] " + first, "translation 1 [en-US] " + second,
                "speaker 0 speaker_1 0-2160", "speaker 1 speaker_1 2160-2400", "last")));
        // At 24 kHz each character takes 4800 bytes. "[en-US] heard 9 packets / 69120 bytes (2160
        // ms)" is 47 characters, so 225600 bytes, and the second sentence has the same length.
        assertEquals(Map.of(0, ("[en-US] " + first).length() * 4800, 1, ("[en-US] " + second).length() * 4800), log.speech);
        // Every TTS chunk must arrive at the rate set above.
        assertTrue(log.rates.equals(Set.of(24000)));
    }

    @Test
    public void stopVoiceChatWhileFramesArrive() {
        // Stopped mid-turn while the microphone still delivers: the next frame does not keep it going.
        IVoiceChatManager chat = api.getVoiceChatManager();
        chat.startVoiceChat();
        rec.vadStateChange(true);
        rec.fireAudioData(new byte[640]);
        chat.stopVoiceChat();
        // A frame arrives after the stop; the pause lets any restart it caused show up in the
        // recording flag.
        rec.fireAudioData(new byte[640]);
        idle(100);
        assertFalse("voice chat still recording", rec.recording);

        IMultiModalChatManager image = api.getMultiModalChatManager();
        image.startVoiceChat();
        rec.vadStateChange(true);
        rec.fireAudioData(new byte[640]);
        image.stopVoiceChat();
        // The same check runs for image voice chat.
        rec.fireAudioData(new byte[640]);
        idle(100);
        assertFalse("image voice chat still recording", rec.recording);
    }

    @Test
    public void asrSessionEndsWhenStopped() {
        // A session on the asr socket that the caller stops: its end is still reported.
        AsrWsRequestFeed.instance = null;
        // The instance was cleared just above, so this builds a new feed, which needs init before
        // start.
        AsrWsRequestFeed feed = AsrWsRequestFeed.getInstance();
        feed.init(context);
        feed.start(false, "zh-CN", "zh-CN", false, "stream", "pcm", null, "raw", "raw", new IWsAsrCallback() {
            @Override
            public void onAsrResult(String json) {
            }

            @Override
            public void onEnd() {
                events.add("end");
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(int code, String msg) {
                events.add("error " + code + " " + msg);
            }
        });
        // Data is sent only once the socket is open. The stop then must produce exactly one "end"
        // and no error.
        await(() -> feed.isOpen);
        feed.data(new byte[3200]);
        feed.stop();
        assertEquals("end", awaitEvent("end"));
        assertEquals(List.of("end"), events);
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a black RGB image of the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase digits per byte, the same form as the "4A0A00" searches.
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    /** The app's own recorder: started and stopped by the SDK, fed and voice-detected by the test. */
    static final class AppRecorder extends BaseAudioRecorder {
        volatile boolean recording;

        @Override
        public void startRecording(IBaseAudioRecorder.RecorderStateListener listener) {
            // Marks recording and registers the SDK's listener before reporting the start, so the
            // listener hears it.
            recording = true;
            addRecorderStateListener(listener);
            notifyStarted("raw", "raw", 0, 0);
        }

        @Override
        public void stopRecording() {
            // The flag is cleared before the stop is reported, so a test waiting on it sees the
            // stop by then.
            recording = false;
            notifyStopped();
        }
    }

    static final class ChatLog implements IVoiceChatCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Maps dialog id to the total speech bytes summed over all of that dialog's chunks.
         */
        final Map<Integer, Integer> speech = new ConcurrentHashMap<>();
        /** dialogs whose speech has ended */
        final Set<Integer> spoken = ConcurrentHashMap.newKeySet();

        int speech(int dialogId) {
            return speech.getOrDefault(dialogId, 0);
        }

        @Override
        public void onOpen() {
        }

        @Override
        public void onStateChange(String msg) {
        }

        @Override
        public void onStateChange(int id, String msg) {
            events.add("state " + id + " " + msg);
        }

        @Override
        public void onAudioFileSave(String filePath) {
            events.add("file");
        }

        @Override
        public void onAsr(int id, boolean end, String text) {
            events.add("asr " + id + " " + end + " " + text);
        }

        @Override
        public void onResponse(int id, boolean last, String text) {
            events.add("response " + id + " " + last + " " + text);
        }

        @Override
        public void onIntent(VoiceChatIntent intent, int id, String text) {
        }

        @Override
        public void onTtsSampleRate(int id, int sampleRate) {
            events.add("rate " + id + " " + sampleRate);
        }

        @Override
        public void onSpeech(int index, int dialogId, int sampleRate, byte[] pcm) {
            // An empty chunk is the end marker for that dialog, and it adds zero to the total.
            if (pcm.length == 0) {
                spoken.add(dialogId);
            }
            speech.merge(dialogId, pcm.length, Integer::sum);
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + code + " " + message);
        }
    }

    static final class AsrLog implements ISpeechProcessingCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        final Map<Integer, Integer> speech = new ConcurrentHashMap<>();
        final Set<Integer> rates = ConcurrentHashMap.newKeySet();

        @Override
        public void onRecognizeText(AsrRes res) {
            // Interim text is ignored, and definite text is logged with its sentence index.
            if (res.getDefinite()) {
                events.add("text " + res.getDefiniteIndex() + " " + res.getTextResult());
            }
        }

        @Override
        public void onTranslateText(AsrRes res) {
            if (res.getTranslateResult().isDefinite()) {
                events.add("translation " + res.getDefiniteIndex() + " " + res.getTranslateResult().getText());
            }
        }

        @Override
        public void onSpeakerResult(AsrRes res) {
            // One line per speaker piece, with its sentence index, speaker and time range in ms.
            for (AsrRes.SpeakerResultDTO s : res.getSpeakerResult()) {
                events.add("speaker " + s.getDefiniteIndex() + " " + s.getSpeakerId() + " " + s.getStartTime() + "-" + s.getEndTime());
            }
        }

        @Override
        public void onTtsResult(int index, byte[] pcm, int sampleRate, String bits) {
            // Audio bytes are summed per sentence index, and each sample rate seen is kept for the
            // rate check.
            speech.merge(index, pcm.length, Integer::sum);
            rates.add(sampleRate);
        }

        @Override
        public void onLastPackage() {
            events.add("last");
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onError(int code, String msg) {
            events.add("error " + code + " " + msg);
        }

        @Override
        public void onVoiceRecord(byte[] bytes) {
        }

        @Override
        public void onFileSaved(String path) {
        }

        @Override
        public void onStop(String message) {
        }
    }
}
