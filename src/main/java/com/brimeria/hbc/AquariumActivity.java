/*
 * Builds a home screen that pulls several kinds of content from remote services at once and lets
 * the user act on them. The content is rotating banner images, up to three recommended articles,
 * one recommended activity picture and a paged list of rated comments. Each fetch is an AsyncTask:
 * doInBackground does the HTTP call through Function, and onPostExecute parses a JSON envelope of
 * Status, Info and Obj on the main thread. It appends rows to shared lists that the pager and grid
 * adapters read. onStart and pull-to-refresh clear those lists and rerun all four fetches, and
 * reaching the scroll bottom fetches the next comment page. A scheduler running from onStart to
 * onStop advances the banner every three seconds through the static handler.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullToRefreshLayout;
import com.brimeria.hbc.refresh.PullToRefreshLayout.OnRefreshListener;
import com.brimeria.hbc.refresh.PullableScrollView;
import com.brimeria.hbc.refresh.PullableScrollView.OnBorderListener;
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

public class AquariumActivity extends Activity {
	RelativeLayout aquarium_back,rl_img1,rl_img2,rl_img3,aquarium_buy,aquarium_keepsakes,aquarium_make;
	MyGridView aquarium_list;
	/**
	 * Static so the static handler can move it without holding an activity reference; ScrollTask
	 * also uses it as its lock object.
	 */
	private static ViewPager viewPager;
	/**
	 * Rebuilt by bannerAsync from the banner list; MyAdapter's page count and ScrollTask's
	 * wrap-around both read its size.
	 */
	List<ImageView> imageViews;// 滚动的图片集合
	/**
	 * Total comment count from the last commentAsync reply, kept as text; empty means no usable
	 * reply yet, and onBottom then ignores the scroll.
	 */
	String TotalCount="";
	Button bt_science_more,add_comment;
	EditText et_comment;
	/**
	 * One-based index of the last comment page requested, sent as PageIndex; every place that
	 * clears the comment list also resets it to 1.
	 */
	int page = 1;
	MyAdapter myAdapter;
	ImageView subscribe,science_img1,science_img2,science_img3,
	aquarium_advert;
	RatingBar food_rating_bar;
	/**
	 * Snapshot of the rating taken when the submit button is pressed, read later by
	 * addCommentAsync on its worker thread, as is contents.
	 */
	int starLevel=0;
	private ScheduledExecutorService scheduledExecutorService;
	TextView tv_science1,tv_science2,tv_science3,comment_num;
	LinearLayout science_content;
	String contents="";
	/**
	 * Static so the static handler can read it; ScrollTask writes it on the scheduler thread and
	 * onPageSelected writes it on the main thread after manual swipes.
	 */
	private static int currentItem = 0; // 当前图片的索引号
	HashMap<String, Object> banner_map;
	HashMap<String, Object> science_map;
	HashMap<String, Object> comment_map;
	/**
	 * Each map is one parsed JSON item keyed by the names the renderers read back ("ImagePath",
	 * "Title", "Id", "UName" and so on); the fetch tasks only append, so callers clear the lists
	 * before reloading.
	 */
	ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<HashMap<String, Object>>();
	//启动Dialog
	private CustomProgressDialog progressDialog = null; 
	int number = 0;
	listAdapter adapter;
	PullToRefreshLayout refresh_view;
	PullableScrollView scrollview;
	View v_dot0,v_dot1,v_dot2,v_dot3,v_dot4;
	/**
	 * Filled by bannerAsync with one indicator view per banner, up to five, and stays null until
	 * the first successful banner reply.
	 */
	private List<View> dots; // 图片标题正文的那些点
	TextView loadmore;
	/**
	 * Binds every view, wires the adapters and click handlers, and starts no network work; all
	 * loading begins in onStart, which runs after this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.aquarium_activity);
		viewPager = (ViewPager) findViewById(R.id.vp);
		aquarium_list = (MyGridView)findViewById(R.id.aquarium_list);
		aquarium_back = (RelativeLayout)findViewById(R.id.aquarium_back);
		aquarium_buy = (RelativeLayout)findViewById(R.id.aquarium_buy);
		aquarium_keepsakes = (RelativeLayout)findViewById(R.id.aquarium_keepsakes);//纪念品
		aquarium_make = (RelativeLayout)findViewById(R.id.aquarium_make);//定制
		bt_science_more =(Button)findViewById(R.id.bt_science_more);
		science_img1 = (ImageView)findViewById(R.id.science_img1);
		science_img2 = (ImageView)findViewById(R.id.science_img2);
		science_img3 = (ImageView)findViewById(R.id.science_img3);
		tv_science1 = (TextView)findViewById(R.id.tv_science1);
		tv_science2 = (TextView)findViewById(R.id.tv_science2);
		tv_science3 = (TextView)findViewById(R.id.tv_science3);
		rl_img1 = (RelativeLayout)findViewById(R.id.rl_img1);
		rl_img2 = (RelativeLayout)findViewById(R.id.rl_img2);
		rl_img3 = (RelativeLayout)findViewById(R.id.rl_img3);
		et_comment = (EditText)findViewById(R.id.et_comment);
		add_comment = (Button)findViewById(R.id.add_comment);
		food_rating_bar = (RatingBar)findViewById(R.id.food_rating_bar);
		comment_num = (TextView)findViewById(R.id.comment_num);
		subscribe = (ImageView)findViewById(R.id.subscribe);
		aquarium_advert = (ImageView)findViewById(R.id.aquarium_advert);
		science_content= (LinearLayout)findViewById(R.id.science_content);
		refresh_view = (PullToRefreshLayout)findViewById(R.id. refresh_view);
		scrollview =  (PullableScrollView)findViewById(R.id.scrollview);
		loadmore = (TextView)findViewById(R.id.loadmore);
		v_dot0 = (View) findViewById(R.id.v_dot0);
		v_dot1 = (View) findViewById(R.id.v_dot1);
		v_dot2 = (View) findViewById(R.id.v_dot2);
		v_dot3 = (View) findViewById(R.id.v_dot3);
		v_dot4 = (View) findViewById(R.id.v_dot4);
		// Pull-to-refresh goes to MyListener, which repeats the onStart reload.
		refresh_view.setOnRefreshListener(new MyListener());
		adapter =new listAdapter(AquariumActivity.this);
		aquarium_list.setAdapter(adapter);
		imageViews = new ArrayList<ImageView>();
        myAdapter = new MyAdapter();
        // The adapter is set while imageViews is still empty; bannerAsync fills the list later and
        // calls notifyDataSetChanged.
        viewPager.setAdapter(myAdapter);// 设置填充ViewPager页面的适配器
        // 设置一个监听器，当ViewPager中的页面改变时调用
        viewPager.setOnPageChangeListener(new MyPageChangeListener());
		aquarium_back.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		finish();
        		
        	}
        });
		aquarium_buy.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(AquariumActivity.this, BuyTicketOnline.class);
        		startActivity(intent);
        		
        	}
        });
		//纪念品
		aquarium_keepsakes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AquariumActivity.this,KeepsakesActivity.class);
        		startActivity(intent);
			}
		});
		//定制
		aquarium_make.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AquariumActivity.this,PrivateOrdering.class);
        		startActivity(intent);
			}
		});
		bt_science_more.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(AquariumActivity.this, ScienceActivity.class);
        		startActivity(intent);
        		
        	}
        });
		add_comment.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// The cast drops any half star, so a rating of 3.5 is sent as 3; 0 means no star
        		// was chosen.
        		starLevel = (int) food_rating_bar.getRating();
        		contents = et_comment.getText().toString();
        		// The rating is checked before the text, so with both missing only the rating
        		// message appears and nothing is sent.
        		if(starLevel == 0){
        			Toast.makeText(AquariumActivity.this, "请选择评论星级", Toast.LENGTH_SHORT).show();
        		}else if(contents.equals("")){
        			Toast.makeText(AquariumActivity.this, "请填写评论", Toast.LENGTH_SHORT).show();
        		}else{
	            	addCommentAsync aca = new addCommentAsync();
	            	// Running the task on its own new pool lets it start at once instead of
	            	// queuing behind the other tasks on the default serial executor.
	            	aca.executeOnExecutor(Executors.newCachedThreadPool());
        		}
        	}
        });
		subscribe.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// The dialog is shown before the request, and subscribeAsync dismisses it in
        		// onPostExecute whatever the outcome.
        		startProgressDialog();
        		subscribeAsync sa = new subscribeAsync();
        		sa.executeOnExecutor(Executors.newCachedThreadPool());
        	}
        });
		// The advert opens a web screen with only the service extra; the activity id it shows was
		// stored by recommendAsync in AquariumData.detailed_activity_id.
		aquarium_advert.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(AquariumActivity.this, DetailedActivityWeb.class);
        		intent.putExtra("service", "aquarium");
        		startActivity(intent);
        	}
        });
		science_img1.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// Guards against taps before the articles load or when fewer than three came back;
        		// the second and third cards check for sizes 2 and 3 the same way.
        		if(science_lstImageItem.isEmpty()){
        			return;
        		}
        		// The article id goes through the static field AquariumData.science_id rather than
        		// the intent, so it must be set before startActivity.
        		AquariumData.science_id = (String) science_lstImageItem.get(0).get("Id");
        		Intent intent = new Intent(AquariumActivity.this, DetailedScience.class);
        		intent.putExtra("service", "aquarium");
        		startActivity(intent);
        	}
        });
		science_img2.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		if(science_lstImageItem.size() < 2){
        			return;
        		}
        		AquariumData.science_id = (String) science_lstImageItem.get(1).get("Id");
        		Intent intent = new Intent(AquariumActivity.this, DetailedScience.class);
        		intent.putExtra("service", "aquarium");
        		startActivity(intent);
        	}
        });
		science_img3.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		if(science_lstImageItem.size() < 3){
        			return;
        		}
        		AquariumData.science_id = (String) science_lstImageItem.get(2).get("Id");
        		Intent intent = new Intent(AquariumActivity.this, DetailedScience.class);
        		intent.putExtra("service", "aquarium");
        		startActivity(intent);
        	}
        });
		// 加载更多
		scrollview.setOnBorderListener(new OnBorderListener(){
            // Called when the scroll view reaches its bottom; it requests one more page only while
            // pages remain.
            @Override
            public void onBottom() {
            	if(TotalCount.equals("")){
            		return;
            	}
            	// Page count is the ceiling of count/10, matching the PageSize of 10 in
            	// commentAsync; for 23 comments i is 3 and j is 20/10+1 = 3, for 20 comments i is
            	// 0 and j is 2.
            	int count = Integer.parseInt(TotalCount);
            	int i = count%10;
            	int j = 0;
            	if(i>0){
            		j = (count-i)/10+1;
            	}else{
            		j = (count-i)/10;
            	}
            	// With page already at the last page, only the footer text changes and no request
            	// is made.
            	if(page>=j){
            		loadmore.setText("没有更多了...");
            	}else{
            		// The page number is raised before the task starts, because commentAsync reads
            		// page in doInBackground and appends that page to the existing list.
            		page++;
            		loadmore.setText("正在加载，请稍后...");
    				commentAsync ca = new commentAsync();
    				ca.executeOnExecutor(Executors.newCachedThreadPool());
            	}
            }
		});
	}
	/**
	 * Runs on first show and on every return to this screen, so content is reloaded each time; the
	 * banner task first fires after 1 s and then every 3 s.
	 */
	@Override
	public void onStart(){
		super.onStart();
		/**指定任务执行时间并循环执行**/
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// A new executor is made here each time because onStop shuts the previous one down and a
		// shut-down executor cannot be reused.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);
		
		// Each list is cleared before its task starts because onPostExecute appends; without this
		// a return to the screen would show every item twice.
		banner_lstImageItem.clear();
    	bannerAsync ba = new bannerAsync();
		ba.executeOnExecutor(Executors.newCachedThreadPool());
		
		science_lstImageItem.clear();
    	scienceAsync sa = new scienceAsync();
		sa.executeOnExecutor(Executors.newCachedThreadPool());
		
		// Comments restart at page 1 so the bottom-of-scroll paging counts from the first page
		// again.
		page = 1;
		comment_lstImageItem.clear();
		commentAsync ca = new commentAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool());
		
		recommendAsync ra = new recommendAsync();
		ra.executeOnExecutor(Executors.newCachedThreadPool());
	}
	@Override
	public void onStop(){
	   // Stops further ScrollTask runs while the screen is hidden; onStart builds a fresh
	   // scheduler next time.
	   scheduledExecutorService.shutdown();
	   super.onStop();
	}
	/**
	 * 轮播图片的广告适配器
	 * 
	 */
	private class MyAdapter extends PagerAdapter {
		/**
		 * The page count follows imageViews, so the pager only sees new banners after bannerAsync
		 * rebuilds that list and calls notifyDataSetChanged.
		 */
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			// Every banner page opens the same photo list screen with the "aquarium" service
			// extra, whichever image was tapped.
			imageViews.get(position).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(AquariumActivity.this, PhotoListActivity.class);
					intent.putExtra("service", "aquarium");
            		startActivity(intent);
				}
			});
			// The ImageView itself is the page key, which is why isViewFromObject compares by
			// identity.
			return imageViews.get(position);

		}

		/**
		 * Removes the view passed back as the key; the ImageView stays in imageViews and is added
		 * again when the page is rebuilt.
		 */
		@Override
		public void destroyItem(View container, int position, Object object)// 销毁view对象
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	/**
	 * 下拉刷新监听器
	 * 
	 * 
	 */
	public class MyListener implements OnRefreshListener {
		/**
		 * Repeats the onStart reload of banners, articles, comments and the activity picture, but
		 * leaves the banner scheduler alone.
		 */
		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			// 下拉刷新操作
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
			// The refresh header closes after a fixed 2 s with code 0, whether or not the four
			// fetches have finished.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pullToRefreshLayout.refreshFinish(0);
				}
			}, 2000);
		}
	}
	/**
	 *  当ViewPager中页面的状态发生改变时调用
	 * 
	 */
	private class MyPageChangeListener implements OnPageChangeListener {
		/**
		 * Index of the dot currently highlighted; it starts at 0 to match the first page shown.
		 */
		private int oldPosition = 0;

		public void onPageSelected(int position) {

			currentItem = position;
			// dots holds at most five views and may hold fewer than there are pages, so pages
			// without a dot leave the indicators unchanged.
			if(oldPosition < dots.size()){
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if(position < dots.size()){
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

	};
	/**
	 * 轮播图片切换任务
	 * 
	 * 
	 */
	private class ScrollTask implements Runnable {

		/**
		 * Runs on the scheduler thread, so it only picks the next index; the pager itself is moved
		 * on the main thread by the handler.
		 */
		public void run() {
			synchronized (viewPager) {
				if(imageViews.size() == 0){
					return;
				}
				// Wraps round the banner count, so with three images the order is 0, 1, 2, 0; the
				// empty check before it keeps the modulo from dividing by zero.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget(); // 向Handler发送消息
			}
		}

	}
	/**
	 * 更新图片的Handler，用于处理图片切换的消息
	 */
	private static Handler handler = new Handler() {
		// Messages carry no data; each one moves the pager to whatever currentItem holds when it
		// is handled.
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}

	};
	/**
	 * 顶部广告轮播
	 * 
	 */
	class bannerAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Fetches the banner list from the aquarium service base URL.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_aquarium_url)+"/api/HbcAds/GetAdsList";
            return Function.HttpGetFun(url,AquariumActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status="";
			String Info = "";
			String Obj = "";
			// An empty result means the request gave nothing back, and the generic network toast
			// from Function is shown instead of parsing.
			if(result.isEmpty())
			{
				Function.showToast(AquariumActivity.this);
			}
			else{
				// If the envelope fails to parse, Status stays empty and the else branch shows
				// Info, which is then also empty.
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Status.equals("1")){
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i = 0 ;i < jsonArray.length();i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							banner_map = new HashMap<String, Object>();
							banner_map.put("ImagePath", jsonObject.getString("Src"));
							banner_map.put("Title", jsonObject.getString("Title"));
							banner_lstImageItem.add(banner_map);  
						}
						// The ImageViews are rebuilt from the whole banner list, which onStart or
						// onRefresh cleared before this task began.
						imageViews.clear();
						for(int i = 0; i <banner_lstImageItem.size();i ++){
							ImageView iv = new ImageView(AquariumActivity.this);
							iv.setScaleType(ScaleType.CENTER_CROP);
							// The Src value is a path on the aquarium service, so it is prefixed
							// with the same base URL the request used.
							String path=getString(R.string.service_aquarium_url)+banner_lstImageItem.get(i).get("ImagePath");
							Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(iv);
							imageViews.add(iv);
						}
				        //设置小圆点
				        dots = new ArrayList<View>();
				        // Takes the first n dots for n banners and hides the rest; for example
				        // three banners keep dots 0 to 2 and set 3 and 4 to GONE. Counts above
				        // five match no branch and leave dots empty.
				        if(banner_lstImageItem.size()==0){
				        	v_dot0.setVisibility(View.GONE);
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
				        }else if(banner_lstImageItem.size()==1){
				        	dots.add(v_dot0);
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
				        }else if(banner_lstImageItem.size()==2){
				        	dots.add(v_dot0);
				        	dots.add(v_dot1);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
				        }else if(banner_lstImageItem.size()==3){
				        	dots.add(v_dot0);
				        	dots.add(v_dot1);
				        	dots.add(v_dot2);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
				        }else if(banner_lstImageItem.size()==4){
				        	dots.add(v_dot0);
				        	dots.add(v_dot1);
				        	dots.add(v_dot2);
				        	dots.add(v_dot3);
							v_dot4.setVisibility(View.GONE);
				        }else if(banner_lstImageItem.size()==5){
				        	dots.add(v_dot0);
				        	dots.add(v_dot1);
				        	dots.add(v_dot2);
				        	dots.add(v_dot3);
				        	dots.add(v_dot4);
				        }
						// Tells the pager to re-read getCount, which now follows the rebuilt
						// imageViews list.
						myAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(AquariumActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * 推荐科普文章
	 * 
	 */
	class scienceAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Fetches the recommended articles shown as the three cards.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_aquarium_url)+"/api/HbcArticle/GetIndexRecArticle";
            return Function.HttpGetFun(url,AquariumActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status="";
			String Info = "";
			String Obj = "";
			if(result.isEmpty())
			{
				Function.showToast(AquariumActivity.this);
			}
			else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Status.equals("1")){
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i = 0 ;i < jsonArray.length();i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							science_map = new HashMap<String, Object>();
							science_map.put("ImagePath", jsonObject.getString("ImagePath"));
							science_map.put("Id", jsonObject.getString("Id"));
							science_map.put("Title", jsonObject.getString("Title"));
							science_lstImageItem.add(science_map);  
						}
						// Only lists of zero to three articles have a branch; the first n cards
						// get an image and title and the remaining containers are made INVISIBLE,
						// so the row keeps its layout space.
						if(science_lstImageItem.size()==0){
							rl_img1.setVisibility(View.INVISIBLE);
							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
					    }else if(science_lstImageItem.size()==1){
					    	String path=getString(R.string.service_aquarium_url)+science_lstImageItem.get(0).get("ImagePath");
							Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02).into(science_img1);
							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
					    	tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
					    }else if(science_lstImageItem.size()==2){
					    	String path=getString(R.string.service_aquarium_url)+science_lstImageItem.get(0).get("ImagePath");
					    	Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02).into(science_img1);
					    	String path2=getString(R.string.service_aquarium_url)+science_lstImageItem.get(1).get("ImagePath");
					    	Glide.with(getApplicationContext()).load(path2).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02).into(science_img2);
							rl_img3.setVisibility(View.INVISIBLE);
					    	tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
					    	tv_science2.setText((CharSequence) science_lstImageItem.get(1).get("Title"));
					    }else if(science_lstImageItem.size()==3){
					    	String path=getString(R.string.service_aquarium_url)+science_lstImageItem.get(0).get("ImagePath");
					    	Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02).into(science_img1);
					    	String path2=getString(R.string.service_aquarium_url)+science_lstImageItem.get(1).get("ImagePath");
					    	Glide.with(getApplicationContext()).load(path2).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02).into(science_img2);
					    	String path3=getString(R.string.service_aquarium_url)+science_lstImageItem.get(2).get("ImagePath");
					    	Glide.with(getApplicationContext()).load(path3).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02).into(science_img3);
					    	tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
					    	tv_science2.setText((CharSequence) science_lstImageItem.get(1).get("Title"));
					    	tv_science3.setText((CharSequence) science_lstImageItem.get(2).get("Title"));
					    }
						// The content row takes the width of a science image (a third of the
						// screen) as its height; the answer may land before the first layout.
						int h=getResources().getDisplayMetrics().widthPixels/3;
				    	LayoutParams pp = science_content.getLayoutParams();
						science_content.getLayoutParams();
						pp.height=h;
						science_content.setLayoutParams(pp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(AquariumActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * 推荐活动
	 * 
	 */
	class recommendAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Fetches the recommended activity shown in the advert image.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_aquarium_url)+"/api/HbcArticle/GetIndexRecActivity";
            return Function.HttpGetFun(url,AquariumActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status="";
			String Info = "";
			String Obj = "";
			if(result.isEmpty())
			{
				Function.showToast(AquariumActivity.this);
			}
			else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Status.equals("1")){
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i = 0 ;i < jsonArray.length();i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Each item overwrites the stored id and the advert image, so the last
							// item in the array is the one shown and opened.
							AquariumData.detailed_activity_id = jsonObject.getString("Id").toString();
							String path=jsonObject.getString("ImagePath").toString();
							String ImagePath=getString(R.string.service_aquarium_url)+path;
			    			Glide.with(getApplicationContext()).load(ImagePath).placeholder(R.drawable.loadimage03).error(R.drawable.loadimage03).into(aquarium_advert);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(AquariumActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * 评论列表
	 * 
	 */
	class commentAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Fetches one page of comments for this screen's channel, using the current value of page.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url;
			String result="";
			// The request is a hand-built JSON string with ChannelId, PageIndex and PageSize 10;
			// the 10 must match the divisor used in onBottom.
			String parameter="{\"ChannelId\":\"" + getString(R.string.channelId1);
			parameter+="\",\"PageIndex\":\"" + page;
			parameter+="\",\"PageSize\":\""+"10";
			parameter+="\"}";
			String encode_parameter;
			try {
				// The JSON is encrypted by Function and passed as the value query parameter; any
				// exception leaves result empty, and onPostExecute reports that as a failed load.
				encode_parameter = Function.encrypt(parameter);
				url = getString(R.string.service_url)+"api/Comment/GetFormatPageList"+"?value="+encode_parameter;
	            result = Function.HttpGetFun(url,AquariumActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status="";
			String Info = "";
			String Obj = "";
			// Cleared before parsing, so onBottom ignores scrolls until a reply with a count has
			// arrived.
			TotalCount="";
			if(result.isEmpty())
			{
				Function.showToast(AquariumActivity.this);
			}
			else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// Ten or fewer comments fit on the first page, so the footer says there is
					// nothing more before any scroll.
					if(Integer.parseInt(TotalCount)<=10){
						loadmore.setText("没有更多了...");
	            	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Status.equals("1")){
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i = 0 ;i < jsonArray.length();i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							comment_map = new HashMap<String, Object>();
							comment_map.put("UName", jsonObject.getString("UName"));
							comment_map.put("UPhoto", jsonObject.getString("UPhoto"));
							comment_map.put("StarLevel", jsonObject.getString("StarLevel"));
							comment_map.put("Contents", jsonObject.getString("Contents"));
							comment_map.put("CreateTime", jsonObject.getString("CreateTime"));
							// Rows are appended, so successive pages build up one list; callers
							// clear it when starting again from page 1.
							comment_lstImageItem.add(comment_map);  
						}
						comment_num.setText(TotalCount);
						adapter.notifyDataSetChanged();
						// Closes any progress dialog still showing; when none is showing, this
						// does nothing.
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(AquariumActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 *订阅
	 * 
	 */
	class subscribeAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Subscribes the signed-in user to this screen's channel.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url)+"api/Subscription/AddSubscription";
			String result="";
			// The payload carries the user id and token held in the static UserData fields,
			// encrypted and wrapped as JsonValue in the POST body.
			String parameter="{\"UserId\":\"" + UserData.id;
			parameter+="\",\"ChannelId\":\"" + getString(R.string.channelId1);
			parameter+="\",\"HbToken\":\"" + UserData.hbToken;
			parameter+="\"}";
			String encode_parameter;
			try {
				encode_parameter = Function.encrypt(parameter);
				String post="{\"JsonValue\":\""+encode_parameter+"\"}";
	            result = Function.postBody(url,post,AquariumActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog opened by the subscribe click is dismissed first, so it closes on
			// success, server error and network failure alike.
			stopProgressDialog();
			if(result.isEmpty())
			{
				Function.showToast(AquariumActivity.this);
			}
			else{
				String status="";
				String Info="";
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				if(status.equals("1")){
					Toast.makeText(AquariumActivity.this, "订阅成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(AquariumActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}	
	/**
	 * 提交评论
	 * 
	 */
	class addCommentAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Posts the validated rating and text as a new comment under the signed-in user's name and
		 * photo.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url)+"api/Comment/AddComment";
			String result="";
			// 评论内容需转义，避免破坏JSON结构
			String quotedContents = JSONObject.quote(contents);
			// UserData fields go into the JSON without escaping; only the comment text, quoted
			// above, is escaped.
			String parameter="{\"UserId\":\"" + UserData.id;
			parameter+="\",\"StarLevel\":\"" + starLevel;
			// JSONObject.quote returns the text escaped and wrapped in quotes, and substring
			// removes those outer quotes; for He said "hi" this inserts He said \"hi\".
			parameter+="\",\"Contents\":\"" + quotedContents.substring(1, quotedContents.length() - 1);
			parameter+="\",\"ChannelId\":\"" + getString(R.string.channelId1);
			parameter+="\",\"HbToken\":\"" + UserData.hbToken;
			parameter+="\",\"UName\":\"" + UserData.name;
			parameter+="\",\"UPhoto\":\"" + UserData.headPhoto;
			parameter+="\"}";
			String encode_parameter;
			try {
				encode_parameter = Function.encrypt(parameter);
				String post="{\"JsonValue\":\""+encode_parameter+"\"}";
	            result = Function.postBody(url,post,AquariumActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			if(result.isEmpty())
			{
				Function.showToast(AquariumActivity.this);
			}
			else{
				String status="";
				String Info="";
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				// On success the input is cleared and the comment list restarts from page 1, so
				// the new comment appears in a fresh first page.
				if(status.equals("1")){
					Toast.makeText(AquariumActivity.this, Info, Toast.LENGTH_SHORT).show();
					et_comment.setText("");
					page = 1;
					comment_lstImageItem.clear();
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool());
				}else{
					Toast.makeText(AquariumActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	//评论列表适配器
    class listAdapter extends BaseAdapter{
		/**
		 * Holds the context passed in; the inflater below comes from the enclosing activity.
		 */
		private Context context;
		private LayoutInflater inflater;
		//读取布局
        public listAdapter(Context context){
        	this.context=context;
        	inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		@Override
		public int getCount() {
			// One row per comment currently held, including all pages appended so far.
			return comment_lstImageItem.size();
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
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			ViewHolder vh;
			if(convertView==null){  
                vh = new ViewHolder();               
                convertView=inflater.inflate(R.layout.aquarium_list_item,null);
                vh.comment_name=(TextView)convertView.findViewById(R.id.comment_name);
                vh.comment_time=(TextView)convertView.findViewById(R.id.comment_time);
                vh.comment_content=(TextView)convertView.findViewById(R.id.comment_content);
                vh.comment_head=(NewCircleImageView)convertView.findViewById(R.id.comment_head);
                vh.food_rating_bar = (RatingBar)convertView.findViewById(R.id.food_rating_bar);
                convertView.setTag(vh);  
            }else{  
                vh=(ViewHolder)convertView.getTag();  
            }
			// All fields were stored as strings; StarLevel is parsed back to a number for the
			// rating bar.
			String UPhoto=(String) comment_lstImageItem.get(position).get("UPhoto");
			String UName=(String) comment_lstImageItem.get(position).get("UName");
			String StarLevel=(String) comment_lstImageItem.get(position).get("StarLevel");
			String Contents=(String) comment_lstImageItem.get(position).get("Contents");
			String CreateTime=(String) comment_lstImageItem.get(position).get("CreateTime");
			// UPhoto is a path relative to service_url, the base the comment requests use, not the
			// aquarium base used for banners and articles.
			String path=getString(R.string.service_url)+UPhoto;
    		Glide.with(getApplicationContext()).load(path).into(vh.comment_head);
			vh.comment_name.setText(UName);
			vh.comment_time.setText(CreateTime);
			vh.comment_content.setText(Contents);
            vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));
			return convertView;
		}
		/**
		 * Caches the row's child views so a recycled row is rebound without looking them up again.
		 */
		class ViewHolder{
			TextView comment_name,comment_time,comment_content;
			NewCircleImageView comment_head;
			RatingBar food_rating_bar;
		}
    }
    //启动dialog
  	private void startProgressDialog(){
  		// Builds the dialog only when none exists and otherwise shows the existing one again.
  		if (progressDialog == null){
  			progressDialog = CustomProgressDialog.createDialog(this);
  			progressDialog.setMessage("努力加载中...");
  		}
  		progressDialog.show();
  	}
  	//停止dialog  
  	private void stopProgressDialog(){
  		// Drops the reference after dismissing, so the next start builds a new dialog and a second
  		// stop does nothing.
  		if (progressDialog != null){
  			progressDialog.dismiss();
  			progressDialog = null;
  		}
  	}
}
