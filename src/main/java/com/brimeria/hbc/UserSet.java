/*
 * Settings screen with a back button, a push on/off toggle and a logout action. The toggle is a
 * pair of image views; tapping either one swaps their visibility, and the code here does nothing
 * else with it. Logout first asks for confirmation. It then marks UserData as logged out, writes
 * empty values for the stored username and password through Function.WriteCookie, and starts
 * LogoActivity2.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

public class UserSet extends Activity {
	RelativeLayout set_back, rl_outlogin;
	ImageView set_push_close, set_push_open; // 推送开关

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_set);
		// Passes the three bottom-bar images, texts and containers, plus the value 3, to
		// BottomPubClass and runs its doFunc.
		new BottomPubClass(this, (ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2),
				(ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1),
				(TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3),
				(RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2),
				(RelativeLayout) findViewById(R.id.bottom_rl3), 3).doFunc();

		set_back = (RelativeLayout) findViewById(R.id.set_back); // 返回
		set_push_close = (ImageView) findViewById(R.id.set_push_close); // 推送开关
		set_push_open = (ImageView) findViewById(R.id.set_push_open); // 推送开关
		rl_outlogin=(RelativeLayout) findViewById(R.id.rl_outlogin);

		// 返回
		set_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 推送开关切换
		set_push_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the tapped view and showing the other one keeps exactly one of the pair
				// visible, and nothing here stores the choice.
				set_push_close.setVisibility(View.GONE);
				set_push_open.setVisibility(View.VISIBLE);

			}
		});

		// 推送开关切换
		set_push_open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				set_push_close.setVisibility(View.VISIBLE);
				set_push_open.setVisibility(View.GONE);
			}
		});
		
		//退出登录
		rl_outlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ContextThemeWrapper applies the AlertDialogCustom style to the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UserSet.this,R.style.AlertDialogCustom));
				builder.setTitle("确定要注销此账号？")
						.setNeutralButton("取消", new DialogInterface.OnClickListener() {
							// Cancel is the neutral button, and its handler adds nothing to the
							// dialog's own dismissal.
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// isLogin is a string flag, so the value written is the text
								// "false".
								UserData.isLogin = "false";
								
								//数据清空
								Function.WriteCookie("username", "", UserSet.this);
								// Overwrites both stored credential keys with empty strings.
								Function.WriteCookie("psd", "", UserSet.this);
								
								// 跳一次登录页
								Intent intent = new Intent(UserSet.this, LogoActivity2.class);
								// This screen does not call finish, so it stays on the back stack
								// beneath the login page.
								startActivity(intent);
							}
						});
				AlertDialog ad = builder.create();
				ad.show();
			}
		});

	}

}
