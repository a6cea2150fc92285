/*
 * Shows a paged list of rink science articles fetched from a web service, reloading from page one
 * each time the activity starts and appending further pages of ten when the scroll view reports
 * reaching its bottom. Both onStart and onBottom launch scienceListAsync, which builds an
 * encrypted JSON query from the shared page field; its onPostExecute parses the reply into maps
 * appended to science_lstImageItem, which listAdapter renders. The loading flag is set before each
 * request and cleared on completion, so onBottom ignores scrolls while a request runs, and
 * TotalCount from the last reply decides whether more pages remain.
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

//冰场科普
public class RinkScience extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(RinkScience.this);
		setContentView(R.layout.rink_science);
		science_back = (RelativeLayout) findViewById(R.id.science_back);
		science_list = (MyGridView) findViewById(R.id.science_list);
		loadmore = (TextView) findViewById(R.id.loadmore);
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		adapter = new listAdapter(RinkScience.this);
		science_list.setAdapter(adapter);
		science_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		science_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// The selected article's Id is handed over through the static
				// AquariumData.science_id; only the service name travels in the intent.
				AquariumData.science_id = (String) science_lstImageItem.get(pos)
						.get("Id");
				Intent intent = new Intent(RinkScience.this,
						DetailedScience.class);
				intent.putExtra("service", "skatingrink");
				startActivity(intent);
			}
		});
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {

			@Override
			public void onBottom() {
				// An empty TotalCount means no reply has been parsed yet, and loading stops a
				// second request from starting while one is in flight.
				if (TotalCount.isEmpty() || loading) {
					return;
				}
				// The page count is total divided by ten rounded up, matching PageSize 10:
				// TotalCount 23 gives yu 3 and ze 2, raised to 3 pages, while 20 gives exactly 2.
				// parseInt throws if TotalCount is not numeric.
				int total = Integer.parseInt(TotalCount);
				int yu = total % 10;
				int ze = (total - yu) / 10;
				if (yu > 0) {
					ze = ze + 1;
				}
				if (page >= ze) {
					loadmore.setText("没有更多了...");
				} else {
					// The page is advanced before the task starts so doInBackground requests the
					// next index.
					page++;
					loading = true;
					loadmore.setText("正在加载，请稍后...");
					scienceListAsync cAsync = new scienceListAsync();
					cAsync.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		startProgressDialog();
		// Every start, including a return from DetailedScience, clears the list and begins again
		// at page one, so rows are rebuilt rather than appended twice.
		page = 1;
		science_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		// Set here as well so scroll events are ignored until the first page arrives.
		loading = true;
		scienceListAsync cAsync = new scienceListAsync();
		cAsync.executeOnExecutor(Executors.newCachedThreadPool());
	}

	// 冰场科普列表接口实现
	class scienceListAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			// Builds {"PageIndex":"<page>","PageSize":"10"} by string concatenation, reading page
			// on the background thread.
			String parameter = "{\"PageIndex\":\"" + page;
			parameter += "\",\"PageSize\":\"10";
			parameter += "\"}";
			try {
				// Any exception from encryption or the request leaves result empty, which
				// onPostExecute treats as a failure and reports through Function.showToast.
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_skatingrink_url)
						+ "/api/HbcArticle/GetArticlePageList?value="
						+ encode_parameter;
				result = Function.HttpGetFun(url, RinkScience.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared before parsing so that onBottom can request again even after an empty or
			// malformed reply.
			loading = false;
			stopProgressDialog();
			String Status = "", Info = "", Obj = "";
			if (result.isEmpty()) {
				Function.showToast(RinkScience.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// With ten or fewer articles everything fits on page one, so the footer text
					// changes immediately.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If parsing threw before Status was read, Status stays empty and the branch
				// showing Info runs.
				if (Status.equals("1")) {
					try {
						JSONArray jObj = new JSONArray(Obj);
						for (int i = 0; i < jObj.length(); ++i) {
							JSONObject subObject = jObj.getJSONObject(i);
							// A fresh map for each item keeps rows independent; reusing one map
							// would make every row show the last article.
							science_map = new HashMap<String, Object>();
							science_map.put("AddTime",
									subObject.getString("AddTime"));
							science_map.put("Author",
									subObject.getString("Author"));
							science_map.put("Title",
									subObject.getString("Title"));
							science_map.put("Id", subObject.getString("Id"));
							science_lstImageItem.add(science_map);
						}
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(RinkScience.this, Info, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	class listAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public listAdapter(Context context) {
			this.context = context;
			// The inflater comes from the enclosing activity's getSystemService, not from the
			// context argument.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when no recycled view is offered; the holder stored in the
			// tag caches its three TextViews so recycled rows skip findViewById.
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
			private TextView science_item_name;// 标题
			private TextView science_man_name;// 作者
			private TextView science_time;// 时间
		}
	}

	RelativeLayout science_back;// 返回
	MyGridView science_list;// 冰场科普列表
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> science_map;
	listAdapter adapter;
	PullableScrollView scrollview;// 自定义滚动视图
	TextView loadmore;// 上拉加载提示
	/**
	 * One-based index of the last page requested.
	 */
	int page = 1;
	boolean loading = false;
	/**
	 * Total article count as text from the latest reply; empty until a reply has been parsed.
	 */
	String TotalCount = "";
	private CustomProgressDialog progressDialog = null;

	/* 开启加载进度条 */
	private void startProgressDialog() {
		// The dialog is created lazily and reused until stopProgressDialog drops it.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	/* 停止加载进度条 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Dropping the reference makes the next start build a new dialog and lets a second
			// stop call do nothing.
			progressDialog = null;
		}
	}
}
