// Stand-in for Tencent of Tencent's QQ Connect SDK (com.tencent.tauth), not the real library:
// only the members this app calls. The QQ sign-in service is not rebuilt here, so every sign-in
// ends cancelled: login reports onCancel, and a result handed back reports onCancel too.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.common.Constants;

public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Starts a QQ sign-in; with no sign-in service it ends cancelled. */
    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onCancel();
    }

    /**
     * Hands a result that came back to an activity to the listener. Returns whether it was a
     * QQ sign-in result; with no sign-in service such a result ends cancelled.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN) {
            return false;
        }
        listener.onCancel();
        return true;
    }
}
