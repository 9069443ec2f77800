package com.pellanex.sdk.core.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.pellanex.sdk.R;

/**
 * Shows final text followed by highlighted temporary text.
 * Support animation of automatic scrolling.
 */
public class SegmentTextView extends AppCompatTextView {
    /**
     * Used when the layout gives no normalColor attribute.
     */
    public static final int DEFAULT_NORMAL_COLOR = Color.parseColor("#CCCCCC");
    /**
     * Used when the layout gives no highlightColor attribute.
     */
    public static final int DEFAULT_HIGHLIGHT_COLOR = Color.parseColor("#FF4081");

    /**
     * Size seen at the last global layout; scrollToBottom runs only when the size differs from
     * this.
     */
    public  int mLastHeight = 0;
    public int mLastWidth = 0;

    public int mNormalColor;
    public int mHighlightColor;

    /**
     * Committed text that only grows; mTempText is replaced on each update and drawn after it,
     * highlighted.
     */
    public final SpannableStringBuilder mFinalText = new SpannableStringBuilder();

    public CharSequence mTempText = "";

    public ValueAnimator mScrollAnimator;

    /**
     * Bound to the main looper, so the delayed scroll runs on the UI thread whoever calls
     * scrollToBottom.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the one pending delayed scroll, so a new request can cancel the old one.
     */
    public Runnable mScrollRunnable;

    /**
     * Cleared after the first global layout, which shows any XML text moved into mFinalText.
     */
    public boolean mIsFirstCreate = true;

    public SegmentTextView(Context context) {
        this(context, null);
    }

    public SegmentTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initColors must run first: initViewStyle reads mNormalColor.
        initColors(context, attrs);
        initViewStyle();

        // XML text is moved into mFinalText so later appends keep it; the first layout draws it
        // again.
        CharSequence xmlText = getText();
        if (xmlText != null && xmlText.length() > 0) {
            mFinalText.append(xmlText);
            super.setText("");
        }

