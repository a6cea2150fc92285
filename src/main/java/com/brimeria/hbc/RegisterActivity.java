/*
 * Collects sign-up details, asks the server to text a verification code, and then submits the
 * registration. The get-code button starts a 60-second countdown and runs getCodeAsync, which
 * stores the returned Salt in getCode. The confirm button validates the form fields against each
 * other and against getCode, then runs registerAsync. Both tasks encrypt a small JSON payload,
 * post it, and parse Status, Info and Obj into the shared map field, which their onPostExecute
 * reads back on the UI thread.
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
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	
	private CustomProgressDialog progressDialog = null;//上下文进度条
	
	Button regitser_getcode;
	Button register_confirm;
	RelativeLayout register_cancel;
	TimeCount tc;
	TextView rl_agreement;
	
	EditText et_phone1;
	EditText et_phone2;
	EditText et_code;
	EditText et_name;
	EditText et_new_psd;
	EditText et_new_psd2;
	
	/**
	 * Written in each task's doInBackground and read in the matching onPostExecute; it is only
	 * read when the result string is non-empty, which is exactly when a parse succeeded.
	 */
	HashMap<String, Object> map;
	/**
	 * Stays empty until an SMS request succeeds, so before then any non-empty typed code fails the
	 * match check in the confirm handler.
	 */
	String getCode="";
	String phone1="";
	String phone2="";
	String code="";
	String name="";
	String psd="";
	String psd2="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this); 
		setContentView(R.layout.register_activity);
		
		register_cancel=(RelativeLayout) findViewById(R.id.register_cancel);
		register_confirm=(Button) findViewById(R.id.register_confirm);
		et_phone1=(EditText) findViewById(R.id.et_phone1);
		et_phone2=(EditText) findViewById(R.id.et_phone2);
		et_code=(EditText) findViewById(R.id.et_code);
		et_name=(EditText) findViewById(R.id.et_name);
		et_new_psd=(EditText) findViewById(R.id.et_new_psd);
		et_new_psd2=(EditText) findViewById(R.id.et_new_psd2);
		regitser_getcode=(Button) findViewById(R.id.regitser_getcode);
		rl_agreement=(TextView) findViewById(R.id.rl_agreement);
		
		// Sixty seconds total, ticking once a second, which drives the countdown label on the
		// get-code button.
		tc = new TimeCount(60000, 1000);
		
		register_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		regitser_getcode.setOnClickListener(new View.OnClickListener() {//获取验证码
			
			@Override
			public void onClick(View arg0) {
				phone1=et_phone1.getText().toString();
				if(phone1.equals("")){
					Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				}else{
					// The countdown and the disabled button start before the request is sent, so
					// the button stays locked for the full minute even if the request fails;
					// TimeCount.onFinish is what re-enables it.
					tc.start();
					regitser_getcode.setClickable(false);
					getCodeAsync ga=new getCodeAsync();
					// Each click hands the task a fresh cached thread pool rather than AsyncTask's
					// shared serial executor.
					ga.executeOnExecutor(Executors.newCachedThreadPool(),new String[]{});
				}
			}
		});
		
		register_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				phone1=et_phone1.getText().toString();
				phone2=et_phone2.getText().toString();
				code=et_code.getText().toString();
				name=et_name.getText().toString();
				psd=et_new_psd.getText().toString();
				psd2=et_new_psd2.getText().toString();
				// The checks run in order and only the first failing one shows a message; the
				// optional invite code in et_phone2 is never checked here.
				if(phone1.equals("")){
					Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				}else if(code.equals("")){
					Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				}else if(name.equals("")){
					Toast.makeText(RegisterActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
				}else if(psd.equals("")){
					Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				}else if(psd2.equals("")){
					Toast.makeText(RegisterActivity.this, "请确认密码", Toast.LENGTH_SHORT).show();
				}else if(!psd.equals(psd2)){
					Toast.makeText(RegisterActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
				}else if(!code.equals(getCode)){
					Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
				}else{
					startProgressDialog();
					registerAsync ra=new registerAsync();
					ra.executeOnExecutor(Executors.newCachedThreadPool(),new String[]{});
				}
			}
		});
		
		rl_agreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(RegisterActivity.this,AgreementActivity.class);
				startActivity(intent);
			}
		});
	}
	
