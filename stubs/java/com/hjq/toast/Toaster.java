// Stand-in for Toaster of the com.hjq.toast library (not the real library): only what this app
// needs, written from its call sites. Shows a plain android.widget.Toast on the main thread.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toaster {

    private static Application sApplication;

    private Toaster() {
    }

    /** Stores the Application that shows the toasts. */
    public static void init(Application application) {
        sApplication = application;
    }

    /** Shows the text as a short toast; may be called from any thread. */
    public static void show(final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(application(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(application(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The Application given to init. This build's Application class may not call init, so the
     * running process's Application (android.app.ActivityThread.currentApplication) is used then.
     */
    private static Application application() {
        if (sApplication == null) {
            try {
                sApplication = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Toaster.init(Application) was not called", e);
            }
        }
        return sApplication;
    }
}
