// Stand-in for ToastUtils of the com.hjq.toast library (not the real library): only what this
// app calls, written from its call sites. Shows a plain android.widget.Toast on the main thread.
package com.hjq.toast;

import android.app.Application;

public final class ToastUtils {

    private ToastUtils() {
    }

    /** Stores the Application that shows the toasts. */
    public static void init(Application application) {
        Toaster.init(application);
    }

    /** Shows the text as a short toast; may be called from any thread. */
    public static void show(CharSequence text) {
        Toaster.show(text);
    }
}
