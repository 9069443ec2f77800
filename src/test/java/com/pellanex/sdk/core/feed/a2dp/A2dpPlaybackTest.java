package com.pellanex.sdk.core.feed.a2dp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixbera.host.CloudHttp;
import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.StarBurstSdk;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A2DP playback of an audio URL (16 kHz mono PCM served by the stand-in) through both managers.
 * The AudioTrack shadow takes writes at once, so the listener below holds each write for a quarter
 * of its playing time, as a real track would for the whole of it.
 */
public class A2dpPlaybackTest extends CloudTestBase {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        try {
            Thread.sleep(data.length / 128);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @After
    public void removeListener() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private IA2dpCallback collect(String name) {
        return new IA2dpCallback() {
            @Override
            public void onPlayStart(String contentId, String url) {
                events.add(name + " start " + contentId);
            }

            @Override
            public void onPlayEnd(String contentId, String url) {
                events.add(name + " end " + contentId);
            }

            @Override
            public void onPlayFail(String contentId, String url) {
                events.add(name + " fail " + contentId);
            }
        };
    }

    private List<String> of(String name) {
        return events.stream().filter(e -> e.startsWith(name + " ")).collect(Collectors.toList());
    }

    private byte[] played() {
        synchronized (played) {
            byte[] bytes = played.toByteArray();
            played.reset();
            return bytes;
        }
    }

    @Test
    public void bothManagersPlayTheUrlToTheEndOrUntilStopped() {
        ShadowAudioTrack.addAudioDataListener(listener);
        String audio = cloud.url() + "/files/audio?text=";
        BaseA2dpManager second = StarBurstSdk.getInstance().getA2dpManager();
        assertTrue(second instanceof SecondA2dpManager);
        second.a2dpPlayStart("c1", audio + "hello", collect("second"));
        awaitEvent("second end");
        assertEquals(List.of("second start c1", "second end c1"), of("second"));
        // Silence (16 bit samples) covers the track's start, then the audio.
        int silence = SecondA2dpManager.PCM_SAMPLE_RATE * 2 * SecondA2dpManager.START_SILENCE_MS / 1000;
        byte[] tone = CloudHttp.tone("hello", 1f);
        byte[] expected = Arrays.copyOf(new byte[silence], silence + tone.length);
        System.arraycopy(tone, 0, expected, silence, tone.length);
        assertArrayEquals(expected, played());

        DefaultA2dpManager first = new DefaultA2dpManager();
        first.a2dpPlayStart("c2", audio + "world", collect("default"));
        awaitEvent("default end");
        idle(200);
        assertEquals(List.of("default start c2", "default end c2"), of("default"));
        assertArrayEquals(CloudHttp.tone("world", 1f), played());

        // Stopped while playing: one end, and only part of the audio reached the track.
        stopWhilePlaying(second, "stop", "c3");
    }

    @Test
    public void defaultManagerEndsAStoppedPlay() {
        ShadowAudioTrack.addAudioDataListener(listener);
        stopWhilePlaying(new DefaultA2dpManager(), "halt", "c4");
    }

    @Test
    public void secondManagerReportsAFailedDownload() {
        StarBurstSdk.getInstance().getA2dpManager().a2dpPlayStart("c5", cloud.url() + "/files/missing", collect("missing"));
        awaitEvent("missing fail");
        assertEquals(List.of("missing fail c5"), of("missing"));
    }

    /** Plays a 120-character item and stops it after 300 ms: it starts and ends once, only part of it played. */
    private void stopWhilePlaying(BaseA2dpManager manager, String name, String contentId) {
        String text = "x".repeat(120);
        manager.a2dpPlayStart(contentId, cloud.url() + "/files/audio?text=" + text, collect(name));
        awaitEvent(name + " start");
        idle(300);
        manager.a2dpPlayStop();
        awaitEvent(name + " end");
        idle(300);
        assertEquals(List.of(name + " start " + contentId, name + " end " + contentId), of(name));
        assertTrue(played().length < CloudHttp.tone(text, 1f).length);
    }
}
