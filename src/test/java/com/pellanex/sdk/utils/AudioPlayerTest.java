package com.pellanex.sdk.utils;

import static com.pellanex.sdk.CloudTestBase.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The queued PCM player that plays the voice clone's audio from the cloud, chunk by chunk.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void aChunkQueuedWhileTheEndIsStillPendingIsPlayed() throws Exception {
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        AudioPlayer player = new AudioPlayer();
        player.play(new byte[320]);
        await(() -> written.size() >= 1);
        // The queue has run dry; stopped is reported only after 1000 ms, and this chunk comes first.
        Thread.sleep(100);
        player.play(new byte[640]);
        await(() -> written.size() >= 2);
        assertEquals(List.of(320, 640), written);
        player.stop();
    }
}
