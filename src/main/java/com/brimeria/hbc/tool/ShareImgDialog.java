/*
 * Shows the same bottom-anchored, full-width share_content dialog as a share sheet that carries
 * only an image URL. The constructor must run initView, registerListener and show in that order,
 * because the button lookups need the dialog and its content view. Taps on the four share buttons
 * go to one method per target, and cancel dismisses the dialog. Callback declares no methods.
 */
package com.brimeria.hbc.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.brimeria.hbc.R;

public class ShareImgDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private View shareView;
    private String imageUrl;
    private Callback callback;

    /**
     * Creating the object shows the dialog immediately, and this class offers no method that
     * dismisses it from outside.
     */
    public ShareImgDialog(Context context, String imageUrl, Callback callback) {
        this.context = context;
        this.imageUrl = imageUrl;
        this.callback = callback;
        initView();
        registerListener();
        dialog.show();
    }

    private void initView() {
        dialog = new Dialog(context);
        // Uses the same layout as ShareDialog, so the button ids wired in registerListener must
        // exist in it.
        dialog.setContentView(R.layout.share_content);
        //        设置布局位于底部
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        //        内容全屏
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        //        拿到属性
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        //        设置宽满屏
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        //        设置x轴偏移量0
        layoutParams.horizontalMargin = 0;
        //        保存属性设置
        dialog.getWindow().setAttributes(layoutParams);
        //        设置对话框背景颜色
        dialog.getWindow().getDecorView().setBackgroundColor(Color.WHITE);
    }

    private void registerListener() {
        dialog.getWindow().findViewById(R.id.share_qq).setOnClickListener(this);
        dialog.getWindow().findViewById(R.id.share_qzone).setOnClickListener(this);
        dialog.getWindow().findViewById(R.id.share_wechat).setOnClickListener(this);
        dialog.getWindow().findViewById(R.id.share_friend).setOnClickListener(this);
        dialog.getWindow().findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the five wired ids are handled, and a tap on any other view does nothing.
        switch (v.getId()) {
            case R.id.share_qq:
                shareQQ();
                break;
            case R.id.share_qzone:
                shareQZone();
                break;
            case R.id.share_wechat:
                shareWechat();
                break;
            case R.id.share_friend:
                shareWechatFriend();
                break;
            case R.id.cancel:
                dialog.dismiss();
                break;
        }
    }

    public void shareWechat() {
    }

    private void shareWechatFriend() {
    }

    public void shareQQ() {

    }

    public void shareQZone() {

    }

    public interface Callback {

    }

}
