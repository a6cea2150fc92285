/*
 * Connects MiniAppFragment's webView and titleBar fields to the views with ids webview2 and
 * title_bar in the inflated layout, and clears them again on unbind.
 */
package com.brimeria.hbc.miniApp;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimeria.hbc.R;
import com.hjq.bar.TitleBar;
import com.tencent.smtt.sdk.WebView;

public class MiniAppFragment_ViewBinding implements Unbinder {
  private MiniAppFragment target;

  public MiniAppFragment_ViewBinding(MiniAppFragment target, View source) {
    this.target = target;

    // Each lookup throws if the view is missing or of another type, naming the field in the
    // message.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview2, "field 'webView'", WebView.class);
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", TitleBar.class);
  }

  @Override
  public void unbind() {
    MiniAppFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.titleBar = null;
  }
}
