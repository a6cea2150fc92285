/*
 * Lists aquarium souvenirs in a grid, ten per page, and opens DetailedKeepsakes for the tapped
 * item. listAsync asks for the current page and flattens every category's products into
 * lstImageItem, which listAdapter renders. A bottom-scroll callback works out the page count from
 * TotalCount and starts the next page's request. The loading flag keeps a second request from
 * starting while one is running. The tapped item's id is passed through the static
 * AquariumData.keepsakes_id rather than the intent.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.refresh.PullableScrollView;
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

/**
 * 水族馆纪念品列表，点击商品进入纪念品详情
 */
public class KeepsakesActivity extends Activity {
	RelativeLayout keepsakes_back;
	PullableScrollView scrollview;
	MyGridView keepsakes_gv;
	TextView loadmore;
	listAdapter adapter;
	/**
	 * Holds the server's item total as text. It stays empty until a response arrives, and the
	 * scroll handler ignores the bottom edge while it is empty.
	 */
	String TotalCount = "";
	boolean loading = false;
	/**
	 * The page number is 1-based and is read by listAsync when it runs, so it must be updated
	 * before the task starts.
	 */
	int page = 1;
	private CustomProgressDialog progressDialog = null;
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_keepsakes);

		keepsakes_back = (RelativeLayout) findViewById(R.id.keepsakes_back);
		scrollview = (PullableScrollView) findViewById(R.id.keepsakes_scrollview);
		keepsakes_gv = (MyGridView) findViewById(R.id.keepsakes_gv);
		loadmore = (TextView) findViewById(R.id.keepsakes_loadmore);

		adapter = new listAdapter(this);
		keepsakes_gv.setAdapter(adapter);

		keepsakes_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 商品详情
		keepsakes_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The grid position indexes lstImageItem directly, which holds because getCount
				// returns that list's size.
				AquariumData.keepsakes_id = (String) lstImageItem.get(arg2).get("Id");
				Intent intent = new Intent(KeepsakesActivity.this, DetailedKeepsakes.class);
				startActivity(intent);
			}
		});

		// 滑到底部加载下一页（每页10条）
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			@Override
			public void onBottom() {
				if (TotalCount.isEmpty() || loading) {
					return;
				}
				// This is the page count rounded up. A count of 23 gives yu 3 and zheng 2, bumped
				// to 3 pages; a count of 20 gives exactly 2.
				int count = Integer.parseInt(TotalCount);
				int yu = count % 10;
				int zheng = (count - yu) / 10;
				if (yu > 0) {
					zheng++;
				}
				// Once the last page is loaded, no request is made and the footer just says there
				// is nothing more.
				if (page >= zheng) {
					loadmore.setText("没有更多了...");
				} else {
					// The page is advanced and loading is set before the task starts, so a
					// repeated bottom event cannot fetch the same page twice.
					page++;
					loading = true;
					loadmore.setText("正在加载，请稍后...");
					listAsync la = new listAsync();
					la.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});

		startProgressDialog();
		listAsync la = new listAsync();
		la.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 纪念品商品列表
	class listAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// For page 2 this builds {"pageindex":"2","pagesize":"10"}. Both values are sent as
			// strings, and the page size must stay 10 to match the page math in onBottom.
			String parameter = "{\"pageindex\":\"" + page;
			parameter += "\",\"pagesize\":\"10";
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_aquarium_url)
						+ "/api/HbcProduct/GetProductList?value=" + encode_parameter;
				result = Function.HttpGetFun(url, KeepsakesActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			stopProgressDialog();
			// Loading is cleared whatever the outcome, so a failed page can be retried by
			// scrolling to the bottom again.
			loading = false;
			if (result.isEmpty()) {
				Function.showToast(KeepsakesActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// A total of 10 or fewer fits on the first page, so the footer is set to the
					// end text straight away.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						// 按分类返回，每个分类下有商品列表，这里全部放进同一个列表
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							JSONArray jsonArray2 = new JSONArray(jsonObject.getString("ListProduct"));
							for (int j = 0; j < jsonArray2.length(); j++) {
								JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("Image", jsonObject2.getString("Image"));
								map.put("Name", jsonObject2.getString("Name"));
								map.put("Id", jsonObject2.getString("Id"));
								map.put("Price", jsonObject2.getString("Price"));
								lstImageItem.add(map);
							}
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(KeepsakesActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class listAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public listAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return lstImageItem.size();
		}

		/**
		 * getItem and getItemId return placeholders. Item data is read from lstImageItem by
		 * position instead.
		 */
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
			// Row views are inflated once and reused. The holder saves repeated findViewById calls
			// on recycled views.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.keepsakes_item, null);
				vh.keepsakes_item_img = (ImageView) convertView.findViewById(R.id.keepsakes_item_img);
				vh.keepsakes_item_name = (TextView) convertView.findViewById(R.id.keepsakes_item_name);
				vh.keepsakes_item_price = (TextView) convertView.findViewById(R.id.keepsakes_item_price);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String Image = (String) lstImageItem.get(position).get("Image");
			// The image path from the server is appended to the aquarium base URL. An empty path
			// skips the load.
			if (!Image.isEmpty()) {
				String path = getString(R.string.service_aquarium_url) + Image;
				Glide.with(getApplicationContext()).load(path)
						.placeholder(R.drawable.loadimage02)
						.error(R.drawable.loadimage02)
						.into(vh.keepsakes_item_img);
			}
			vh.keepsakes_item_name.setText((String) lstImageItem.get(position).get("Name"));
			vh.keepsakes_item_price.setText("¥ " + lstImageItem.get(position).get("Price"));
			return convertView;
		}

		class ViewHolder {
			ImageView keepsakes_item_img;
			TextView keepsakes_item_name, keepsakes_item_price;
		}
	}
}
