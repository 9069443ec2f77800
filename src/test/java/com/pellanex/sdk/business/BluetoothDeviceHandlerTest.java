/*
 * Drives the SDK's earbud recording controller against a scripted earbud that speaks the cmd-72
 * protocol. Setup routes the device manager's outgoing bytes into EarbudMessages, passes the
 * earbud's frames back to the receiver the SDK registered, and records every speech callback as a
 * text line in the shared events list. The single test runs three parts in a fixed order: a file
 * recording, a two-channel call recording and A2DP translation. Each part is started by the
 * handler, accepted by the earbud through accept, fed by stream and then stopped. nextPart fails
 * on any error line and clears events, so each part's checks see only that part's events.
 */
package com.pellanex.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixbera.host.EarbudMessages;
import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.api.ISpeechProcessingCallback;
import com.pellanex.sdk.api.ISpeechProcessingManager;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.asr.AsrRes;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * Earbud-mic recognition and translation started by the app (cmd 72): a plain recording saved to a
 * file, a two-channel call recording translated per channel, and A2DP translation. The earbud
 * stand-in accepts each start and streams 16 kHz PCM; results reach ISpeechProcessingCallback.
 */
public class BluetoothDeviceHandlerTest extends CloudTestBase {
    private EarbudMessages buds;
    /**
     * Set when the SDK calls setReceivedCallBack and read from the earbud's frame lambda, so it is
     * volatile; a frame sent before the SDK registers its callback would find it null.
     */
    private volatile IBtReceiverCallback receiver;
    /**
     * Maps channel to the total bytes of stereo TTS audio, summed over every chunk for that
     * channel, and is compared once at the end of the call part.
     */
    private final Map<Integer, Integer> stereoSpeech = new ConcurrentHashMap<>();

