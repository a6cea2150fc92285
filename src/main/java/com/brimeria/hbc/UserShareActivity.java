/*
 * Shows the user's invite code and a share message built from it, and opens a share dialog on
 * request. The code is read once from UserData.inviteCode in onCreate, so both the text and the
 * dialog use the value present when the screen opened.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tool.ShareDialog;
import com.brimeria.hbc.tools.MyApplication;

/**
 * 分享：显示用户的邀请码，分享按钮打开分享面板
 */
public class UserShareActivity extends Activity {
	RelativeLayout user_share_back;
	TextView user_share_code, user_share_text;
	Button user_share_bt;
	String shareText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_user_share);

		user_share_back = (RelativeLayout) findViewById(R.id.user_share_back);
		user_share_code = (TextView) findViewById(R.id.user_share_code);
		user_share_text = (TextView) findViewById(R.id.user_share_text);
		user_share_bt = (Button) findViewById(R.id.user_share_bt);

		// 分享文字：注册时填写邀请码
		shareText = "我在" + getString(R.string.app_name) + "等你，注册时填写我的邀请码 "
				+ UserData.inviteCode + "，一起来玩吧！";
		user_share_code.setText(UserData.inviteCode);
		user_share_text.setText(shareText);

		// 返回
		user_share_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 打开分享面板
		user_share_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every tap, with the app name as title, the service URL
				// as link and the share message as body. The callback is passed with an empty
				// body.
				new ShareDialog(UserShareActivity.this, getString(R.string.app_name),
						getString(R.string.service_url), shareText, null,
						getString(R.string.app_name), getString(R.string.service_url),
						new ShareDialog.Callback() {
						});
			}
		});
	}
}
