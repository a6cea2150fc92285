/*
 * Shows a paged list of articles from the flying-club service in a grid, ten per page. onStart
 * resets to page 1, clears science_lstImageItem and runs scienceListAsync. Reaching the bottom of
 * the PullableScrollView advances page and runs another task, which appends to the same list. The
 * loading flag and TotalCount, shared with onPostExecute, decide whether another page may be
 * requested. Tapping a row stores its Id in AquariumData and opens DetailedScience.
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

public class FlyingClubScience extends Activity {
	
	RelativeLayout science_back;
	MyGridView science_list;
	TextView loadmore;
	PullableScrollView scrollview;
	
	listAdapter adapter;
	/**
	 * Scratch reference only: onPostExecute assigns a new map for each article before adding it,
	 * so list entries never share a map.
	 */
	HashMap<String, Object> science_map;
	/**
	 * Backing rows for the grid, in server order; an adapter position is an index into this list,
	 * and the item click handler relies on that.
	 */
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * 1-based page index sent as PageIndex; onBottom advances it and onStart resets it.
	 */
	int page = 1;
	/**
	 * Total article count as a string from the last response; it stays empty until a response
	 * parses, which keeps onBottom from paging.
	 */
	String TotalCount = "";
	/**
	 * True while a next-page request started by onBottom is in flight; onPostExecute clears it.
	 */
	boolean loading = false;
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.flyingclub_science);
		
		science_back = (RelativeLayout) findViewById(R.id.science_back);
		science_list = (MyGridView) findViewById(R.id.science_list);
		loadmore = (TextView) findViewById(R.id.loadmore);
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		
		adapter = new listAdapter(FlyingClubScience.this);
		science_list.setAdapter(adapter);
		
		science_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		science_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// getItem returns null, so the Id is read straight from the backing list at the
				// clicked position. It is handed over through the static AquariumData field, not
				// the intent.
				AquariumData.science_id = (String) science_lstImageItem.get(arg2).get("Id");
				Intent intent = new Intent(FlyingClubScience.this, DetailedScience.class);
				intent.putExtra("service", "flyingclub");
				startActivity(intent);
			}
		});
		
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {

            @Override
            public void onBottom() {
            	// Ignores the border while a page is loading or before any count is known, so one
            	// scroll cannot start duplicate requests.
            	if (loading || TotalCount.isEmpty()) {
            		return;
            	}
            	// Page count with a page size of 10, rounded up
            	int totalCount = Integer.parseInt(TotalCount);
            	// Example: 23 articles give a remainder of 3, so (23-3)/10+1 = 3 pages; 30
            	// articles give a remainder of 0, so (30-0)/10 = 3 pages.
            	int yushu = totalCount % 10;
            	int totalPage;
            	if(yushu > 0){
            		totalPage = (totalCount - yushu)/10 + 1;
            	} else {
            		totalPage = (totalCount - yushu)/10 + 0;
            	}
            	// On the last page only the footer text changes. Otherwise page is advanced before
            	// the task starts, so doInBackground requests the next page.
            	if (page == totalPage) {
            		loadmore.setText("没有更多了...");
				} else {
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
		
		startProgressDialog();
		
		// onStart runs again on returning from DetailedScience, so the list is rebuilt from page 1
		// instead of being appended to.
		page = 1;
		science_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		
		scienceListAsync sla = new scienceListAsync();
		sla.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	class listAdapter extends BaseAdapter {
		@SuppressWarnings("unused")
		private Context context;
		private LayoutInflater inflater;
		
		class ViewHolder {
			TextView science_item_name;
			TextView science_man_name;
			TextView science_time;
		}
		
		public listAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return science_lstImageItem.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled. A new view gets a ViewHolder stored as its tag, a reused view
			// gets its holder back, and all three texts are overwritten on every bind.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.science_item, null);
				vh.science_item_name = (TextView) convertView.findViewById(R.id.science_item_name);
				vh.science_man_name = (TextView) convertView.findViewById(R.id.science_man_name);
				vh.science_time = (TextView) convertView.findViewById(R.id.science_time);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
			
			String title = (String) science_lstImageItem.get(position).get("Title");
			String username = (String) science_lstImageItem.get(position).get("Author");
			String addtime = (String) science_lstImageItem.get(position).get("AddTime");
			
			vh.science_item_name.setText(title);
			vh.science_man_name.setText(username);
			vh.science_time.setText(addtime);
			
			return convertView;
		}
	}
	
	class scienceListAsync extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... arg0) {
			String parameter = "";
			
			String flag = "";
			
			String parameterData = "";
			// Builds a body such as {"PageIndex":"2","PageSize":"10"}, with both values as
			// strings; page is read when the task runs.
			parameterData = "{";
				parameterData += "\"PageIndex\":\"" + page;
				parameterData += "\",\"PageSize\":\"" + "10";
			parameterData += "\"}";
			
			try {
				// The JSON goes through Function.encrypt and is appended as the value query
				// parameter. Any exception leaves flag empty, which onPostExecute treats as a
				// failed request.
				parameter = Function.encrypt(parameterData);
				
				String httpUrl = getString(R.string.service_flyingclub_url)+"/api/HbcArticle/GetArticlePageList?value="+parameter;
				flag = Function.HttpGetFun(httpUrl, FlyingClubScience.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return flag;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared first, so the next onBottom can request again whichever branch follows.
			loading = false;
			
			String Status = "";
			String Info = "";
			String Obj = "";

			if (result.isEmpty()) {
				Function.showToast(FlyingClubScience.this);
				stopProgressDialog();
				return;
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					// Stored for onBottom's page math. Ten or fewer articles fit on one page, so
					// the footer immediately shows the no-more text.
					TotalCount = jsonObject.getString("TotalCount");
					
					if(Integer.parseInt(TotalCount) <= 10){
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// If the envelope failed to parse, Status is still empty, so the else branch
				// toasts Info, which is also empty then.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonObject = jsonArray.getJSONObject(j);
							
							science_map = new HashMap<String, Object>();
							
							science_map.put("AddTime", jsonObject.getString("AddTime"));
							science_map.put("Author", jsonObject.getString("Author"));
							science_map.put("Title", jsonObject.getString("Title"));
							science_map.put("Id", jsonObject.getString("Id"));
							
							// Appends rather than replaces, so successive pages add up after the
							// reset done in onStart.
							science_lstImageItem.add(science_map);
						}
						
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FlyingClubScience.this, Info, Toast.LENGTH_SHORT).show();
					stopProgressDialog();
				}
			}
		}
	}
	
	/**
	 * Reuses the dialog if one exists; otherwise it creates one with the loading message.
	 */
	private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(FlyingClubScience.this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }

    /**
     * Nulling the field after dismiss makes the next startProgressDialog build a fresh dialog.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