//加载进度条
	private void startProgressDialog(){
		// Reuses an existing dialog and only creates one when the last stop cleared it.
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在提交...");
		}
		progressDialog.show();
	}
	private void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			// Cleared so the next start builds a new dialog; calling stop with no dialog showing,
			// as getCodeAsync does, does nothing.
			progressDialog = null;
		}
	}
	
	//重写CountDownTimer定时器
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
		}
	
		@Override
		public void onFinish() {//计时完毕时触发
			regitser_getcode.setText("获取验证码");
			regitser_getcode.setClickable(true);
		}
		
		@Override
		public void onTick(long millisUntilFinished){//计时过程显示
			// Integer division shows whole seconds, e.g. 45300 ms left displays as 45.
			regitser_getcode.setText(millisUntilFinished / 1000+"秒重新获取");
		}
	}
	
	class getCodeAsync extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			String requestUrl=getString(R.string.service_url)+"api/SendSms/SendSmsCode";
			
			String result = "";
			// JSONObject.quote adds the quotes and escapes the phone text, so input containing a
			// quote cannot break the payload.
			String parameter="{\"Phone\":"+JSONObject.quote(phone1)+"}"; 
			try {
				String encode_parameter=Function.encrypt(parameter);
				// The encrypted text is inserted between quotes without further escaping, as the
				// value of the single JsonValue field.
				String body="{\"JsonValue\":\""+encode_parameter+"\"}";
				result=Function.postBody(requestUrl, body, RegisterActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(!result.isEmpty()){
				try {
					JSONObject jsonObject = new JSONObject(result);
					map = new HashMap<String, Object>();
					map.put("Status", jsonObject.getString("Status"));
					map.put("Info", jsonObject.getString("Info"));
					map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
					// Resetting to empty turns a malformed or incomplete reply into the same
					// failure path as a failed post, so onPostExecute never reads map for it.
					result = "";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			// Empty means the post threw, returned nothing, or could not be parsed; all three get
			// the same generic toast from Function.showToast.
			if(result.isEmpty()){
				Function.showToast(RegisterActivity.this);
			}else{
				String status=(String) map.get("Status");
				String Info=(String) map.get("Info");
				String Obj=(String) map.get("Obj");
				if(status.equals("1")){
					Toast.makeText(RegisterActivity.this, Info, Toast.LENGTH_SHORT).show();
					try {
						JSONObject jsonObject = new JSONObject(Obj);
						// Obj is itself a JSON string; if it lacks Salt, getCode keeps its
						// previous value.
						getCode=jsonObject.getString("Salt");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(RegisterActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	class registerAsync extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			String requestUrl=getString(R.string.service_url)+"api/Member/Register";
			
			String result = "";
			// Only the MD5 of the password goes into the payload, never the plain text.
			String md5_password=Function.md5(psd);
			String parameter="{\"Phone\":"+JSONObject.quote(phone1);
			parameter+=",\"Password\":"+JSONObject.quote(md5_password);
			parameter+=",\"Name\":"+JSONObject.quote(name);
			// The invite code field is added only when something was typed, e.g.
			// {"Phone":"…","Password":"…","Name":"…"} without it.
			if(!phone2.equals("")){
				parameter+=",\"InviteCode\":"+JSONObject.quote(phone2);
			}
			parameter+="}"; 
			try {
				String encode_parameter=Function.encrypt(parameter);
				String body="{\"JsonValue\":\""+encode_parameter+"\"}";
				result=Function.postBody(requestUrl, body, RegisterActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(!result.isEmpty()){
				try {
					JSONObject jsonObject = new JSONObject(result);
					map = new HashMap<String, Object>();
					map.put("Status", jsonObject.getString("Status"));
					map.put("Info", jsonObject.getString("Info"));
					map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
					result = "";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			if(result.isEmpty()){
				Function.showToast(RegisterActivity.this);
			}else{
				String status=(String) map.get("Status");
				String Info=(String) map.get("Info");
				String Obj=(String) map.get("Obj");
				if(status.equals("1")){
					Toast.makeText(RegisterActivity.this, Info, Toast.LENGTH_SHORT).show();
					// Opens the login screen on success; this activity is not finished, so it
					// stays beneath it in the back stack.
					Intent intent=new Intent(RegisterActivity.this,LoginActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(RegisterActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
