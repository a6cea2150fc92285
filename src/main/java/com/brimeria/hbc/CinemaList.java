/*
 * Shows a list of cinemas fetched from the platform API, with each row's name and address, and
 * sets up the shared bottom bar. onStart clears the list and starts a background GET each time the
 * screen becomes visible. The task parses Status/Info/Obj, appends one map per cinema to
 * lstImageItem, dismisses the progress dialog and refreshes the adapter. Tapping a row stores that
 * cinema's id in the static CinemaData.cinemaId and opens CinemaActivity, which reads the choice
 * from there.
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

import com.brimeria.hbc.data.CinemaData;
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

public class CinemaList extends Activity {
	
	RelativeLayout cinema_list_back;
	ListView cinema_lv;
	ListAdapter adapter;
	/* 影院数据集合 */
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * A single field reused as the current row during parsing; each iteration gives it a new map
	 * before adding it.
	 */
	HashMap<String, Object> map;
	
	/* 加载对话框 */
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);  // 将当前的页面addActivity
		setContentView(R.layout.cinema_list);
		
		new BottomPubClass(CinemaList.this, (ImageView)findViewById(R.id.bottom_img1), 
				(ImageView)findViewById(R.id.bottom_img2), (ImageView)findViewById(R.id.bottom_img3), 
				(TextView)findViewById(R.id.bottom_tv1), (TextView)findViewById(R.id.bottom_tv2), 
				(TextView)findViewById(R.id.bottom_tv3), (RelativeLayout)findViewById(R.id.bottom_rl1), 
				(RelativeLayout)findViewById(R.id.bottom_rl2), (RelativeLayout)findViewById(R.id.bottom_rl3), 1).doFunc();
				
		cinema_list_back = (RelativeLayout)findViewById(R.id.cinema_list_back);
		cinema_lv = (ListView)findViewById(R.id.cinema_lv);
		/* 将数据加载到适配器 */
		adapter = new ListAdapter(CinemaList.this);
		cinema_lv.setAdapter(adapter);
				
		/* 返回事件监听 */
		cinema_list_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/* 每一行的单击事件 */
		cinema_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// position indexes lstImageItem directly, which holds because the adapter shows
				// that list in the same order.
				CinemaData.cinemaId = (String) lstImageItem.get(position)
									.get("Id");
				
				Intent intent = new Intent(CinemaList.this, CinemaActivity.class);
				startActivity(intent);
				
			}
		});
		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Clearing and notifying before the refetch keeps the adapter's count in step with the
		// emptied list. Returning from CinemaActivity therefore reloads the cinemas instead of
		// duplicating them.
		lstImageItem.clear();
		adapter.notifyDataSetChanged();
		cinemaLsitAsync ca = new cinemaLsitAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool());
	}

	
	/**
	 * Creates the dialog lazily and reuses it until stopProgressDialog nulls the field.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();
	}

	/**
	 * Nulling the field makes the next start build a new dialog instead of showing a dismissed
	 * one.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	class cinemaLsitAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// An empty string signals failure to onPostExecute, which then shows the error toast.
			String result = "";

			/* get方式 */
			String url = getString(R.string.service_platform_url)
					+ "/api/HbcCinemas/GetCinemas";
			result = Function.HttpGetFun(url, CinemaList.this);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// All three fields default to empty. A parse failure leaves Status "", which takes the
			// else branch and toasts Info, possibly empty.
			String Status = "", Info = "", Obj = "";
			if (result.isEmpty()) {
				Function.showToast(CinemaList.this);
			} else {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {

					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);

							map = new HashMap<String, Object>();
							// Each field is stored as a String, and the adapter later calls
							// toString() on it.
							map.put("Name", jsonObject2.getString("Name").toString());// 影院名称
							map.put("Address", jsonObject2.getString("Address").toString());// 影院地址
							map.put("Id", jsonObject2.getString("Id").toString());// id
							map.put("Tel", jsonObject2.getString("Tel").toString());// 电话号码
							lstImageItem.add(map);

						}
						
						/* 刷新列表 */
						stopProgressDialog();
						adapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(CinemaList.this, Info, Toast.LENGTH_SHORT).show();
				}

			}

		}

	}
	
	/* listview adapter */
	class ListAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public ListAdapter(Context ctx) {
			this.context = ctx;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The row count follows lstImageItem, which is cleared in onStart and filled by the
			// task.
			return lstImageItem.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder vh = null;
			if (null == view) {
				vh = new ViewHolder();
				view = inflater.inflate(R.layout.cinema_list_item, null);

				vh.cinema_list_name = (TextView) view
						.findViewById(R.id.cinema_list_name);
				vh.cinema_list_address = (TextView) view
						.findViewById(R.id.cinema_list_address);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			// Only Name and Address are shown; Tel is kept in the map but not displayed.
			String Name = lstImageItem.get(position).get("Name").toString();
			String Address = lstImageItem.get(position).get("Address")
					.toString();

			vh.cinema_list_name.setText(Name);
			vh.cinema_list_address.setText(Address);

			return view;
		}

		class ViewHolder {
			TextView cinema_list_name, cinema_list_address;

		}

	}
}
