package com.pellanex.sdk.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.pellanex.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * SegmentTextView laid out in an activity, its colours from the styleable attributes of the
 * aapt-built resources: final text in the normal colour, the temporary text after it highlighted,
 * and the view scrolled to the bottom as text grows.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentTextViewTest {

    private static String spans(SegmentTextView view) {
        Spanned text = (Spanned) view.getText();
        StringBuilder out = new StringBuilder(text.toString());
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            out.append(String.format("|%d-%d #%08X", text.getSpanStart(span), text.getSpanEnd(span), span.getForegroundColor()));
        }
        return out.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void finalTextIsPlainTemporaryTextHighlightedAndTheViewFollowsTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SegmentTextView view = new SegmentTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.normalColor, "#FF112233")
                .addAttribute(R.attr.highlightColor, "#FF445566")
                .addAttribute(android.R.attr.text, "Hi. ")
                .build());
        assertEquals(0xFF112233, view.getCurrentTextColor());
        // The layout's text is kept as final text and shown at the first layout.
        assertEquals("", view.getText().toString());
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 120));
        // A hidden view is never laid out; asked to scroll, it stays as it is.
        SegmentTextView hidden = new SegmentTextView(activity);
        hidden.setVisibility(View.GONE);
        hidden.autoScroll();
        activity.addContentView(hidden, new ViewGroup.LayoutParams(300, 120));
        // Robolectric keeps the window hidden from the app, so nothing would be drawn; show it.
        ReflectionHelpers.callInstanceMethod(view.getRootView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
        assertEquals("Hi. ", spans(view));

        view.updateTemporaryText("Hel");
        assertEquals("Hi. Hel|4-7 #FF445566", spans(view));
        view.updateTemporaryText("Hello wor");
        assertEquals("Hi. Hello wor|4-13 #FF445566", spans(view));
        view.addFinalText("Hello world. ");
        assertEquals("Hi. Hello world. ", spans(view));
        view.setColorConfig(0xFF000000, 0xFFFF0000);
        view.updateTemporaryText("Next");
        assertEquals("Hi. Hello world. Next|17-21 #FFFF0000", spans(view));

        for (int i = 0; i < 40; i++) {
            view.addFinalText("line " + i + "\n");
        }
        // Each update scrolls at the first draw after its layout: the next frame.
        idle();
        view.invalidate();
        idle();
        assertTrue(view.getScrollY() > 0);
        assertEquals(view.getLayout().getHeight() + view.getPaddingTop() + view.getPaddingBottom() - view.getHeight(), view.getScrollY());

        view.clearAll();
        idle();
        assertEquals("", view.getText().toString());
        assertEquals(0, view.getScrollY());
    }
}
