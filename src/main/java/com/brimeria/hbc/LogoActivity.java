/*
 * Runs the splash screen. It starts continuous AMap location updates and fires three background
 * GET requests, one each for the start-page advert, the venue location and the hotline. It plays
 * the logo and penguin animations while a 9-second timer runs. The requests write into the static
 * holders MainPublicData, HBCData and UserData instead of returning values to this class. When the
 * 9-second timer ends it reads MainPublicData.imageUrl, set by advertAsync, to choose the advert
 * screen, the LogoActivity2 landing screen, or a silent login through loginAsync using credentials
 * saved as cookies.
 */
package com.brimeria.hbc;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.data.MainPublicData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoActivity extends Activity{
    /**
     * penguin1 to penguin5 are revealed one at a time by TimeCount2, and each is bounced by
     * togetherRun.
     */
    ImageView penguin1,penguin2,penguin3,penguin4,penguin5,penguin_black1;
    ImageView logo_bg;
    TimeCount tc;
    TimeCount2 tc2;
    TimeCount3 tc3;
    /**
     * Counts TimeCount2 ticks, and specific counts pick which penguin appears; it is never reset,
     * so the reveal runs once per activity instance.
     */
    int count = 0;
	/**
	 * Saved phone and password, read from cookies in TimeCount.onFinish just before loginAsync
	 * starts and then used by it to build the login body.
	 */
	String post_phone = "";
	String post_psd = "";
	public AMapLocationListener mLocationListener;
	public AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = null;
	/**
	 * Parsed Status, Info and Obj of the login reply. They are written in
	 * loginAsync.doInBackground and read in its onPostExecute, which AsyncTask runs only after
	 * doInBackground has returned.
	 */
	HashMap<String, Object> map;

	/**
	 * Splash timer started in onCreate for 9 s with a 1 s tick; only onFinish acts, deciding which
	 * screen comes next.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发

			// "1" is the marker advertAsync stores when the server lists no start-page advert, and
			// any other value sends the user to AdvertActivity. Because this check runs 9 s after
			// onCreate, it sees whatever advertAsync had written by then.
			if(MainPublicData.imageUrl.equals("1")){
				
				// Credentials are read only on this branch, that is, only when no advert is to be
				// shown.
				post_phone = Function.GetCookie("username", LogoActivity.this);
				post_psd = Function.GetCookie("psd", LogoActivity.this);

			    // Both cookies must be non-empty to try the silent login; a missing phone or
			    // password sends the user to the landing screen instead.
			    if(post_phone.equals("")||post_psd.equals("")){
			    	Intent intent = new Intent(LogoActivity.this, LogoActivity2.class);
	                startActivity(intent);
			    }else{
			    	loginAsync la = new loginAsync();
					la.executeOnExecutor(Executors.newCachedThreadPool());	//自动使用线程池
			    }
		      
			}else{
				Intent intent = new Intent(LogoActivity.this, AdvertActivity.class);
                startActivity(intent);
			}

			
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示

		}
	}
	
	/**
	 * Penguin reveal timer, created by TimeCount3.onFinish to run for 2 s with a tick every 100
	 * ms.
	 */
	public class TimeCount2 extends CountDownTimer {
	    public TimeCount2(long millisInFuture, long countDownInterval) { 
	        super(millisInFuture, countDownInterval);
	    }
	    @Override
	    public void onFinish() {
	    } 
	    @Override 
	    public void onTick(long millisUntilFinished) {
	    	count++;
	    	// Ticks come about 100 ms apart, so counts 2, 4, 6, 10 and 12 reveal penguin2,
	    	// penguin4, penguin1, penguin3 and penguin5 in that order; all other counts do
	    	// nothing.
	    	if(count==2){
	    		penguin2.setVisibility(View.VISIBLE);
	    		togetherRun(penguin2);
	    	}else if(count==10){
	    		penguin3.setVisibility(View.VISIBLE);
	    		togetherRun(penguin3);
	    	}else if(count==6){
	    		penguin1.setVisibility(View.VISIBLE);
	    		togetherRun(penguin1);
	    	}else if(count==4){
	    		penguin4.setVisibility(View.VISIBLE);
	    		togetherRun(penguin4);
	    	}else if(count==12){
	    		penguin5.setVisibility(View.VISIBLE);
	    		togetherRun(penguin5);
	    	}
	    	    	
	    }
	}
	
	/**
	 * One-second delay before the penguin reveal: its onFinish starts TimeCount2, so the penguins
	 * begin roughly a second after onCreate.
	 */
	public class TimeCount3 extends CountDownTimer {
	    public TimeCount3(long millisInFuture, long countDownInterval) { 
	        super(millisInFuture, countDownInterval);
	    }
	    @Override
	    public void onFinish() {
	    	tc2 = new TimeCount2(2000, 100);
	    	tc2.start();
	    } 
	    @Override 
	    public void onTick(long millisUntilFinished) {

	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.logo_activity);

		penguin1 = (ImageView)findViewById(R.id.penguin1);
		penguin2 = (ImageView)findViewById(R.id.penguin2);
		penguin3 = (ImageView)findViewById(R.id.penguin3);
		penguin4 = (ImageView)findViewById(R.id.penguin4);
		penguin5 = (ImageView)findViewById(R.id.penguin5);

		logo_bg = (ImageView)findViewById(R.id.logo_bg);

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
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(20000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        
        //定义高德定位改变监听器
        mLocationListener = new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation amapLocation) {
				// Called for every fix, since setOnceLocation is false and the interval is 20 s;
				// error code 0 means success, and any other code is only logged.
				if (amapLocation != null) {  
		            if (amapLocation.getErrorCode() == 0) {  
		               
		                amapLocation.getLocationType();
		                amapLocation.getLatitude();
		                amapLocation.getLongitude();
		                // Strips the province and city suffix characters, so a province reported
		                // as 广东省 is stored as 广东 and a city 深圳市 as 深圳.
		                UserData.locationArea = amapLocation.getProvince().replace("省", "");
		                UserData.locationCity = amapLocation.getCity().replace("市", "");
		              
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
        
      //获取广告页面
		advertAsync ada=new advertAsync ();
	    // Each of the three requests gets its own cached thread pool, so they run in parallel, and
	    // their onPostExecute calls reach the main thread in whatever order the replies arrive.
	    ada.executeOnExecutor(Executors.newCachedThreadPool());	//自动使用线程池
	    
		//获取地址
				addressAsync aa=new addressAsync ();
				aa.executeOnExecutor(Executors.newCachedThreadPool());	//自动使用线程池
		
		//获取平台电话
		phoneAsync pa=new phoneAsync ();
		pa.executeOnExecutor(Executors.newCachedThreadPool());	//自动使用线程池
		
		// The logo background shrinks linearly from double size to normal over 10 s, which lasts
		// longer than the 9 s splash timer.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(logo_bg,"scaleX",2f,1f);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(logo_bg,"scaleY",2f,1f);

		AnimatorSet animSet = new AnimatorSet();
		animSet.setDuration(10000);
		animSet.setInterpolator(new LinearInterpolator());

		animSet.playTogether(anim1,anim2);
		animSet.start();
		
		//启动定时器
		tc = new TimeCount(9*1000, 1000);
		tc.start();
		
		//启动定时器
		tc3 = new TimeCount3(1000, 1000);
		tc3.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling tc keeps the next-screen decision from firing after the activity is gone;
		// location updates are then stopped and the client released.
		tc.cancel();
		mLocationClient.stopLocation();
		mLocationClient.onDestroy();
	}
	
	/**
	 * Gives a view a decaying bounce, scaling 0→1.5→1→1.15→1→1.05→1 in six steps. setDuration on
	 * the set makes each step 150 ms, and the steps are chained, so the whole bounce takes about
	 * 900 ms.
	 */
	public void togetherRun(View view){


        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view,"scaleX",0f,1.5f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view,"scaleY",0f,1.5f);

        ObjectAnimator anim3 = ObjectAnimator.ofFloat(view,"scaleX",1.5f,1f);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(view,"scaleY",1.5f,1f);

        ObjectAnimator anim5 = ObjectAnimator.ofFloat(view,"scaleX",1f,1.15f);
        ObjectAnimator anim6 = ObjectAnimator.ofFloat(view,"scaleY",1f,1.15f);

        ObjectAnimator anim7 = ObjectAnimator.ofFloat(view,"scaleX",1.15f,1f);
        ObjectAnimator anim8 = ObjectAnimator.ofFloat(view,"scaleY",1.15f,1f);

        ObjectAnimator anim9 = ObjectAnimator.ofFloat(view,"scaleX",1f,1.05f);
        ObjectAnimator anim10 = ObjectAnimator.ofFloat(view,"scaleY",1f,1.05f);

        ObjectAnimator anim11 = ObjectAnimator.ofFloat(view,"scaleX",1.05f,1f);
        ObjectAnimator anim12 = ObjectAnimator.ofFloat(view,"scaleY",1.05f,1f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(150);
        animSet.setInterpolator(new LinearInterpolator());

        animSet.playTogether(anim1,anim2);

        // Each pair starts when the previous pair's animator ends; paired animators share their
        // start and duration, so waiting on either member of a pair gives the same timing.
        animSet.play(anim3).with(anim4).after(anim2);

        animSet.play(anim5).with(anim6).after(anim4);

        animSet.play(anim7).with(anim8).after(anim5);

        animSet.play(anim9).with(anim10).after(anim8);

        animSet.play(anim11).with(anim12).after(anim10);

        animSet.start();

	}
	
	/**
	 * Silent login with the cookie credentials; it is started only from TimeCount.onFinish, after
	 * post_phone and post_psd have been set.
	 */
	class loginAsync extends AsyncTask<String, Integer, String> {  
	     
		@Override
		protected String doInBackground(String... params) {  
			
			String post_url = getString(R.string.service_url)+"api/Member/Login";  
	       String result = "";

	        // The saved password is its MD5 hash already, as LoginActivity stores it.
	        String md5_password = post_psd;

	        String post_body = "";
	         
	       try  
	        {  
	            JSONObject login_json = new JSONObject();
	            login_json.put("Phone", post_phone);
	            login_json.put("Password", md5_password);
	            post_body = login_json.toString();
	             
	            // The login JSON is encrypted by Function.encrypt, and the result becomes the
	            // JsonValue string of a wrapper object, which is what gets posted.
	            String encode_parameter =  Function.encrypt(post_body);
	             
	            post_body = "{\"JsonValue\":\"" +encode_parameter+ "\"}";
	             
	            // Any exception while building or posting leaves result empty, which onPostExecute
	            // answers with Function.showToast.
	            result = Function.postBody(post_url, post_body,LogoActivity.this);
	        } catch (Exception e) {  
	            // 捕捉所有异常  
	            e.printStackTrace();  
	        }  
    	
	           
	        if(!result.isEmpty()){
	    		
	        	//解析json数据
	    		try {
	    			JSONObject jsonObject = new JSONObject(result); 
					map = new HashMap<String, Object>();
	    			map.put("Status",jsonObject.getString("Status"));		
	    			map.put("Info",jsonObject.getString("Info"));
	    			map.put("Obj",jsonObject.getString("Obj"));
	    			

	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    			// Clearing result on a malformed reply makes onPostExecute take the empty
	    			// branch instead of reading an incomplete map.
	    			result = "";
	    		}	    		
	        }
	        
	        return result;
		}
	         
	         
		@Override
		protected void onPostExecute(String result){  
	     
	        super.onPostExecute(result);
	        	
	        // An empty result covers both a failed request and a reply that did not parse.
	        if(result.isEmpty()){ 
            	Function.showToast(LogoActivity.this);
	        }else{
            	
        		String Status = (String) map.get("Status");		
        		String Info = (String) map.get("Info");  
        		String Obj = (String) map.get("Obj");  
        		
        		// Status "1" means success: Obj holds the member record as a JSON string, copied
        		// field by field into UserData before isLogin is set and MainActivity opens.
        		if(Status.equals("1")){
        			
	                Toast.makeText(LogoActivity.this, Info, Toast.LENGTH_SHORT).show();

	                try {
	        			
	        			JSONObject jsonObject = new JSONObject(Obj); 
	        			//保存用户相关信息
	        			UserData.id = jsonObject.getString("Id").toString(); 
	        			UserData.hbToken = jsonObject.getString("HbToken").toString(); 
	        			UserData.userName = jsonObject.getString("UserName").toString(); 
	        			UserData.name = jsonObject.getString("Name").toString(); 
	        			UserData.sex = jsonObject.getString("Sex").toString(); 
	        			UserData.phone = jsonObject.getString("Phone").toString(); 
	        			UserData.area = jsonObject.getString("Area").toString(); 
	        			UserData.integral = jsonObject.getString("Integral").toString(); 
	        			UserData.isAquarium = jsonObject.getString("IsAquarium").toString(); 
	        			UserData.isMovie = jsonObject.getString("IsMovie").toString(); 
	        			UserData.isSkatingRink = jsonObject.getString("IsSkatingRink").toString(); 
	        			UserData.isFlyingClub = jsonObject.getString("IsFlyingClub").toString(); 
	        			UserData.isDinosaur = jsonObject.getString("IsDinosaur").toString(); 
	        			UserData.isMagic = jsonObject.getString("IsMagic").toString(); 
	        			UserData.isFasterCar = jsonObject.getString("IsFasterCar").toString(); 
	        			UserData.isDelete = jsonObject.getString("IsDelete").toString(); 
	        			UserData.lastLogin = jsonObject.getString("LastLogin").toString(); 
	        			UserData.logonCount = jsonObject.getString("LogonCount").toString(); 
	        			UserData.token = jsonObject.getString("Token").toString(); 
	        			UserData.isPush = jsonObject.getString("IsPush").toString(); 
	        			UserData.createTime = jsonObject.getString("CreateTime").toString(); 
	        			UserData.headPhoto = jsonObject.getString("HeadPhoto").toString(); 
	        			UserData.inviteCode = jsonObject.getString("InviteCode").toString(); 
	        		
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        		}
	        		
	        		UserData.isLogin = "true";
	        		// 跳转到MainActivity
	        		Intent intent = new Intent(LogoActivity.this, MainActivity.class);
	        		startActivity(intent);
        			
	        		
        		}else{
  
	                // On any other status the server message is shown, and no navigation happens
	                // from this branch.
	                Toast.makeText(LogoActivity.this, Info, Toast.LENGTH_SHORT).show();

        		} 
                
			}    
		}
	    
	}
	
	/**
	 * Fetches the start-page advert list; its result steers TimeCount.onFinish through
	 * MainPublicData.imageUrl.
	 */
	class advertAsync extends AsyncTask<String, Integer, String> {  

		@Override
		protected String doInBackground(String... params) { 
			String post_url = getString(R.string.service_platform_url)+"/api/HbcArticle/GetStartPageActivity";
			String result = Function.HttpGetFun(post_url, LogoActivity.this);			//返回result数据
			return result;   
					
		}
		         
		         
		@Override
		protected void onPostExecute(String result) {  
			
		    super.onPostExecute(result);   
		    
		    // An empty reply is reported with Function.showToast and leaves imageUrl unchanged.
		    if(result.isEmpty()){ 
            	Function.showToast(LogoActivity.this);
	        }else{
	        	
	        	// If the reply is not valid JSON these stay empty, so the status check fails and
	        	// the else branch runs.
	        	String Status="";
        		String Info = "";
        		String Obj = "";
        		
	        	//解析json数据
	    		try {
	    			JSONObject jsonObject = new JSONObject(result); 
	    			
	    			Status = jsonObject.getString("Status");		
	    			Info = jsonObject.getString("Info");
	    			Obj = jsonObject.getString("Obj");
	    			

	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		if(Status.equals("1")){
	    			// 获取到Json数据
	    			try {
	    				JSONArray jsonArray = new JSONArray(Obj);
	    				
		    			//有启动页广告时保存图片并预加载，否则标记为无广告
	    				if(jsonArray.length() != 0) {
	    					// Each entry overwrites imageUrl and imageId, so only the last advert
	    					// is kept; with three entries, the third one's ImagePath and Id
	    					// remain.
	    					for (int i = 0; i < jsonArray.length(); i++) {
		    					JSONObject jsonObject = jsonArray.getJSONObject(i);
			    				//保存图片路径
			    				MainPublicData.imageUrl = jsonObject.getString("ImagePath"); 
			    				MainPublicData.imageId = jsonObject.getString("Id"); 
			    				
			    			}
		    				
		    				// This ImageView is never added to a layout; loading into it only
		    				// makes Glide fetch the image ahead of time.
		    				ImageView iv = new ImageView(LogoActivity.this);
		    				//加载网络图片
		    				String url = getString(R.string.service_platform_url)+MainPublicData.imageUrl;
		    				Glide.with(getApplicationContext()).load(url).into(iv);
		    				
	    				}else{
		    				// Marks "no advert", the value TimeCount.onFinish checks for.
		    				MainPublicData.imageUrl = "1";
	    				} 
	    			
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			} 
	    				
	    		}else{ 
	    			
	                Toast.makeText(LogoActivity.this, Info, Toast.LENGTH_SHORT).show();
	                
	        	}  
			}    
		}
}
	/**
	 * Fetches the venue coordinates and address into HBCData; LogoActivity2 later parses Latitude
	 * and Longitude with Double.parseDouble to show the distance.
	 */
	class addressAsync extends AsyncTask<String, Integer, String> {  

		@Override
		protected String doInBackground(String... params) { 
			String post_url = getString(R.string.service_platform_url)+"/api/HbcApp/GetLocation";
			String result = Function.HttpGetFun(post_url, LogoActivity.this);			//返回result数据
			return result;   
					
		}
		         
		         
		@Override
		protected void onPostExecute(String result) {  
			
		    super.onPostExecute(result);   
		    
		    if(result.isEmpty()){ 
            	Function.showToast(LogoActivity.this);
	        }else{
	        	
	        	String Status="";
        		String Info = "";
        		String Obj = "";
        		
	        	//解析json数据
	    		try {
	    			JSONObject jsonObject = new JSONObject(result); 
	    			
	    			Status = jsonObject.getString("Status");		
	    			Info = jsonObject.getString("Info");
	    			Obj = jsonObject.getString("Obj");
	    			

	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		if(Status.equals("1")){
	    			
	    			// 获取到Json数据
	    			try {
	    				
	    				 JSONObject jsonObject = new JSONObject(Obj); 
	    				    //经度
	    			        HBCData.Longitude = jsonObject.getString("Longitude");
	    			        HBCData.Latitude = jsonObject.getString("Latitude");
	    			        HBCData.Address = jsonObject.getString("Address");
	    				

	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			} 
	    			
	    		}else{
	                Toast.makeText(LogoActivity.this, Info, Toast.LENGTH_SHORT).show();
	        	}
			
	        }
		}
	}
	
	/**
	 * Fetches the platform hotline; the SettingValue of the returned object is stored as
	 * HBCData.phone.
	 */
	class phoneAsync extends AsyncTask<String, Integer, String> {  

		@Override
		protected String doInBackground(String... params) { 
			String post_url = getString(R.string.service_platform_url)+"/api/HbcApp/GetHotline";
			String result = Function.HttpGetFun(post_url, LogoActivity.this);			//返回result数据
			return result;   
					
		}
		         
		         
		@Override
		protected void onPostExecute(String result) {  
			
		    super.onPostExecute(result);   
		    
		    if(result.isEmpty()){ 
            	Function.showToast(LogoActivity.this);
	        }else{
	        	
	        	String Status="";
        		String Info = "";
        		String Obj = "";
        		
	        	//解析json数据
	    		try {
	    			JSONObject jsonObject = new JSONObject(result); 
	    			
	    			Status = jsonObject.getString("Status");		
	    			Info = jsonObject.getString("Info");
	    			Obj = jsonObject.getString("Obj");
	    			

	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		if(Status.equals("1")){
	    			
	    			// 获取到Json数据
	    			try {
	    				
	    				 JSONObject jsonObject = new JSONObject(Obj); 
	    				    //平台电话
	    			        HBCData.phone = jsonObject.getString("SettingValue");
	    				

	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			} 
	    			
	    		}else{
	                Toast.makeText(LogoActivity.this, Info, Toast.LENGTH_SHORT).show();
	        	}
			
	        }
		}
	}

}
