/*
 * Holds no state and has no members beyond a constructor that ignores its context, so attaching it
 * gives a page nothing to call.
 */
package com.brimeria.hbc.tools;

import android.content.Context;

/**
 * The object the native web screens (DetailedActivityWeb, DetailCinemaWeb, DetailedScience,
 * KeepsakesBanner, WifiActivity, AgreementActivity) give their pages as "Func". The app calls
 * no method of it and the pages they load need none.
 */
public class WebFunction {

    public WebFunction(Context context) {
    }
}
