/*
 * ScrollView that tells a PullToRefreshLayout whether it is at its top or bottom, and tells an
 * OnBorderListener when it is scrolled down to its bottom. onScrollChanged keeps the atBottom
 * flag, so the listener hears once for each arrival and again only after the view has left the
 * bottom.
 */
package com.brimeria.hbc.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that a PullToRefreshLayout can pull down while it shows its top, and that tells
 * its OnBorderListener when it is scrolled to its bottom (once per arrival there).
 */
public class PullableScrollView extends ScrollView implements Pullable {

    /** Told when the scroll view reaches its bottom. */
    public interface OnBorderListener {
        void onBottom();
    }

    private OnBorderListener onBorderListener;
    private boolean atBottom;

    public PullableScrollView(Context context) {
        super(context);
    }

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBorderListener(OnBorderListener onBorderListener) {
        this.onBorderListener = onBorderListener;
    }

    @Override
    public boolean canPullDown() {
        return getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        return isAtBottom();
    }

    private boolean isAtBottom() {
        View content = getChildAt(0);
        // A 2000px child in an 800px view counts as at the bottom from scrollY 1200; a view
        // without a child never does.
        return content != null && getScrollY() + getHeight() >= content.getHeight();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!isAtBottom()) {
            atBottom = false;
        } else if (!atBottom && t > oldt) {
            atBottom = true;
            if (onBorderListener != null) {
                onBorderListener.onBottom();
            }
        }
    }
}
