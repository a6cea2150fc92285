// Stand-in for XXPermissions of the com.hjq.permissions library, not the real library: only the
// members this app calls, written from its call sites. Checks each permission with
// ContextCompat.checkSelfPermission; granted ones go to onGranted. Missing ones are asked for with
// ActivityCompat.requestPermissions when the context is an Activity and reported to onDenied at
// once (the answer to that request is not awaited: the next call sees the new state).
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private static final int REQUEST_CODE = 1025;

    private final Context mContext;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Context context) {
        mContext = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
            return;
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, false);
        }
        boolean canAsk = mContext instanceof Activity;
        if (canAsk) {
            ActivityCompat.requestPermissions((Activity) mContext,
                    denied.toArray(new String[0]), REQUEST_CODE);
        }
        // never here only tells whether mContext is an Activity. XXPermissions sets it when the
        // user has chosen not to be asked again, which this stub never detects.
        callback.onDenied(denied, !canAsk);
    }
}
