/*
 * A sideways-scrolling adapter view. A DataSetObserver marks the data stale; onMeasure then
 * rebuilds one child per adapter item and measures them, and onLayout lines them up left to right
 * and records the total content width. Scrolling uses the view's own scrollX, moved by a
 * GestureDetector that sees every touch before the children do: a drag moves it directly, and a
 * fling runs an OverScroller through computeScroll. scrollX is always clamped to 0..maxScrollX. A
 * tap is matched to a child by hit testing in content coordinates, and the child index is the
 * adapter position.
 */
package com.brimeria.hbc.tools;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list laid out left to right that scrolls and flings sideways. It makes a view for every
 * item of its adapter (the lists it shows are short) and reports a tap on an item through
 * performItemClick.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Set by the observer and by setAdapter, and cleared by fillChildren; children are rebuilt
     * only during the next measure pass.
     */
    private boolean dataChanged;
    /**
     * The width of all children plus left and right padding, updated in onLayout; maxScrollX uses
     * it, so scroll limits stay stale until the next layout.
     */
    private int contentWidth;
    /**
     * True once the current gesture has been judged horizontal; reset on every down and read by
     * onInterceptTouchEvent.
     */
    private boolean dragging;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            // requestLayout triggers the measure pass that calls fillChildren.
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontialListView(Context context) {
        this(context, null);
    }

    public HorizontialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling, so the content stays under the finger.
                scroller.forceFinished(true);
                dragging = false;
                // Returning true on down is what lets the detector report the later scroll, fling
                // and tap events.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A gesture becomes a drag only if its movement is more horizontal than vertical.
                // After that, the parent (e.g. a vertical ScrollView) is told not to take over the
                // rest of the gesture.
                if (!dragging && Math.abs(distanceX) > Math.abs(distanceY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // distanceX is the old finger position minus the new one, so moving the finger
                    // left gives a positive value and moves the content toward its right end.
                    scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                }
                return dragging;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a finger moving right should lower scrollX. The
                // fling is bounded to 0..maxScrollX horizontally and fixed at 0 vertically.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are laid out in content coordinates, so the tap's x is shifted by the
                // current scroll before hit testing.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()
                            && y >= child.getTop() && y < child.getBottom()) {
                        // The child index equals the adapter position because fillChildren adds
                        // every item, in order.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its later changes no longer rebuild this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts scrolled to the left edge, and observer.onChanged forces the
        // rebuild.
        scrollTo(0, 0);
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        // No selection is kept, so there is never a selected view, and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void fillChildren() {
        // There is no recycling: every item's view is recreated with a null convertView, so cost
        // grows with the adapter's size.
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // addViewInLayout does not request another layout, which would loop, since this runs
            // inside onMeasure.
            addViewInLayout(child, -1, params, true);
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            fillChildren();
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int padding = getPaddingTop() + getPaddingBottom();
        // With an exact height, children that match or wrap get that height minus the vertical
        // padding; otherwise they are measured unconstrained and report their natural height.
        int fillHeightSpec = heightMode == MeasureSpec.EXACTLY
                ? MeasureSpec.makeMeasureSpec(
                        Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - padding), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A fixed layout width is honoured; MATCH_PARENT and WRAP_CONTENT are both negative,
            // so such children are measured at their natural width.
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : fillHeightSpec;
            child.measure(childWidthSpec, childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        // The width takes whatever the parent offers. The height is the tallest child plus
        // padding, capped by an AT_MOST spec or replaced by an EXACTLY one.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(tallest + padding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: five 100 px children with 10 px padding on each side give 520, so a view 300 px
        // wide can scroll 220 px.
        contentWidth = x + getPaddingRight();
        // If the content shrank, the scroll position is pulled back so that no empty space shows
        // on the right.
        if (getScrollX() > maxScrollX()) {
            scrollTo(maxScrollX(), 0);
        }
    }

    private int maxScrollX() {
        return Math.max(0, contentWidth - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScrollX()));
    }

    @Override
    public void computeScroll() {
        // Called on every draw; while the fling runs, it moves to the scroller's position and
        // schedules another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector gets every event first, even events a child then consumes, so a drag that
        // starts on a clickable item is still recognised.
        boolean handled = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }

    /** Once a sideways drag starts the items lose the touch (their press is cancelled). */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Claiming the down event keeps the rest of the gesture coming when it starts on empty
        // space.
        return true;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
