/*
 * Builds the personal center screen: a shared bottom navigation bar, a set of rows that each open
 * one account screen, and a header with the user's avatar, name, phone, area, sex and joined
 * venues. Views and click listeners are set up once in onCreate. onStart re-reads the static
 * UserData fields every time the screen becomes visible, so values changed in the opened screens
 * show up on return. Each listener starts its screen with an intent that carries no extras.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.NewCircleImageView;

/**
 * 个人中心类
 *
 */
public class UserActivity extends Activity {
	/** 布局相关 */
	RelativeLayout user_information,rl_user_safe,user_set,rl_user_help,rl_user_sign,rl_user_integral,rl_user_car,rl_user_record,rl_user_opinion,rl_user_share;
	/** 用户头像控件 */
	NewCircleImageView user_head;
	/**
	 * onStart sets this view's background to the women or man drawable according to UserData.sex.
	 */
	ImageView user_sex;
	/** 加入频道图标 */
	ImageView user_cinema,user_4dmax,user_magic,user_jurassic,user_ice,user_ocean,user_helicopter;
	/** 用户信息相关文本框 */
	TextView user_name,tv_phone,tv_address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_activity);
		/** 初始化底部导航 */
		BottomPubClass bottompubclass = new BottomPubClass(
				UserActivity.this,
				(ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2),
				(ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1),
				(TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3),
				(RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2),
				(RelativeLayout) findViewById(R.id.bottom_rl3), 
				3);
		// The bottom bar's three icons, three labels and three rows are looked up in this layout
		// and handed to BottomPubClass together with the value 3. doFunc is called once, right
		// after construction.
		bottompubclass.doFunc();
		/** 初始化控件 */
		user_information=(RelativeLayout)findViewById(R.id.user_information);
		rl_user_safe=(RelativeLayout)findViewById(R.id.rl_user_safe);
		user_set=(RelativeLayout)findViewById(R.id.user_set);
		rl_user_help=(RelativeLayout)findViewById(R.id.rl_user_help);
		rl_user_sign=(RelativeLayout)findViewById(R.id.rl_user_sign);
		/** 显示文本框 */
		user_head=(NewCircleImageView)findViewById(R.id.user_head);
		user_name=(TextView)findViewById(R.id.user_name);
		tv_phone=(TextView)findViewById(R.id.tv_phone);
		tv_address=(TextView)findViewById(R.id.tv_address);
		user_cinema=(ImageView)findViewById(R.id.user_cinema);
		user_4dmax=(ImageView)findViewById(R.id.user_4dmax);
		user_magic=(ImageView)findViewById(R.id.user_magic);
		user_jurassic=(ImageView)findViewById(R.id.user_jurassic);
		user_ice=(ImageView)findViewById(R.id.user_ice);
		user_ocean=(ImageView)findViewById(R.id.user_ocean);
		user_helicopter=(ImageView)findViewById(R.id.user_helicopter);
		user_sex=(ImageView)findViewById(R.id.user_sex);
		rl_user_integral=(RelativeLayout)findViewById(R.id.rl_user_integral);
		rl_user_car=(RelativeLayout)findViewById(R.id.rl_user_car);
		rl_user_record=(RelativeLayout)findViewById(R.id.rl_user_record);
		rl_user_opinion=(RelativeLayout)findViewById(R.id.rl_user_opinion);
		rl_user_share=(RelativeLayout)findViewById(R.id.rl_user_share);
		/** 用户信息点击事件 */
		user_information.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				// Each row opens its screen and does not finish this one, so it stays on the back
				// stack and onStart runs again on return.
				Intent intent=new Intent(UserActivity.this, UserInformation.class);
				startActivity(intent);
			}
        });
		/** 账户安全点击事件 */
		rl_user_safe.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, AccountSafe.class);
				startActivity(intent);
			}
        });
		/** 设置点击事件 */
		user_set.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserSet.class);
				startActivity(intent);
			}
        });
		/** 帮助点击事件 */
		rl_user_help.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserHelp.class);
				startActivity(intent);
			}
        });
		/** 签到点击事件 */
		rl_user_sign.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserSign.class);
				startActivity(intent);
			}
        });
		/** 积分点击事件 */
		rl_user_integral.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserMyPoints.class);
				startActivity(intent);
			}
        });
		/** 购物车点击事件 */
		rl_user_car.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserShoppingCar.class);
				startActivity(intent);
			}
        });
		/** 消费记录点击事件 */
		rl_user_record.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserMyConsume.class);
				startActivity(intent);
			}
        });
		/** 意见反馈点击事件 */
		rl_user_opinion.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserOpinion.class);
				startActivity(intent);
			}
        });
		/** 分享点击事件 */
		rl_user_share.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent=new Intent(UserActivity.this, UserShareActivity.class);
				startActivity(intent);
			}
        });
	}
	@Override
    protected void onStart()
    {
    	// Runs on every return to this screen, so header values edited elsewhere are redrawn from
    	// UserData.
    	super.onStart();
    	/** 展示用户数据 */
    	if (!UserData.headPhoto.isEmpty()) {
    		// The avatar path is relative, so it is joined to service_url and loaded with Glide
    		// using the application context. An empty path skips loading and keeps whatever image
    		// the view already shows.
    		String url = getString(R.string.service_url)+UserData.headPhoto;
    		Glide.with(getApplicationContext()).load(url).into(user_head);
		}
    	user_name.setText(UserData.name);
    	tv_phone.setText(UserData.phone);
    	tv_address.setText(UserData.area);
    	/** 设置性别 */
    	if (UserData.sex.equals("false")) {
			user_sex.setBackgroundResource(R.drawable.women);
		} else {
			user_sex.setBackgroundResource(R.drawable.man);
		}
    	/** 渲染加入频道情况 */
    	if (UserData.isAquarium.equals("false")) {
    		user_ocean.setBackgroundResource(R.drawable.userjoin6);
		} else {
			user_ocean.setBackgroundResource(R.drawable.userjoin6select);
		}
    	if (UserData.isMovie.equals("false")) {
    		user_cinema.setBackgroundResource(R.drawable.userjoin1);
		} else {
			user_cinema.setBackgroundResource(R.drawable.userjoin1select);
		}
    	if (UserData.isSkatingRink.equals("false")) {
    		user_ice.setBackgroundResource(R.drawable.userjoin5);
		} else {
			user_ice.setBackgroundResource(R.drawable.userjoin5select);
		}
    	if (UserData.isFlyingClub.equals("false")) {
    		user_helicopter.setBackgroundResource(R.drawable.userjoin7);
		} else {
			user_helicopter.setBackgroundResource(R.drawable.userjoin7select);
		}
    	if (UserData.isDinosaur.equals("false")) {
    		user_jurassic.setBackgroundResource(R.drawable.userjoin4);
		} else {
			user_jurassic.setBackgroundResource(R.drawable.userjoin4select);
		}
    	if (UserData.isMagic.equals("false")) {
    		user_magic.setBackgroundResource(R.drawable.userjoin3);
		} else {
			user_magic.setBackgroundResource(R.drawable.userjoin3select);
		}
	}
}
