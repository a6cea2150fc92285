/*
 * Shows the signed-in user's subscriptions and comments as two paged lists, switched by two tab
 * buttons, with a delete button on each row. onStart resets both page counters and row lists, then
 * starts one fetch task per list. Each fetch builds a JSON parameter from UserData, encrypts it
 * with Function.encrypt, requests one page of 10 rows, and appends the parsed rows to the
 * ArrayList of maps that the matching adapter reads by position. Reaching the bottom of either
 * scroll view fetches the next page until the page counter equals the page count derived from
 * TotalCount. A delete button copies its row's Id into a field, shows the progress dialog and
 * posts a delete request; on success that list is cleared and reloaded from page 1.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.ShopData;
import com.brimeria.hbc.data.UserData;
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
 * 我的圈子
 */
public class MyCircleActivity extends Activity {

    /**
     * The two grids are filled only through their adapters, which read circle_lstImageItem and
     * comment_lstImageItem directly.
     */
    MyGridView circle_list,circle_comment_list;
    RelativeLayout circle_back,rl_circle_list,rl_circle_comment_list,my_subscribe,my_comment;
    TextView tv_my_subscribe,tv_my_comment,loadmore1,loadmore2;
    ListAdapter adapter ;//定义适配器
    commentListAdapter commentAdapter;
    /**
     * One map per subscription row, with string values under Type, Name, Introduction, ChannelId,
     * CreateTime and Id. The adapter and the click handler both index this list by grid position,
     * so its order must match what is displayed.
     */
    ArrayList<HashMap<String, Object>> circle_lstImageItem = new ArrayList<>();//存放文字信息
    /**
     * One map per comment row, with string values under Name, Contents, ChannelId, CreateTime,
     * Type, StarLevel and Id, indexed by position like the subscription list.
     */
    ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<>();//存放文字信息
    /**
     * Scratch references used while parsing. A new HashMap is created for every row, so rows
     * already added to a list are never overwritten.
     */
    HashMap<String, Object> circle_map, comment_map;
    /**
     * Carries the clicked row's Id from the adapter's button to cancelAsync (and commentId to
     * delAsync). The task reads the field when it runs rather than receiving it as an argument.
     */
    String subscribeId = "";
    String commentId = "";
    PullableScrollView scrollview1,scrollview2;
    /**
     * One-based page indexes sent as pageIndex. They are set back to 1 in onStart and after a
     * successful delete, and increased only by the scroll-bottom handlers.
     */
    int page1 = 1,page2 = 1;
    /**
     * Raw TotalCount strings from the last list response. They stay empty until the first
     * response, and the bottom handlers rely on that.
     */
    String TotalCount1 = "",TotalCount2 = "";

