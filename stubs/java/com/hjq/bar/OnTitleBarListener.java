// Stand-in for OnTitleBarListener of the com.hjq.bar library (TitleBar), not the real library:
// the click callbacks this app's code implements; each does nothing unless overridden.
package com.hjq.bar;

public interface OnTitleBarListener {

    /** The left item (icon and/or text) was clicked. */
    default void onLeftClick(TitleBar titleBar) {
    }

    /** The title was clicked. */
    default void onTitleClick(TitleBar titleBar) {
    }

    /** The right item (icon and/or text) was clicked. */
    default void onRightClick(TitleBar titleBar) {
    }
}
