/*
 * Shows the landing screen with a login/register button, a guest button and a distance readout.
 * AMap location updates run continuously, and each fix is measured against the venue coordinates
 * that LogoActivity's addressAsync stored in HBCData, then shown in kilometres. The guest button
 * sets UserData.isLogin to "false" and opens MainActivity, while the other button opens
 * LoginActivity. ButtonListener swaps each button's look on press and release.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.MyApplication;

import java.math.BigDecimal;

public class LogoActivity2 extends Activity {
	RelativeLayout rl_position;
	Button login_register,experience;
	/**
	 * Latest device latitude and longitude, overwritten on each successful fix.
	 */
	double mLat1,mLon1;
	TextView tv_position;
	public AMapLocationListener mLocationListener;
	public AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = null;
	AMapNavi mapNavi; // 高德导航 (the served SDK's getInstance throws AMapException; nothing uses it)


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.logo_activity2);
		
		login_register = (Button)findViewById(R.id.login_register);
		experience = (Button)findViewById(R.id.experience);
		tv_position = (TextView)findViewById(R.id.tv_position);
		rl_position = (RelativeLayout)findViewById(R.id.rl_position);
	
		//高德定位开始
		//初始化定位  
        mLocationClient = new AMapLocationClient(getApplicationContext());  
        //初始化定位参数  
        mLocationOption = new AMapLocationClientOption();  
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式  
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);  
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true); 
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false);  
        //设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);  
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        
        //定义高德定位改变监听器
        mLocationListener = new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation amapLocation) {
				if (amapLocation != null) {  
		            if (amapLocation.getErrorCode() == 0) {  
		               
		                amapLocation.getLocationType();
		                mLat1 = amapLocation.getLatitude();
		                mLon1 = amapLocation.getLongitude();
		                
		                // Requires HBCData.Latitude and Longitude to hold numeric strings, which
		                // addressAsync in LogoActivity fills from the server reply.
		                double mLat2 = Double.parseDouble(HBCData.Latitude);
		                double mLon2 = Double.parseDouble(HBCData.Longitude);
		                LatLng startLatlng =  new LatLng(mLat1, mLon1);
		        		LatLng endLatlng =  new LatLng(mLat2, mLon2);
		               
		        	    
		        		// calculateLineDistance gives the straight-line distance in metres, which
		        		// is converted to km and rounded half-up to one decimal; for example,
		        		// 12345 m becomes 12.3 and 2760 m becomes 2.8.
		        		double distance = AMapUtils.calculateLineDistance(startLatlng, endLatlng);
		        		double distance_km = distance/1000;
		        		BigDecimal bd = new BigDecimal(distance_km);
		        	    bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		        		
		        		tv_position.setText(bd+"公里");
		              
		            } else {  
		            	
		                Log.e("AmapError","location Error, ErrCode:"  
		                        + amapLocation.getErrorCode() + ", errInfo:"  
		                        + amapLocation.getErrorInfo());
		            }  
		        } 
			}
        	
        };
        
        //获取当前位置
        mLocationClient.setLocationListener(mLocationListener);  
        mLocationClient.startLocation();  
        //高德定位结束

		login_register.setOnTouchListener(new ButtonListener());
		// The touch listeners only restyle the buttons; returning false from onTouch lets the
		// click listeners below still fire.
		experience.setOnTouchListener(new ButtonListener());
		
		experience.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the session as not logged in before opening MainActivity as a guest.
				UserData.isLogin = "false";
				// 跳转到MainActivity
				Intent intent = new Intent(LogoActivity2.this, MainActivity.class);
				startActivity(intent);
			}
		});
		
		login_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到LoginActivity
				Intent intent = new Intent(LogoActivity2.this, LoginActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// The null check, plus clearing the field afterwards, makes a repeated call do nothing;
		// the listener is unregistered before the client is destroyed.
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.unRegisterLocationListener(mLocationListener);
			mLocationClient.onDestroy();
			mLocationClient = null;
		}
		super.onDestroy();
	}
	/**
	 * ACTION_DOWN sets the button1 background with dark text, and ACTION_UP restores button2 with
	 * white text; other actions leave the style unchanged.
	 */
	class ButtonListener implements View.OnTouchListener { 
		@Override 
		public boolean onTouch(View v, MotionEvent event) { 
			if(v.getId()==R.id.login_register){
				if (event.getAction() == MotionEvent.ACTION_UP) { 
					
					login_register.setBackgroundResource(R.drawable.button2);
					login_register.setTextColor(Color.WHITE);
				} 
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					
					login_register.setBackgroundResource(R.drawable.button1);
					login_register.setTextColor(Color.parseColor("#1D2D52"));
				}
			}else if(v.getId()==R.id.experience){
				if (event.getAction() == MotionEvent.ACTION_UP) { 
					
					experience.setBackgroundResource(R.drawable.button2);
					experience.setTextColor(Color.WHITE);
				} 
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					
					experience.setBackgroundResource(R.drawable.button1);
					experience.setTextColor(Color.parseColor("#1D2D52"));
				}
			}
			return false;

		}
	}
	
}
