/*
 * Shows a screen that loads a rotating banner, up to three article tiles, an advert image and a
 * paged comment list from two web services, and lets the user post a rated comment or subscribe.
 * onStart and the pull-to-refresh listener start the same four AsyncTasks, whose onPostExecute
 * methods fill shared lists and notify the banner PagerAdapter or the comment BaseAdapter. The
 * banner, article and comment tasks drop their result if loadGeneration has changed since they
 * were created. A scheduled task advances the static currentItem every three seconds, and a static
 * Handler moves the ViewPager on the main thread. Comment paging keeps page and TotalCount in
 * fields, and reaching the bottom requests the next page of ten only after the previous page's
 * total has arrived.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullToRefreshLayout;
import com.brimeria.hbc.refresh.PullableScrollView;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;
import com.brimeria.hbc.tools.NewCircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views, the loaded lists and the paging state that the inner tasks, adapters and
 * listeners all read and write.
 */
public class FasterCarActivity extends Activity {
    MyAdapter myAdapter;
    MyGridView fastercar_list;
    RelativeLayout fastercar_back;
    /**
     * Static so the static handler can reach it; each onCreate replaces it with the pager of the
     * newest layout.
     */
    private static ViewPager viewPager;
    /**
     * Index of the banner page to show. ScrollTask writes it on the scheduler thread, swipes write
     * it through MyPageChangeListener, and the handler reads it.
     */
    private static int currentItem = 0;
    List<ImageView> imageViews;
    /**
     * Created without a looper argument, so it uses the looper of the thread that initialises this
     * class. ScrollTask sends it empty messages, and each message only shows currentItem.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(currentItem);
        }
    };
    listAdapter adapter;
    TextView comment_num,loadmore;
    /**
     * Total comment count as the server sent it. It stays empty while no page result is in, and
     * onBottom treats empty as "not ready", which also blocks overlapping page requests.
     */
    String TotalCount = "";
    /**
     * 1-based page of comments last requested; every fresh load resets it to 1 as it clears the
     * list.
     */
    int page = 1;
    ImageView subscribe;
    Button bt_science_more,add_comment,fastercar_buy_bt;
    ImageView aquarium_advert;
    RatingBar food_rating_bar;
    EditText et_comment;
    PullToRefreshLayout refresh_view;
    PullableScrollView scrollview;
    /**
     * starLevel and contents are captured by the add-comment click on the UI thread and read by
     * addCommentAsync's background work.
     */
    int starLevel = 0;
    String contents = "";
    /**
     * Bumped by every full reload (onStart, pull-to-refresh). The banner, article and comment
     * tasks record it when created and ignore a result that arrives after it has changed.
     */
    int loadGeneration = 0;

    /**
     * Scratch references used while parsing; each parsed item gets a new map, so no two list
     * entries share a map.
     */
    HashMap<String, Object> banner_map,science_map,comment_map;
    /**
     * Parsed server items that feed the banner pages, the three article tiles and the comment
     * adapter. A full reload clears them before starting the task that refills them.
     */
    ArrayList<HashMap<String, Object>> banner_lstImageItem= new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> science_lstImageItem= new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> comment_lstImageItem= new ArrayList<HashMap<String, Object>>();

