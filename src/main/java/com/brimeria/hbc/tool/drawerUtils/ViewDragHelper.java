/*
 * Holds one static, mutable settle duration in milliseconds, 600 by default.
 */
package com.brimeria.hbc.tool.drawerUtils;

/**
 * Holds the drawer's settle duration in milliseconds, which the pages set ("Duration").
 */
public class ViewDragHelper {

    public static int MAX_SETTLE_DURATION = 600;
}
