/*
 * Shows the rules text with the shared bottom navigation bar and a confirm button that opens the
 * sign-up screen. The text comes from UserData.rulesContent and is applied in onStart rather than
 * onCreate, so it is set again every time the screen returns to the foreground. The back area
 * finishes the activity, while confirm starts UserSign on top of this screen, so pressing back
 * there returns here.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.MyApplication;

public class DetailedRules extends Activity {
	
	RelativeLayout rules_back;
	TextView tv_rules;
	Button rules_confirm;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.detailed_rules);
		
		//底部导航
		ImageView bottom_img1 = (ImageView) findViewById(R.id.bottom_img1);
		ImageView bottom_img2 = (ImageView) findViewById(R.id.bottom_img2);
		ImageView bottom_img3 = (ImageView) findViewById(R.id.bottom_img3);
		TextView bottom_tv1 = (TextView) findViewById(R.id.bottom_tv1);
		TextView bottom_tv2 = (TextView) findViewById(R.id.bottom_tv2);
		TextView bottom_tv3 = (TextView) findViewById(R.id.bottom_tv3);
		RelativeLayout bottom_rl1 = (RelativeLayout) findViewById(R.id.bottom_rl1);
		RelativeLayout bottom_rl2 = (RelativeLayout) findViewById(R.id.bottom_rl2);
		RelativeLayout bottom_rl3 = (RelativeLayout) findViewById(R.id.bottom_rl3);
		
		//底部导航，传入对应的界面值（1,2,3）
		BottomPubClass bPubClass = new BottomPubClass(DetailedRules.this, bottom_img1, bottom_img2, bottom_img3, bottom_tv1, bottom_tv2, bottom_tv3, bottom_rl1, bottom_rl2, bottom_rl3, 3);
		bPubClass.doFunc();
		
		rules_back = (RelativeLayout) findViewById(R.id.rules_back);
		tv_rules = (TextView) findViewById(R.id.tv_rules);
		rules_confirm = (Button) findViewById(R.id.rules_confirm);
		
		rules_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DetailedRules.this.finish();
			}
		});
		
		rules_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailedRules.this, UserSign.class);
				startActivity(intent);
			}
		});
			
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the shared static rules text at each start; if it has not been set elsewhere, the
		// view shows whatever that field holds.
		tv_rules.setText(UserData.rulesContent);
	}
}