    /**
     * Shared by the subscribe flow and every stopProgressDialog caller; it is null whenever no
     * dialog is held.
     */
    private CustomProgressDialog progressDialog = null;
    /**
     * Indicator dots for the banner, rebuilt on each banner load with at most five entries, so it
     * can be shorter than the page list.
     */
    private List<View> dots;
    int number = 0;
    RelativeLayout rl_img1,rl_img2,rl_img3;
    ImageView science_img1,science_img2,science_img3;
    TextView tv_science1,tv_science2,tv_science3;
    LinearLayout science_content;
    View v_dot0,v_dot1,v_dot2,v_dot3,v_dot4;
    /**
     * Recreated in every onStart and shut down in onStop, because a shut-down executor takes no
     * new tasks.
     */
    private ScheduledExecutorService scheduledExecutorService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);// 加入activity队列集中管理
        setContentView(R.layout.fastercar_activity);
        viewPager = (ViewPager)findViewById(R.id.vp);
        fastercar_list = (MyGridView)findViewById(R.id.fastercar_list);
        fastercar_back = (RelativeLayout)findViewById(R.id.fastercar_back);
        bt_science_more = (Button)findViewById(R.id.bt_science_more);
        science_img1 = (ImageView)findViewById(R.id.science_img1);
        science_img2 = (ImageView)findViewById(R.id.science_img2);
        science_img3 = (ImageView)findViewById(R.id.science_img3);
        tv_science1 = (TextView) findViewById(R.id.tv_science1);
        tv_science2 = (TextView) findViewById(R.id.tv_science2);
        tv_science3 = (TextView) findViewById(R.id.tv_science3);
        rl_img1 = (RelativeLayout)findViewById(R.id.rl_img1);
        rl_img2 = (RelativeLayout)findViewById(R.id.rl_img2);
        rl_img3 = (RelativeLayout)findViewById(R.id.rl_img3);

        et_comment = (EditText)findViewById(R.id.et_comment);
        add_comment = (Button)findViewById(R.id.add_comment);
        food_rating_bar = (RatingBar)findViewById(R.id.food_rating_bar);
        comment_num = (TextView)findViewById(R.id.comment_num);
        subscribe = (ImageView)findViewById(R.id.subscribe);
        aquarium_advert = (ImageView)findViewById(R.id.aquarium_advert);
        fastercar_buy_bt = (Button)findViewById(R.id.fastercar_buy_bt);
        science_content = (LinearLayout)findViewById(R.id.science_content);

        refresh_view = (PullToRefreshLayout)findViewById(R.id.refresh_view);
        scrollview = (PullableScrollView) findViewById(R.id.scrollview);
        loadmore = (TextView) findViewById(R.id.loadmore);

        v_dot0 = findViewById(R.id.v_dot0);
        v_dot1 = findViewById(R.id.v_dot1);
        v_dot2 = findViewById(R.id.v_dot2);
        v_dot3 = findViewById(R.id.v_dot3);
        v_dot4 = findViewById(R.id.v_dot4);


        // Pulling down reruns the same full load that onStart performs.
        refresh_view.setOnRefreshListener(new MyListener());

        adapter = new listAdapter(FasterCarActivity.this);
        fastercar_list.setAdapter(adapter);


        // Starts empty; bannerAsync fills it and then notifies myAdapter.
        imageViews = new ArrayList<ImageView>();
        myAdapter = new MyAdapter();
        viewPager.setAdapter(myAdapter);
        viewPager.setOnPageChangeListener(new MyPageChangeListener());

        fastercar_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FasterCarActivity.this.finish();

            }
        });

        bt_science_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FasterCarActivity.this,FasterCarScience.class);
                startActivity(intent);
            }
        });

        add_comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is cast to whole stars, so 3.5 becomes 3. A rating of zero blocks the
                // post, and so does empty text.
                starLevel = (int)food_rating_bar.getRating();
                contents = et_comment.getText().toString();
                if(starLevel == 0){
                    Toast.makeText(FasterCarActivity.this, "请选择评论星级", Toast.LENGTH_SHORT).show();
                }else if(contents.equals("")){
                    Toast.makeText(FasterCarActivity.this, "请填写评论", Toast.LENGTH_SHORT).show();
                }else{
                    addCommentAsync aca = new addCommentAsync();
                    aca.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }
        });

        subscribe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until subscribeAsync.onPostExecute dismisses it.
                startProgressDialog();
                subscribeAsync sa = new subscribeAsync();
                sa.executeOnExecutor(Executors.newCachedThreadPool());
            }
        });

        aquarium_advert.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FasterCarActivity.this,DetailedActivityWeb.class);
                intent.putExtra("service", "fastercar");
                startActivity(intent);
            }
        });

        fastercar_buy_bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FasterCarActivity.this,FasterCarTicket.class);
                startActivity(intent);
            }
        });

        science_img1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tile can be tapped before the article list has loaded or when the list is
                // short; the size check keeps get(0) from throwing.
                if (science_lstImageItem.size() < 1) {
                    return;
                }
                // The chosen article id reaches DetailedScience through the static
                // AquariumData.science_id, not through the intent.
                AquariumData.science_id = (String) science_lstImageItem.get(0).get("Id");
                Intent intent = new Intent(FasterCarActivity.this,DetailedScience.class);
                intent.putExtra("service", "fastercar");
                startActivity(intent);
            }
        });

        science_img2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (science_lstImageItem.size() < 2) {
                    return;
                }
                AquariumData.science_id = (String) science_lstImageItem.get(1).get("Id");
                Intent intent = new Intent(FasterCarActivity.this,DetailedScience.class);
                intent.putExtra("service", "fastercar");
                startActivity(intent);
            }
        });

        science_img3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (science_lstImageItem.size() < 3) {
                    return;
                }
                AquariumData.science_id = (String) science_lstImageItem.get(2).get("Id");
                Intent intent = new Intent(FasterCarActivity.this,DetailedScience.class);
                intent.putExtra("service", "fastercar");
                startActivity(intent);
            }
        });

        // Called by the scroll view when it reaches its bottom edge; loads the next page of ten
        // comments if one exists.
        scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
            @Override
            public void onBottom() {
                // 评论列表尚未加载成功时不翻页
                if (TotalCount.isEmpty()) {
                    return;
                }
                // The page count is the ceiling of count / 10. For 23 comments a = 3 and pagecount
                // = 20/10 + 1 = 3. For 20, a = 0 and pagecount = 2. For 0 it is 0, so page 1
                // already counts as the last.
                int count=Integer.parseInt(TotalCount);
                int a=count % 10;
                int pagecount = 0;
                if(a > 0){
                    pagecount = (count-a)/10;
                    pagecount = pagecount +1;
                }else{
                    pagecount = (count-a)/10;
                }
                // On page 3 of 3 the footer shows the end message and nothing is requested.
                if (page >= pagecount){
                    loadmore.setText("没有更多了...");
                }else{
                    // The page is advanced before the task starts, because commentAsync reads this
                    // field during its background work.
                    page = page + 1;
                    // No further paging until this page's total has arrived.
                    TotalCount = "";
                    loadmore.setText("正在加载，请稍后...");
                    // The task records the current loadGeneration, so a full reload started while
                    // it runs makes it discard this page.
                    commentAsync ca = new commentAsync();
                    ca.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh executor on each start, matched by shutdown in onStop.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // 当Activity显示出来后，每三秒钟切换一次图片显示
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);

        // Bumped before the tasks are built, so loads still in flight from an earlier start or
        // refresh drop their results. The tasks below record the new value when they are
        // constructed.
        loadGeneration++;
        // Each list is cleared before its task starts, so that task's onPostExecute appends to an
        // empty list.
        banner_lstImageItem.clear();
        bannerAsync ba = new bannerAsync();
        ba.executeOnExecutor(Executors.newCachedThreadPool());

        science_lstImageItem.clear();
        scienceAsync sa = new scienceAsync();
        sa.executeOnExecutor(Executors.newCachedThreadPool());

        page = 1;
        comment_lstImageItem.clear();
        commentAsync ca = new commentAsync();
        ca.executeOnExecutor(Executors.newCachedThreadPool());

        // Unlike the three tasks above, this one records no generation and applies whatever result
        // arrives.
        recommendAsync ra = new recommendAsync();
        ra.executeOnExecutor(Executors.newCachedThreadPool());

    }

    @Override
    public void onStop() {
        // 当Activity不可见的时候停止切换
        scheduledExecutorService.shutdown();
        super.onStop();
    }

    // 切换当前显示的图片
    private class ScrollTask implements Runnable {
        /**
         * Runs on the scheduler thread, first after one second and then every three seconds. It
         * only computes the next index and leaves the pager change to the handler, because views
         * must be changed on the main thread.
         */
        public void run() {
            synchronized (viewPager) {
                // 图片尚未加载时跳过，避免除以零终止定时任务
                if (imageViews.size() == 0) {
                    return;
                }
                // Wraps back to the first page: with 3 images, index 2 becomes (2 + 1) % 3 = 0.
                currentItem = (currentItem + 1) % imageViews.size();
                handler.obtainMessage().sendToTarget(); // 通过Handler切换图片

            }
        }
    }

    /**
     * Shows each ImageView from imageViews as one page. bannerAsync creates those views, and this
     * adapter only attaches and detaches them.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return imageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(imageViews.get(position));
            // Tapping any banner page opens the photo list with the service extra; the listener is
            // set again each time a page is instantiated.
            ImageView iv = imageViews.get(position);
            iv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FasterCarActivity.this,PhotoListActivity.class);
                    intent.putExtra("service", "fastercar");
                    startActivity(intent);

                }
            });
            return imageViews.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            ((ViewPager) container).removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The pages are the ImageViews themselves, so an identity check is enough.
            return view == object;

        }
    }

    /**
     * Keeps the dots and currentItem in step with manual swipes, so the auto-scroll continues from
     * the page the user chose.
     */
    private class MyPageChangeListener implements OnPageChangeListener {

        private int oldPosition = 0;

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            // 设置底部小点选中状态
            if (oldPosition < dots.size()) {
                // Pages past the fifth have no dot, so both indexes are bounds-checked. With six
                // banners, moving from index 5 to 0 resets nothing and highlights dot 0.
                dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
            }
            if (position < dots.size()) {
                dots.get(position).setBackgroundResource(R.drawable.dot_focused);
            }
            // Remembered so the next selection can reset this dot.
            oldPosition = position;

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Creates the dialog on first use and reuses it until stopProgressDialog discards it.
     */
    private void startProgressDialog(){
        if (progressDialog == null){
            progressDialog = CustomProgressDialog.createDialog(FasterCarActivity.this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }

    //关闭Dialog
    private void stopProgressDialog(){
        if (progressDialog != null){
            progressDialog.dismiss();
            // Dropping the reference makes the next start build a new dialog; with no dialog held,
            // the method does nothing.
            progressDialog = null;
        }
    }


    /**
     * Loads the banner list from the fastercar service, builds one ImageView per entry and sets up
     * the matching dots.
     */
    class bannerAsync extends AsyncTask<String, Integer, String> {
        /**
         * Recorded when the task object is constructed, which happens on the UI thread before it
         * executes.
         */
        final int generation = loadGeneration;
        @Override
        protected String doInBackground(String... params) {
            String url = getString(R.string.service_fastercar_url) + "/api/HbcAds/GetAdsList";
            // Runs off the main thread; the response string is handed to onPostExecute on the main
            // thread.
            String result = Function.HttpGetFun(url,FasterCarActivity.this);
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String Status = "";//定义返回的信息编号
            String Info = "";//定义返回的提示信息
            String Obj = "";//定义返回的对象信息
            // Results of loads started before the latest onStart or refresh are dropped.
            if (generation != loadGeneration) {
                return;
            }
            // An empty response shows the shared network toast and builds no pages.
            if(result.isEmpty()){
                Function.showToast(FasterCarActivity.this);
            }else{
                // If parsing fails, Status keeps whatever was read before the failure. Any value
                // other than "1" leads to the toast of Info.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(Status.equals("1")){
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            banner_map = new HashMap<String, Object>();
                            // The server's Src goes in under the key ImagePath. It is a path that
                            // is appended to the service base URL below.
                            banner_map.put("ImagePath",jsonObject.getString("Src"));
                            banner_map.put("Title", jsonObject.getString("Title"));
                            banner_lstImageItem.add(banner_map);
                        }

                        // The old pages are dropped before the new ones are added.
                        imageViews.clear();
                        for (int i = 0; i < banner_lstImageItem.size(); i++) {

                            ImageView iv = new ImageView(FasterCarActivity.this);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Glide loads each image into its view asynchronously and shows the
                            // placeholder first and again on error. The application context ties
                            // the request to the app's lifecycle, not this activity's.
                            String path = getString(R.string.service_fastercar_url) + banner_lstImageItem.get(i).get("ImagePath");
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path)
                                    .placeholder(R.drawable.loadimage01)
                                    .error(R.drawable.loadimage01)
                                    .into(iv);
                            imageViews.add(iv);
                        }

                        // One dot per banner up to five, and the unused dots are hidden. With 3
                        // banners, dots holds v_dot0 to v_dot2 and v_dot3 and v_dot4 are GONE.
                        dots = new ArrayList<View>();
                        if(banner_lstImageItem.size() == 0){
                            v_dot0.setVisibility(View.GONE);
                            v_dot1.setVisibility(View.GONE);
                            v_dot2.setVisibility(View.GONE);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        }else  if(banner_lstImageItem.size() == 1){
                            dots.add(v_dot0);
                            v_dot1.setVisibility(View.GONE);
                            v_dot2.setVisibility(View.GONE);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        }else if(banner_lstImageItem.size() == 2){
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            v_dot2.setVisibility(View.GONE);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        }else if(banner_lstImageItem.size() == 3){
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            dots.add(v_dot2);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        }else if(banner_lstImageItem.size() == 4){
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            dots.add(v_dot2);
                            dots.add(v_dot3);
                            v_dot4.setVisibility(View.GONE);
                        }else if(banner_lstImageItem.size() >= 5){
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            dots.add(v_dot2);
                            dots.add(v_dot3);
                            dots.add(v_dot4);
                        }
                        // Makes the pager read the new size, since getCount reads imageViews
                        // directly.
                        myAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                 }else{
                    // On a status other than success, the server's Info message is shown.
                    Toast.makeText(FasterCarActivity.this, Info, Toast.LENGTH_SHORT).show();
            }
          }
        }
    }

    /**
     * Loads recommended articles and fills the three image tiles with their pictures and titles.
     */
    class scienceAsync extends AsyncTask<String, Integer, String> {
        final int generation = loadGeneration;
        @Override
        protected String doInBackground(String... params) {
            String url = getString(R.string.service_fastercar_url) + "/api/HbcArticle/GetIndexRecArticle";

            String result = Function.HttpGetFun(url,FasterCarActivity.this);
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The same generation check as the banner task, done before any parsing.
            if (generation != loadGeneration) {
                return;
            }
            String Status = "";//定义返回的信息编号
            String Info = "";//定义返回的提示信息
            String Obj = "";//定义返回的对象信息
            if(result.isEmpty()){
                Function.showToast(FasterCarActivity.this);
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(Status.equals("1")){
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            science_map = new HashMap<String, Object>();
                            science_map.put("ImagePath",jsonObject.getString("ImagePath"));
                            science_map.put("Id", jsonObject.getString("Id"));
                            science_map.put("Title", jsonObject.getString("Title"));

                            science_lstImageItem.add(science_map);
                        }

                        // Unfilled tiles are set to INVISIBLE, which keeps their space in the row.
                        if( science_lstImageItem.size() == 0){
                            rl_img1.setVisibility(View.INVISIBLE);
                            rl_img2.setVisibility(View.INVISIBLE);
                            rl_img3.setVisibility(View.INVISIBLE);
                        }else if(science_lstImageItem.size() == 1){
                            String path  =  getString(R.string.service_fastercar_url) + science_lstImageItem.get(0).get("ImagePath");
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path)
                                    .placeholder(R.drawable.loadimage02)
                                    .error(R.drawable.loadimage02)
                                    .into(science_img1);

                            rl_img2.setVisibility(View.INVISIBLE);
                            rl_img3.setVisibility(View.INVISIBLE);

                            tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));

                        }else if(science_lstImageItem.size() == 2){
                            String path  =  getString(R.string.service_fastercar_url) + science_lstImageItem.get(0).get("ImagePath");
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path)
                                    .placeholder(R.drawable.loadimage02)
                                    .error(R.drawable.loadimage02)
                                    .into(science_img1);
                            path  =  getString(R.string.service_fastercar_url) + science_lstImageItem.get(1).get("ImagePath");
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path)
                                    .placeholder(R.drawable.loadimage02)
                                    .error(R.drawable.loadimage02)
                                    .into(science_img2);

                            rl_img3.setVisibility(View.INVISIBLE);

                            tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
                            tv_science2.setText((CharSequence) science_lstImageItem.get(1).get("Title"));

                        }else if(science_lstImageItem.size() == 3){
                            String path  =  getString(R.string.service_fastercar_url) + science_lstImageItem.get(0).get("ImagePath");
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path)
                                    .placeholder(R.drawable.loadimage02)
                                    .error(R.drawable.loadimage02)
                                    .into(science_img1);
                            path  =  getString(R.string.service_fastercar_url) + science_lstImageItem.get(1).get("ImagePath");
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path)
                                    .placeholder(R.drawable.loadimage02)
                                    .error(R.drawable.loadimage02)
                                    .into(science_img2);
                            path  =  getString(R.string.service_fastercar_url) + science_lstImageItem.get(2).get("ImagePath");
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path)
                                    .placeholder(R.drawable.loadimage02)
                                    .error(R.drawable.loadimage02)
                                    .into(science_img3);


                            tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
                            tv_science2.setText((CharSequence) science_lstImageItem.get(1).get("Title"));
                            tv_science3.setText((CharSequence) science_lstImageItem.get(2).get("Title"));

                        }
                        // Sets the row height to a tile's width (a third of the screen), making the
                        // tiles as tall as they are wide, also before the first layout.
                        int h_img = getResources().getDisplayMetrics().widthPixels / 3;
                        ViewGroup.LayoutParams pp = science_content.getLayoutParams();
                        science_content.getLayoutParams();
                        pp.height = h_img;
                        science_content.setLayoutParams(pp);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(FasterCarActivity.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Requests one page of ten comments for the channel and appends it to comment_lstImageItem, so
     * pages build up in order.
     */
    class commentAsync extends AsyncTask<String, Integer, String> {
        final int generation = loadGeneration;
        @Override
        protected String doInBackground(String... params) {
            String url = "";
            String result = "";
            String parameter="";
            // The request is a hand-built JSON string with every value quoted. For page 2 it reads
            // {"ChannelId":"<channel>","PageIndex":"2","PageSize":"10"}.
            parameter = "{\"ChannelId\":\""+getString(R.string.channelId7);
            parameter = parameter + "\",\"PageIndex\":\""+page;
            parameter = parameter + "\",\"PageSize\":\""+10;
            parameter = parameter + "\"}";
            try {
                // The JSON goes through Function.encrypt, and the result is sent as the value
                // query parameter.
                String encode_parameter = Function.encrypt(parameter);
                String value = encode_parameter;
                url=getString(R.string.service_url)+"api/Comment/GetFormatPageList?value="+value;
                result = Function.HttpGetFun(url,FasterCarActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String Status = "";//定义返回的信息编号
            String Info = "";//定义返回的提示信息
            String Obj = "";//定义返回的对象信息
            if (generation != loadGeneration) {
                return;
            }
            // Cleared first, so onBottom stays blocked unless this response carries a total.
            TotalCount = "";
            if(result.isEmpty()){
                Function.showToast(FasterCarActivity.this);
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                    // Read before Obj is parsed, so paging can go on even if the item list fails
                    // to parse.
                    TotalCount = jsonObject.getString("TotalCount");
                    int count=Integer.parseInt(TotalCount);
                    // A total of ten or fewer fits on the first page, so the footer says there is
                    // nothing more.
                    if (count <= 10){
                        loadmore.setText("没有更多了...");
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(Status.equals("1")){
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            comment_map = new HashMap<String, Object>();
                            comment_map.put("UName",jsonObject.getString("UName"));
                            comment_map.put("UPhoto",jsonObject.getString("UPhoto"));
                            comment_map.put("StarLevel", jsonObject.getString("StarLevel"));
                            comment_map.put("Contents", jsonObject.getString("Contents"));
                            comment_map.put("CreateTime", jsonObject.getString("CreateTime"));
                            comment_lstImageItem.add(comment_map);
                        }
                        // Shows the server's total, not the number of rows loaded so far.
                        comment_num.setText(TotalCount);
                        adapter.notifyDataSetChanged();
                        // Dismisses the shared progress dialog if one is held.
                        stopProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                 }else{
                    Toast.makeText(FasterCarActivity.this, Info, Toast.LENGTH_SHORT).show();
            }
          }
        }
    }

    /**
     * Posts the user's rating and text together with the user fields from UserData. On success it
     * clears the input and reloads the comments from page 1.
     */
    class addCommentAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = getString(R.string.service_url)+"api/Comment/AddComment";

            String result = "";
            // 对评论内容做JSON转义，去掉quote添加的首尾引号
            String quotedContents = JSONObject.quote(contents);
            // JSONObject.quote escapes the text and wraps it in quotes, and the substring removes
            // those quotes. For the text a"b, quote returns "a\"b" and the substring keeps a\"b,
            // ready for the hand-built string.
            String escapedContents = quotedContents.substring(1, quotedContents.length() - 1);
            // Only Contents is escaped; the UserData fields are inserted exactly as they are.
            String parameter = "{\"UserId\":\""+ UserData.id;
            parameter = parameter + "\",\"StarLevel\":\""+starLevel;
            parameter = parameter + "\",\"Contents\":\""+escapedContents;
            parameter = parameter + "\",\"ChannelId\":\""+getString(R.string.channelId7);
            parameter = parameter + "\",\"HbToken\":\""+ UserData.hbToken;
            parameter = parameter + "\",\"UName\":\""+ UserData.name;
            parameter = parameter + "\",\"UPhoto\":\""+ UserData.headPhoto;
            parameter = parameter + "\"}";
            try {
                String encode_parameter = Function.encrypt(parameter);
                // The encrypted text is wrapped as JsonValue and sent as the POST body.
                String value = "{\"JsonValue\":\""+encode_parameter + "\"}";
                result = Function.postBody(url,value,FasterCarActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // No dialog is opened for this task, so this call acts only on a dialog that happens
            // to be held.
            stopProgressDialog();
            String Status = "";//定义返回的信息编号
            String Info = "";//定义返回的提示信息
            if(result.isEmpty()){
                Function.showToast(FasterCarActivity.this);
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(Status.equals("1")){
                    Toast.makeText(FasterCarActivity.this, Info, Toast.LENGTH_SHORT).show();
                    et_comment.setText("");

                    // Reloading from page 1 makes the new comment appear. The task records the
                    // current generation, so a full reload started meanwhile makes it discard its
                    // page.
                    page = 1;
                    comment_lstImageItem.clear();
                    commentAsync ca = new commentAsync();
                    ca.executeOnExecutor(Executors.newCachedThreadPool());

                }else{
                    Toast.makeText(FasterCarActivity.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Subscribes the user to this channel, sending the user id, channel id and token through the
     * same encrypt-and-post path as comments.
     */
    class subscribeAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = getString(R.string.service_url)+"api/Subscription/AddSubscription";

            String result = "";
            String parameter = "{\"UserId\":\""+UserData.id;
            parameter = parameter + "\",\"ChannelId\":\""+getString(R.string.channelId7);
            parameter = parameter + "\",\"HbToken\":\""+ UserData.hbToken;
            parameter = parameter + "\"}";
            try {
                String encode_parameter = Function.encrypt(parameter);
                String value = "{\"JsonValue\":\""+encode_parameter+"\"}";

                result = Function.postBody(url,value,FasterCarActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            String status = "";//定义返回的信息编号
            String Info = "";//定义返回的提示信息
            if(result.isEmpty()){
                Function.showToast(FasterCarActivity.this);
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(status.equals("1")){
                    Toast.makeText(FasterCarActivity.this, "订阅成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(FasterCarActivity.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Binds the rows of comment_lstImageItem. getCount reads the list directly, so callers change
     * the list and then call notifyDataSetChanged.
     */
    class listAdapter extends BaseAdapter {
        private Context context;//运行上下文
        private LayoutInflater inflater;
        public listAdapter(Context c) {
            context = c;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            return comment_lstImageItem.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row inflates the layout and stores its child views in a ViewHolder tag; a
            // recycled row reads them back.
            if (convertView == null) {
                vh=new ViewHolder();
                //获得容器
                convertView= inflater.inflate(R.layout.aquarium_list_item,null);
                vh.comment_name = (TextView) convertView.findViewById(R.id.comment_name);
                vh.comment_time = (TextView) convertView.findViewById(R.id.comment_time);
                vh.comment_content = (TextView) convertView.findViewById(R.id.comment_content);
                vh.comment_head = (NewCircleImageView)convertView.findViewById(R.id.comment_head);
                vh.food_rating_bar = (RatingBar) convertView.findViewById(R.id.food_rating_bar);
                convertView.setTag(vh);
            }else {
                vh = (ViewHolder)convertView.getTag();
            }

            String UPhoto = (String) comment_lstImageItem.get(position).get("UPhoto");
            String UName = (String) comment_lstImageItem.get(position).get("UName");
            String StarLevel = (String) comment_lstImageItem.get(position).get("StarLevel");
            String Contents = (String) comment_lstImageItem.get(position).get("Contents");
            String CreateTime = (String) comment_lstImageItem.get(position).get("CreateTime");

            // Avatar paths are relative to service_url, not to the fastercar base URL used for
            // banners and articles.
            String path  = getString(R.string.service_url) + UPhoto;
            Glide.with(FasterCarActivity.this.getApplicationContext()).load(path).into(vh.comment_head);
            vh.comment_name.setText(UName);
            vh.comment_time.setText( CreateTime);
            vh.comment_content.setText(Contents);
            // StarLevel arrives as text: "4" sets four stars.
            vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));
            return convertView;
        }
        class ViewHolder {
            TextView comment_content,comment_time,comment_name;
            NewCircleImageView comment_head;
            RatingBar food_rating_bar;
        }
    }


    /**
     * Runs the same full reload as onStart but leaves the banner timer alone.
     */
    public class MyListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {

            loadGeneration++;
            banner_lstImageItem.clear();
            bannerAsync ba = new bannerAsync();
            ba.executeOnExecutor(Executors.newCachedThreadPool());

            science_lstImageItem.clear();
            scienceAsync sa = new scienceAsync();
            sa.executeOnExecutor(Executors.newCachedThreadPool());

            page = 1;
            comment_lstImageItem.clear();
            commentAsync ca = new commentAsync();
            ca.executeOnExecutor(Executors.newCachedThreadPool());

            recommendAsync ra = new recommendAsync();
            ra.executeOnExecutor(Executors.newCachedThreadPool());

            // The refresh indicator closes after a fixed two seconds, whether or not the loads
            // have finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshLayout.refreshFinish(0);
                }
            }, 2000);

        }
    }

    /**
     * Loads the recommended activity and shows its image in the advert slot that opens
     * DetailedActivityWeb.
     */
    class recommendAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = getString(R.string.service_fastercar_url) + "/api/HbcArticle/GetIndexRecActivity";
            String result = Function.HttpGetFun(url,FasterCarActivity.this);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String Status = "";//定义返回的信息编号
            String Info = "";//定义返回的提示信息
            String Obj = "";//定义返回的对象信息
            if(result.isEmpty()){
                Function.showToast(FasterCarActivity.this);
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(Status.equals("1")){
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        // Every entry overwrites AquariumData.detailed_activity_id and the advert
                        // image, so with two entries the second entry's id and image remain.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            AquariumData.detailed_activity_id = jsonObject.getString("Id").toString();
                            String path = jsonObject.getString("ImagePath").toString();
                            String ImagePath = getString(R.string.service_fastercar_url) + path;
                            Glide.with(FasterCarActivity.this.getApplicationContext()).load(ImagePath)
                                    .placeholder(R.drawable.loadimage03)
                                    .error(R.drawable.loadimage03)
                                    .into(aquarium_advert);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(FasterCarActivity.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
