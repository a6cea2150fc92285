/*
 * Shows a paged list of articles from the fastercar service, ten per page, in a grid inside a
 * scroll view. onStart resets to page 1, clears the list and starts a background fetch. Reaching
 * the bottom of the scroll view fetches the next page, and the shared loading flag keeps requests
 * from overlapping. Each response's rows are appended to science_lstImageItem, which listAdapter
 * reads by position. TotalCount from the latest response decides whether more pages exist, and
 * tapping a row opens DetailedScience for that article.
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

/**
 * 汽车频道-科普文章列表
 * 
 * @使用API：GetArticlePageList
 * @关联Activity：DetailedScience
 * 
 */
public class FasterCarScience extends Activity {
	/**
	 * 1-based page index sent as PageIndex; onStart resets it to 1 and onBottom raises it before
	 * each next-page request.
	 */
	int page = 1;
	// 科普列表
	RelativeLayout science_back;
	MyGridView science_list;
	listAdapter adapter;
	HashMap<String, Object> science_map;
	/**
	 * Backing list shared by the fetch task, the adapter and the click listener; each map holds
	 * AddTime, Author, Title and Id as strings.
	 */
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Total row count from the last parsed response; while it is still empty, onBottom does
	 * nothing.
	 */
	String TotalCount = "";
	/**
	 * True while a fetch is in flight; set before each execute and cleared first thing in
	 * onPostExecute.
	 */
	boolean loading = false;
	PullableScrollView scrollview;
	TextView loadmore;
	/**
	 * Created lazily and set to null on dismiss, so each start builds a fresh dialog.
	 */
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.fastercar_science);
		science_back = (RelativeLayout) findViewById(R.id.science_back);
		science_list = (MyGridView) findViewById(R.id.science_list);
		loadmore = (TextView) findViewById(R.id.loadmore);
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		adapter = new listAdapter(this);
		science_list.setAdapter(adapter);

		science_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		science_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// arg2 is the tapped position in science_lstImageItem; the article id reaches
					// DetailedScience through the static AquariumData field, not through the
					// intent.
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// 点击每条跳转到详细页面
						AquariumData.science_id = (String) science_lstImageItem
								.get(arg2).get("Id");
						// 用这个extra来区分是从哪个Service的科普文章列表进入到详细的
						Intent i = new Intent(FasterCarScience.this,
								DetailedScience.class);
						i.putExtra("service", "fastercar");
						startActivity(i);

					}
				});
		// 监听滚动到底部
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {

			@Override
			public void onBottom() {
				// Wait for the first response to supply TotalCount, and ignore bottom events while
				// a fetch runs so scrolling cannot start duplicate requests.
				if (TotalCount.isEmpty() || loading) {
					return;
				}
				// Page count is a ceiling division by the page size of 10: 25 gives mod 5 and sum
				// 2, raised to 3; 30 gives mod 0 and sum 3.
				int count = Integer.parseInt(TotalCount);
				int mod = count % 10;
				int sum = (count - mod) / 10;
				if (mod > 0) {
					sum++;
				}
				if (page >= sum) {
					loadmore.setText("没有更多了...");
				} else {
					// The increment must come before the fetch, because doInBackground reads the
					// page field when it builds its request.
					page++;
					loading = true;
					loadmore.setText("正在加载，请稍后...");
					// 加载下一页
					scienceListAsync sla = new scienceListAsync();
					sla.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[0]);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs when the user comes back from DetailedScience, so the list is reloaded
		// from page 1 each time; clearing and notifying first keeps stale rows off screen.
		startProgressDialog();
		page = 1;
		loading = true;
		science_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		scienceListAsync sla = new scienceListAsync();
		sla.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
	}

	// 開始載入動畫
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();
	}

	// 停止載入動畫
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 科普列表
	class scienceListAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			// Builds a string such as {"PageIndex":"2","PageSize":"10"}; PageSize must stay equal
			// to the 10 used in onBottom's page count.
			String parameter = "{\"PageIndex\":\"" + page;
			parameter += "\",\"PageSize\":\"10";
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_fastercar_url)
						+ "/api/HbcArticle/GetArticlePageList?value="
						+ encode_parameter;
				// Any exception leaves result empty, which onPostExecute handles with the generic
				// toast.
				result = Function.HttpGetFun(url, FasterCarScience.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Clearing the flag before parsing lets paging continue after a failed request.
			loading = false;
			stopProgressDialog();
			// 以下是JSON解析列表部分
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(FasterCarScience.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					// TotalCount is refreshed on every response; a total of 10 or less means one
					// page holds everything.
					TotalCount = jsonObject.getString("TotalCount");
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If the envelope fails to parse, Status stays empty and control falls to the else
				// branch, which toasts Info.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							science_map = new HashMap<String, Object>();
							science_map.put("AddTime",
									jsonObject.getString("AddTime"));
							science_map.put("Author",
									jsonObject.getString("Author"));
							science_map.put("Title",
									jsonObject.getString("Title"));
							science_map.put("Id", jsonObject.getString("Id"));
							science_lstImageItem.add(science_map);
						}
						// Rows are appended, not replaced, so successive pages build up one list.
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FasterCarScience.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class listAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater = null;

		public listAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return science_lstImageItem.size();
		}

		@Override
		public Object getItem(int arg0) {
			// getItem and getItemId are unused placeholders; the click listener reads
			// science_lstImageItem by position instead.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the tag, so the three TextViews are looked up
			// only once per inflated view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.science_item, null);
				holder.science_item_name = (TextView) convertView
						.findViewById(R.id.science_item_name);
				holder.science_man_name = (TextView) convertView
						.findViewById(R.id.science_man_name);
				holder.science_time = (TextView) convertView
						.findViewById(R.id.science_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String Title = (String) science_lstImageItem.get(position).get(
					"Title");
			String Author = (String) science_lstImageItem.get(position).get(
					"Author");
			String AddTime = (String) science_lstImageItem.get(position).get(
					"AddTime");
			holder.science_item_name.setText(Title);
			holder.science_man_name.setText(Author);
			holder.science_time.setText(AddTime);
			return convertView;
		}

		class ViewHolder {
			TextView science_item_name;
			TextView science_man_name;
			TextView science_time;
		}
	}
}
