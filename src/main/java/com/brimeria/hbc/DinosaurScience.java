/*
 * Shows a paged grid of science articles from the dinosaur service, each with title, author and
 * time, and opens a detail screen when one is tapped. onStart resets to page 1, clears the list
 * and fires scienceListAsync. Reaching the bottom of the PullableScrollView fires another one for
 * the next page. The task fetches and parses a page off the main thread, appends rows to
 * science_lstImageItem (which listAdapter reads directly) and records TotalCount for later page
 * math. The loading flag is set before each request and cleared in onPostExecute, so bottom events
 * cannot start overlapping requests.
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

public class DinosaurScience extends Activity
{
    RelativeLayout science_back;
    /**
     * Rows shared by the adapter, the click handler and the task; each map holds the string keys
     * Id, Title, Author and AddTime.
     */
    ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
    HashMap<String, Object> science_map;
    MyGridView science_list;
    /**
     * One-based index of the last page requested; it is sent as PageIndex and compared with the
     * computed page count.
     */
    int page = 1;
    /**
     * Total article count as text from the last successful response; it is empty until then, which
     * makes onBottom do nothing.
     */
    String TotalCount = "";
    /**
     * True while a request is in flight; set in onStart and onBottom, and cleared at the start of
     * onPostExecute whatever the outcome.
     */
    boolean loading = false;
    listAdapter adapter;
    PullableScrollView scrollview;
    TextView loadmore;
    
    private CustomProgressDialog progressDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.dinosaur_science);
        
        science_back = (RelativeLayout) findViewById(R.id.science_back);
        science_list = (MyGridView) findViewById(R.id.science_list);
        loadmore = (TextView) findViewById(R.id.loadmore);
        scrollview = (PullableScrollView) findViewById(R.id.scrollview);
        
        adapter = new listAdapter(this);
        science_list.setAdapter(adapter);
        
        science_back.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
        
        science_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // The row's Id is handed over through the static AquariumData.science_id field
                // rather than an extra; only the service name travels in the Intent.
                AquariumData.science_id = (String) science_lstImageItem.get(arg2).get("Id");
                Intent intent = new Intent(DinosaurScience.this, DetailedScience.class);
                intent.putExtra("service", "dinosaur");
                startActivity(intent);
            }
        });

        // 上拉刷新
        scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener()
        {

            public void onBottom()
            {
                // Ignore the bottom edge while a page is loading or before any total has arrived.
                if (loading || TotalCount.isEmpty())
                {
                    return;
                }
                // Rounds the total up to whole pages of ten: for TotalCount 25, total is 5,
                // pageCount is (25-5)/10 = 2, and the remainder bumps it to 3.
                int total = Integer.parseInt(TotalCount) % 10;
                int pageCount = (Integer.parseInt(TotalCount) - total) / 10;
                if (total > 0)
                {
                    pageCount += 1;
                }
                // Once the last page has been requested, only the end-of-list text is shown;
                // otherwise the next page number is set before the task reads it.
                if (page >= pageCount)
                {
                    loadmore.setText("没有更多了...");
                }
                else
                {
                    page++;
                    loadmore.setText("正在加载，请稍后...");
                    loading = true;
                    // Each request runs on a newly created cached thread pool rather than the
                    // default serial AsyncTask executor.
                    scienceListAsync sla = new scienceListAsync();
                    sla.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }
        });
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart runs on first show and again on return from the detail screen, so the list is
        // rebuilt from page 1 each time. Clearing and notifying before the request keeps the grid
        // from showing stale rows.
        startProgressDialog();
        page = 1;
        science_lstImageItem.clear();
        adapter.notifyDataSetChanged();
        loading = true;
        scienceListAsync sla = new scienceListAsync();
        sla.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    private void startProgressDialog()
    {
        // The dialog is created lazily and recreated after each stop, because stopProgressDialog
        // discards it.
        if (progressDialog == null)
        {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("努力加载中...");
            
        }
        progressDialog.show();
    }
    
    private void stopProgressDialog()
    {
        // Does nothing when no dialog exists, as after a bottom-edge load, which shows none.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    class listAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        
        public listAdapter(Context context)
        {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount()
        {
            // The adapter holds no copy; it reads the activity's list, so notifyDataSetChanged
            // after each change is what refreshes the grid.
            return science_lstImageItem.size();
        }
        
        @Override
        public Object getItem(int arg0)
        {
            // The click handler indexes science_lstImageItem by position itself, so it does not go
            // through getItem or getItemId.
            return null;
        }
        
        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder vh = null;
            // View-holder reuse: views are looked up once per inflated row and cached in the tag,
            // then rebound on every call.
            if (convertView == null)
            {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.science_item, null);
                vh.science_item_name = (TextView) convertView.findViewById(R.id.science_item_name);
                vh.science_man_name = (TextView) convertView.findViewById(R.id.science_man_name);
                vh.science_time = (TextView) convertView.findViewById(R.id.science_time);
                convertView.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) convertView.getTag();
            }
            
            String Title = (String) science_lstImageItem.get(position).get("Title");
            String Author = (String) science_lstImageItem.get(position).get("Author");
            String AddTime = (String) science_lstImageItem.get(position).get("AddTime");
            vh.science_item_name.setText(Title);
            vh.science_man_name.setText(Author);
            vh.science_time.setText(AddTime);
            return convertView;
        }
        
        class ViewHolder
        {
            TextView science_item_name;
            TextView science_man_name;
            TextView science_time;
        }
    }
    
    class scienceListAsync extends AsyncTask<String, Integer, String>
    {
        
        @Override
        protected String doInBackground(String... arg0)
        {
            String result = "";
            // Builds the JSON by hand with both numbers as quoted strings; page 3 gives
            // {"PageIndex":"3","PageSize":"10"}.
            String parameter = "{\"PageIndex\":\"" + page;
            parameter += "\",\"PageSize\":\"10";
            parameter += "\"}";
            try
            {
                // The JSON is passed through Function.encrypt and sent as the value query
                // parameter of the article list endpoint.
                String encode_parameter = Function.encrypt(parameter);
                String actionUrl =
                    getString(R.string.service_dinosaur_url) + "/" + "api/HbcArticle/GetArticlePageList?value="
                        + encode_parameter;
                result = Function.HttpGetFun(actionUrl, DinosaurScience.this);
            }
            catch (Exception e1)
            {
                // An exception leaves result empty, which onPostExecute treats as a network error
                // and reports with Function.showToast.
                e1.printStackTrace();
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Runs on the main thread; clearing loading first lets the next bottom edge trigger a
            // request even if this response is rejected.
            loading = false;
            stopProgressDialog();
            String Status = "";
            String Info = "";
            String Obj = "";
            if (result.isEmpty())
            {
                Function.showToast(DinosaurScience.this);
            }
            else
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                    TotalCount = jsonObject.getString("TotalCount");
                    // A total of ten or less fits in the first page, so the end-of-list text is
                    // shown at once.
                    if (Integer.parseInt(TotalCount) <= 10)
                    {
                        loadmore.setText("没有更多了...");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Status "1" marks success. If parsing above threw, Status stays empty and the
                // else branch toasts Info, which may also be empty.
                if (Status.equals("1"))
                {
                    try
                    {
                        JSONArray jsonArray = new JSONArray(Obj);
                        JSONObject jsonObject;
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            jsonObject = jsonArray.getJSONObject(i);
                            science_map = new HashMap<String, Object>();
                            science_map.put("AddTime", jsonObject.getString("AddTime"));
                            science_map.put("Author", jsonObject.getString("Author"));
                            science_map.put("Title", jsonObject.getString("Title"));
                            science_map.put("Id", jsonObject.getString("Id"));
                            // New rows are appended, so later pages extend the list; only onStart
                            // clears it.
                            science_lstImageItem.add(science_map);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(DinosaurScience.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
