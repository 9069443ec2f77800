package com.pellanex.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixbera.host.CloudHttp;
import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.api.ISplitRequestCallback;
import com.pellanex.sdk.api.ITextToSpeechCallback;
import com.pellanex.sdk.req.AsrSse;
import com.pellanex.sdk.req.LanguageType;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The text LLM jobs (SSE stream) and HTTP TTS through SpeechProcessingManager.
 */
public class SplitRequestTest extends CloudTestBase {

    private ISplitRequestCallback collect(String name) {
        return new ISplitRequestCallback() {
            @Override
            public void onResult(AsrSse result) {
                events.add(name + " result " + result.complete + " " + result.llmResponse);
            }

            @Override
            public void onClose() {
                events.add(name + " close");
            }

            @Override
            public void onError(int code, String msg) {
                events.add(name + " error " + code + " " + msg);
            }
        };
    }

    /** The deltas joined, checking that only the last one says complete. */
    private String merged(String name) {
        String prefix = name + " result ";
        List<String> results = events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
        // More than one piece is required, so a reply that arrives whole fails.
        assertTrue(results.toString(), results.size() > 1);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            // Only the last index expects "true". With three pieces, the heads read false, false,
            // true.
            String head = prefix + (i == results.size() - 1) + " ";
            assertTrue(results.get(i), results.get(i).startsWith(head));
            text.append(results.get(i).substring(head.length()));
        }
        return text.toString();
    }

    @Test
    public void summaryTravelInfoAndTranslationStreamToCompleteAndClose() {
        SpeechProcessingManager speech = api.getSpeechProcessingManager();
        String text = "The train leaves at noon. Bring the tickets and a coat.";
        speech.summaryByTextWithSplit(text, collect("summary"));
        assertNotNull(awaitEvent("summary close"));
        assertEquals(CloudHttp.summary(text), merged("summary"));
        // Fixes the expected summary: the first sentence, plus a count of the input's 11 words.
        assertEquals("Summary: The train leaves at noon. (11 words)", CloudHttp.summary(text));

        speech.extracTraveInfoByText("Flight from Paris to Berlin at 09:45 on Monday", collect("travel"));
        assertNotNull(awaitEvent("travel close"));
        // The JSON only holds once the pieces are joined, which shows the deltas arrive in order.
        assertEquals("{\"from\":\"Paris\",\"to\":\"Berlin\",\"time\":\"09:45\"}", merged("travel"));

        speech.translateByTextWithSplit("Guten Morgen", LanguageType.DE_DE, LanguageType.EN_US, collect("translate"));
        assertNotNull(awaitEvent("translate close"));
        assertEquals("[en-US] Guten Morgen", merged("translate"));
    }

    @Test
    public void cancelStopsTheStreamAndEmptyTextIsRefused() throws Exception {
        SpeechProcessingManager speech = api.getSpeechProcessingManager();
        speech.summaryByTextWithSplit("", collect("empty"));
        // There is no wait here, so the refusal (code 1004) must already be in events when the
        // call returns.
        assertEquals("empty error 1004 Text can't be empty!", events.get(0));

        // The text is repeated 20 times so the stream is still running when the cancel arrives.
        speech.summaryByTextWithSplit("A long text to summarise slowly. ".repeat(20), collect("long"));
        awaitEvent("long result");
        speech.cancelSplitRequest();
        idle(600);
        // events[1] must be an incomplete piece, which shows the cancel landed mid-stream.
        assertTrue(events.get(1), events.get(1).startsWith("long result false "));
        // No more pieces and no close; the cancelled stream's failure still reaches the callback.
        assertEquals(List.of("long error 10001 "), events.subList(2, events.size()));
    }

    @Test
    public void aNewStreamGetsNoFailureFromTheStreamItReplaces() {
        SpeechProcessingManager speech = api.getSpeechProcessingManager();
        speech.summaryByTextWithSplit("A long text to summarise slowly. ".repeat(20), collect("long"));
        awaitEvent("long result");
        // Starting a new stream while the long one runs replaces it.
        speech.summaryByTextWithSplit("The train leaves at noon.", collect("next"));
        assertNotNull(awaitEvent("next close"));
        idle(300);
        // Neither the replaced stream nor the new one may report an error.
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.contains(" error ")));
    }

    @Test
    public void textToSpeechAnswersPcmSizedByTextAndSpeed() throws Exception {
        String[] replies = new String[2];
        for (int i = 0; i < 2; i++) {
            int slot = i;
            // Speeds are 1.0 for the first request and 2.0 for the second. Each request is awaited
            // before the next starts, and each reply goes to its own slot.
            api.getSpeechProcessingManager().textToSpeech("c1", "hello", "req-" + i, i + 1f, "voice", null, new ITextToSpeechCallback() {
                @Override
                public void onResult(String response) {
                    replies[slot] = response;
                }

                @Override
                public void onError(int code, String errorMsg) {
                    replies[slot] = "error " + code;
                }
            });
            await(() -> replies[slot] != null);
        }
        JSONObject normal = new JSONObject(replies[0]);
        // 3000 is the code this reply is expected to carry, and reqid echoes the request.
        assertEquals(3000, normal.getInt("code"));
        assertEquals("req-0", normal.getString("reqid"));
        // Five characters at 3200 bytes each is 16000 bytes at speed 1; doubling the speed halves
        // that to 1600 per character.
        assertEquals(5 * 3200, Base64.getDecoder().decode(normal.getString("data")).length);
        assertEquals(5 * 1600, Base64.getDecoder().decode(new JSONObject(replies[1]).getString("data")).length);
    }
}
