// Stand-in for Constants of Tencent's QQ Connect SDK (com.tencent.connect.common), not the real
// library: the one constant this app reads.
package com.tencent.connect.common;

public final class Constants {

    /** Request code of a QQ sign-in started with startActivityForResult. */
    public static final int REQUEST_LOGIN = 11101;

    private Constants() {
    }
}
