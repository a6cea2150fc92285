/*
 * Shows a filtered, paged list of shops fetched from a server, with a search box and three pop-up
 * menus for floor, category and rank. Submitting a search, picking a menu entry, and each onStart
 * reset page to 1, clear shop_lstImageItem, bump loadSeq and start a shopItemAsync task. Reaching
 * the bottom of the scroll view instead raises page and starts a task whose rows are appended. The
 * task builds a JSON query from the shared fields Keyword, Floor, CategoryId, Rank and page,
 * encrypts it and sends it as a GET request, then parses the reply on the UI thread into maps that
 * listAdapter renders. selectItemAdapter fills the pop-up menu from one of three string arrays
 * chosen by selectId, and tapping a shop stores its Id in ShopData.shop_id before opening
 * ShopDetailActivity.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.ShopData;
import com.brimeria.hbc.refresh.PullableScrollView;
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
 * 商家列表
 */
public class ShopListActivity extends Activity {

    ImageView main_logo;
    TextView spin_floor;
    TextView spin_category;
    TextView spin_rank;
    MyGridView shop_list;
    MyGridView select_item;
    /**
     * Rebuilt each time a header opens the menu, so it reads the selectId that header has just
     * set.
     */
    selectItemAdapter itemAdapter;
    listAdapter adapter;
    PullableScrollView scrollview;
    LinearLayout floor;
    LinearLayout category;
    LinearLayout rank;
    LinearLayout list_item;
    ArrayAdapter<String> floors_Adapter;
    ArrayAdapter<String> category_Adapter;
    ArrayAdapter<String> rank_Adapter;
    RelativeLayout background;
    RelativeLayout rl_main_msg;
    TextView loadmore;
    EditText et_search;

