/*
 * The pages' side drawer: androidx's DrawerLayout with its three constructors passed through
 * unchanged, plus isOpen for the start edge.
 */
package com.brimeria.hbc.tool.drawerUtils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.view.GravityCompat;

/**
 * The pages' side drawer: androidx's DrawerLayout, plus isOpen() for the start drawer.
 */
public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Whether the start (left) drawer is open.
     */
    public boolean isOpen() {
        // START follows the layout direction, so in right-to-left layouts this checks the
        // right-hand drawer.
        return isDrawerOpen(GravityCompat.START);
    }
}
