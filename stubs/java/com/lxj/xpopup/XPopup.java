// Stand-in for XPopup of the com.lxj.xpopup library, not the real library: only the builder
// calls this app makes, written from its call sites.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public final class XPopup {

    private XPopup() {
    }

    public static class Builder {

        private boolean mDismissOnTouchOutside = true;
        private Integer mShadowBgColor;

        public Builder(Context context) {
        }

        /** Whether a touch beside the pop-up's content closes it (true unless set). */
        public Builder dismissOnTouchOutside(boolean dismiss) {
            mDismissOnTouchOutside = dismiss;
            return this;
        }

        /** The colour laid over the screen behind the pop-up. */
        public Builder shadowBgColor(int color) {
            mShadowBgColor = color;
            return this;
        }

        /** Hands these settings to the pop-up; show() then puts it on screen. */
        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.setDismissOnTouchOutside(mDismissOnTouchOutside);
            if (mShadowBgColor != null) {
                popupView.setShadowBgColor(mShadowBgColor);
            }
            return popupView;
        }
    }
}
