/*
 * Lets the user pick a city within the province held in CityData and saves it to the server as the
 * user's area. onStart rebuilds the list from the CityList JSON each time the screen becomes
 * visible, keeping only cities whose province matches CityData.province. Tapping a list row or the
 * current-city row writes a province-plus-city string into CityData, UserData and post_area, shows
 * the progress dialog and runs modifyNameAsync, which reads post_area on its worker thread. On a
 * Status of "1" the task opens UserInformation; otherwise it only shows the server's Info text.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.CityData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserModifyCity extends Activity {
	RelativeLayout modify_city_back, current_city, kong2;
	ListView city_list;
	TextView tv_current_city;
	/**
	 * City names for CityData.province in JSON order; the adapter and the click listener both
	 * index it by row position, so row and list index always match.
	 */
	ArrayList<String> city;
	cityListAdapter cityAdapter;
	int position;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Area string sent to the server, built as province, a space, then city; it must be set before
	 * each task starts because doInBackground reads this field rather than taking a parameter.
	 */
	String post_area;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_modify_city);
		
		modify_city_back = (RelativeLayout)findViewById(R.id.modify_city_back);
		city_list = (ListView)findViewById(R.id.city_list);
		tv_current_city = (TextView)findViewById(R.id.tv_current_city);
		current_city = (RelativeLayout)findViewById(R.id.current_city);
		kong2 = (RelativeLayout)findViewById(R.id.kong2);
		
		modify_city_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserModifyCity.this.finish();
			}
		});
		
		current_city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Restores the last area into CityData, then builds the same string the list path
				// uses; e.g. province "A" with lastArea "B" gives "A B".
				CityData.area = CityData.lastArea;
				UserData.area = CityData.province + " " + CityData.area;
				post_area = CityData.province + " " + CityData.area;
				startProgressDialog();
				modifyNameAsync ma = new modifyNameAsync();
				// A new cached pool per tap runs the request off the main thread instead of on
				// AsyncTask's default serial executor.
				ma.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
		
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				position = arg2;
				// arg2 is the tapped row's position, which indexes city directly since getView
				// shows city.get(position) for that row.
				CityData.area = city.get(position).toString();
				UserData.area = CityData.province + " " + CityData.area;
				post_area = CityData.province + " " + CityData.area;
				startProgressDialog();
				modifyNameAsync ma = new modifyNameAsync();
				ma.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// With no saved area the label shows the located area; otherwise it shows
		// CityData.lastArea.
		if (UserData.area.isEmpty()) {
			tv_current_city.setText(UserData.locationArea);
		}else {
			tv_current_city.setText(CityData.lastArea);
		}
		
		// The current-city row and its spacer kong2 are shown only when CityData.lastPprovince
		// equals CityData.province.
		if (!CityData.lastPprovince.equals(CityData.province)) {
			current_city.setVisibility(View.GONE);
			kong2.setVisibility(View.GONE);
		}else {
			current_city.setVisibility(View.VISIBLE);
			kong2.setVisibility(View.VISIBLE);
		}
		
		// A fresh list and adapter on each onStart keep cities from being appended a second time
		// when the screen comes back to the foreground.
		city = new ArrayList<String>();
		
		cityAdapter = new cityListAdapter(UserModifyCity.this);
		city_list.setAdapter(cityAdapter);
		
		try {
			// CityList is read as an object whose citylist array holds entries with a province
			// name p and a city array c of objects with a name n; a parse error is logged and
			// keeps whatever cities were added before it.
			String str = new JSONObject(CityData.CityList).getString("citylist");
			JSONArray jsonArray = new JSONArray(str);
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String p = jsonObject.getString("p");
				// Every entry whose p matches is appended, so a province listed twice would add
				// its cities twice.
				if (p.equals(CityData.province)) {
					JSONArray jsonArray2 = jsonObject.getJSONArray("c");
					for (int j=0; j<jsonArray2.length(); j++) {
						String n = jsonArray2.getJSONObject(j).getString("n");
						city.add(n);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Needed because the adapter was attached while city was still empty.
		cityAdapter.notifyDataSetChanged();
	}
	
	private void startProgressDialog(){
        // The dialog is created lazily and set back to null on dismissal, so each submission
        // builds a new one.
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
			// The request JSON is built by string concatenation, passed through Function.encrypt,
			// and the output is wrapped as the JsonValue field of an outer JSON object.
			String url = getString(R.string.service_url) + "api/Member/PerfectInformation";
			String result = "";
			String parameter = "{\"Id\":\"" + UserData.id;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\",\"Area\":\"" + post_area;
			parameter += "\"}";
			
			try {
				String encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				
				// Any exception from encryption or posting is logged and leaves result empty,
				// which onPostExecute treats as a failed request.
				result = Function.postBody(url, post, UserModifyCity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the dialog and toasts can be touched here.
			stopProgressDialog();
			
			if (result.isEmpty()) {
				Function.showToast(UserModifyCity.this);
			}else {
				String status = "";
				String Info = "";
				
				try {
					// If the body is not JSON or lacks Status, status stays empty and the else
					// branch shows Info, which may also be empty.
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (status.equals("1")) {
					Toast.makeText(UserModifyCity.this, Info, Toast.LENGTH_SHORT).show();
					// On success UserInformation is started; this activity is not finished here.
					Intent intent = new Intent(UserModifyCity.this, UserInformation.class);
					startActivity(intent);
				}else {
					Toast.makeText(UserModifyCity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	class cityListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		
		public cityListAdapter(Context context) {
			this.context = context;
			// The inflater comes from the enclosing activity's getSystemService, not from the
			// context argument.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return city.size();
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
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.area_list_item, null);
				vh.tv_area = (TextView)convertView.findViewById(R.id.tv_area);
				convertView.setTag(vh);
			}else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			vh.tv_area.setText(city.get(position));
			
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_area;
		}
		
	}
	
}
