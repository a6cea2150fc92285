/*
 * Shows a paged list of articles from the aquarium service, ten per page, in a grid inside a
 * pull-aware scroll view. onStart resets to page 1, clears the rows and starts scienceListAsync.
 * The task builds a JSON request, encrypts it, fetches it over HTTP, and in onPostExecute appends
 * the parsed rows to science_lstImageItem and refreshes listAdapter. Reaching the bottom of the
 * scroll view requests the next page, gated by the loading flag and the server's TotalCount.
 * Tapping a row stores its Id in AquariumData.science_id and opens DetailedScience.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class ScienceActivity extends Activity {

	RelativeLayout science_back;
	MyGridView science_list;
	/**
	 * The 1-based page index sent as PageIndex; onBottom increments it before each load-more
	 * request.
	 */
	int page = 1;
	/**
	 * Set before a request starts and cleared in onPostExecute, so onBottom cannot start a second
	 * load while one is pending.
	 */
	boolean loading = false;
	/**
	 * The server's total row count as text; while it is still empty, before the first reply,
	 * onBottom does nothing.
	 */
	String TotalCount = "";
	TextView loadmore;
	PullableScrollView scrollview;
	listAdapter adapter;
	HashMap<String, Object> science_map;
	/**
	 * Rows holding Title, Author, AddTime and Id strings, read by the adapter and the click
	 * listener and appended to only in onPostExecute on the UI thread.
	 */
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.science_activity);

		// 实例化
		science_back = (RelativeLayout) findViewById(R.id.science_back);
		science_list = (MyGridView) findViewById(R.id.science_list);
		loadmore = (TextView) findViewById(R.id.loadmore);

		// 绑定适配器
		
		scrollview = (PullableScrollView)findViewById(R.id.scrollview);
		adapter = new listAdapter(ScienceActivity.this);
		science_list.setAdapter(adapter);
		
		
		// 返回
		science_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		science_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the grid position, which equals the list index because the adapter
				// renders the rows in list order; the Id goes through a static field, not the
				// intent.
				AquariumData.science_id = (String) science_lstImageItem.get(arg2).get("Id");
				Intent intent = new Intent(ScienceActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "aquarium");
				startActivity(intent);
			}
		});
		
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			
			@Override
			public void onBottom() {
				if (loading || TotalCount.isEmpty()) return;
				// Page count is the ceiling of total / 10. For example, TotalCount 23 gives
				// surplus 3 and count (23 - 3) / 10 = 2, plus 1 = 3, so once page is 3 no further
				// request is made.
				int totalCount = Integer.parseInt(TotalCount);
				int surplus = totalCount % 10;
				int count = (totalCount - surplus) / 10;
				if (surplus > 0) count++;
				if (page >= count) {
					loadmore.setText("没有更多了...");
				} else {
					// page must be advanced before the task runs, because doInBackground reads
					// this field to build PageIndex.
					page++;
					loading = true;
					loadmore.setText("正在加载，请稍后...");
					scienceListAsync sla = new scienceListAsync();
					sla.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible, so the list is reloaded from page 1
		// rather than kept.
		startProgressDialog();
		page = 1;
		// Clearing and notifying before the fetch keeps stale rows off the grid, where the new
		// page 1 would otherwise duplicate them.
		science_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		loading = true;
		scienceListAsync sla = new scienceListAsync();
		sla.executeOnExecutor(Executors.newCachedThreadPool());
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
			return science_lstImageItem.size();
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
			TextView science_item_name;
			TextView science_man_name;
			TextView science_time;
			ViewHolder vh;
			// A row view is inflated only when no recycled one is passed in; the holder caches the
			// three TextViews in the view's tag, so findViewById runs once per view.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.science_item, null);
				vh.science_item_name = (TextView) convertView
						.findViewById(R.id.science_item_name);
				vh.science_man_name = (TextView) convertView
						.findViewById(R.id.science_man_name);
				vh.science_time = (TextView) convertView
						.findViewById(R.id.science_time);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// 设置科普相关属性值
			science_item_name = vh.science_item_name;
			science_man_name = vh.science_man_name;
			science_time = vh.science_time;
			String Title = (String) science_lstImageItem.get(position).get(
					"Title");
			String Author = (String) science_lstImageItem.get(position).get(
					"Author");
			String AddTime = (String) science_lstImageItem.get(position).get(
					"AddTime");
			science_item_name.setText(Title);
			science_man_name.setText(Author);
			science_time.setText(AddTime);
			return convertView;
		}

		class ViewHolder {
			TextView science_item_name;
			TextView science_man_name;
			TextView science_time;
		}
	}

	class scienceListAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Produces JSON such as {"PageIndex":"2","PageSize":"10"}, with the numbers as
			// strings; it is then encrypted and sent as the value query parameter.
			String parameter = "{\"PageIndex\":\"" + page;
			parameter += "\",\"PageSize\":\"" + "10";
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_aquarium_url)
						+ "/api/HbcArticle/GetArticlePageList?value=" + encode_parameter;
				result = Function.HttpGetFun(url, ScienceActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading = false;
			stopProgressDialog();
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(ScienceActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// When every row fits on one page, for example a total of 8, the no-more text
					// is shown at once instead of after a scroll.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If parsing failed, Status is still "", so this falls to the else branch and
				// toasts Info.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray
									.getJSONObject(i);
							science_map = new HashMap<String, Object>();
							science_map.put("AddTime",
									jsonObject.getString("AddTime"));
							science_map.put("Author",
									jsonObject.getString("Author"));
							science_map.put("Title",
									jsonObject.getString("Title"));
							science_map.put("Id",
									jsonObject.getString("Id"));
							// Rows are appended, so each later page extends the list instead of
							// replacing it.
							science_lstImageItem.add(science_map);
						}
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ScienceActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	private void startProgressDialog() {
		// The dialog is created lazily and set to null on dismiss, so each onStart builds a new
		// one, and further stop calls do nothing.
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

}
