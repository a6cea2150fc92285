/*
 * Pages through help entries stored in UserData.helpname and UserData.helpContent, two lists read
 * at the same index. initialization sets the starting position from UserData.helpId. onStart shows
 * that entry and hides any arrow that would move past either end of the list. The previous and
 * next buttons move position by one, show the opposite arrow again, and hide themselves when they
 * reach their end.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.MyApplication;

public class HelpDetailed extends Activity {
	RelativeLayout help_detailed_back;
	TextView help_detailed_heading;
	TextView content;
	Button last_one;
	Button next_one;
	TextView help_detailed_phone;

	/**
	 * Index into both help lists; it stays within 0..size-1 because each arrow is hidden at the
	 * end it would pass.
	 */
	int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.help_detailed);

		/** 底部点击事件 **/
		new BottomPubClass(this, (ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2),
				(ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1),
				(TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3),
				(RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2),
				(RelativeLayout) findViewById(R.id.bottom_rl3), 3).doFunc();

		initialization();
		// 返回
		help_detailed_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		last_one.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				next_one.setVisibility(android.view.View.VISIBLE);
				// The index is decremented before the read, so moving back from 2 shows entry 1;
				// reaching 0 hides this button.
				position--;
				help_detailed_heading.setText(UserData.helpname.get(position));
				content.setText(UserData.helpContent.get(position));
				if (position == 0) {
					last_one.setVisibility(android.view.View.INVISIBLE);
				}
			}
		});

		next_one.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				last_one.setVisibility(android.view.View.VISIBLE);
				position++;
				help_detailed_heading.setText(UserData.helpname.get(position));
				content.setText(UserData.helpContent.get(position));
				// The last index is size-1, so with 4 entries the next button hides when position
				// reaches 3.
				if (position == UserData.helpname.size() - 1) {
					next_one.setVisibility(android.view.View.INVISIBLE);
				}
			}

		});
	}

	// 组件实例化
	private void initialization() {
		help_detailed_back = (RelativeLayout) findViewById(R.id.help_detailed_back);
		help_detailed_heading = (TextView) findViewById(R.id.help_detailed_heading);
		content = (TextView) findViewById(R.id.content);
		last_one = (Button) findViewById(R.id.last_one);
		next_one = (Button) findViewById(R.id.next_one);
		help_detailed_phone = (TextView) findViewById(R.id.help_detailed_phone);

		// Set here, before onStart runs, so the first entry displayed is the one at
		// UserData.helpId.
		position = UserData.helpId;
	}

	@Override
	protected void onStart() {
		super.onStart();
		help_detailed_phone.setText(HBCData.phone);

		// A single entry hides both arrows; otherwise only the arrow at the current end is hidden,
		// and a middle position leaves both visible.
		if (UserData.helpname.size() == 1) {
			next_one.setVisibility(android.view.View.INVISIBLE);
			last_one.setVisibility(android.view.View.INVISIBLE);
		} else {
			if (position == 0) {
				last_one.setVisibility(android.view.View.INVISIBLE);
			} else if (position == UserData.helpname.size() - 1) {
				next_one.setVisibility(android.view.View.INVISIBLE);
			}
		}

		help_detailed_heading.setText(UserData.helpname.get(position));
		content.setText(UserData.helpContent.get(position));
	}
}