    /**
     * Created lazily by startProgressDialog and set back to null on dismiss, so the next start
     * builds a fresh dialog.
     */
    private CustomProgressDialog progressDialog = null;
    /**
     * Only finds views, attaches adapters and registers listeners. Neither list is fetched here;
     * onStart loads them so that they are refreshed every time the screen becomes visible.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.my_circle_activity);

        //初始化控件
        circle_back = (RelativeLayout) findViewById(R.id.circle_back);
        circle_list = (MyGridView) findViewById(R.id.circle_list);
        circle_comment_list = (MyGridView) findViewById(R.id.circle_comment_list);
        rl_circle_list = (RelativeLayout)findViewById(R.id.rl_circle_list);
        rl_circle_comment_list = (RelativeLayout)findViewById(R.id.rl_circle_comment_list);
        my_subscribe = (RelativeLayout)findViewById(R.id.my_subscribe);
        my_comment = (RelativeLayout)findViewById(R.id.my_comment);
        tv_my_comment = (TextView)findViewById(R.id.tv_my_comment);
        tv_my_subscribe = (TextView)findViewById(R.id.tv_my_subscribe);
        loadmore1 = (TextView)findViewById(R.id.loadmore1);
        loadmore2 = (TextView)findViewById(R.id.loadmore2);
        scrollview1 = (PullableScrollView)findViewById(R.id.scrollview1);
        scrollview2 = (PullableScrollView)findViewById(R.id.scrollview2);

        // Both adapters hold no rows of their own, so they must be notified after the backing
        // lists change.
        adapter = new ListAdapter(this);
        circle_list.setAdapter(adapter);
        commentAdapter = new commentListAdapter(this);
        circle_comment_list.setAdapter(commentAdapter);

        circle_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The tabs only swap styles and which list container is visible. No request is made, and
        // each list keeps its rows and page counter while hidden.
        my_subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected tab gets its drawable and white text, and the other tab loses its
                // background and turns grey. The comment tab does the mirror image.
                my_subscribe.setBackgroundResource(R.drawable.safe_bt_bg1);
                my_comment.setBackground(null);
                tv_my_subscribe.setTextColor(Color.WHITE);
                tv_my_comment.setTextColor(Color.parseColor("#A1A1A1"));
                rl_circle_list.setVisibility(View.VISIBLE);
                rl_circle_comment_list.setVisibility(View.GONE);
            }
        });

        my_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                my_subscribe.setBackground(null);
                my_comment.setBackgroundResource(R.drawable.safe_bt_bg2);
                tv_my_subscribe.setTextColor(Color.parseColor("#A1A1A1"));
                tv_my_comment.setTextColor(Color.WHITE);
                rl_circle_list.setVisibility(View.GONE);
                rl_circle_comment_list.setVisibility(View.VISIBLE);
            }
        });


        // Clicks on subscription rows handle only Type "0" (a channel opened through toActivity)
        // and Type "1" (a shop). Other types do nothing.
        circle_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long arg3) {
                String Type = circle_lstImageItem.get(position).get("Type").toString();
                String ChannelId = circle_lstImageItem.get(position).get("ChannelId").toString();
                if(Type.equals("0")){
                    toActivity(ChannelId);
                }else if(Type.equals("1")){
                    // 商家
                    ShopData.shop_id = ChannelId ;
                    Intent intent;
                    // shop
                    intent = new Intent(MyCircleActivity.this, ShopDetailActivity.class);
                    startActivity(intent);
                }

            }
        });

        // Comment rows support one type more than subscription rows: Type "2" opens the movie
        // detail screen, with the id passed through the static CinemaData.movieId.
        circle_comment_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long arg3) {
                String Type = comment_lstImageItem.get(position).get("Type").toString();
                String ChannelId = comment_lstImageItem.get(position).get("ChannelId").toString();
                if(Type.equals("0")){
                    toActivity(ChannelId);
                }else if(Type.equals("1")){
                    // 商家
                    ShopData.shop_id = ChannelId ;
                    Intent intent;
                    // shop
                    intent = new Intent(MyCircleActivity.this, ShopDetailActivity.class);
                    startActivity(intent);
                }else if(Type.equals("2")){
                    // Cinema
                    CinemaData.movieId = ChannelId ;
                    Intent intent ;
                    intent = new Intent(MyCircleActivity.this, DetailMovie.class);
                    startActivity(intent);
                }
            }
        });


        scrollview1.setOnBorderListener(new PullableScrollView.OnBorderListener() {
            @Override
            public void onBottom() {
                // ListAsync fills TotalCount1 from the response's TotalCount. Until a page has
                // loaded it is empty and this handler does nothing.
                if(TotalCount1.isEmpty()){
                    return;
                }
                // The number of pages is the ceiling of count/10. For example, 23 gives less = 3
                // and (23-3)/10 = 2, which becomes 3 pages; 20 gives less = 0 and exactly 2 pages.
                int count = Integer.parseInt(TotalCount1);
                int less = count % 10;
                int TotalPage = (count - less)/10;
                if(less > 0){
                    TotalPage ++;
                }
                // On the last page only the footer text changes. Otherwise page1 is increased
                // before the task starts, because ListAsync reads page1 itself when building its
                // request.
                if(page1 == TotalPage){
                    loadmore1.setText("没有更多了...");
                }else {
                    page1 ++;
                    loadmore1.setText("正在加载，请稍后...");
                    ListAsync la = new ListAsync();
                    // Each call creates a new cached thread pool. Fetches therefore run in
                    // parallel with other tasks instead of waiting on AsyncTask's shared serial
                    // executor.
                    la.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);
                }
            }
        });
        scrollview2.setOnBorderListener(new PullableScrollView.OnBorderListener() {
            @Override
            public void onBottom() {
                // Same rule as for the subscription list: TotalCount2 is set by commentListAsync
                // and stays empty, doing nothing here, until the first response arrives.
                if(TotalCount2.isEmpty()){
                    return;
                }
                // Same page arithmetic as the subscription list, driven by TotalCount2 and page2.
                int count = Integer.parseInt(TotalCount2);
                int less = count % 10;
                int TotalPage = (count - less)/10;
                if(less > 0){
                    TotalPage ++;
                }
                if(page2 == TotalPage){
                    loadmore2.setText("没有更多了...");
                }else {
                    // page2 must be increased before commentListAsync runs, since the task reads
                    // the field for pageIndex.
                    page2 ++;
                    loadmore2.setText("正在加载，请稍后...");
                    commentListAsync ca = new commentListAsync();
                    ca.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);
                }
            }
        });

    }


    /**
     * Runs on the first display and again every time the user comes back from a detail screen.
     * Both lists are therefore rebuilt from page 1 each time, not appended to.
     */
    @Override
    protected void onStart() {
        super.onStart();

        page1 = 1;
        page2 = 1;
        // The list is cleared and the adapter notified before fetching, so old rows disappear at
        // once and the fetched page is appended to an empty list.
        circle_lstImageItem.clear();
        adapter.notifyDataSetChanged();
        // The subscription and comment fetches are started together, each on its own pool, and may
        // finish in either order.
        ListAsync la = new ListAsync();
        la.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);

