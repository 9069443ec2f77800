/*
 * Sends text twice through the streaming TTS singleton with one callback that turns status, error
 * and completion into strings and sums the bytes of the audio chunks. The first call checks the
 * status sequence and the byte total; the second passes a null format and expects an error, then
 * completion.
 */
package com.pellanex.sdk.core.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.api.ITextToSpeechStreamCallback;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Streaming TTS over the bidirectional websocket: the text goes in 200-character tasks, the
 * speech comes back as binary chunks, and a format the cloud cannot make ends in an error event.
 */
public class TextToSpeechWsTest extends CloudTestBase {

    @Test
    public void streamsSpeechForEachTaskAndReportsAnErrorEvent() {
        // CopyOnWriteArrayList lets the callbacks and the test thread touch the list together.
        List<String> events = new CopyOnWriteArrayList<>();
        AtomicInteger audio = new AtomicInteger();
        ITextToSpeechStreamCallback callback = new ITextToSpeechStreamCallback() {
            @Override
            public void onStatus(String reqId, String status, String text) {
                events.add(reqId + " " + status);
            }

            @Override
            public void onAudioChunk(String reqId, byte[] bytes, boolean isLast) {
                audio.addAndGet(bytes.length);
            }

            @Override
            public void onError(int code, String msg) {
                events.add("error " + code + " " + msg);
            }

            @Override
            public void onCompleted(String reqId) {
                events.add(reqId + " completed");
            }
        };
        // 45 characters times 5 is 225, so at 200 a task it splits into 200 and 25, which gives
        // the two TASK_RESULT events, and 225 × 2400 is 540000 audio bytes.
        String text = "The quick brown fox jumps over the lazy dog. ".repeat(5);
        TextToSpeechWs tts = TextToSpeechWs.Companion.getInstance();
        tts.textToSpeechByWsStream("company-1", text, "req-1", 2.0f, "tone_high", "pcm", callback);
        await(() -> events.contains("req-1 completed"));
        // CONNECTION_STARTED is removed rather than placed, so only its presence is checked, not
        // where it came.
        assertTrue(events.remove("req-1 CONNECTION_STARTED"));
        assertEquals(List.of("req-1 SESSION_STARTED", "req-1 TASK_RESULT", "req-1 TASK_RESULT", "req-1 SESSION_FINISHED",
                "req-1 completed"), events);
        // 24 kHz 16-bit, 100 ms per character at speed 1, so 50 ms at speed 2
        assertEquals(text.length() * 2400, audio.get());

        // The audio counter is not reset here and is not checked again.
        events.clear();
        // The expected error names mp3, so a null format is sent as mp3, which the cloud refuses.
        tts.textToSpeechByWsStream("company-1", "hello", "req-2", 1.0f, "tone_high", null, callback);
        await(() -> events.contains("req-2 completed"));
        // Completion still comes after the error event.
        assertEquals(List.of("error 45000001 unsupported audio format mp3", "req-2 completed"), events);
    }
}
