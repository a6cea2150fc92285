/*
 * Shows the user's points, today's sign-in status and the list of sign-in credit records, and lets
 * the user sign in. onStart starts two independent background requests, one for the status label
 * and one for the record list. The sign-in button posts a request; on success it adds the awarded
 * credits to UserData.integral and reloads the list. Every request sends the user id and token as
 * a JSON string passed through Function.encrypt. The record list is shared state: the tasks
 * rebuild it on the UI thread in onPostExecute and the adapter reads it.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSign extends Activity {
	RelativeLayout sign_back,bt_sign;
	ListView sign_list;
	TextView integral,sign_status;
	/**
	 * Rows of the record list, one map per sign-in entry, keyed by the server field names; the
	 * adapter reads it by position, so it is only changed on the UI thread and each change is
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, Object>> sign_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Map for the row being built; a new one is created for each entry so rows never share a map.
	 */
	HashMap<String, Object> sign_map;
	signListAdapter adapter ;
	/* 加载等待动画 */
	private CustomProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		this.setContentView(R.layout.user_sign);
		
		new BottomPubClass(UserSign.this, (ImageView) this
				.findViewById(R.id.bottom_img1), (ImageView) this
				.findViewById(R.id.bottom_img2), (ImageView) this
				.findViewById(R.id.bottom_img3), (TextView) this
				.findViewById(R.id.bottom_tv1), (TextView) this
				.findViewById(R.id.bottom_tv2), (TextView) this
				.findViewById(R.id.bottom_tv3), (RelativeLayout) this
				.findViewById(R.id.bottom_rl1), (RelativeLayout) this
				.findViewById(R.id.bottom_rl2), (RelativeLayout) this
				.findViewById(R.id.bottom_rl3), 3).doFunc();
		
		sign_back =(RelativeLayout) findViewById(R.id.sign_back);
		sign_list =(ListView) findViewById(R.id.sign_list);
		bt_sign =(RelativeLayout) findViewById(R.id.bt_sign);
		integral =(TextView) findViewById(R.id.integral);
		sign_status =(TextView) findViewById(R.id.sign_status);
		// Shows the cached points value; after a successful sign-in it is updated in place rather
		// than fetched again.
		integral.setText(UserData.integral);
		adapter = new signListAdapter(UserSign.this);
		sign_list.setAdapter(adapter);
		
		sign_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				UserSign.this.finish();
				
			}
			
		});
		
		bt_sign.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The dialog stays up until sginAsync.onPostExecute calls stopProgressDialog,
				// whether the request succeeded or not.
				startProgressDialog();
				sginAsync sa = new sginAsync();
				// Each task runs on a new cached thread pool, so this request can run alongside
				// the two started in onStart.
				sa.executeOnExecutor(Executors.newCachedThreadPool());
			}
			
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
		//通过API是否签到
		sign_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		// The status and list requests run independently and may finish in either order; each
		// touches only its own views.
		isSginAsync isa = new isSginAsync();
		isa.executeOnExecutor(Executors.newCachedThreadPool());
		
		//获取签到记录
		sginListAsync sla = new sginListAsync();
		sla.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	/**
	 * Asks the server whether the user has signed in today; the result only sets the status label.
	 */
	class isSginAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String encode_parameter = "";	//加密参数
			String result = "";	//请求返回值
			// Builds {"UserId":"<id>","HbToken":"<token>"} by concatenation, then encrypts it and
			// sends it as the value query parameter.
			String parameter = "{\"UserId\":\"" + UserData.id;	//参数
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			try {
				encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_url) + "api/CreditsLog/SignInDay?value="+encode_parameter;
				result = Function.HttpGetFun(url,UserSign.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.isEmpty()){
				Function.showToast(UserSign.this);
			}else {
				JSONObject jsonObject;	//json对象
				String Status = "";
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Status "1" means not yet signed in; any other value, including the empty default
				// left when the reply is not valid JSON, shows the signed-in label.
				if(Status.equals("1")){	//没有签到
					sign_status.setText("签到");
				}else{
					sign_status.setText("已签到");
				}
			}
		}
	}
	
	
	/**
	 * Posts the sign-in; the encrypted payload is wrapped as {"JsonValue":"..."} in the request
	 * body instead of being sent in the URL.
	 */
	class sginAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String encode_parameter = "";	//加密参数
			String result = "";	//请求返回值
			String url = getString(R.string.service_url) + "api/CreditsLog/SignIn";
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			try {
				encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, post, UserSign.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before the result is checked, so an empty or failed reply still clears the
			// dialog.
			stopProgressDialog();
			if(result.isEmpty()){
				Function.showToast(UserSign.this);
			}else {
				JSONObject jsonObject;	//json对象
				String Status = "",Info = "",Obj = "";
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On Status "1", Obj holds a JSON object whose CreditsNum is the number of points
				// this sign-in earned.
				if(Status.equals("1")){
					try {
						JSONObject jsonObject2 = new JSONObject(Obj);
						String points = jsonObject2.getString("CreditsNum");
						// Stores the awarded points through Function.WriteCookie under the key
						// points.
						Function.WriteCookie("points", points, UserSign.this);
						String integral2 = UserData.integral;
						// Both values are decimal strings; for example, a stored total of "120"
						// and a CreditsNum of "5" give 125, which is written back as "125".
						int inte = Integer.parseInt(integral2);
						int inte2 =Integer.parseInt(points);
						int pint = inte + inte2;
						UserData.integral = pint+"";
						integral.setText(UserData.integral);
						sign_status.setText("已签到");
						
						//重新获取签到记录
						sginListAsync sla = new sginListAsync();
						sla.executeOnExecutor(Executors.newCachedThreadPool());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Info is shown on both branches, so the server's message is toasted whether
					// or not the sign-in succeeded.
					Toast.makeText(UserSign.this, Info, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(UserSign.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	
	/**
	 * Fetches the user's credit log and keeps only its sign-in entries for the list.
	 */
	class sginListAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String encode_parameter = "";	//加密参数
			String result = "";	//请求返回值
			String parameter = "{\"UserId\":\"" + UserData.id;	//参数
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			try {
				encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_url) + "api/CreditsLog/MyCreditsLog?value="+encode_parameter;
				result = Function.HttpGetFun(url,UserSign.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.isEmpty()){
				Function.showToast(UserSign.this);
			}else {
				JSONObject jsonObject;	//json对象
				String Status = "",Info = "",Obj = "";
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Status.equals("1")){
					try {
						// Cleared here as well as in onStart, so a reload after signing in
						// replaces the rows instead of appending duplicates.
						sign_lstImageItem.clear();
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i = 0;i < jsonArray.length();i++){
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							sign_map = new HashMap<String, Object>();
							String GetTypes = jsonObject2.getString("GetTypes");
							// Only entries whose GetTypes equals the sign-in label become rows;
							// other credit entries are skipped.
							if(GetTypes.equals("签到")){
								sign_map.put("Types", jsonObject2.getString("Types"));
								sign_map.put("CreditsNum", jsonObject2.getString("CreditsNum"));
								sign_map.put("CreateTime", jsonObject2.getString("CreateTime"));
								sign_map.put("Remarks", jsonObject2.getString("Remarks"));
								sign_map.put("ChannelId", jsonObject2.getString("ChannelId"));
								sign_map.put("Id", jsonObject2.getString("Id"));
								sign_lstImageItem.add(sign_map);
							}
						}	
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(UserSign.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	//签到列表适配器
		class signListAdapter extends BaseAdapter {
			/**
			 * Obtained from the activity's system services, not from the context passed to the
			 * constructor.
			 */
			private LayoutInflater inflater;
			private Context context;
			public signListAdapter(Context context) {
				this.context = context;
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			@Override
			public int getCount() {
				// The row count follows sign_lstImageItem directly, so the list must be notified
				// after each change to it.
				return sign_lstImageItem.size();
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder vh;
				// Recycles row views: a new row is inflated and its text views cached in a
				// ViewHolder tag only when no convertView is supplied.
				if(convertView == null){
					vh = new ViewHolder();
					convertView = inflater.inflate(R.layout.sign_list_item, null);
					vh.sign_item_time = (TextView)convertView.findViewById(R.id.sign_item_time);
					vh.sign_item_integral = (TextView)convertView.findViewById(R.id.sign_item_integral);
					vh.sign_list_name = (TextView)convertView.findViewById(R.id.sign_list_name);
					convertView.setTag(vh);
				}else{
					vh = (ViewHolder)convertView.getTag();
				}
				String name = (String) sign_lstImageItem.get(position).get("Remarks");
				String time = (String) sign_lstImageItem.get(position).get("CreateTime");
				String point = (String) sign_lstImageItem.get(position).get("CreditsNum");
				String type = (String) sign_lstImageItem.get(position).get("Types");
				vh.sign_list_name.setText(name);
				vh.sign_item_time.setText(time);
				
				// Types "0" is a gain, shown as +points in blue, and "1" is a deduction, shown as
				// -points in red; for example, CreditsNum "5" with Types "1" shows -5.
				if(type.equals("0")){
					vh.sign_item_integral.setText("+"+point);
					vh.sign_item_integral.setTextColor(Color.parseColor("#377DDD"));
				}else if(type.equals("1")){
					vh.sign_item_integral.setText("-"+point);
					vh.sign_item_integral.setTextColor(Color.parseColor("#D22C2D"));
				}
				return convertView;
			}
			
			class ViewHolder{
				TextView sign_item_time;//时间
				TextView sign_list_name;//name
				TextView sign_item_integral;//积分

			}
			
			
		}
		
		/**
		 * 开启等待动画
		 */
		private void startProgressDialog() {
			// Created on first use and reused until stopProgressDialog clears it.
			if (progressDialog == null) {
				progressDialog = CustomProgressDialog.createDialog(this);
				progressDialog.setMessage("正在提交...");
			}
			progressDialog.show();
		}

		/**
		 * 停止等待动画
		 */
		private void stopProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				// Cleared after dismissal so the next start builds a fresh dialog.
				progressDialog = null;
			}
		}
}