    @Before
    public void earbud() {
        // Each frame the earbud emits goes straight into the SDK's receiver; the lambda implements
        // a Kotlin function type, so it must return Unit.
        buds = new EarbudMessages(DN, frame -> {
            receiver.onReceicerData(frame);
            return Unit.INSTANCE;
        });
        // The SDK hands over its receiver and writes outgoing packets through this callback; each
        // write is given to the earbud to parse and answer.
        api.getDeviceManager().setBtMsgCallBack(new IBtMsgCallback() {
            @Override
            public void setReceivedCallBack(IBtReceiverCallback callBack) {
                receiver = callBack;
            }

            @Override
            public void toSend(byte[] data) {
                buds.onWrite(data);
            }
        });
        BleMsgManager.getInstance().setMsgInterval(0);
        BtMsgReceiverHandler.getInstance().init(null);
        // Frames that arrive before the receiver handler has built its data handler would have
        // nothing to process them, so setup waits for it.
        await(() -> BtMsgReceiverHandler.getInstance().mDataHandler != null);
        api.getDeviceManager().setOnDeviceRecordStateListener(new OnDeviceRecordStateListener() {
            @Override
            public void onStateChange(int state, int type) {
                events.add("state " + state + " type " + type);
            }

            @Override
            public void onError(int type, int code) {
                events.add("error type " + type + " code " + code);
            }
        });
        // Each call noted as "method args": a definite result as its text, audio as its size.
        api.getSpeechProcessingManager().setSpeechProcessingCallback((ISpeechProcessingCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ISpeechProcessingCallback.class}, (p, m, args) -> {
                    // Every ISpeechProcessingCallback method lands here, and the event is the
                    // method name followed by its arguments separated by spaces.
                    StringBuilder e = new StringBuilder(m.getName());
                    for (Object a : args != null ? args : new Object[0]) {
                        if (a instanceof AsrRes) {
                            AsrRes r = (AsrRes) a;
                            boolean translation = m.getName().contains("Translate");
                            // Interim results end the call with no event, so only final text is
                            // ever matched; methods with Translate in the name are judged by the
                            // translate result's own definite flag.
                            if (!(translation ? r.getTranslateResult().isDefinite() : r.getDefinite())) {
                                return null;
                            }
                            a = translation ? r.getTranslateResult().getText() : r.getTextResult();
                        } else if (a instanceof byte[]) {
                            // Audio is logged by its size, so a 160-byte packet shows up as
                            // "onVoiceRecord 160".
                            a = ((byte[]) a).length;
                        }
                        e.append(' ').append(a);
                    }
                    // Stereo TTS is summed per channel (args[0]) rather than logged, so the check
                    // does not depend on how the audio is split into chunks.
                    if (m.getName().equals("onStereoTtsResult")) {
                        stereoSpeech.merge((Integer) args[0], ((byte[]) args[2]).length, Integer::sum);
                    } else if (!m.getName().equals("onIntensityData")) {
                        events.add(e.toString());
                    }
                    return null;
                }));
    }

    @Test
    public void recordsAndTranslatesWhatTheEarbudHears() {
        ISpeechProcessingManager.IBluetoothDeviceController handler = api.getSpeechProcessingManager().getBluetoothDeviceHandler();

        // A recording kept in a file: the app starts and stops it; recognition only.
        File file = new File(context.getFilesDir(), "record.pcm");
        // The app sends start payload "0001", and nothing is recorded until accept answers it.
        handler.startDeviceRecorder(OnDeviceRecordStateListener.TYPE_RECORD, file.getAbsolutePath());
        accept("0001");
        // Three packets of 160 bytes come to 480 bytes, which is 15 ms at 16 kHz 16-bit. That 480
        // is also the expected length of the saved file.
        stream(3);
        handler.stopDeviceRecorder(OnDeviceRecordStateListener.TYPE_RECORD);
        awaitSent("0601");
        String mono = "heard 1 packets / 480 bytes (15 ms)";
        expect("onRecognizeText " + mono);
        assertEquals(480, file.length());
        assertTrue(events.contains("onFileSaved " + file.getAbsolutePath()));
        expect("onClose");

        // A call recording on two channels, each in its own languages with speech; the earbud ends it.
        nextPart();
        // Two channels with these languages: the expected events show channel 1 translated into
        // en-US and channel 2 into zh-CN.
        handler.setCallChannelCount(2);
        handler.setTranslateLanForChannels(LanguageType.ZH_CN, LanguageType.EN_US, LanguageType.EN_US, null);
        handler.startDeviceRecord(OnDeviceRecordStateListener.TYPE_CALL_RECORD, true, null, null, true,
                TTsFormat.PCM, TTsType.STREAM, 1.0f, null);
        accept("0002");
        // Six packets are 960 bytes, and each channel is expected to be heard as 480 bytes (15
        // ms).
        stream(6);
        // The earbud ends this one itself with MSG_STOP_SEND_AUDIO under message id 0x70, and the
        // app is expected to answer with "0500".
        buds.send(72, new byte[]{AsrBtDataManager.MSG_STOP_SEND_AUDIO}, 0x70);
        awaitSent("0500");
        String half = "heard 1 packets / 480 bytes (15 ms)";
        for (String e : List.of("onStereoRecognizeText 1 " + half, "onStereoRecognizeText 2 " + half,
                "onStereoTranslateText 1 [en-US] " + half, "onStereoTranslateText 2 [zh-CN] " + half)) {
            expect(e);
        }
        // One onClose is expected per channel, so the check waits for the second.
        await(() -> events.stream().filter("onClose"::equals).count() == 2);
        assertEquals(2, events.stream().filter("onClose"::equals).count());
        // The TTS size is the text length times 3200 bytes. For example, "[en-US] heard 1 packets
        // / 480 bytes (15 ms)" is 43 characters, giving 137600 bytes, and channel 2 has the same
        // length.
        assertEquals(Map.of(1, ("[en-US] " + half).length() * 3200, 2, ("[zh-CN] " + half).length() * 3200), stereoSpeech);

        // A2DP translation: the source language kept from the device setting, the target given.
        nextPart();
        // The device pair is set to en-US to zh-CN. Passing null as the source keeps en-US, while
        // ja-JP replaces the target.
        handler.setDeviceTranslateLanguage(LanguageType.EN_US, LanguageType.ZH_CN);
        handler.startA2DPTranslate(null, LanguageType.JA_JP);
        accept("0003");
        // Five packets come to 800 bytes, which is 25 ms at 16 kHz 16-bit.
        stream(5);
        handler.stopA2DPTranslate();
        awaitSent("0603");
        String music = "heard 1 packets / 800 bytes (25 ms)";
        expect("onTranslateText [ja-JP] " + music);
        expect("onClose");
        assertTrue(events.contains("onRecognizeText " + music));
        // Only the A2DP type (3) should report state, and only twice: started, then stopped.
        assertEquals(List.of("state 1 type 3", "state 2 type 3"), events.stream().filter(e -> e.startsWith("state")).toList());
        // Checks that the last part also raised no error.
        nextPart();
    }

    /** Nothing failed so far; the next part starts with no events. */
    private void nextPart() {
        // Both error sources count: the speech callback's onError and the record listener's
        // "error".
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("onError") || e.startsWith("error")));
        events.clear();
    }

    private void expect(String event) {
        // The failure message lists every event seen so far.
        assertNotNull(event + " not in " + events, awaitEvent(event));
    }

    /** Waits for the app's cmd-72 message with this payload and returns it. */
    private EarbudMessages.Message awaitSent(String hex) {
        // The wait does not return the message, so the list is searched again. If nothing matches,
        // the AssertionError lists everything the earbud received.
        await(() -> buds.getReceived().stream().anyMatch(m -> m.getCmd() == 72 && EarbudMessages.Companion.hex(m.getData()).equals(hex)));
        return buds.getReceived().stream().filter(m -> m.getCmd() == 72 && EarbudMessages.Companion.hex(m.getData()).equals(hex))
                .findFirst().orElseThrow(() -> new AssertionError(hex + " not sent; the earbud got " + buds.getReceived()));
    }

    /** The earbud takes the app's start and answers it (MSG_START_REP, 0 = accepted). */
    private void accept(String start) {
        // The reply reuses the start message's id, so the app can pair the answer with its
        // request.
        buds.send(72, new byte[]{AsrBtDataManager.MSG_START_REP, 0}, awaitSent(start).getMsgId());
        expect("state 1");
    }

    /** The earbud sends n packets of 160 bytes of audio; the app has them all on return. */
    private void stream(int n) {
        // The earlier count is taken first, so the wait below counts only this call's packets.
        long before = events.stream().filter("onVoiceRecord 160"::equals).count();
        for (int i = 0; i < n; i++) {
            // Byte 0 is the MSG_SEND_AUDIO type and the other 160 are silent audio, which is why
            // the app reports 160 rather than 161. Each packet gets its own message id, starting
            // at 0x60.
            byte[] audio = new byte[161];
            audio[0] = AsrBtDataManager.MSG_SEND_AUDIO;
            buds.send(72, audio, 0x60 + i);
        }
        await(() -> events.stream().filter("onVoiceRecord 160"::equals).count() == before + n);
    }
}
