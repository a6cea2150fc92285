// Stand-in for OnPermissionCallback of the com.hjq.permissions library (XXPermissions), not the
// real library: the callback shape this app's code implements.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** The permissions that are granted; all is true when every asked permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** The permissions that are not granted; never is true when they cannot be asked for here. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
