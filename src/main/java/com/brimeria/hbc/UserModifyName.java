/*
 * Lets the user edit their nickname and submit it to the server. onCreate prefills the field from
 * UserData.name; the confirm button rejects an empty entry with a toast, otherwise stores the text
 * in post_name, shows a progress dialog and starts modifyNameAsync. The task posts the encrypted
 * request off the main thread and, on a Status of "1", copies post_name into UserData.name and
 * finishes the activity.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModifyName extends Activity {
	RelativeLayout modify_name_back;
	EditText et_name;
	Button modify_name_confirm;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Text captured at confirm time; both doInBackground and onPostExecute read it, so it must be
	 * set before the task starts.
	 */
	String post_name = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_modify_name);
		
		modify_name_back = (RelativeLayout)findViewById(R.id.modify_name_back);
		et_name = (EditText)findViewById(R.id.et_name);
		modify_name_confirm = (Button)findViewById(R.id.modify_name_confirm);
		et_name.setText(UserData.name);
		
		modify_name_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserModifyName.this.finish();
			}
		});
		
		modify_name_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				post_name = et_name.getText().toString();
				// Only the exact empty string is rejected; a name made of spaces is sent as typed.
				if (post_name.equals("")) {
					Toast.makeText(UserModifyName.this, "请输入昵称", Toast.LENGTH_SHORT).show();
				}else {
					startProgressDialog();
					modifyNameAsync mna = new modifyNameAsync();
					mna.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}
	
	private void startProgressDialog(){
        if (progressDialog == null){
        	progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在提交...");
        }
        
        progressDialog.show();
    }
    
    private void stopProgressDialog(){
        if (progressDialog != null){
        	progressDialog.dismiss();
            progressDialog = null;
        }
    }
	
	class modifyNameAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url) + "api/Member/PerfectInformation";
			String result = "";
			// escape the typed name so quotes or backslashes keep the JSON valid
			String quotedName = JSONObject.quote(post_name);
			String parameter = "{\"Id\":\"" + UserData.id;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			// quote wraps the value in double quotes, and substring drops them so only the escaped
			// body sits between the quotes added here; e.g. a"b quotes to "a\"b" and yields a\"b.
			parameter += "\",\"Name\":\"" + quotedName.substring(1, quotedName.length() - 1);
			parameter += "\"}";
			
			try {
				String encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				
				// Exceptions from encryption or posting are logged and leave result empty.
				result = Function.postBody(url, post, UserModifyName.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before the result is checked, so the dialog closes on success and failure
			// alike.
			stopProgressDialog();
			
			// An empty result means the request failed or threw, and gets the generic toast from
			// Function.showToast.
			if (result.isEmpty()) {
				Function.showToast(UserModifyName.this);
			}else {
				String status = "";
				String Info = "";
				
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (status.equals("1")) {
					// UserData.name changes only after the server reports success, so a rejected
					// name leaves the old value for other screens.
					UserData.name = post_name;
					Toast.makeText(UserModifyName.this, Info, Toast.LENGTH_SHORT).show();
					UserModifyName.this.finish();
				}else {
					Toast.makeText(UserModifyName.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
}
