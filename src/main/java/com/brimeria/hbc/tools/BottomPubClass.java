/*
 * Drives a three-tab bottom bar: doFunc highlights the tab picked by tag and wires click handlers
 * that open the main, mall or user screen. The constructor only stores the context and views.
 * Nothing happens until doFunc runs, so callers construct first, then call doFunc once the views
 * exist. The user tab checks UserData.isLogin first and shows a login dialog instead when it
 * equals "false".
 */
package com.brimeria.hbc.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.MainActivity;
import com.brimeria.hbc.MallActivity;
import com.brimeria.hbc.R;
import com.brimeria.hbc.UserActivity;
import com.brimeria.hbc.data.UserData;

public class BottomPubClass extends Activity {
	
	//params
	private Context context;
	private ImageView bottom_img1,bottom_img2,bottom_img3;
	private RelativeLayout bottom_rl1,bottom_rl2,bottom_rl3;
	private TextView bottom_tv1,bottom_tv2,bottom_tv3;
	/**
	 * A tag of 1, 2 or 3 picks the highlighted tab. Any other value leaves all icons and labels as
	 * they are but still sets the listeners.
	 */
	private int tag;
	
	public BottomPubClass(Context context, ImageView bottom_img1,
			ImageView bottom_img2, ImageView bottom_img3, TextView bottom_tv1,
			TextView bottom_tv2, TextView bottom_tv3,
			RelativeLayout bottom_rl1, RelativeLayout bottom_rl2,
			RelativeLayout bottom_rl3, int tag) {
		super();
		this.context = context;
		this.bottom_img1 = bottom_img1;
		this.bottom_img2 = bottom_img2;
		this.bottom_img3 = bottom_img3;
		this.bottom_rl1 = bottom_rl1;
		this.bottom_rl2 = bottom_rl2;
		this.bottom_rl3 = bottom_rl3;
		this.bottom_tv1 = bottom_tv1;
		this.bottom_tv2 = bottom_tv2;
		this.bottom_tv3 = bottom_tv3;
		this.tag = tag;
	}

	public void doFunc() {

		// Each branch sets all three icons and colors, so the chosen tab gets its choose drawable
		// and orange text and the other two turn grey.
		if (tag==1) {
			bottom_img1.setBackgroundResource(R.drawable.bottombtn1choose);
			bottom_img2.setBackgroundResource(R.drawable.bottombtn2);
			bottom_img3.setBackgroundResource(R.drawable.bottombtn3);
			bottom_tv1.setTextColor(Color.parseColor("#FF9619"));
			bottom_tv2.setTextColor(Color.parseColor("#757575"));
			bottom_tv3.setTextColor(Color.parseColor("#757575"));
		}
		if (tag==2) {
			bottom_img1.setBackgroundResource(R.drawable.bottombtn1);
			bottom_img2.setBackgroundResource(R.drawable.bottombtn2choose);
			bottom_img3.setBackgroundResource(R.drawable.bottombtn3);
			bottom_tv1.setTextColor(Color.parseColor("#757575"));
			bottom_tv2.setTextColor(Color.parseColor("#FF9619"));
			bottom_tv3.setTextColor(Color.parseColor("#757575"));
		}
		if (tag==3) {
			bottom_img1.setBackgroundResource(R.drawable.bottombtn1);
			bottom_img2.setBackgroundResource(R.drawable.bottombtn2);
			bottom_img3.setBackgroundResource(R.drawable.bottombtn3choose);
			bottom_tv1.setTextColor(Color.parseColor("#757575"));
			bottom_tv2.setTextColor(Color.parseColor("#757575"));
			bottom_tv3.setTextColor(Color.parseColor("#FF9619"));
		}

		//main
		bottom_rl1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Skips navigation when context is already a MainActivity. The exact class is
				// compared, so a subclass would still navigate.
				if(context.getClass() != MainActivity.class){
					Intent intent = new Intent(context,MainActivity.class);
					// SINGLE_TOP with CLEAR_TOP reuses an existing instance in the task and drops
					// the activities above it, instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			}
		});
		//mall
		bottom_rl2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(context.getClass() != MallActivity.class){
					Intent intent = new Intent(context,MallActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			}
		});
		//user
		bottom_rl3.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
	            // isLogin must be set before a tap, since equals is called on it. Any value other
	            // than "false" counts as signed in.
	            if (UserData.isLogin.equals("false")) {
					Function.toLoginDialog(context);
				}else {
					if (context.getClass() != UserActivity.class) {
						Intent intent = new Intent(context, UserActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(intent);
					}
				}
			}
		});
	
	
	}
	

}
