/*
 * Lets the user choose an area. They can save the located "area city" text directly, or pick a
 * province from the list and continue to UserModifyCity through CityData.province. onStart
 * rebuilds the province list from CityData.CityList each time, taking field "p" of each entry in
 * its "citylist" array. Saving posts Id, HbToken and Area as encrypted JSON. On status "1" it
 * writes UserData.area and opens UserInformation, whose onStart splits that value on a space.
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

public class UserModifyArea extends Activity {

	RelativeLayout modify_area_back, current_location;
	ListView area_list;
	TextView tv_location, tv_current_location;
	areaListAdapter adapter;
	/**
	 * Province names in citylist order; a row position is an index into this list.
	 */
	ArrayList<String> province;
	/**
	 * Set on the UI thread before the task starts and read in doInBackground, so it must be
	 * assigned first.
	 */
	String post_area = "";
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_modify_area);

		modify_area_back = (RelativeLayout) findViewById(R.id.modify_area_back);
		area_list = (ListView) findViewById(R.id.area_list);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_current_location = (TextView) findViewById(R.id.tv_current_location);
		current_location = (RelativeLayout) findViewById(R.id.current_location);

		modify_area_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		current_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The province this row shows (onStart): the located one while no area is saved,
				// else the saved one (lastPprovince).
				CityData.province = tv_current_location.getText().toString();
				Intent intent = new Intent(UserModifyArea.this,UserModifyCity.class);
				startActivity(intent);
			}
		});

		area_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes province directly, because getItem returns null.
				CityData.province = province.get(arg2);
				Intent intent = new Intent(UserModifyArea.this,UserModifyCity.class);
				startActivity(intent);
			}

		});

		tv_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The text is "locationArea locationCity" from onStart, the same space-separated
				// form UserInformation splits into province and city.
				post_area = tv_location.getText().toString();

				startProgressDialog();
				modifyNameAsync modifyTask = new modifyNameAsync();
				modifyTask.executeOnExecutor(Executors.newCachedThreadPool());
			}

		});

	}

	class areaListAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater = null;

		class ViewHolder {
			TextView tv_area;
		}

		public areaListAdapter(Context context) {
			this.context = context;
			// Uses the outer activity's getSystemService; the stored context is not used for
			// inflation.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return province.size();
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
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.area_list_item, null);
				viewHolder.tv_area = (TextView) convertView
						.findViewById(R.id.tv_area);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tv_area.setText(province.get(position));

			return convertView;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		tv_location.setText(UserData.locationArea + " " + UserData.locationCity);

		if (UserData.area.isEmpty()) {
			tv_current_location.setText(UserData.locationArea);
		} else {
			tv_current_location.setText(CityData.lastPprovince);
		}

		// A fresh list and adapter on every onStart keeps a return from UserModifyCity from
		// doubling the rows.
		province = new ArrayList<String>();

		adapter = new areaListAdapter(this);
		area_list.setAdapter(adapter);

		// A parse failure keeps the entries read so far. For example, an error at entry 3 leaves
		// entries 0 to 2 in the list, and the notify below shows them.
		try {
			JSONObject jsonObject = new JSONObject(CityData.CityList);
			String citylist = jsonObject.getString("citylist");
			JSONArray jsonArray = new JSONArray(citylist);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				String p = item.getString("p");

				province.add(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter.notifyDataSetChanged();
	}
	
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在提交...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class modifyNameAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			// The endpoint path is appended to service_url with no leading slash.
			String url = getString(R.string.service_url)
					+ "api/Member/PerfectInformation";
			String result = "";
			// 需要传送的参数

			String postContent = "";
			// Builds {"Id":"…","HbToken":"…","Area":"…"} by concatenation, encrypts it, and sends
			// it wrapped as {"JsonValue":"<encrypted>"}.
			String parameter = "{\"Id\":\"" + UserData.id;
			parameter = parameter + "\",\"HbToken\":\"" + UserData.hbToken;
			parameter = parameter + "\",\"Area\":\"" + post_area;
			parameter = parameter + "\"}";

			try {
				String encode_parameter = Function.encrypt(parameter);
				postContent = "{\"JsonValue\":" + "\"" + encode_parameter
						+ "\"" + "}";

				result = Function.postBody(url, postContent,
						UserModifyArea.this);
				return result;

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only after an exception, returning "", which onPostExecute shows as a
			// failure toast.
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			stopProgressDialog();

			if (result.isEmpty()) {
				Function.showToast(UserModifyArea.this);
			} else {

				// 解析接收到的json值
				String status = "";
				String Info = "";

				// If Status is missing, status stays "" and the else branch shows Info, which may
				// also be empty.
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (status.equals("1")) {
					Toast.makeText(UserModifyArea.this, Info, Toast.LENGTH_SHORT)
							.show();

					// UserData.area changes only on success; UserInformation is then opened as a
					// new screen, and its onStart splits the new value.
					UserData.area = post_area;

					Intent intent = new Intent(UserModifyArea.this,UserInformation.class);
					startActivity(intent);
				} else {
					Toast.makeText(UserModifyArea.this, Info, Toast.LENGTH_SHORT)
							.show();

				}
			}
		}
	}
}
