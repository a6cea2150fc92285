/*
 * Adds a pull-down-to-refresh gesture over one content view. The head is built in the constructor,
 * held as child 0 and laid out just above the top edge. dispatchTouchEvent sees every touch before
 * the children; once a downward drag starts while the content reports canPullDown, it takes over
 * the gesture and moves all children down by half the finger travel. The state goes from
 * PULL_TO_REFRESH to RELEASE_TO_REFRESH when the pull reaches the head height, to REFRESHING on
 * release, and to DONE when the caller calls refreshFinish, after which the head slides away.
 * animateTo drives both the spring back and the settle at head height.
 */
package com.brimeria.hbc.refresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps one Pullable content view (as the layouts give it). Pulling the content down while it
 * shows its top brings a head into view; letting go once the head is fully shown calls
 * OnRefreshListener.onRefresh and keeps the head until refreshFinish. The head is built here.
 */
public class PullToRefreshLayout extends ViewGroup {

    /** Told when the user lets go of a pull past the head's height. */
    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }

    /** refreshFinish result of a successful refresh; any other value is a failed one. */
    private static final int SUCCEED = 0;

    /**
     * Values of state; showState sets the head's text and spinner for each one, and refreshFinish
     * sets the text for DONE.
     */
    private static final int PULL_TO_REFRESH = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;

    /** Finger travel per pixel of pull. */
    private static final float RESISTANCE = 2f;

    private final LinearLayout headView;
    private final ProgressBar headProgress;
    private final TextView headText;
    /**
     * Head height in pixels, 60dp times density (180 at density 3). It is also the pull needed to
     * refresh and the resting offset during a refresh.
     */
    private final int headHeight;
    /**
     * Downward travel from the press that must be passed before a pull starts, so taps and small
     * jitters still reach the content.
     */
    private final int touchSlop;

    private OnRefreshListener onRefreshListener;
    private int state = PULL_TO_REFRESH;
    /**
     * Current downward offset of every child in pixels; 0 hides the head and headHeight shows all
     * of it.
     */
    private float pullDistance;
    /**
     * downY is used for the slop test against the press point, and lastY for the change between
     * moves.
     */
    private float downY;
    private float lastY;
    /**
     * True from the move that starts a pull until the finger lifts; while it is true, moves go to
     * the pull and not to the content.
     */
    private boolean pulling;
    /**
     * Kept so that a new animation or a new pull can cancel the one still running.
     */
    private ValueAnimator animator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headHeight = (int) (60 * getResources().getDisplayMetrics().density);

        headView = new LinearLayout(context);
        headView.setOrientation(LinearLayout.HORIZONTAL);
        headView.setGravity(Gravity.CENTER);
        headProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headProgress.setVisibility(View.GONE);
        headView.addView(headProgress);
        headText = new TextView(context);
        headText.setTextColor(Color.GRAY);
        // The gap between spinner and text is a sixth of the head height, 30px at density 3.
        headText.setPadding(headHeight / 6, 0, 0, 0);
        headView.addView(headText);
        showState(PULL_TO_REFRESH);
        // Added first, so the content children of the layout come after it.
        addView(headView, new LayoutParams(LayoutParams.MATCH_PARENT, headHeight));
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /** Ends a refresh: shows the result for a moment, then hides the head. */
    public void refreshFinish(int result) {
        // DONE hides the spinner; the result text is set next.
        showState(DONE);
        headText.setText(result == SUCCEED ? "刷新成功" : "刷新失败");
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A pull started within the 500 ms moves state away from DONE, and the head is
                // then left to that gesture and not hidden.
                if (state == DONE) {
                    animateTo(0);
                }
            }
        }, 500);
    }

    private void showState(int newState) {
        state = newState;
        headProgress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
        if (newState == PULL_TO_REFRESH) {
            headText.setText("下拉刷新");
        } else if (newState == RELEASE_TO_REFRESH) {
            headText.setText("释放立即刷新");
        } else if (newState == REFRESHING) {
            headText.setText("正在刷新...");
        }
    }

    private boolean canPullDown() {
        // Child 0 is always the head, so the content is child 1; with no content, or content that
        // is not Pullable, pulling never starts.
        View content = getChildCount() > 1 ? getChildAt(1) : null;
        return content instanceof Pullable && ((Pullable) content).canPullDown();
    }

    private void setPullDistance(float distance) {
        pullDistance = distance;
        // The head moves with the content, so an offset of headHeight brings the head, laid out
        // from -headHeight to 0, fully into view.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(pullDistance);
        }
    }

    private void animateTo(float target) {
        // Cancelling first stops an older animation from writing its offsets over the new one.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current offset, so a release during an animation continues from where
        // the children are.
        animator = ValueAnimator.ofFloat(pullDistance, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPullDistance((Float) animation.getAnimatedValue());
            }
        });
        // Only a return to 0 resets the prompt; settling at headHeight during a refresh must keep
        // the refreshing text.
        if (target == 0) {
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Android calls onAnimationEnd after onAnimationCancel as well, so this flag
                    // stops a cancelled return from overwriting the state a new pull has set.
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The prompt is reset only after a completed return, and only when no refresh
                    // is running.
                    if (!cancelled && state != REFRESHING) {
                        showState(PULL_TO_REFRESH);
                    }
                }
            });
        }
        animator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;
                pulling = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The first remaining finger goes on from where it is.
                lastY = ev.getY(ev.getActionIndex() == 0 && ev.getPointerCount() > 1 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                float dy = y - lastY;
                lastY = y;
                // A pull starts only once the finger is more than touchSlop below the press point,
                // outside a refresh, with the content at its top; an upward drag never starts one.
                if (!pulling && state != REFRESHING && y - downY > touchSlop && canPullDown()) {
                    pulling = true;
                    if (animator != null) {
                        animator.cancel();
                    }
                    // The content stops scrolling and its press is cancelled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // The cancel goes through super so that the children see it, while this layout
                    // keeps receiving the real events.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    // Half the finger travel is added and the offset stops at 0: a 120px move down
                    // adds 60px, and pushing back above the start hides the head while the pull
                    // still owns the gesture.
                    setPullDistance(Math.max(0, pullDistance + dy / RESISTANCE));
                    // With headHeight 180, the prompt switches to release-to-refresh at 180px of
                    // offset, which is 360px of finger travel.
                    showState(pullDistance >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                    // Returning without calling super keeps the moves from the content while
                    // pulling.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // A refresh happens only when the last move left the offset at or beyond
                    // headHeight.
                    if (state == RELEASE_TO_REFRESH) {
                        showState(REFRESHING);
                        // The head settles at full height and stays there until refreshFinish.
                        animateTo(headHeight);
                        if (onRefreshListener != null) {
                            // The listener runs on the touch thread after the settle animation has
                            // started; it is expected to call refreshFinish when its work ends.
                            onRefreshListener.onRefresh(this);
                        }
                    } else {
                        // A pull short of the head height springs back, and the prompt resets when
                        // it reaches 0.
                        animateTo(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        super.dispatchTouchEvent(ev);
        // Returning true for every event keeps later moves coming to this layout even when no
        // child takes the press, and pull detection depends on that.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            // measureChild passes this layout's specs less its padding; the head's LayoutParams
            // fix its height at headHeight.
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        // The layout's own size comes from the specs and not from its children.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The head sits above the top edge and ignores padding, so it stays hidden until the
        // children are moved down.
        headView.layout(0, -headHeight, getMeasuredWidth(), 0);
        // Content children start at index 1 and are stacked at the padded top-left, each at its
        // measured size.
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