        // Never removed, so this runs on every global layout for the view's lifetime.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mIsFirstCreate) {
                    updateDisplay();
                    mIsFirstCreate = false;
                }

                // Same size means no scroll here; text changes without a resize scroll through
                // updateDisplay.
                if (mLastHeight == getHeight() && mLastWidth == getWidth()) {
                    return;
                }
                mLastHeight = getHeight();
                mLastWidth = getWidth();
                scrollToBottom();
            }
        });
    }

    /**
     *
     * @param scrollX  x coordinate
     * @param targetScrollY target y scroll position, animated from the current scroll position
     */
    private void smoothScrollTo(int scrollX, int targetScrollY) {
        // A running animation is cancelled so two animators never set scrollY against each other;
        // the new one starts from wherever the old one stopped.
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            mScrollAnimator.cancel();
        }
        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), targetScrollY);

        mScrollAnimator.addUpdateListener(animation ->
        {
            scrollTo(scrollX, (Integer) animation.getAnimatedValue());
        });
        mScrollAnimator.setDuration(300);
        mScrollAnimator.start();
    }

    /**
     * Add complete text at the end
     */
    public void addFinalText(CharSequence completeText) {
        mTempText = "";
        mFinalText.append(completeText);
        updateDisplay();
    }

    /**
     *Automatic scrolling
     */
    public final void autoScroll() {
        // Posted so the layout and line count reflect the latest text.
        post(() -> {
            // Not laid out yet (e.g. hidden): nothing to scroll.
            if (getLayout() == null) return;
            int lineCount = getLineCount();
            // Bottom of the last line minus the view height; e.g. 900 px of text in a 600 px view
            // gives 300, then bottom padding is added.
            int totalHeight = getLayout().getLineTop(lineCount) - getHeight();

            if (totalHeight > 0) {
                // 滚动至底部
                scrollTo(0, totalHeight + getPaddingBottom());
            }
        });
    }

    /**
     * Clear all text
     */
    public void clearAll() {
        // Both buffers and the shown text are emptied before scrolling back to the top.
        mFinalText.clear();
        mTempText = "";
        setText("");
        // Scroll to top
        smoothScrollTo(0, 0);
    }

    /**
     * Initialize colors
     */
    public final void initColors(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentTextView);
        mNormalColor = ta.getColor(R.styleable.SegmentTextView_normalColor, DEFAULT_NORMAL_COLOR);
        mHighlightColor = ta.getColor(R.styleable.SegmentTextView_highlightColor, DEFAULT_HIGHLIGHT_COLOR);
        // The TypedArray is recycled once both colors are read.
        ta.recycle();
    }

    /**
     * Initialize custom styles.
     */
    public final void initViewStyle() {
        setTextColor(mNormalColor);
        // Adds 6 px and multiplies line height by 1.2, which changes every scroll target computed
        // from the layout.
        setLineSpacing(6f, 1.2f);
    }

    /**
     * Perform a smooth scroll to the content
     */
    public void scrollToBottom() {
        //Ensure it is attached to the window and avoid unsafe access.
        if (!isAttachedToWindow()) return;

        // Delay execution to avoid interference caused by immediate refresh when the interface is refreshed multiple times
        mHandler.removeCallbacks(mScrollRunnable);
        mScrollRunnable = new Runnable() {
            @Override
            public void run() {

                // Checked again after the 50 ms delay, since the view may have been detached or
                // laid out differently by then.
                if (!isAttachedToWindow() || getLayout() == null || getLineCount() == 0) return;
                // Get the actual bottom position of the text
                int lineTop = getLayout().getLineTop(getLineCount());
                // E.g. text 800 px with 10 px padding top and bottom in a 500 px view: bottom 800,
                // viewHeight 480, target 320.
                int bottom = lineTop;
                // Get the currently visible height.
                int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

                // Check the bottom and scroll if necessary.
                if (bottom > viewHeight) {
                    int scrollY = getScrollY();
                    int targetScroll = bottom - viewHeight;
                    // Scrolls only downward and only when more than 5 px short of the target, so
                    // small jitters don't restart the animation.
                    if (scrollY < targetScroll - 5) {
                        smoothScrollTo(0, targetScroll);
                    }
                }
            }
        };
        // Delayed 50ms,
        // performed only once
        mHandler.postDelayed(mScrollRunnable, 50);
    }

    /**
     * Actual scrolling logic
     */
    public final void scrollToBottomReal() {
        // Unlike scrollToBottom this has no tolerance and may move upward if scrollY is past the
        // target.
        if (!isAttachedToWindow() || getLayout() == null || getLineCount() == 0) return;

        // Obtain an accurate layout height.
        int layoutHeight = getLayout().getHeight();
        int contentHeight = layoutHeight;
        // 获取可视区域高度
        int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Check the bottom and scroll if necessary.
        if (contentHeight > visibleHeight) {
            // not via scrollTo
            smoothScrollTo(0, contentHeight - visibleHeight);
        }
    }

    /**
     * Set the color configuration.
     */
    public void setColorConfig(@ColorInt int normalColor, @ColorInt int highlightColor) {
        // updateDisplay rebuilds the span so the temporary text takes the new highlight color at
        // once.
        mNormalColor = normalColor;
        mHighlightColor = highlightColor;
        setTextColor(normalColor);
        updateDisplay();
    }

    /**
     * Set the highlight color.
     * The default color is (#FF4081).
     */
    @Override
    public void setHighlightColor(@ColorInt int color) {
        // Only stores the color; the TextView selection highlight is untouched, and the new color
        // shows at the next updateDisplay.
        mHighlightColor = color;
    }   

    /**
     * Set the normal color.
     * The default color is (#CCCCCC).
     */
    public void setNormalColor(@ColorInt int color) {
        // Final text carries no span, so the view text color is what draws it.
        mNormalColor = color;
        setTextColor(color);
    }

    /**
     * Update the text display.
     */
    public final void updateDisplay() {
        // A fresh builder each time, so the old highlight span never leaks into committed text.
        SpannableStringBuilder builder = new SpannableStringBuilder()
                .append(mFinalText)
                .append(mTempText);

        // Empty temporary text gets no span.
        if (mTempText.length() > 0) {
            // Span covers only the temporary text; e.g. final "Hello " (6) and temp "wor" (3) give
            // 6 to 9.
            int start = mFinalText.length();
            int end = start + mTempText.length();
            builder.setSpan(
                    new ForegroundColorSpan(mHighlightColor),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        setText(builder);

        // Ensure that it will be executed after the layout is complete.
        post(() -> getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Each updateDisplay posts one listener, which removes itself at its first pre-draw.
            @Override
            public boolean onPreDraw() {
                // Delete yourself after execution to ensure only one trigger.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // Perform scrolling.
                scrollToBottomReal();
                // Returning true lets this frame draw.
                return true;
            }
        }));
    }

    /**
     * 更新临时文本（保持高亮）
     */
    public void updateTemporaryText(CharSequence newText) {
        // Replaces, not appends, the previous temporary text; it must not be null, since
        // updateDisplay reads its length.
        mTempText = newText;
        updateDisplay();
    }
}
