// Stand-in for BasePopupView of the com.lxj.xpopup library, not the real library: written from
// this app's call sites (tool.CustomPopup extends it, XPopup.Builder shows it). The pop-up is a
// full-screen layer added over the activity's content (android.R.id.content) with the shadow
// colour as its background; the subclass's layout is inflated into it, then onCreate() runs once.
// A touch that no content view takes closes it when dismissOnTouchOutside allows; Back closes it,
// and the focus goes back where it was.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {

    private boolean mDismissOnTouchOutside = true;
    private int mShadowBgColor = Color.parseColor("#7F000000");
    private boolean mCreated;
    private View mFocusBefore;

    public BasePopupView(Context context) {
        super(context);
    }

    /** The layout of the pop-up's content. */
    protected abstract int getImplLayoutId();

    /** Called once, after the content layout is inflated into this view. */
    protected void onCreate() {
    }

    public void setDismissOnTouchOutside(boolean dismiss) {
        mDismissOnTouchOutside = dismiss;
    }

    public void setShadowBgColor(int color) {
        mShadowBgColor = color;
    }

    /** Puts the pop-up over the activity's content. */
    public BasePopupView show() {
        // The pop-up appears and goes at once, with none of the show and dismiss animations that
        // XPopup's BasePopupView plays.
        if (getParent() != null) {
            return this;
        }
        Activity activity = findActivity(getContext());
        if (!mCreated) {
            mCreated = true;
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            onCreate();
        }
        setBackgroundColor(mShadowBgColor);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFocusBefore = activity.getCurrentFocus();
        setFocusableInTouchMode(true);
        requestFocus();
        return this;
    }

    /** Takes the pop-up off the screen and gives the focus back as it was before it showed. */
    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            // with nothing focused before, no other view takes the focus that leaves with the pop-up
            ViewGroup root = (ViewGroup) getRootView();
            int focusability = root.getDescendantFocusability();
            if (mFocusBefore == null) {
                root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            ((ViewGroup) getParent()).removeView(this);
            root.setDescendantFocusability(focusability);
            if (mFocusBefore != null) {
                mFocusBefore.requestFocus();
            }
        }
    }

    /** Touches no content view takes land here: they close the pop-up when allowed. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mDismissOnTouchOutside) {
            dismiss();
        }
        return true;
    }

    /** Back, while the pop-up or a view in it has the focus, closes it. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back always closes the pop-up here, whereas XPopup's builder has dismissOnBackPressed to
        // keep it open, which this stub lacks.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
