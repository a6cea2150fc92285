// Stand-in for UiError of Tencent's QQ Connect SDK (com.tencent.tauth), not the real library:
// the error type an IUiListener receives (this app reads none of its fields).
package com.tencent.tauth;

public class UiError {
}
