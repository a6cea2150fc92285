/*
 * Connects MiniAppMainActivity's five FrameLayout containers, its bottom bar layout, its operation
 * view and its more and close buttons to the views with matching ids, and sets all of them back to
 * null on unbind.
 */
package com.brimeria.hbc.miniApp;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimeria.hbc.R;

public class MiniAppMainActivity_ViewBinding implements Unbinder {
  private MiniAppMainActivity target;

  public MiniAppMainActivity_ViewBinding(MiniAppMainActivity target) {
    // Searches the window's decor view, so this constructor must run after the activity has set
    // its content view, or the required lookups find nothing and throw.
    this(target, target.getWindow().getDecorView());
  }

  public MiniAppMainActivity_ViewBinding(MiniAppMainActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent or the view has another type, so
    // the layout must contain all nine ids.
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", FrameLayout.class);
    target.content2 = Utils.findRequiredViewAsType(source, R.id.content2, "field 'content2'", FrameLayout.class);
    target.content3 = Utils.findRequiredViewAsType(source, R.id.content3, "field 'content3'", FrameLayout.class);
    target.content4 = Utils.findRequiredViewAsType(source, R.id.content4, "field 'content4'", FrameLayout.class);
    target.content5 = Utils.findRequiredViewAsType(source, R.id.content5, "field 'content5'", FrameLayout.class);
    target.bottom_nl = Utils.findRequiredViewAsType(source, R.id.bottom_nl, "field 'bottom_nl'", LinearLayout.class);
    target.miniapp_operation_view = Utils.findRequiredViewAsType(source, R.id.miniapp_operation_view, "field 'miniapp_operation_view'", ConstraintLayout.class);
    target.bt_more_miniapp = Utils.findRequiredViewAsType(source, R.id.bt_more_miniapp, "field 'bt_more_miniapp'", Button.class);
    target.bt_close_miniapp = Utils.findRequiredViewAsType(source, R.id.bt_close_miniapp, "field 'bt_close_miniapp'", Button.class);
  }

  @Override
  public void unbind() {
    MiniAppMainActivity target = this.target;
    // Unbinding twice throws, because the first call drops target; after unbind every bound field
    // reads null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.content = null;
    target.content2 = null;
    target.content3 = null;
    target.content4 = null;
    target.content5 = null;
    target.bottom_nl = null;
    target.miniapp_operation_view = null;
    target.bt_more_miniapp = null;
    target.bt_close_miniapp = null;
  }
}
