/*
 * Looks up six required views of a PublicMapWeb screen by id and assigns them to its fields, then
 * clears those fields again on unbind. Each lookup throws with the field's name if the view is
 * missing or has another type, so binding either completes or fails.
 */
package com.brimeria.hbc.web;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.amap.api.maps.MapView;
import com.brimeria.hbc.R;
import com.hjq.bar.TitleBar;
import com.tencent.smtt.sdk.WebView;

public class PublicMapWeb_ViewBinding implements Unbinder {
  private PublicMapWeb target;

  public PublicMapWeb_ViewBinding(PublicMapWeb target) {
    // Uses the window's decor view as the search root, so the activity's content must already be
    // set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public PublicMapWeb_ViewBinding(PublicMapWeb target, View source) {
    this.target = target;

    target.mv_map = Utils.findRequiredViewAsType(source, R.id.mv_map, "field 'mv_map'", MapView.class);
    target.map_nested = Utils.findRequiredViewAsType(source, R.id.map_nested, "field 'map_nested'", NestedScrollView.class);
    target.map_wv = Utils.findRequiredViewAsType(source, R.id.map_wv, "field 'map_wv'", WebView.class);
    target.map_title_bar = Utils.findRequiredViewAsType(source, R.id.map_title_bar, "field 'map_title_bar'", TitleBar.class);
    target.et_search = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'et_search'", EditText.class);
    target.bt_polymerization = Utils.findRequiredViewAsType(source, R.id.bt_polymerization, "field 'bt_polymerization'", Button.class);
  }

  @Override
  public void unbind() {
    PublicMapWeb target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mv_map = null;
    target.map_nested = null;
    target.map_wv = null;
    target.map_title_bar = null;
    target.et_search = null;
    target.bt_polymerization = null;
  }
}
