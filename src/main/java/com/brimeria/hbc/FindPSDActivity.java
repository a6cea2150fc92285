/*
 * Drives a password-reset screen: the user asks for an SMS code for a phone number, then submits
 * that code and the new password typed twice. The get-code button starts a 60-second countdown
 * that disables the button and launches getCodeAsync, whose successful reply stores the expected
 * code in getCode. The confirm button checks the fields in order and launches findPSDAsync with
 * the MD5 of the new password only if the typed code equals getCode. Both tasks read post_phone
 * from the activity and write the parsed reply into the shared map field, which their
 * onPostExecute reads back on the UI thread.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPSDActivity extends Activity {
	/**
	 * Created lazily by startProgressDialog and cleared by stopProgressDialog, so each submit
	 * builds a fresh dialog.
	 */
	private CustomProgressDialog progressDialog = null;
	RelativeLayout findpsd_title;
	Button register_confirm;//确认
	Button regitser_getcode;//获取验证码
	EditText et_phone1,et_code,et_new_psd,et_new_psd2;
	/**
	 * Holds the reply most recently parsed by either task; onPostExecute reads it only when result
	 * is non-empty, which means parsing succeeded.
	 */
	HashMap<String, Object> map;
	/**
	 * Stays empty until a get-code reply with Status "1" is parsed, so until then the code check
	 * rejects any non-empty input.
	 */
	String getCode = "";
	String code = "";
	String post_phone = "";
	String post_psd1 = "";
	String post_psd2 = "";
	TimeCount tc;//计时器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.find_psd_activity);
		
		//关联控件
		findpsd_title = (RelativeLayout)findViewById(R.id.findpsd_title);
        register_confirm = (Button)findViewById(R.id.register_confirm);
        regitser_getcode = (Button)findViewById(R.id.regitser_getcode);
        et_phone1 = (EditText)findViewById(R.id.et_phone1);
        et_code = (EditText)findViewById(R.id.et_code);
        et_new_psd = (EditText)findViewById(R.id.et_new_psd);
        et_new_psd2 = (EditText)findViewById(R.id.et_new_psd2);
        
        // 60000 ms in total with a tick every 1000 ms, so the button label counts down from about
        // 59.
        tc = new TimeCount(1*60*1000, 1000);
        
		findpsd_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//确认重置密码
		register_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post_phone = et_phone1.getText().toString();
				code = et_code.getText().toString();
				post_psd1 = et_new_psd.getText().toString();
				post_psd2 = et_new_psd2.getText().toString();
				//首先判断手机号码是否为空
				if(post_phone.equals("")){
					Toast.makeText(FindPSDActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				}else if(code.equals("")){
					Toast.makeText(FindPSDActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				}else if(post_psd1.equals("")){
					Toast.makeText(FindPSDActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				}else if(post_psd2.equals("")){
					Toast.makeText(FindPSDActivity.this, "请确认新密码", Toast.LENGTH_SHORT).show();
				}else if(!post_psd1.equals(post_psd2)){
					Toast.makeText(FindPSDActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
				}else if(!code.equals(getCode)){
					Toast.makeText(FindPSDActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
				}else{
					startProgressDialog();
					findPSDAsync fa = new findPSDAsync();
					// Each tap creates a new cached thread pool, so every submit runs on its own
					// executor.
					fa.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
		//重新获取短信验证码
        regitser_getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post_phone = et_phone1.getText().toString();
				//首先判断手机号码是否为空
				if(post_phone.equals("")){
					Toast.makeText(FindPSDActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				}else{
					// The timer starts and the button is disabled before the request finishes, so
					// a failed send still keeps the button locked until onFinish.
					tc.start();//启动计时器
					regitser_getcode.setClickable(false);//设置不可点击
					//手机号码不为空
					getCodeAsync ga = new getCodeAsync();
					ga.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}
	
	//自定义一个内部类，继承自CountDownTimer。
	class TimeCount extends CountDownTimer {     
	    public TimeCount(long millisInFuture, long countDownInterval) {     
	        super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔     
	    }     
	    @Override     
	    public void onFinish() {//计时完毕时触发     
	    	regitser_getcode.setText("获取验证码");
	    	regitser_getcode.setClickable(true);//设置可点击
	    }     
	    @Override     
	    public void onTick(long millisUntilFinished){//计时过程显示     
	    	// millisUntilFinished is integer-divided, so 59500 ms is shown as 59.
	    	regitser_getcode.setText(millisUntilFinished /1000 + "秒重新获取");     
	    }     
	} 
	/**
	 * 显示进度框
	 */
	private void startProgressDialog() {
		// Reuses the existing dialog; because stopProgressDialog sets it to null, the next call
		// creates a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在提交...");
		}
		progressDialog.show();
	}
	/**
	 * 隐藏进度框
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * 找回密码，重置用户密码
	 *
	 */
	class findPSDAsync extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			
			String url = getString(R.string.service_url) + "api/Member/RetrievePwd";
			String result = "";
    		
    		//通过post body传递,读取body
			String item = "";
			// Only the hash of the new password goes into the body; post_psd2 was used just for
			// the equality check.
			String password = Function.md5(post_psd1);
			item = "{\"Phone\":\"" + post_phone;
    		item += "\",\"Password\":\"" +password;
    		item += "\"}";
    		
			try {
				//加密
    			String id = Function.encrypt(item);
    			item = "{\"JsonValue\":\"" + id;
        		item += "\"}";
        		
        		// 向服务器发送post
    			result = Function.postBody(url, item, FindPSDActivity.this);
			} catch (Exception e) {
				// Any failure while encrypting or posting leaves result empty, which onPostExecute
				// reports as a network error.
				e.printStackTrace();
			}
			if(!result.isEmpty()){
				//解析返回数据
    			try {
					JSONObject jsonObject = new JSONObject(result);
					map = new HashMap<String, Object>();
					map.put("Status", jsonObject.getString("Status"));//状态码
					map.put("Info", jsonObject.getString("Info"));//提示信息
					map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that lacks Status, Info or Obj is treated like no reply, so
					// onPostExecute never reads a half-filled map.
					result = "";
				}
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismisses the dialog on both the success path and the failure path.
			stopProgressDialog();
			if(result.isEmpty()){
				// 提示网络错误
				Function.showToast(FindPSDActivity.this);
			}else{
				//获取返回信息
				String status = (String) map.get("Status");
    			String Info = (String) map.get("Info");
    			String obj = (String) map.get("Obj");
				// Status is compared as a string; any value other than "1" only shows the server's
				// Info text.
				if(status.equals("1")){
					//返回状态为1，重置密码成功
					Toast.makeText(FindPSDActivity.this, Info, Toast.LENGTH_SHORT).show();
					// Opens the login screen without finishing this one.
					Intent intent = new Intent(FindPSDActivity.this,LoginActivity.class);
					FindPSDActivity.this.startActivity(intent);
				}else{
					Toast.makeText(FindPSDActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * 获取验证码
	 *
	 */
	class getCodeAsync extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			
			// Follows the same request pattern as findPSDAsync, but the inner JSON carries only
			// the phone number.
			String url = getString(R.string.service_url) + "api/SendSms/SendSmsCode";
			String result = "";
    		
    		//通过post body传递,读取body
			String item = "";
			item = "{\"Phone\":\"" + post_phone;
    		item += "\"}";
			try {
				//加密
    			String id = Function.encrypt(item);
    			item = "{\"JsonValue\":\"" + id;
        		item += "\"}";
        		
        		// 向服务器发送post
    			result = Function.postBody(url, item, FindPSDActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!result.isEmpty()){
				//解析返回数据
    			try {
					JSONObject jsonObject = new JSONObject(result);
					map = new HashMap<String, Object>();
					map.put("Status", jsonObject.getString("Status"));//状态码
					map.put("Info", jsonObject.getString("Info"));//提示信息
					map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
					result = "";
				}
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			if(result.isEmpty()){
				// 提示网络错误
				Function.showToast(FindPSDActivity.this);
			}else{
				//获取返回信息
				String status = (String) map.get("Status");
    			String Info = (String) map.get("Info");
    			String Obj = (String) map.get("Obj");
				if(status.equals("1")){
					//返回状态为1，发送验证码成功
					Toast.makeText(FindPSDActivity.this, Info, Toast.LENGTH_SHORT).show();
					try {
						// Obj is itself a JSON string, and its Salt field is kept as the expected
						// code for the confirm check; if parsing fails, getCode keeps its previous
						// value.
						JSONObject jsonObject = new JSONObject(Obj);
						getCode = jsonObject.getString("Salt");//验证码
					} catch (JSONException e) { 
						e.printStackTrace();
					}
				}else{
					Toast.makeText(FindPSDActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
}
