/*
 * Shows the signed-in user's phone number and links to the password reset screen. The phone text
 * is read from the static UserData when the screen starts, and the password row only launches
 * FindPSDActivity.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.MyApplication;

/**
 * 账户安全：显示绑定的手机号，修改密码进入找回密码页（短信验证码重置）
 */
public class AccountSafe extends Activity {
	RelativeLayout account_safe_back, account_safe_psd;
	TextView account_safe_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_account_safe);

		account_safe_back = (RelativeLayout) findViewById(R.id.account_safe_back);
		account_safe_psd = (RelativeLayout) findViewById(R.id.account_safe_psd);
		account_safe_phone = (TextView) findViewById(R.id.account_safe_phone);

		// 返回
		account_safe_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 修改密码
		account_safe_psd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountSafe.this, FindPSDActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * The phone is set in onStart rather than onCreate, so the screen picks up any UserData.phone
	 * change each time it becomes visible again, for example on returning from FindPSDActivity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		account_safe_phone.setText(UserData.phone);
	}
}
