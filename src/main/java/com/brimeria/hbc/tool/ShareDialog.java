/*
 * Builds a white, full-width dialog anchored to the bottom of the screen from the share_content
 * layout, and routes taps on its four share buttons and its cancel button to one method per
 * target. The constructor stores the share fields and then must call initView, registerListener
 * and show in that order. registerListener looks up the buttons in the dialog's window, and that
 * window exists only after initView creates the dialog and sets its content. Callback declares no
 * methods.
 */
package com.brimeria.hbc.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.brimeria.hbc.R;

public class ShareDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private View shareView;
    private String title;
    private String titleUrl;
    private String text;
    private String imageData;
    private String imageUrl;
    private String filePath;
    private String musicUrl;
    private String extInfo;
    private String site;
    private String siteUrl;
    private Callback callback;

    /**
     * Constructing the object also displays the dialog, so no separate show call is needed. The
     * fields imageData, filePath, musicUrl and extInfo are never assigned by this constructor.
     */
    public ShareDialog(Context context, String title, String titleUrl, String text, String imageUrl, String site, String siteUrl, Callback callback) {
        this.context = context;
        this.title = title;
        this.titleUrl = titleUrl;
        this.text = text;
        this.imageUrl = imageUrl;
        this.site = site;
        this.siteUrl = siteUrl;
        this.callback = callback;
        initView();
        registerListener();
        dialog.show();

    }

    private void initView() {
        dialog = new Dialog(context);
        // The content must be set here, because registerListener finds the buttons by id in this
        // layout.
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
        // The ids match the five views wired in registerListener, and a tap on any other view does
        // nothing.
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

    //   取消分享
    public void ShareCansel() {
        // Does the same as the cancel button, so code outside the dialog can close it.
        dialog.dismiss();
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
