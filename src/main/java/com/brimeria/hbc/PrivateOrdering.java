/*
 * Shows a list of customization entries fetched from the platform server, each with a cover image,
 * title, summary, phone number and a call button. On every onStart the list is cleared, a loading
 * dialog appears, and orderingListAsync fetches the list with a GET request. Its onPostExecute
 * turns the Obj array into maps in ordering_lstImageItem and refreshes orderingAdapter. Tapping a
 * row stores that row's Id in the static AquariumData.ordering_id before DetailedOrdering opens,
 * which is how the selection reaches that screen.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateOrdering extends Activity {

	RelativeLayout private_ordering_back;
	ListView private_ordering_list;

	/**
	 * Reads ordering_lstImageItem directly. That list must therefore change only on the UI thread,
	 * and each change must be followed by notifyDataSetChanged.
	 */
	class orderingAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public orderingAdapter(Context c) {

			context = c;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return ordering_lstImageItem.size();// 返回数组的长度
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholders. The item click handler indexes
			// ordering_lstImageItem by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// A row view is inflated only when none is recycled. Its child views are cached in a
			// ViewHolder through setTag so later calls skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.private_ordering_item, null);
				holder.ordering_img = (ImageView) convertView.findViewById(R.id.ordering_img);
				holder.ordering_name = (TextView) convertView.findViewById(R.id.ordering_name);
				holder.ordering_content = (TextView) convertView.findViewById(R.id.ordering_content);
				holder.ordering_phone = (TextView) convertView.findViewById(R.id.ordering_phone);
				holder.call_phone = (Button) convertView.findViewById(R.id.call_phone);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String Title = (String) ordering_lstImageItem.get(position).get("Title");
			final String Summary = (String) ordering_lstImageItem.get(position).get("Summary");
			final String Tel = (String) ordering_lstImageItem.get(position).get("Tel");
			String CoverPath = (String) ordering_lstImageItem.get(position).get("CoverPath");
			// An empty CoverPath skips the Glide load. A non-empty one is appended to
			// service_platform_url and loaded, with loadimage03 shown while loading and on error.
			if (!CoverPath.isEmpty()) {
				String path = getString(R.string.service_platform_url) + CoverPath;
				Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage03).error(R.drawable.loadimage03).into(holder.ordering_img);
			}

			holder.ordering_name.setText(Title);
			holder.ordering_content.setText(Summary);
			holder.ordering_phone.setText(Tel);

			// The listener is set again on every getView, so a recycled row always dials the Tel
			// of its current position. ACTION_CALL places the call directly and needs the
			// CALL_PHONE permission.
			holder.call_phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Tel));
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView ordering_img;
			TextView ordering_name;
			TextView ordering_content;
			TextView ordering_phone;
			Button call_phone;
		}
	}

	orderingAdapter adapter;

	/**
	 * Holds one map per entry with the string keys Title, Summary, Tel, Id and CoverPath, in
	 * server order.
	 */
	ArrayList<HashMap<String, Object>> ordering_lstImageItem = new ArrayList<HashMap<String, Object>>();

	HashMap<String, Object> ordering_map;

	// 加载提示
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加入Activity列表，便于统一退出程序
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.private_ordering);

		private_ordering_back = (RelativeLayout) findViewById(R.id.private_ordering_back);
		private_ordering_list = (ListView) findViewById(R.id.private_ordering_list);

		// 绑定Adapter
		adapter = new orderingAdapter(this);
		private_ordering_list.setAdapter(adapter);

		private_ordering_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PrivateOrdering.this.finish();
			}
		});

		private_ordering_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Static handoff, so it must be assigned before DetailedOrdering starts.
				AquariumData.ordering_id = (String) ordering_lstImageItem.get(position).get("Id");
				Intent intent = new Intent(PrivateOrdering.this, DetailedOrdering.class);
				startActivity(intent);
			}
		});
	}

	// 设置Activity重新显示时的操作
	@Override
	protected void onStart() {
		super.onStart();
		// 加载显示
		startProgressDialog();
		// Clearing before each fetch keeps entries from being duplicated when the screen is shown
		// again. The immediate notify stops the ListView from holding a stale count while the
		// request runs.
		ordering_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		orderingListAsync con = new orderingListAsync();
		con.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * show the progressDialog
	 * 
	 */
	private void startProgressDialog() {
		// An existing dialog is reused. A new one is created only after stopProgressDialog has
		// cleared the field.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	/**
	 * stop the progressDialog
	 * 
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class orderingListAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_platform_url) + "/api/HbcCustomized/GetList";
			// 调用API接口，获取定制列表
			return Function.HttpGetFun(url, PrivateOrdering.this);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";

			// An empty result means the GET request failed. The dialog is dismissed and the
			// generic network toast is shown.
			if (result.isEmpty()) {
				stopProgressDialog();
				// 提示网络连接失败
				Function.showToast(PrivateOrdering.this);
			} else {
				// If parsing fails, Status stays "" and control falls to the else branch, which
				// shows Info as its text.
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						// Obj is the JSON array text of the entries. Each element must have all
						// five keys, or getString throws.
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							// 将JSON数据组合成一个对象
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							ordering_map = new HashMap<String, Object>();
							ordering_map.put("Title", jsonObject.getString("Title"));
							ordering_map.put("Summary", jsonObject.getString("Summary"));
							ordering_map.put("Tel", jsonObject.getString("Tel"));
							ordering_map.put("Id", jsonObject.getString("Id"));
							ordering_map.put("CoverPath", jsonObject.getString("CoverPath"));
							ordering_lstImageItem.add(ordering_map);
						}
						// Notified once after every entry is added, rather than once per element.
						adapter.notifyDataSetChanged();

						stopProgressDialog();
					} catch (JSONException e) {
						// The dialog is still dismissed when an element cannot be parsed, so the
						// loading indicator does not stay up.
						e.printStackTrace();
						stopProgressDialog();
					}
				} else {
					stopProgressDialog();
					Toast.makeText(PrivateOrdering.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