        comment_lstImageItem.clear();
        commentAdapter.notifyDataSetChanged();
        commentListAsync ca = new commentListAsync();
        ca.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);

    }

    /**
     * Maps the channel ids "1" to "7" to their activities, one activity per id, as the inline
     * labels name them.
     */
    public void toActivity(String id) {
        Intent intent = null;
        if(id.equals("1")){//水族馆
            intent = new Intent(MyCircleActivity.this, AquariumActivity.class);
        }else if(id.equals("2")){//欢乐影城
            intent = new Intent(MyCircleActivity.this, CinemaList.class);
        }else if(id.equals("3")){//极速溜冰场
            intent = new Intent(MyCircleActivity.this, SkatingRinkActivity.class);
        }else if(id.equals("4")){//欢乐飞行俱乐部
            intent = new Intent(MyCircleActivity.this, FlyingClubActivity.class);
        }else if(id.equals("5")){//恐龙园
            intent = new Intent(MyCircleActivity.this, DinosaurActivity.class);
        }else if(id.equals("6")){//3D魔幻工坊
            intent = new Intent(MyCircleActivity.this, ThreeDMagicActivity.class);
        }else if(id.equals("7")){//飞车暴龙
            intent = new Intent(MyCircleActivity.this, FasterCarActivity.class);
        }
        startActivity(intent);
    }


    /**
     * If a dialog already exists it is shown again instead of creating a second one. The message
     * is set only when the dialog is created.
     */
    private void startProgressDialog(){
        if (progressDialog == null){
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("提交中...");
        }
        progressDialog.show();
    }

    /**
     * Safe to call when no dialog exists. Nulling the field makes the next startProgressDialog
     * create a new dialog.
     */
    private void stopProgressDialog(){
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //我的订阅页面适配器
    class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;//加载器
        private Context context;

        public ListAdapter(Context context) {
            this.context = context;
            // The inflater comes from the enclosing activity's getSystemService. The stored
            // context is not used for this.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The count is read live from the shared list, so any change to circle_lstImageItem is
         * only reflected after notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return circle_lstImageItem.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Uses the ViewHolder pattern: views are looked up once when a row is inflated and stored
         * in the tag. Recycled rows reuse the holder and are rebound below.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            if( convertView == null)
            {
                vh=new ViewHolder();
                convertView = inflater.inflate(R.layout.my_circle_item, null);
                vh.circle_item_name = (TextView) convertView.findViewById(R.id.circle_item_name);
                vh.circle_content = (TextView) convertView.findViewById(R.id.circle_content);
                vh.circle_cancel = (Button) convertView.findViewById(R.id.circle_cancel);
                vh.rl_circle_content = (RelativeLayout) convertView.findViewById(R.id.rl_circle_content);
                convertView.setTag(vh);
            }else {
                vh = (ViewHolder) convertView.getTag();
            }

            // All four values are cast to String, which matches how ListAsync fills the map.
            String Name = (String) circle_lstImageItem.get(position).get("Name");// 名称
            String Introduction = (String) circle_lstImageItem.get(position).get("Introduction");//简介
            String channelId = (String) circle_lstImageItem.get(position).get("ChannelId");//频道 ID
            String Type = (String) circle_lstImageItem.get(position).get("Type");//类型

            vh.circle_item_name.setText(Name);
            vh.circle_content.setText(Introduction);
            // Both branches are needed because a recycled row keeps the visibility from its
            // previous use. Type "0" rows hide the introduction block, and every other type shows
            // it.
            if(Type.equals("0")){
                vh.rl_circle_content.setVisibility(View.GONE);
            }else {
                vh.rl_circle_content.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind, so a recycled button always refers to the
            // current position, captured through the final parameter.
            vh.circle_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProgressDialog();
                    // The Id is read from the list when the button is clicked, not when the row
                    // was bound.
                    subscribeId = (String) circle_lstImageItem.get(position).get("Id");// Id
                    cancelAsync ca = new cancelAsync();
                    ca.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);
                }
            });

            return convertView;
        }
        class ViewHolder{
            TextView circle_item_name,circle_content;
            Button circle_cancel;
            RelativeLayout rl_circle_content;
        }
    }
    // 查询数据
    class ListAsync extends AsyncTask<String, Integer, String> {

        /**
         * Builds the request body by concatenation, with every value quoted as a string. For page1
         * = 2 it yields {"UserId":"…","HbToken":"…","pageIndex":"2","PageSize":"10"}. The body is
         * then encrypted and sent as the value query parameter of a GET.
         */
        @Override
        protected String doInBackground(String... params) {

            String result = "";

            String parameter = "{\"UserId\":\""+UserData.id;
            parameter += "\",\"HbToken\":\""+UserData.hbToken ;
            parameter += "\",\"pageIndex\":\""+page1 ;
            parameter += "\",\"PageSize\":\"10" ;
            parameter += "\"}";

            try {

                String encode_parameter = Function.encrypt(parameter);
                String url = getString(R.string.service_url) + "api/Subscription/MySubscription?value=" + encode_parameter;
                result = Function.HttpGetFun(url,MyCircleActivity.this);

            } catch (Exception e1) {

                e1.printStackTrace();

            }

            return result;

        }

        /**
         * Runs on the UI thread, so it can change the shared list and the views directly.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // An empty result means the request failed or returned nothing. The list and page
            // counter are left as they are.
            if(result.isEmpty()){

                Function.showToast(MyCircleActivity.this);

            }else {

                String status = "", Info = "",Obj = "";
                // Keys are read in order. If one is missing, the JSONException skips the rest, so
                // a missing Status leaves status empty and the code takes the failure branch.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                    TotalCount1 = jsonObject.getString("TotalCount");
                    // Ten rows or fewer fit in a single page, so the footer shows "no more" right
                    // away. Nothing in this task sets the footer back to another text.
                    if(Integer.parseInt(TotalCount1) <= 10){
                        loadmore1.setText("没有更多了...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Status "1" means success, and Obj holds the rows as a JSON array string, which
                // is parsed a second time.
                if(status.equals("1")){
                    // 成功了
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        // Rows are appended, not replaced, so later pages build on earlier ones.
                        // Callers clear the list beforehand when they want a fresh first page.
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            circle_map = new HashMap<>();
                            circle_map.put("Type",jsonObject.getString("Type"));
                            circle_map.put("Name",jsonObject.getString("Name"));
                            circle_map.put("Introduction",jsonObject.getString("Introduction"));
                            circle_map.put("ChannelId", jsonObject.getString("ChannelId"));
                            circle_map.put("CreateTime", jsonObject.getString("CreateTime"));
                            circle_map.put("Id", jsonObject.getString("Id"));
                            circle_lstImageItem.add(circle_map);
                        }

                        // The grid is hidden only when the whole list is empty, not when a later
                        // page adds nothing.
                        if(circle_lstImageItem.size() == 0){
                            circle_list.setVisibility(View.GONE);
                        }else {
                            circle_list.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // 失败
                    adapter.notifyDataSetChanged();
                    Toast.makeText(MyCircleActivity.this,Info,Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
    /**
     * Deletes the single subscription whose Id was stored in subscribeId by a row's cancel button.
     */
    class cancelAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            // The Ids field carries just the one Id. As with the list request, the JSON is
            // encrypted, but here it is wrapped as {"JsonValue":"<encrypted>"} and sent as a POST
            // body.
            String parameter = "{\"Ids\":\""+subscribeId ;
            parameter += "\",\"HbToken\":\""+UserData.hbToken ;
            parameter += "\"}";

            try {

                String encode_parameter = Function.encrypt(parameter);
                String url = getString(R.string.service_url) + "api/Subscription/DelByIds";
                String post = "{\"JsonValue\":\""+encode_parameter+"\"}";
                result = Function.postBody(url, post, MyCircleActivity.this);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The progress dialog is dismissed on both the empty and non-empty paths, so the one
            // started by the button never stays on screen.
            if(result.isEmpty()){

                stopProgressDialog();
                Function.showToast(MyCircleActivity.this);

            }else {

                // The dialog started by the delete button is dismissed in both branches, once the
                // request has finished.
                stopProgressDialog();
                // If parsing fails, status stays empty and the failure branch toasts an empty
                // Info.
                String status = "", Info = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // After a successful delete the subscriptions are refetched from page 1, because
                // removing a row shifts the page boundaries. The server's Info is shown in both
                // branches.
                if(status.equals("1")){
                    // 成功了
                    page1 = 1;
                    // The adapter is not notified here; the grid is refreshed when the reload's
                    // onPostExecute calls notifyDataSetChanged.
                    circle_lstImageItem.clear();
                    ListAsync la = new ListAsync();
                    la.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);
                    Toast.makeText(MyCircleActivity.this,Info,Toast.LENGTH_SHORT).show();
                }else {
                    // 失败
                    Toast.makeText(MyCircleActivity.this,Info,Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    //评论列表
    class commentListAdapter extends BaseAdapter {
        private LayoutInflater inflater;//加载器
        private Context context;

        /**
         * Like ListAdapter, it takes its inflater from the enclosing activity.
         */
        public commentListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads comment_lstImageItem live, so callers must notify after changing it.
            return comment_lstImageItem.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Rebinds recycled rows through the stored ViewHolder. Unlike subscription rows, comment
         * rows have no block whose visibility changes.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            if( convertView == null)
            {
                vh=new ViewHolder();
                convertView = inflater.inflate(R.layout.circle_comment_item, null);
                vh.circle_comment_name = (TextView) convertView.findViewById(R.id.circle_comment_name);
                vh.circle_comment_content = (TextView) convertView.findViewById(R.id.circle_comment_content);
                vh.circle_comment_time = (TextView) convertView.findViewById(R.id.circle_comment_time);
                vh.circle_comment_del = (Button) convertView.findViewById(R.id.circle_comment_del);
                convertView.setTag(vh);
            }else {
                vh = (ViewHolder) convertView.getTag();
            }

            String Name = (String) comment_lstImageItem.get(position).get("Name");// 名称
            String CreateTime = (String) comment_lstImageItem.get(position).get("CreateTime");// 点评时间
            String Contents = (String) comment_lstImageItem.get(position).get("Contents");//点评内容
            String channelId = (String) comment_lstImageItem.get(position).get("ChannelId");//频道ID
            String type = (String) comment_lstImageItem.get(position).get("Type");//类型
            String starLevel = (String) comment_lstImageItem.get(position).get("StarLevel");//评分
            String id = (String) comment_lstImageItem.get(position).get("Id");//Id

            // Only time, name and content are displayed. The other values read above are not
            // shown.
            vh.circle_comment_time.setText(CreateTime);
            vh.circle_comment_name.setText(Name);
            vh.circle_comment_content.setText(Contents);

            // Replaced on every bind for the same reason as the subscription cancel button:
            // recycled rows must refer to their current position.
            vh.circle_comment_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProgressDialog();
                    // The comment's Id is read at click time and passed to delAsync through the
                    // commentId field.
                    commentId = (String) comment_lstImageItem.get(position).get("Id");//Id
                    delAsync da = new delAsync();
                    da.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);
                }
            });

            return convertView;
        }
        class ViewHolder{
            TextView circle_comment_name,circle_comment_content,circle_comment_time;
            Button circle_comment_del;
        }
    }
    /**
     * Fetches one page of the user's comments. The request parameters match ListAsync, but the
     * endpoint is MyComment and the page index comes from page2.
     */
    class commentListAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            // The body uses the same quoted layout as the subscription query. For page2 = 1 it
            // carries "pageIndex":"1" and "PageSize":"10".
            String parameter = "{\"UserId\":\""+UserData.id;
            parameter += "\",\"HbToken\":\""+UserData.hbToken ;
            parameter += "\",\"pageIndex\":\""+page2 ;
            parameter += "\",\"PageSize\":\"10" ;
            parameter += "\"}";

            try {

                String encode_parameter = Function.encrypt(parameter);
                String url = getString(R.string.service_url) + "api/Comment/MyComment?value=" + encode_parameter;
                result = Function.HttpGetFun(url,MyCircleActivity.this);

            } catch (Exception e1) {

                e1.printStackTrace();

            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // An empty result only shows the generic toast; the comment list and page2 stay
            // unchanged.
            if(result.isEmpty()){

                Function.showToast(MyCircleActivity.this);

            }else {

                String status = "", Info = "",Obj = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                    // TotalCount2 is stored before Status is checked, so the bottom handler can
                    // use it even after a failed status.
                    TotalCount2 = jsonObject.getString("TotalCount");
                    // With at most 10 comments everything is on the first page, so the footer says
                    // there is no more.
                    if(Integer.parseInt(TotalCount2) <= 10){
                        loadmore2.setText("没有更多了...");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(status.equals("1")){
                    // 成功了
                    try {
                        // Each parsed comment is appended to the rows already loaded. Unlike the
                        // subscription list, the grid's visibility is not changed when the list is
                        // empty.
                        JSONArray jsonArray = new JSONArray(Obj);
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            comment_map = new HashMap<>();
                            comment_map.put("Name",jsonObject.getString("Name"));
                            comment_map.put("Contents",jsonObject.getString("Contents"));
                            comment_map.put("ChannelId",jsonObject.getString("ChannelId"));
                            comment_map.put("CreateTime", jsonObject.getString("CreateTime"));
                            comment_map.put("Type", jsonObject.getString("Type"));
                            comment_map.put("StarLevel", jsonObject.getString("StarLevel"));
                            comment_map.put("Id", jsonObject.getString("Id"));

                            comment_lstImageItem.add(comment_map);
                        }

                        // A single notify after the loop redraws all rows appended from this page.
                        commentAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // 失败
                    Toast.makeText(MyCircleActivity.this,Info,Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
    /**
     * Deletes the single comment whose Id the row's delete button stored in commentId.
     */
    class delAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            // Same body shape as cancelAsync: the Id and token are encrypted and posted inside a
            // JsonValue wrapper.
            String parameter = "{\"Ids\":\""+commentId ;
            parameter += "\",\"HbToken\":\""+UserData.hbToken ;
            parameter += "\"}";

            try {

                String encode_parameter = Function.encrypt(parameter);
                String url = getString(R.string.service_url) + "/api/Comment/DelByIds";
                String post = "{\"JsonValue\":\""+encode_parameter+"\"}";
                result = Function.postBody(url, post, MyCircleActivity.this);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Both paths dismiss the progress dialog started by the delete button before showing
            // any toast.
            if(result.isEmpty()){

                stopProgressDialog();
                Function.showToast(MyCircleActivity.this);

            }else {

                stopProgressDialog();
                String status = "", Info = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A successful delete resets page2 and reloads the comments from the first page,
                // since the remaining rows move up across page boundaries.
                if(status.equals("1")){
                    // 成功了
                    page2 = 1;
                    // The cleared list is shown only after commentListAsync finishes and notifies
                    // the adapter.
                    comment_lstImageItem.clear();
                    commentListAsync ca = new commentListAsync();
                    ca.executeOnExecutor(Executors.newCachedThreadPool(),new String[0]);
                    Toast.makeText(MyCircleActivity.this,Info,Toast.LENGTH_SHORT).show();
                }else {
                    // 失败
                    Toast.makeText(MyCircleActivity.this,Info,Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
}
