/*
 * Shows a paged list of science articles fetched from the magic service and opens one in
 * DetailedScience when tapped. Each onStart resets to page 1, clears the list and starts a
 * scienceListAsync task that requests the page named by the page field. The task's onPostExecute
 * appends the rows to science_lstImageItem, stores TotalCount and tells listAdapter to redraw.
 * Reaching the bottom of the PullableScrollView requests the next page, but only once a total is
 * known and no request is in flight. The loading flag set before each request and cleared in
 * onPostExecute enforces that order.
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
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicScience extends Activity {
    RelativeLayout science_back;
    MyGridView science_list;
    listAdapter adapter;
    HashMap<String, Object> science_map;
    /**
     * One map per article, holding the String keys Id, Title, Author and AddTime. The task appends
     * to it, and both the adapter and the item click handler read it by position.
     */
    ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
    private CustomProgressDialog progressDialog = null;

    /**
     * 1-based index of the last page requested; the request body sends it as PageIndex.
     */
    int page = 1;
    TextView loadmore;
    /**
     * Total article count as the server returned it, kept as a string; it stays empty until the
     * first successful response, which makes onBottom do nothing.
     */
    String TotalCount="";
    /**
     * True while a request is running, so a second bottom event cannot start a duplicate page
     * fetch.
     */
    boolean loading = false;
    PullableScrollView scrollview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magic_science);

        science_back = (RelativeLayout) findViewById(R.id.science_back);
        science_list = (MyGridView) this.findViewById(R.id.science_list);
        loadmore = (TextView) findViewById(R.id.loadmore);
        scrollview = (PullableScrollView)findViewById(R.id.scrollview);

        adapter = new listAdapter(this);        // 创建adapter实例对象
        science_list.setAdapter(adapter);        //为GridView设置数据源

        science_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        science_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes the list directly because the adapter draws rows in
                // list order; the chosen id travels through the static AquariumData field, not as
                // an Intent extra.
                AquariumData.science_id = (String) science_lstImageItem.get(position).get("Id");
                Intent intent = new Intent(MagicScience.this, DetailedScience.class);
                intent.putExtra("service", "magic");
                startActivity(intent);
            }
        });
        scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
            @Override
            public void onBottom() {
                // 计算总页数（每页10条）
                if (TotalCount.isEmpty() || loading) {
                    return;
                }
                // Page count is the ceiling of totalCount / 10. For example, 25 gives a = 5 and b
                // = 2, and since a > 0, b becomes 3; 20 gives a = 0 and b = 2.
                int totalCount = Integer.parseInt(TotalCount);
                int a = totalCount % 10;
                int b = (totalCount - a) / 10;
                if (a > 0) {
                    b = b + 1;
                }
                // When the last page is already loaded, only the footer text changes to the
                // no-more message.
                if (page >= b) {
                    loadmore.setText("没有更多了...");
                } else {
                    page++;
                    // Set before the task starts so that further scroll events are ignored until
                    // onPostExecute clears it.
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
        // Runs on every return to this screen, for example back from DetailedScience, so the list
        // is rebuilt from page 1 rather than appended to the old rows.
        page = 1;
        loading = true;
        science_lstImageItem.clear();
        // The grid is emptied before the new request, so the old rows do not stay on screen while
        // it runs.
        adapter.notifyDataSetChanged();
        scienceListAsync sla = new scienceListAsync();
        sla.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**********************
     * 数据适配器数据源的提供者
     *********************/
    class listAdapter extends BaseAdapter {
        private Context context;        //运行上下文
        private LayoutInflater inflater;    //视图容器


        public listAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            // Row count follows the shared list, so it changes whenever the task appends and calls
            // notifyDataSetChanged.
            return science_lstImageItem.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null; the click handler reads science_lstImageItem by position instead.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {

            ViewHolder holder;
            // A view is inflated only when no recycled one is offered; the ViewHolder tag saves
            // repeated findViewById calls on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.science_item, null);
                holder.science_item_name = (TextView) convertView.findViewById(R.id.science_item_name);
                holder.science_man_name = (TextView) convertView.findViewById(R.id.science_man_name);
                holder.science_time = (TextView) convertView.findViewById(R.id.science_time);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String title = (String) science_lstImageItem.get(position).get("Title");
            String author = (String) science_lstImageItem.get(position).get("Author");
            String time = (String) science_lstImageItem.get(position).get("AddTime");

            holder.science_item_name.setText(title);
            holder.science_man_name.setText(author);
            holder.science_time.setText(time);
            return convertView;
        }

        class ViewHolder {
            TextView science_item_name;
            TextView science_man_name;
            TextView science_time;
        }
    }
    class scienceListAsync extends AsyncTask<String, Integer, String>{

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // Builds the JSON text {"PageIndex":"2","PageSize":"10"} for page 2; both numbers are
            // sent as strings, and the size of 10 matches the divisor in onBottom.
            String parameter = "{\"PageIndex\":\"" + page + "";
            parameter += "\",\"PageSize\":\"10";
            parameter += "\"}";

            try {
                // The encrypted parameter is passed as the value query argument of the article
                // page list endpoint.
                String encode_parameter = Function.encrypt(parameter);
                String url = getString(R.string.service_magic_url) + "/api/HbcArticle/GetArticlePageList?value=" + encode_parameter;
                result = Function.HttpGetFun(url, MagicScience.this);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared first so the next bottom event can fetch again, even if this response turns
            // out to be empty or fails to parse.
            loading = false;
            stopProgressDialog();
            String Status = "";
            String Info="";
            String Obj="";
            if(result.isEmpty()){    //无网络
                Function.showToast(MagicScience.this);
            } else {    //有网络
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    // If parsing fails or a key is missing, Status stays empty and the code below
                    // falls to the toast branch.
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                    TotalCount = jsonObject.getString("TotalCount");
                    // With 10 or fewer articles everything fits on page 1, so the footer shows the
                    // no-more text at once.
                    if(Integer.parseInt(TotalCount) <= 10){
                        loadmore.setText("没有更多了...");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if(Status.equals("1")){    //获取信息成功
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject employee = jsonArray.getJSONObject(i);
                            science_map = new HashMap<String, Object>();
                            science_map.put("AddTime", employee.getString("AddTime"));
                            science_map.put("Author", employee.getString("Author"));
                            science_map.put("Title", employee.getString("Title"));
                            science_map.put("Id", employee.getString("Id"));
                            // Rows are appended, not replaced, so successive pages accumulate;
                            // only onStart clears the list.
                            science_lstImageItem.add(science_map);
                        }
                        adapter.notifyDataSetChanged();
                        stopProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(MagicScience.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Reuses the current dialog if one exists, otherwise creates one with the loading message.
     */
    private void startProgressDialog(){
        if (progressDialog == null){
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }

    private void stopProgressDialog(){
        // The reference is dropped after dismissal, so a repeat call does nothing and the next
        // start builds a new dialog.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
