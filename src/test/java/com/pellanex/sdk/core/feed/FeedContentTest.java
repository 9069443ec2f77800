/*
 * Checks that a tag sync yields a local state whose news tags come in a fixed order, and that one
 * tag's text content comes back over two pulls, the second carrying on where the first stopped.
 * Each callback stores its result in an AtomicReference and the test blocks in await until it is
 * set. The same TextTagState object goes into both pulls and is read for its total count between
 * them.
 */
package com.pellanex.sdk.core.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pellanex.sdk.CloudTestBase;
import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.core.feed.model.LocalFeedState;
import com.pellanex.sdk.core.feed.model.TextTagState;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Feed tags synced from the cloud, then a tag's text content pulled page by page (25 a page).
 */
public class FeedContentTest extends CloudTestBase {

    /**
     * Blocks until onSuccess stores the list, then maps each item to its content ID and sorts, so
     * the comparison ignores delivery order; onFailure stores nothing, leaving the reference null
     * for await.
     */
    private List<String> pull(FeedManager feed, TextTagState tag, int count) {
        AtomicReference<List<ContentWithTag>> pulled = new AtomicReference<>();
        feed.pullTextTagContent("news", tag, count, new FeedManager.ContentListCallback() {
            @Override
            public void onSuccess(List<ContentWithTag> contentList) {
                pulled.set(contentList);
            }

            @Override
            public void onFailure(String error) {
            }
        });
        await(() -> pulled.get() != null);
        return pulled.get().stream().map(c -> c.getContent().getId()).sorted().collect(Collectors.toList());
    }

    /**
     * Builds "tagId-n" for n from to to inclusive and sorts the strings as pull does, so
     * ids("news-2", 1, 10) puts "news-2-10" right after "news-2-1".
     */
    private static List<String> ids(String tagId, int from, int to) {
        return IntStream.rangeClosed(from, to).mapToObj(n -> tagId + "-" + n).sorted().collect(Collectors.toList());
    }

    @Test
    public void tagsSyncAndContentComesPageByPage() {
        // Resetting the static instance before getInstance keeps this test from reusing a manager
        // left by another test.
        FeedManager.sInstance = null;
        FeedManager feed = FeedManager.getInstance();
        AtomicReference<LocalFeedState> synced = new AtomicReference<>();
        feed.syncTagList(new FeedManager.TagSyncCallback() {
            @Override
            public void onSuccess(LocalFeedState localState) {
                synced.set(localState);
            }

            @Override
            public void onFailure(String error) {
            }
        });
        await(() -> synced.get() != null);
        assertNotNull(synced.get());
        // The expected list checks both which news tags came and their order, so news.get(1) below
        // is news-2.
        List<TextTagState> news = synced.get().getNewsTagStates();
        assertEquals(List.of("news-1", "news-2", "news-3"), news.stream().map(t -> t.getTag().getTagId()).collect(Collectors.toList()));

        // news-2 holds 40 items: 10 from page 1, then pages 2 and 3 give the 15 left.
        TextTagState tag = news.get(1);
        assertEquals(ids("news-2", 1, 10), pull(feed, tag, 10));
        // The total is read from the same tag object after the first pull, so that pull has
        // written it there.
        assertEquals(40, tag.getTotalCount());
        assertEquals(ids("news-2", 26, 40), pull(feed, tag, 30));
    }
}
