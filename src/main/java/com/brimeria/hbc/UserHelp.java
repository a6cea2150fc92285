/*
 * Shows a list of help topics fetched from the service and opens a detail screen for the tapped
 * one. Each onStart clears the adapter's backing list and the shared UserData.helpContent and
 * UserData.helpname lists, then runs helpAsync. helpAsync requests page 1 with page size 60,
 * parses the JSON reply on the UI thread and refills all three lists in the same order. A tap
 * passes only the row position, through UserData.helpId, so that position indexes the shared lists
 * that were filled in step with the rows.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.HBCData;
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

public class UserHelp extends Activity{
	
	RelativeLayout help_back;
	ListView help_list;
	TextView help_phone,loadmore;
	/**
	 * One map per row with the keys "Title" and "Info"; the adapter reads only "Title".
	 */
	ArrayList<HashMap<String, Object>> help_lstImageItem = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> help_map;
	helpAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_help);
		

		BottomPubClass bottompub = new BottomPubClass(this,
				(ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2),
				(ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1),
				(TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3),
				(RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2),
				(RelativeLayout) findViewById(R.id.bottom_rl3), 3);
		bottompub.doFunc();

		
		help_back = (RelativeLayout) findViewById(R.id.help_back);
		help_phone = (TextView) findViewById(R.id.help_phone);
		help_list = (ListView) findViewById(R.id.help_list);
		loadmore = (TextView) findViewById(R.id.loadmore);
		
		// The adapter is bound while the list is still empty; getCount reads help_lstImageItem
		// directly, so rows appear only after onPostExecute fills it and notifies.
		adapter = new helpAdapter(UserHelp.this);
		help_list.setAdapter(adapter);
		
		help_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
		
		help_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row position is the only link to the row's data, because the adapter's
				// getItem returns null and getItemId returns 0.
				UserData.helpId = arg2;
				
				Intent intent = new Intent(UserHelp.this,HelpDetailed.class);
				startActivity(intent);
			}
			
		});
		
	}
	
	/**
	 * Reads rows straight from the outer help_lstImageItem rather than holding its own copy;
	 * callers must work by position.
	 */
	class helpAdapter extends BaseAdapter{
		private Context context;          // 运行上下文
	    private LayoutInflater inflater = null;
	    class ViewHolder {
	    	TextView tv_help_name;
            
	    }
	    public helpAdapter(Context context){
	    	this.context = context;
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
	    }
	    
		@Override
		public int getCount() {
			return help_lstImageItem.size();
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
			ViewHolder viewHolder;
			// Recycled row views keep their ViewHolder in the tag, so findViewById runs once per
			// inflated row.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.help_item, null);
				viewHolder.tv_help_name = (TextView) convertView.findViewById(R.id.tv_help_name);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			String name = (String) help_lstImageItem.get(position).get("Title");
			viewHolder.tv_help_name.setText(name);
			return convertView;
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//取手机电话
		help_phone.setText(HBCData.phone);
		
		// Clearing on every onStart stops a return from HelpDetailed from appending a second copy
		// of each topic. Notifying here keeps the list from showing rows that are gone before the
		// new fetch lands.
		help_lstImageItem.clear();
		UserData.helpContent.clear();
		UserData.helpname.clear();
		adapter.notifyDataSetChanged();
		
		helpAsync helpTask = new helpAsync();
		helpTask.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	class helpAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			String postContent = "";
			// Builds {"pageIndex":"1","pageSize":"60"}, with both numbers as JSON strings; the
			// text is encrypted and sent as the value query parameter.
			String parameter = "{\"pageIndex\":\"" + 1;
			parameter = parameter + "\",\"pageSize\":\"" + 60;
			parameter = parameter + "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_platform_url)
						+ "/api/HbcHelp/GetPagedList?value="
						+ encode_parameter;

				postContent = Function.HttpGetFun(url, UserHelp.this);
				return postContent;

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure yields "", which onPostExecute treats as a failed request.
				return postContent;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.isEmpty()) {
				Function.showToast(UserHelp.this);
			} else {

				// 解析接收到的json值
				String status = "";
				String Info = "";
				String Obj = "";

				// Each field is read in turn, so a missing one keeps the fields after it empty.
				// For example, if "Obj" is absent, status may still be "1". Then new JSONArray("")
				// throws, is caught below, and no rows are added.
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (status.equals("1")) {

					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							help_map = new HashMap<String, Object>();
							String Title = item.getString("Title");
							String Content = item.getString("Info");
							help_map.put("Title", Title);
							help_map.put("Info", Content);
							
							// The three lists grow together at index i, which keeps row positions,
							// helpContent and helpname aligned.
							UserData.helpContent.add(Content);
							UserData.helpname.add(Title);
							
							help_lstImageItem.add(help_map);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any status other than "1", including an empty one from a failed parse, shows
					// the server's Info text.
					Toast.makeText(UserHelp.this, Info, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

}
