// Stand-in for IUiListener of Tencent's QQ Connect SDK (com.tencent.tauth), not the real
// library: the callback shape this app implements (tool.LoginUtils.qqBaseUi).
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();

    void onWarning(int code);
}
