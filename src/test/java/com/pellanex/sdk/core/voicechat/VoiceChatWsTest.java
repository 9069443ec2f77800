/*
 * Feeds JSON text straight to VoiceChatWs.handleMessage, with no socket, and records what reaches
 * the registered callback, the speaker list callback and the BLE manager. The first test walks
 * codes that give nothing, an error code, a message with no code, a reply, a speaker list and
 * sample rates kept per dialog. The second swaps the BleMsgManager singleton for a subclass that
 * catches text sent to the earbud and sets it back to null afterwards.
 */
package com.pellanex.sdk.core.voicechat;

import static org.junit.Assert.assertEquals;

import com.pellanex.sdk.api.IVoiceChatCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.model.VoiceChatIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How the chat socket's text messages are read, by their code and fields. */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatWsTest {

    @Test
    public void messagesByCode() {
        VoiceChatWs ws = new VoiceChatWs();
        // Only replies, sample rates and errors are recorded; the other callbacks are left empty.
        List<String> seen = new ArrayList<>();
        ws.addVoiceChatCallback(new IVoiceChatCallback() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onStateChange(String msg) {
            }

            @Override
            public void onAudioFileSave(String filePath) {
            }

            @Override
            public void onAsr(int id, boolean end, String text) {
            }

            @Override
            public void onResponse(int id, boolean last, String text) {
                seen.add("response " + id + " " + last + " " + text);
            }

            @Override
            public void onIntent(VoiceChatIntent intent, int id, String text) {
            }

            @Override
            public void onTtsSampleRate(int id, int sampleRate) {
                seen.add("rate " + id + " " + sampleRate);
            }

            @Override
            public void onSpeech(int index, int dialogId, int sampleRate, byte[] pcm) {
            }

            @Override
            public void onError(int code, String message) {
                seen.add("error " + code + " " + message);
            }
        });
        // Records the list size and first ID, so "speakers 1 v1" means one preset voice with ID
        // v1.
        ws.iSpeakerListCallback = list -> seen.add("speakers " + list.size() + " " + list.get(0).getId());

        // Codes 7999 and 20000 add nothing to seen, since the expected list starts with the 6400
        // error.
        ws.handleMessage("{\"code\":7999,\"msg\":\"shielded\"}");
        ws.handleMessage("{\"code\":20000,\"msg\":\"old version\"}");
        ws.handleMessage("{\"code\":6400,\"msg\":\"not recognised\"}");
        // With no code field the message is reported as onError -1002 "Received JSONException".
        ws.handleMessage("{\"msg\":\"no code\"}");
        // conversationFinish becomes the last flag of onResponse, and dialogId its id.
        ws.handleMessage("{\"code\":200,\"dialogId\":3,\"responseText\":\"hi\",\"conversationFinish\":true}");
        ws.handleMessage("{\"code\":200,\"speakerList\":[{\"id\":\"v1\",\"type\":\"preset\"}]}");
        // Sample rates are kept per dialog, for one request at a time.
        ws.handleMessage("{\"code\":600001,\"requestId\":\"r1\",\"dialogId\":3,\"playAudioSampleRate\":24000}");
        // Same request r1 for dialog 4, so dialog 3 keeps its 24000 entry, as the next line
        // checks.
        ws.handleMessage("{\"code\":600001,\"requestId\":\"r1\",\"dialogId\":4,\"playAudioSampleRate\":8000}");
        assertEquals(Integer.valueOf(24000), ws.sampleRateCache.get(3));
        // A new request r2 empties the cache before storing dialog 5, so only key 5 is left; every
        // 600001 message still reports its rate.
        ws.handleMessage("{\"code\":600001,\"requestId\":\"r2\",\"dialogId\":5,\"playAudioSampleRate\":16000}");

        assertEquals(List.of("error 6400 not recognised", "error -1002 Received JSONException", "response 3 true hi",
                "speakers 1 v1", "rate 3 24000", "rate 4 8000", "rate 5 16000"), seen);
        assertEquals(List.of(5), new ArrayList<>(ws.sampleRateCache.keySet()));
    }

    @Test
    public void replyTextToDeviceIsTheIncrement() {
        List<String> toDevice = new ArrayList<>();
        // The anonymous subclass overrides synchronizedMsgToDevice2 to catch only the text sent
        // on.
        BleMsgManager.sInstance = new BleMsgManager() {
            @Override
            public void synchronizedMsgToDevice2(int kind, int dialogId, int definiteIndex, boolean definite,
                                                 int index, int total, String text) {
                toDevice.add(text);
            }
        };
        try {
            // The earbud gets what each reply adds to the one before, even if that repeats earlier words.
            VoiceChatWs ws = new VoiceChatWs();
            ws.handleMessage("{\"code\":200,\"dialogId\":3,\"responseText\":\"Yes\",\"conversationFinish\":false}");
            // "Yes, Yes sir" starts with the earlier "Yes", so only the rest, ", Yes sir", goes to
            // the device.
            ws.handleMessage("{\"code\":200,\"dialogId\":3,\"responseText\":\"Yes, Yes sir\",\"conversationFinish\":true}");
            assertEquals(List.of("Yes", ", Yes sir"), toDevice);
        } finally {
            // Setting the singleton back to null keeps the capturing subclass out of other tests.
            BleMsgManager.sInstance = null;
        }
    }
}