    String selectName;
    /**
     * Menu entries loaded from resources in onCreate; a menu position i indexes these arrays
     * directly.
     */
    String[] floors_mItems;
    String[] category_mItems;
    String[] rank_mItems;
    /**
     * Working slot used while parsing; each shop gets a fresh map before it is added to the list.
     */
    HashMap<String, Object> shop_map;
    /**
     * Rows of the shop grid, one map per shop with the keys ImagePath, Name, Location, Score and
     * Id; it is changed only in listeners, onStart and onPostExecute, which all run on the UI
     * thread.
     */
    ArrayList<HashMap<String, Object>> shop_lstImageItem = new ArrayList<>();
    /**
     * Filter values sent with each request; an empty Floor and a CategoryId of 0 are what the
     * first entry of their menus selects.
     */
    String Floor="";
    String Rank="";
    String Keyword="";
    int CategoryId=0;
    /**
     * Which menu is open: 1 floor, 2 category, 3 rank; it is 0 before any header is tapped, which
     * makes selectItemAdapter report no rows.
     */
    int selectId=0;
    /**
     * Total number of matching shops as the server sent it; empty until a reply has been parsed,
     * which keeps onBottom from paging.
     */
    String TotalCount="";
    /**
     * 1-based page index sent as pageindex; resets set it back to 1 and onBottom raises it.
     */
    int page=1;
    /**
     * Shared by all three headers: true while no menu is open, so a tap on any header opens its
     * menu, and any header tap while a menu is open only closes it.
     */
    boolean isClick=true;
    /**
     * Generation counter for list resets; each shopItemAsync captures it when constructed and
     * drops its reply if it has changed since.
     */
    int loadSeq=0;
    /**
     * Category titles from the starting intent; if several are present, the highest-numbered one
     * sets both the label and CategoryId because its check runs last.
     */
    String shop_type1;
    String shop_type2;
    String shop_type3;
    String shop_type4;
    String shop_type5;
    String shop_type6;
    String shop_type7;
    String shop_type8;
    RelativeLayout main_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.canyin_item);


        Intent intent = getIntent();
        shop_type1 = intent.getStringExtra("type_name1");
        shop_type2 = intent.getStringExtra("type_name2");
        shop_type3 = intent.getStringExtra("type_name3");
        shop_type4 = intent.getStringExtra("type_name4");
        shop_type5 = intent.getStringExtra("type_name5");
        shop_type6 = intent.getStringExtra("type_name6");
        shop_type7 = intent.getStringExtra("type_name7");
        shop_type8 = intent.getStringExtra("type_name8");

        // May be null when the caller sends no keyword; it is replaced by an empty string below,
        // before onStart runs the first load.
        Keyword = intent.getStringExtra("keyword");


        floors_mItems = getResources().getStringArray(R.array.all_floors);
        category_mItems = getResources().getStringArray(R.array.shop_type);
        rank_mItems = getResources().getStringArray(R.array.shop_rank);

        spin_floor = (TextView) findViewById(R.id.spin_floor);
        spin_category = (TextView) findViewById(R.id.spin_category);
        spin_rank = (TextView) findViewById(R.id.spin_rank);

        floor = (LinearLayout) findViewById(R.id.floor);
        category = (LinearLayout) findViewById(R.id.category);
        rank = (LinearLayout) findViewById(R.id.rank);

        list_item = (LinearLayout) findViewById(R.id.list_item);
        // The pop-up menu starts hidden; the header listeners show it.
        list_item.setVisibility(View.GONE);
        et_search=(EditText)findViewById(R.id.et_search);
        et_search.setText(Keyword);
        rl_main_msg=(RelativeLayout)findViewById(R.id.rl_main_msg);
        background = (RelativeLayout) findViewById(R.id.background);
        shop_list = (MyGridView) findViewById(R.id.shop_list);
        select_item = (MyGridView) findViewById(R.id.select_item);
        adapter = new listAdapter(this);
        shop_list.setAdapter(adapter);
        main_logo = (ImageView) findViewById(R.id.main_logo);
        scrollview = (PullableScrollView) findViewById(R.id.scrollview);
        loadmore = (TextView) findViewById(R.id.loadmore);


        //搜索
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query; returning false for other
                // actions lets the field handle them as usual.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    //隐藏键盘
                    InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // The text is read only when the search is submitted, so typing alone never
                    // reloads.
                    Keyword=et_search.getText().toString();
                    page=1;
                    // The old rows are dropped at once and the grid is told straight away.
                    shop_lstImageItem.clear();
                    adapter.notifyDataSetChanged();
                    // Bumping loadSeq before starting the task makes any reply still in flight
                    // from an earlier query be ignored.
                    loadSeq++;
                    shopItemAsync shop = new shopItemAsync();
                    shop.executeOnExecutor(Executors.newCachedThreadPool());
                    return true;
                }
                return false;
            }
        });
        if(Keyword==null){
            Keyword="";
        }

        //设置传递过来的栏目标题
        if (shop_type1 != null) {
            spin_category.setText(shop_type1);
            CategoryId=2;
        }
        if (shop_type2 != null) {
            spin_category.setText(shop_type2);
            CategoryId=3;
        }
        if (shop_type3 != null) {
            spin_category.setText(shop_type3);
            CategoryId=4;
        }
        if (shop_type4 != null) {
            spin_category.setText(shop_type4);
            CategoryId=5;
        }
        if (shop_type5 != null) {
            spin_category.setText(shop_type5);
            CategoryId=6;
        }
        if (shop_type6 != null) {
            spin_category.setText(shop_type6);
            CategoryId=7;
        }
        if (shop_type7 != null) {
            spin_category.setText(shop_type7);
            CategoryId=8;
        }
        if (shop_type8 != null) {
            spin_category.setText(shop_type8);
            CategoryId=9;
        }






        //楼层栏目
        floor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectId must be set before the new adapter is attached, since its getCount and
                // getView read selectId.
                if (isClick){
                    selectId=1;
                    list_item.setVisibility(View.VISIBLE);
                    itemAdapter = new selectItemAdapter(ShopListActivity.this);
                    select_item.setAdapter(itemAdapter);
                    background.setVisibility(View.VISIBLE);
                    // Alpha 128 of 255 dims the overlay to about half opacity behind the menu.
                    background.getBackground().setAlpha(128);
                    isClick=false;
                }else{
                    list_item.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    isClick=true;
                }

            }
        });

        //餐饮栏目
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClick){
                    selectId=2;
                    list_item.setVisibility(View.VISIBLE);
                    itemAdapter = new selectItemAdapter(ShopListActivity.this);
                    select_item.setAdapter(itemAdapter);
                    background.setVisibility(View.VISIBLE);
                    background.getBackground().setAlpha(128);
                    isClick = false;
                }else{
                    list_item.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    isClick=true;
                }

            }
        });

        //星级栏目
        rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClick){
                    selectId=3;
                    list_item.setVisibility(View.VISIBLE);
                    itemAdapter = new selectItemAdapter(ShopListActivity.this);
                    select_item.setAdapter(itemAdapter);
                    background.setVisibility(View.VISIBLE);
                    background.getBackground().setAlpha(128);
                    isClick = false;
                }else{
                    list_item.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    isClick=true;
                }

            }
        });

        // Tapping the dimmed overlay closes the menu without changing any filter.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                list_item.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                isClick = true;
            }
        });
        // Same reset-and-reload as the keyboard search action, started from this view.
        rl_main_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Keyword=et_search.getText().toString();
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                page=1;
                shop_lstImageItem.clear();
                adapter.notifyDataSetChanged();
                loadSeq++;
                shopItemAsync shop = new shopItemAsync();
                shop.executeOnExecutor(Executors.newCachedThreadPool());
            }
        });

        //下拉框事件
        select_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 of the floor list clears the floor filter; any other entry's text is
                // sent as Floor.
                if (selectId==1){
                    selectName = floors_mItems[i];
                    spin_floor.setText(selectName);
                    if (i==0){
                        Floor="";
                    }else{
                        Floor=selectName;
                    }
                    page=1;
                    shop_lstImageItem.clear();
                    adapter.notifyDataSetChanged();
                    loadSeq++;
                    shopItemAsync shop = new shopItemAsync();
                    shop.executeOnExecutor(Executors.newCachedThreadPool());
                }
                if (selectId==2){
                    //子类从2开始
                    CategoryId = i+1;
                    // Example: position 3 gives CategoryId 4; position 0 is forced to 0 instead of
                    // 1.
                    if (i==0){
                        CategoryId=0;
                    }
                    selectName = category_mItems[i];
                    spin_category.setText(selectName);
                    page=1;
                    shop_lstImageItem.clear();
                    adapter.notifyDataSetChanged();
                    loadSeq++;
                    shopItemAsync shop = new shopItemAsync();
                    shop.executeOnExecutor(Executors.newCachedThreadPool());
                }
                if (selectId==3){
                    // Unlike the floor menu, the rank text is sent as Rank for every position,
                    // position 0 included.
                    selectName = rank_mItems[i];
                    spin_rank.setText(selectName);
                    Rank=selectName;
                    page=1;
                    shop_lstImageItem.clear();
                    adapter.notifyDataSetChanged();
                    loadSeq++;
                    shopItemAsync shop = new shopItemAsync();
                    shop.executeOnExecutor(Executors.newCachedThreadPool());
                }

                // The menu closes after any pick, so the next tap on a header opens a menu again.
                list_item.setVisibility(View.GONE);
                background.setVisibility(View.GONE);
                isClick = true;
            }
        });

        //商家列表事件
        shop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes shop_lstImageItem directly because listAdapter shows that
                // list in order; the Id reaches the detail screen through the static
                // ShopData.shop_id, not through the intent.
                ShopData.shop_id=shop_lstImageItem.get(i).get("Id").toString();
                //让页面点击的时候有一个动画效果
                Intent intent = new Intent(ShopListActivity.this,ShopDetailActivity.class);
                startActivity(intent);
                // Slides in from the right; the back button below uses the mirrored animation.
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        //返回按钮
        main_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShopListActivity.this.finish();
                //加入了动画效果
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
        });
        //加载更多
        scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
            @Override
            public void onBottom() {
                //尚未取得数据总条数
                if (TotalCount.isEmpty()) {
                    return;
                }
                int total = Integer.parseInt(TotalCount);
                int shang = total % 10;
                // Page count is the total divided by the page size of 10, rounded up. For 23
                // shops, shang is 3 and zheng is 2, then 3. With 0 shops zheng is 0, so no further
                // page is requested.
                int zheng = (total - shang) / 10;
                if (shang > 0) {
                    zheng = zheng + 1;
                }
                //总页数等于当前页数，则不加载
                if (page >= zheng) {
                    loadmore.setText("没有更多了...");
                } else {
                    //先page+1再加载
                    page = page + 1;
                    loadmore.setText("正在加载，请稍后...");
                    // This path neither clears the list nor bumps loadSeq, so the next page is
                    // appended and its reply is kept unless a reset happens first.
                    shopItemAsync shop = new shopItemAsync();
                    shop.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }
        });


    }

    @Override
    public void onStart(){
        super.onStart();
        page=1;
        shop_lstImageItem.clear();
        adapter.notifyDataSetChanged();
        loadSeq++;
        shopItemAsync shop = new shopItemAsync();
        shop.executeOnExecutor(Executors.newCachedThreadPool());
    }



    //商家列表
    class listAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public listAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) ShopListActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The row count follows shop_lstImageItem, so each change to that list must be followed by
         * notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return shop_lstImageItem.size();
        }

        /**
         * Rows are not exposed through getItem or getItemId; the click handler reads
         * shop_lstImageItem by position instead.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder vh = null;
            // View-holder reuse: the row layout is inflated once and its child views are cached in
            // the tag for recycled rows.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.shop_item, null);
                vh.shop_list_img = (ImageView) convertView.findViewById(R.id.shop_list_img);
                vh.shop_list_item = (RelativeLayout) convertView.findViewById(R.id.shop_list);
                vh.shop_name = (TextView) convertView.findViewById(R.id.shop_name);
                vh.shop_address = (TextView) convertView.findViewById(R.id.tv_shop_address);
                vh.shop_grade = (RatingBar) convertView.findViewById(R.id.tv_shop_grade);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String Image=shop_lstImageItem.get(i).get("ImagePath").toString();
            String Name=shop_lstImageItem.get(i).get("Name").toString();
            String address=shop_lstImageItem.get(i).get("Location").toString();
            String score=shop_lstImageItem.get(i).get("Score").toString();

            // ImagePath is relative, so the server base URL from resources is prepended; Glide
            // shows loadimage02 while loading and on error, and an empty path skips loading.
            if (!Image.isEmpty()){
                String path=getString(R.string.service_platform_url)+Image;
                Glide.with(ShopListActivity.this).load(path)
                        .placeholder(R.drawable.loadimage02)
                        .error(R.drawable.loadimage02)
                        .into(vh.shop_list_img);
            }
            vh.shop_name.setText(Name);
            vh.shop_address.setText(address);
            // Score arrives as a string and is parsed to a float for the RatingBar, so "4.5"
            // becomes 4.5f.
            vh.shop_grade.setRating(Float.parseFloat(score));


            return convertView;
        }

        class ViewHolder {
            ImageView shop_list_img;
            TextView shop_name;
            TextView shop_address;
            RatingBar shop_grade;
            RelativeLayout shop_list_item;
        }
    }

    //下拉框
    class selectItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public selectItemAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) ShopListActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Returns 0 when selectId is none of 1 to 3, so the menu stays empty until a header
            // has chosen a list.
            int i=0;
            if(selectId==1){
                i=floors_mItems.length;
            }
            if(selectId==2){
                i=category_mItems.length;
            }
            if(selectId==3){
                i=rank_mItems.length;
            }
            return i;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            ViewHolder vh = null;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.simple_spinner_item, null);
                vh.text1 = (TextView) convertView.findViewById(R.id.text1);

                convertView.setTag(vh);
            } else {
                vh = (selectItemAdapter.ViewHolder) convertView.getTag();
            }


            // Reads the same array that getCount measured, so position i stays in range while
            // selectId is unchanged.
            if (selectId==1){
                String floor=floors_mItems[i];
                vh.text1.setText(floor);
            }
            if (selectId==2){
                String category=category_mItems[i];
                vh.text1.setText(category);
            }
            if (selectId == 3) {
                String rank=rank_mItems[i];
                vh.text1.setText(rank);
            }

            return convertView;
        }

        class ViewHolder {
            TextView text1;
        }
    }
    //异步处理数据加载并解析
    class shopItemAsync extends AsyncTask<String, Integer, String> {
        /**
         * Captured on the UI thread when the task is constructed, right after the caller bumps
         * loadSeq; onPostExecute compares it with the current value.
         */
        final int seq = loadSeq;

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if encryption or the request throws, and onPostExecute treats that as a
            // failed load.
            String result = "";
            //关键字转义，防止破坏json结构
            String keyword = JSONObject.quote(Keyword);
            // quote wraps the text in double quotes and escapes characters such as quotes and
            // backslashes; dropping the first and last character keeps only the escaped body, so
            // the input a"b is sent as a\"b.
            keyword = keyword.substring(1, keyword.length() - 1);
            //上传服务器的数据是json字符串
            String parameter = "{\"pageindex\":\"" + page;//页数
            parameter = parameter + "\",\"pagesize\":\"" + 10;//分页条数
            parameter = parameter + "\",\"Floor\":\"" + Floor;
            parameter = parameter + "\",\"CategoryId\":\"" + CategoryId;
            parameter = parameter + "\",\"Rank\":\"" + Rank;
            parameter = parameter + "\",\"Keyword\":\"" + keyword;

            parameter = parameter + "\"}";
            try {
                //加密客户端传递的json字符串
                String encode_parameter = Function.encrypt(parameter);
                // The encrypted query is appended as the value parameter of a GET to GetPagedList.
                String url = getString(R.string.service_platform_url) + "/api/hbcmerchant/GetPagedList?value=" + encode_parameter;
                //返回服务器响应信息json字符串
                result = Function.HttpGetFun(url, ShopListActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        //解析返回的结果
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A list reset started after this load makes its response stale.
            if (seq != loadSeq) {
                return;
            }
            String Status = "";
            String Info = "";
            String Obj = "";
            // 处理返回结果
            if (result.isEmpty()) {
                // An empty result shows Function's toast and leaves the list unchanged.
                Function.showToast(ShopListActivity.this);
            } else {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // If a key is missing, the JSONException is caught and the later fields keep
                    // their defaults; an empty Status then sends control to the toast branch
                    // below.
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                    //数据总条数
                    TotalCount = jsonObject.getString("TotalCount");
                    // A total of 10 or fewer fits on one page, so the footer says there is nothing
                    // more.
                    if (Integer.parseInt(TotalCount) <= 10) {
                        loadmore.setText("没有更多了...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Status "1" marks success; Obj holds a JSON array of shops, and each becomes a
                // map with the five keys that listAdapter and the click handler read.
                if (Status.equals("1")) {
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            //json字符串解析
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            shop_map = new HashMap<String, Object>();
                            shop_map.put("ImagePath", jsonObject.getString("ImagePath"));
                            shop_map.put("Name", jsonObject.getString("Name"));
                            shop_map.put("Location", jsonObject.getString("Location"));
                            shop_map.put("Score", jsonObject.getString("Score"));
                            shop_map.put("Id", jsonObject.getString("Id"));
                            // Rows are appended, so a reset must clear the list first; a parse
                            // error midway keeps the rows added before it.
                            shop_lstImageItem.add(shop_map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();


                } else {
                    // Any other status shows the server's Info text.
                    Toast.makeText(ShopListActivity.this, Info, Toast.LENGTH_SHORT).show();
                }

            }

        }
    }

}
