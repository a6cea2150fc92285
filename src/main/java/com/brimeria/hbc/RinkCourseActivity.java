/*
 * Shows the rink's course catalog in two grids, with a back button and a link to the appointment
 * screen. Each onStart shows a loading dialog, empties the local and OrderData course lists, and
 * starts ListAsync. ListAsync fetches GetCourseList over HTTP off the main thread. onPostExecute
 * parses the JSON reply, files each course by its Type into the first or second list and the
 * matching OrderData list, then tells both adapters to redraw. The adapters read the activity's
 * lists directly, so the lists change only on the main thread before notifyDataSetChanged.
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
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RinkCourseActivity extends Activity {
	
	RelativeLayout rink_course_back;
	RelativeLayout appointment;
	
	MyGridView course_list;
	MyGridView course_list2;
	
	/**
	 * Holds only the course most recently parsed in onPostExecute; a new map is made for each
	 * course, so earlier entries are not overwritten.
	 */
	HashMap<String, Object> course_map;
	
	/**
	 * Created lazily by startProgressDialog and reset to null by stopProgressDialog, so a second
	 * stop call does nothing.
	 */
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * Courses whose Type is "1", backing the first grid; each map has the string keys Name, Type,
	 * StartTime, Period, Price and Id.
	 */
	ArrayList<HashMap<String, Object>> course_lstImageItem1 = new ArrayList<HashMap<String, Object>>();
	/**
	 * Courses whose Type is "2", backing the second grid, with the same keys.
	 */
	ArrayList<HashMap<String, Object>> course_lstImageItem2 = new ArrayList<HashMap<String, Object>>();
	
	listAdapter adapter;
	listAdapter2 adapter2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.rink_course_activity);
		
		rink_course_back = (RelativeLayout) findViewById(R.id.rink_course_back);
		course_list = (MyGridView) findViewById(R.id.course_list);
		course_list2 = (MyGridView) findViewById(R.id.course_list2);
		appointment = (RelativeLayout) findViewById(R.id.appointment);
		
		// Adapters are attached while both lists are still empty, so the grids stay blank until
		// the request returns.
		adapter = new listAdapter(this);
		adapter2 = new listAdapter2(this);
		course_list.setAdapter(adapter);
		course_list2.setAdapter(adapter2);
		
		rink_course_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//预约事件
		appointment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RinkCourseActivity.this, RinkAppointment.class);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Runs each time the screen becomes visible, including on return from the appointment screen,
	 * so the courses are reloaded each time.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startProgressDialog();
		// Clearing the shared and local lists first keeps a reload from appending copies of the
		// previous results.
		OrderData.lstImageItem1.clear();
		OrderData.lstImageItem2.clear();
		course_lstImageItem1.clear();
		course_lstImageItem2.clear();
		ListAsync la = new ListAsync();
		// Each call builds a new cached thread pool; the empty array fills the unused String
		// parameter.
		la.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
	}
	
	//进度条
	private void startProgressDialog(){
		// Reuses the existing dialog if start is called again before stop.
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}
	
	private void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Caches a course row's four TextViews in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder
	{
		TextView course_name;
		TextView course_time;
		TextView course_num;
		TextView course_price;
	}
	
	/**
	 * Feeds course_list from course_lstImageItem1; only getCount and getView carry data, getItem
	 * returns null and every id is 0.
	 */
	class listAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		private Context context;
		
		public listAdapter(Context context)
		{
			super();
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return course_lstImageItem1.size();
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
			ViewHolder vh = null;
			// With no row to reuse, one is inflated and its holder attached; otherwise the holder
			// is read back from the tag.
			if(convertView == null)
			{
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.rink_course_item, null);
				vh.course_name = (TextView) convertView.findViewById(R.id.course_name);
				vh.course_time = (TextView) convertView.findViewById(R.id.course_time);
				vh.course_num = (TextView) convertView.findViewById(R.id.course_num);
				vh.course_price = (TextView) convertView.findViewById(R.id.course_price);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder)convertView.getTag();
			}
			
			// Casts to String because onPostExecute stores every field with getString.
			String name = (String) course_lstImageItem1.get(position).get("Name");
			String time = (String) course_lstImageItem1.get(position).get("StartTime");
			String num = (String) course_lstImageItem1.get(position).get("Period");
			String price = (String) course_lstImageItem1.get(position).get("Price");
			
			vh.course_name.setText(name);
			vh.course_time.setText(time);
			vh.course_num.setText(num);
			// Adds the yuan sign, so a Price of "30" shows as "¥ 30".
			vh.course_price.setText("¥ " + price);
			
			return convertView;
		}
		
	}
	
	/**
	 * Same as listAdapter, but reads course_lstImageItem2 and feeds course_list2.
	 */
	class listAdapter2 extends BaseAdapter{
		
		private LayoutInflater inflater;
		private Context context;
		
		public listAdapter2(Context context)
		{
			super();
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return course_lstImageItem2.size();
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
			ViewHolder vh = null;
			if(convertView == null)
			{
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.rink_course_item, null);
				vh.course_name = (TextView) convertView.findViewById(R.id.course_name);
				vh.course_time = (TextView) convertView.findViewById(R.id.course_time);
				vh.course_num = (TextView) convertView.findViewById(R.id.course_num);
				vh.course_price = (TextView) convertView.findViewById(R.id.course_price);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder)convertView.getTag();
			}
			
			String name = (String) course_lstImageItem2.get(position).get("Name");
			String time = (String) course_lstImageItem2.get(position).get("StartTime");
			String num = (String) course_lstImageItem2.get(position).get("Period");
			String price = (String) course_lstImageItem2.get(position).get("Price");
			
			vh.course_name.setText(name);
			vh.course_time.setText(time);
			vh.course_num.setText(num);
			vh.course_price.setText("¥ " + price);
			
			return convertView;
		}
		
	}
	
	class ListAsync extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... arg0) {
			
			String url = getString(R.string.service_skatingrink_url) + "/api/HbcCourse/GetCourseList";
			// The raw response body is handed to onPostExecute, which treats an empty string as a
			// failed request.
			return Function.HttpGetFun(url, RinkCourseActivity.this);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			if(result.isEmpty())
			{
				Function.showToast(RinkCourseActivity.this);
			}
			else
			{
				try {
					// If the reply is not valid JSON or lacks Status, Status stays empty and the
					// non-success branch runs.
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Status "1" means success, and Obj then holds a JSON array of course objects as a
				// string.
				if(Status.equals("1"))
				{
					try {
						// If a course lacks a field, getString throws and the loop stops; courses
						// added before it stay in the lists, the notify calls are skipped, and the
						// dialog is still closed after the branch.
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i=0; i<jsonArray.length(); i++)
						{
							JSONObject json = jsonArray.getJSONObject(i);
							// The same map goes into both the local list and the OrderData list.
							course_map = new HashMap<String, Object>();
							course_map.put("Name", json.getString("Name"));
							course_map.put("Type", json.getString("Type"));
							course_map.put("StartTime", json.getString("StartTime"));
							course_map.put("Period", json.getString("Period"));
							course_map.put("Price", json.getString("Price"));
							course_map.put("Id", json.getString("Id"));
							
							// Type "1" goes to the first grid and "2" to the second; courses of
							// any other Type are parsed but neither shown nor stored.
							if(course_map.get("Type").equals("1"))
							{
								course_lstImageItem1.add(course_map);
								OrderData.lstImageItem1.add(course_map);
							}
							else if(course_map.get("Type").equals("2"))
							{
								course_lstImageItem2.add(course_map);
								OrderData.lstImageItem2.add(course_map);
							}
						}
						adapter.notifyDataSetChanged();
						adapter2.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// Shows the server's Info text when Status is not "1".
					Toast.makeText(RinkCourseActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
			// the loading dialog must also go away when the request failed
			stopProgressDialog();
		}
		
	}
	
	
}
