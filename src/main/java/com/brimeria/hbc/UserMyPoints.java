/*
 * Shows the user's points history and a list of points rules on one screen, and a pair of tab
 * buttons switches between the two panels. Each onStart empties both backing lists and starts two
 * background tasks. One sends the encrypted user id and token to the credits-log endpoint; the
 * other fetches the rules with no parameters. Back on the UI thread, each task parses a JSON
 * envelope of Status, Info and Obj, appends one map per array element to its list, and notifies
 * the matching adapter. Each adapter reads those maps by key to fill its rows, and tapping a rule
 * row hands its text to the detailed rules screen.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMyPoints extends Activity {
	RelativeLayout points_back, points_record, get_points,rl_points_list,rl_get_points;
	TextView tv_points_record,tv_get_points; 
	ListView sign_list,rules_list; //列表
	pointsListAdapter adapter; //适配器
	/**
	 * Backing rows for the records list, one map per Obj element, keyed by the JSON field names
	 * with string values.
	 */
	ArrayList<HashMap<String, Object>> point_lstImageItem = new ArrayList<HashMap<String, Object>>();// 放数据的数组
	HashMap<String, Object> point_map;
	rulesAdapter rules_adapter; //适配器
	/**
	 * Backing rows for the rules list; each map holds only the Title and Info strings.
	 */
	ArrayList<HashMap<String, Object>> rules_lstImageItem = new ArrayList<HashMap<String, Object>>();// 放数据的数组
	HashMap<String, Object> rules_map;
	/**
	 * getView overwrites this for every rules row it binds, so it holds the Info of the row bound
	 * last, not of the row tapped.
	 */
	String rulesContent="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with the shared MyApplication instance before the layout is set.
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_my_points);
		
		// Hands the three bottom-bar images, texts and containers, plus the value 3, to
		// BottomPubClass and runs its doFunc.
		new BottomPubClass(this, (ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2), (ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1), (TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3), (RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2), (RelativeLayout) findViewById(R.id.bottom_rl3), 3).doFunc();
		
		points_back = (RelativeLayout) findViewById(R.id.points_back);
		sign_list = (ListView) findViewById(R.id.sign_list);
		points_record = (RelativeLayout) findViewById(R.id.points_record);
		get_points = (RelativeLayout) findViewById(R.id.get_points);
		tv_points_record = (TextView) findViewById(R.id.tv_points_record);
		tv_get_points = (TextView) findViewById(R.id.tv_get_points);
		rl_points_list = (RelativeLayout) findViewById(R.id.rl_points_list);
		rl_get_points = (RelativeLayout) findViewById(R.id.rl_get_points);
		rules_list = (ListView) findViewById(R.id.rules_list);
			
		//签到列表
		adapter=new pointsListAdapter(this);
		// Both adapters must exist before onStart runs, because onStart calls notifyDataSetChanged
		// on them and would otherwise hit null fields.
		sign_list.setAdapter(adapter); //设置适配器
		
		//积分规则列表
		rules_adapter = new rulesAdapter(this);
		rules_list.setAdapter(rules_adapter);
		
		//列表返回
		points_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//积分记录
		points_record.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Selecting the records tab highlights its button, clears the other button's
				// background, shows the records panel and hides the rules panel; the get_points
				// handler below does the exact mirror.
				points_record.setBackgroundResource(R.drawable.safe_bt_bg1);
				get_points.setBackground(null);
				tv_points_record.setTextColor(Color.WHITE);
				tv_get_points.setTextColor(Color.parseColor("#A1A1A1"));
				rl_points_list.setVisibility(View.VISIBLE);
				rl_get_points.setVisibility(View.GONE);
			}
		});
		
		//获取积分
		get_points.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				get_points.setBackgroundResource(R.drawable.safe_bt_bg2);
				points_record.setBackground(null);
				tv_points_record.setTextColor(Color.parseColor("#A1A1A1"));
				tv_get_points.setTextColor(Color.WHITE);
				rl_points_list.setVisibility(View.GONE);
				rl_get_points.setVisibility(View.VISIBLE);
			}
		});
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The tasks only ever append, so clearing here first makes a return to this screen reload
		// the lists from scratch instead of adding a second copy of every row.
		point_lstImageItem.clear();
		rules_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		rules_adapter.notifyDataSetChanged();
		pointListAsync pla = new pointListAsync();
		// Each call builds a new cached thread pool, so the two tasks run in parallel rather than
		// queued on AsyncTask's default serial executor.
		pla.executeOnExecutor(Executors.newCachedThreadPool());  //积分列表
		rulesAsync ra = new rulesAsync();
		ra.executeOnExecutor(Executors.newCachedThreadPool());  //积分规则
		
	}

	//积分记录数据
	class pointListAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Stays empty if encryption or the request throws, and onPostExecute treats that as a
			// failed request.
			String result = "";
			// Builds the JSON text by concatenation; for example, id 42 and token abc give
			// {"UserId":"42","HbToken":"abc"}.
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			String encode_parameter;
			try {
				encode_parameter = Function.encrypt(parameter);
				// The encrypted text is appended as the value query parameter.
				String url = getString(R.string.service_url) + "api/CreditsLog/MyCreditsLog?value=" + encode_parameter;
				result = Function.HttpGetFun(url,UserMyPoints.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty result, including one left behind by an exception in doInBackground, only
			// triggers Function's generic toast.
			if (result.isEmpty()) {
				Function.showToast(UserMyPoints.this);
			} else {
				// parse数据
				String status = "";
				String Info = "";
				String Obj = "";
				try {
					JSONObject jsonObject = new JSONObject(result);
					// If parsing stops part way, the fields already read keep their values and the
					// rest stay empty, so a missing Status falls into the else branch and toasts
					// whatever Info was read.
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 判断status
				if (status.equals("1")) {

					try {
						// Obj was read as a string, so it is parsed again here as an array; a
						// JSONException in the loop keeps the rows added so far but skips the
						// notify below.
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							// 取出数据
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							// A fresh map per element is needed because the list stores
							// references; reusing one map would make every row show the last
							// element.
							point_map = new HashMap<String, Object>();
							point_map.put("Types", jsonObject2.getString("Types"));
							point_map.put("CreditsNum", jsonObject2.getString("CreditsNum"));
							point_map.put("CreateTime", jsonObject2.getString("CreateTime"));
							point_map.put("Remarks", jsonObject2.getString("Remarks"));
							point_map.put("ChannelId", jsonObject2.getString("ChannelId"));
							point_map.put("Id", jsonObject2.getString("Id"));
							point_lstImageItem.add(point_map);
						}
						//刷新
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(UserMyPoints.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	//签到列表适配器
	class pointsListAdapter extends BaseAdapter {
		private Context context; // 运行上下文
		private LayoutInflater inflater; // 界面生成器

		/**
		 * Keeps the given context, but inflation uses the activity's own getSystemService.
		 */
		public pointsListAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Row count reads the backing list directly, so every change to that list must be
			// followed by a notify.
			return point_lstImageItem.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Inflates a row only when there is no view to recycle, and caches its three TextViews
			// in a ViewHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.sign_list_item, null);
				vh.sign_item_time = (TextView) convertView.findViewById(R.id.sign_item_time);
				vh.sign_item_integral = (TextView) convertView.findViewById(R.id.sign_item_integral);
				vh.sign_list_name = (TextView) convertView.findViewById(R.id.sign_list_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String name = (String) point_lstImageItem.get(position).get("Remarks");
			String time = (String) point_lstImageItem.get(position).get("CreateTime");
			String point = (String) point_lstImageItem.get(position).get("CreditsNum");
			String type = (String) point_lstImageItem.get(position).get("Types");
			
			vh.sign_list_name.setText(name);
			vh.sign_item_time.setText(time);
			// Types decides the sign and color: "0" shows CreditsNum 10 as +10 in #377DDD, and "1"
			// shows it as -10 in #D22C2D.
			if(type.equals("0")){
				vh.sign_item_integral.setText("+"+point);
				vh.sign_item_integral.setTextColor(Color.parseColor("#377DDD"));
			}else if(type.equals("1")){
				vh.sign_item_integral.setText("-"+point);
				vh.sign_item_integral.setTextColor(Color.parseColor("#D22C2D"));
			}
			
			return convertView;
		}

		// 存放控件
		class ViewHolder {
			TextView sign_list_name,sign_item_time,sign_item_integral;
		}

	}
	
	//积分规则Async
	class rulesAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Uses the platform base URL rather than service_url, and sends no user parameters.
			String url = getString(R.string.service_platform_url) + "/api/HbcArticle/GetIntegralRule";
			// The empty-result check in onPostExecute relies on this string.
			String result = Function.HttpGetFun(url,UserMyPoints.this);
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.isEmpty()) {
				Function.showToast(UserMyPoints.this);
			} else {
				// parse数据
				String status = "";
				String Info="";
				String Obj = "";
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 判断status
				if (status.equals("1")) {

					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							// 取出数据
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							// A new map per rule keeps each row's Title and Info separate inside
							// the shared list.
							rules_map = new HashMap<String, Object>();
							rules_map.put("Title", jsonObject2.getString("Title"));
							rules_map.put("Info", jsonObject2.getString("Info"));
							rules_lstImageItem.add(rules_map);
						}
						//刷新
						rules_adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(UserMyPoints.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	//积分规则适配器
	class rulesAdapter extends BaseAdapter {
		private Context context; // 运行上下文
		private LayoutInflater inflater; // 界面生成器

		public rulesAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return rules_lstImageItem.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				// Rows are inflated from point_rules_item only when there is no view to recycle,
				// and the ViewHolder keeps the title text and the detail button.
				convertView = inflater.inflate(R.layout.point_rules_item, null);
				vh.rules_name = (TextView) convertView.findViewById(R.id.rules_name);
				vh.rl_detailed = (RelativeLayout) convertView.findViewById(R.id.rl_detailed);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String name = (String) rules_lstImageItem.get(position).get("Title");
			// The shared field changes on every bind, so the click handler must not read it later;
			// it uses the local copy made next.
			rulesContent=(String) rules_lstImageItem.get(position).get("Info");
			// 每一行保留自己的规则内容
			final String content = rulesContent;
			vh.rules_name.setText(name);
			
			//详细规则
			vh.rl_detailed.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The rule text reaches DetailedRules through the static UserData.rulesContent
					// field, and the intent carries no extras.
					UserData.rulesContent=content;
					Intent intent = new Intent(UserMyPoints.this, DetailedRules.class);
					startActivity(intent);
				}
			});
			// A recycled row gets a new listener on each bind, replacing the one that held the
			// previous row's text.
			return convertView;
		}

		// 存放控件
		class ViewHolder {
			TextView rules_name;
			RelativeLayout rl_detailed;
		}

	}
}
