/*
 * Drives text to image through the callback built by collect, which writes each event as a
 * name-prefixed string into the shared events list. The test checks the exact event order of one
 * task, the size and a pixel of the image fetched from its URL, a query for a known and an unknown
 * task, and a cancel issued from inside onCreated. awaitEvent waits for an event with the given
 * prefix and returns it.
 */
package com.pellanex.sdk.core.feed.aigc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.api.ITextToImageCallback;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Text to image: create, poll (1 s apart) to the image URLs, a one-shot query, and cancel.
 */
public class TextToImageTest extends CloudTestBase {

    /**
     * The name prefix lets tasks sharing one events list be told apart; only "boat" cancels, right
     * in onCreated, before any poll result.
     */
    private ITextToImageCallback collect(String name) {
        return new ITextToImageCallback() {
            @Override
            public void onCreated(String taskId) {
                events.add(name + " created " + taskId);
                if (name.equals("boat")) {
                    api.cancelTextToImage(taskId);
                }
            }

            @Override
            public void onProcessing(String taskId, int pollCount) {
                events.add(name + " processing " + pollCount);
            }

            @Override
            public void onSuccess(String taskId, List<String> imageUrls) {
                events.add(name + " success " + String.join(" ", imageUrls));
            }

            @Override
            public void onError(String taskId, int code, String msg) {
                events.add(name + " error " + code + " " + msg);
            }

            @Override
            public void onCanceled(String taskId, boolean canceled) {
                events.add(name + " canceled " + canceled);
            }
        };
    }

    @Test
    public void promptBecomesAnImageAndCanBeQueriedOrCancelled() throws Exception {
        api.startTextToImage("a red kite over the sea", 64, 48, 0, collect("kite"));
        // The URL is cut from the success event, and the task ID from events.get(0), which must be
        // the created event.
        String url = awaitEvent("kite success ").substring("kite success ".length());
        String taskId = events.get(0).substring("kite created ".length());
        // The exact list allows one created event, processing with poll counts 1 and 2, then one
        // success and nothing more.
        assertEquals(List.of("kite created " + taskId, "kite processing 1", "kite processing 2", "kite success " + url), events);

        // try-with-resources closes the response after the image is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            BufferedImage image = ImageIO.read(response.body().byteStream());
            assertEquals(64, image.getWidth());
            assertEquals(48, image.getHeight());
            // The pixel must match the low 24 bits of the String hash of "a red kite over the
            // sea#0"; alpha is masked off on both sides.
            assertEquals("a red kite over the sea#0".hashCode() & 0xFFFFFF, image.getRGB(40, 0) & 0xFFFFFF);
        }

        api.queryByTaskId(taskId, collect("query"));
        assertEquals("query success " + url, awaitEvent("query "));
        api.queryByTaskId("img-none", collect("none"));
        // An unknown task ID gives onError with code 404, and nothing else for that name.
        assertEquals("none error 404 no such task", awaitEvent("none "));

        // Cancelled as soon as it is created: no image comes, whatever round was under way.
        api.getTextToImageManager().startTextToImage("a blue boat", 32, 32, 0, collect("boat"));
        assertNotNull(awaitEvent("boat canceled true"));
        // Waiting 1.5 s spans more than one poll round at 1 s apart, so a late success or error
        // would show; events.toString is the failure message.
        idle(1500);
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("boat success") || e.startsWith("boat error")));
    }
}
