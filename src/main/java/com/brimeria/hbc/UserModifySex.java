/*
 * Lets the user choose male or female and saves the choice to the server. onStart marks the
 * current choice from UserData.sex, treating any value other than "false" as male. Each row click
 * sets post_sex to "true" for male or "false" for female and starts modifySexAsync, which posts
 * the encrypted request on a worker thread and, on a Status of "1", stores post_sex in
 * UserData.sex and finishes the activity.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModifySex extends Activity {
	RelativeLayout modify_sex_back, sex_man, sex_woman;
	ImageView img_man, img_woman;
	/**
	 * Holds "true" or "false" as text; it is placed inside quotes in the request, so the server
	 * receives it as a string.
	 */
	String post_sex = "";
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_modify_sex);
		
		modify_sex_back = (RelativeLayout)findViewById(R.id.modify_sex_back);
		sex_man = (RelativeLayout)findViewById(R.id.sex_man);
		sex_woman = (RelativeLayout)findViewById(R.id.sex_woman);
		img_man = (ImageView)findViewById(R.id.img_man);
		img_woman = (ImageView)findViewById(R.id.img_woman);
		
		modify_sex_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserModifySex.this.finish();
			}
		});
		
		sex_man.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				post_sex = "true";
				modifySexAsync msa = new modifySexAsync();
				// Each click starts its own task, so two quick taps send two requests.
				msa.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
		
		sex_woman.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				post_sex = "false";
				modifySexAsync msa = new modifySexAsync();
				msa.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Only the exact string "false" selects female; an empty or any other value highlights
		// male.
		if (UserData.sex.equals("false")) {
			img_man.setBackgroundResource(R.drawable.pay_select_no);
			img_woman.setBackgroundResource(R.drawable.pay_select_yes);
		}else {
			img_man.setBackgroundResource(R.drawable.pay_select_yes);
			img_woman.setBackgroundResource(R.drawable.pay_select_no);
		}
	}
	
	private void startProgressDialog(){
        if (progressDialog == null){
        	progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在提交...");
        }
        
        progressDialog.show();
    }
    
    /**
     * Does nothing when progressDialog is null; after dismissal it is set to null so a later start
     * builds a new dialog.
     */
    private void stopProgressDialog(){
        if (progressDialog != null){
        	progressDialog.dismiss();
            progressDialog = null;
        }
    }
	
	class modifySexAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url) + "api/Member/PerfectInformation";
			String result = "";
			// Same request shape as the other profile screens: Id, HbToken and one changed field,
			// concatenated as JSON text before encryption.
			String parameter = "{\"Id\":\"" + UserData.id;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\",\"Sex\":\"" + post_sex;
			parameter += "\"}";
			
			try {
				String encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				
				// Exceptions are logged and leave result empty, which onPostExecute reports with
				// the generic toast.
				result = Function.postBody(url, post, UserModifySex.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			
			if (result.isEmpty()) {
				Function.showToast(UserModifySex.this);
			}else {
				String status = "";
				String Info = "";
				
				try {
					JSONObject jsonObject = new JSONObject(result);
					// If the body is not JSON or lacks Status, status stays empty and only the
					// Info toast is shown.
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (status.equals("1")) {
					// Updated only on success, so onStart here and on other screens sees the new
					// value afterwards.
					UserData.sex = post_sex;
					Toast.makeText(UserModifySex.this, Info, Toast.LENGTH_SHORT).show();
					UserModifySex.this.finish();
				}else {
					Toast.makeText(UserModifySex.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
}
