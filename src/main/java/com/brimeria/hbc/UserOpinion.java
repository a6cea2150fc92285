/*
 * Collects feedback text and submits it together with the user's id, name and phone. Tapping
 * confirm rejects empty input with a toast; otherwise it shows a progress dialog and starts
 * optionAsync. That task builds a JSON object, encrypts it, wraps it as JsonValue in a POST body
 * and sends it. On the UI thread the task closes the dialog. On Status "1" it toasts the server's
 * Info and closes the screen; on any other status it toasts Info and keeps the typed text for
 * another try.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

//意见反馈
public class UserOpinion extends Activity {
	/**
	 * Created lazily by startProgressDialog and set back to null by stopProgressDialog, so each
	 * submission builds a new dialog.
	 */
	private CustomProgressDialog progressDialog = null;// 定义一个进度条
	RelativeLayout opinion_back;
	Button opinion_confirm;
	EditText et_opinion;
	/**
	 * The background task reads this field, so it is filled before the task starts.
	 */
	String postContent="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_opinion);
		
		new BottomPubClass(this, (ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2), (ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1), (TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3), (RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2), (RelativeLayout) findViewById(R.id.bottom_rl3), 3).doFunc();
		
		opinion_back = (RelativeLayout) findViewById(R.id.opinion_back);
		opinion_confirm = (Button) findViewById(R.id.opinion_confirm);
		et_opinion = (EditText) findViewById(R.id.et_opinion);
		//返回
		opinion_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//提交
		opinion_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postContent=et_opinion.getText().toString();
				// Only a completely empty string is rejected; text made only of spaces is still
				// submitted.
				if(postContent.equals("")){
					Toast.makeText(UserOpinion.this, "请输入需要反馈的内容哦", Toast.LENGTH_SHORT).show();
				}else{
					startProgressDialog();
					optionAsync oa=new optionAsync();
					// A new cached thread pool runs the task off the default serial executor.
					oa.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
		
	}
	//提交
	class optionAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_platform_url) + "/api/HbcFeedback/SubmitData";
			String parameter;
			String result = "";
			parameter = "{\"Uid\":\"" + UserData.id;
			parameter += "\",\"Uname\":\"" + UserData.userName;
			parameter += "\",\"UPhoneNo\":\"" + UserData.phone;
			// 反馈内容经过转义，避免破坏JSON结构
			parameter += "\",\"Info\":" + JSONObject.quote(postContent);
			parameter += "}";
			try {

				String encode_parameter = Function.encrypt(parameter);

				// The encrypted string becomes the JsonValue field of the posted body, as in
				// {"JsonValue":"<encrypted text>"}.
				String json_body = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, json_body, UserOpinion.this);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is closed before any result check, so it ends with the request whether
			// the request succeeded or not.
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(UserOpinion.this);
			} else {
				// parse数据
				String status = "";
				String Info ="";
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 判断status
				if (status.equals("1")) {
					Toast.makeText(UserOpinion.this, Info, Toast.LENGTH_SHORT).show();
					// Only success closes the screen; on failure the user's text stays in the
					// field.
					finish();
				} else {

					Toast.makeText(UserOpinion.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * 显示progressDialog
	 */
	private void startProgressDialog() {
		// A dialog that still exists is shown again; once stopProgressDialog has nulled it, the
		// next call creates a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在提交...");
		}
		progressDialog.show();
	}

	/**
	 * 关闭progressDialog
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
