/*
 * Shows a promotions screen: an auto-advancing banner pager with up to five indicator dots, above
 * a grid of discount entries that loads ten items per page when the scroll view reaches its
 * bottom. onStart resets both lists and starts two AsyncTasks, one fetching banners and one
 * fetching the first grid page. Their onPostExecute methods fill the shared lists and notify the
 * matching adapters. A scheduled task advances currentItem every three seconds and posts to a
 * static Handler that moves the pager, while the page-change listener keeps currentItem and the
 * dots in step with manual swipes. Tapping a banner or a grid item stores its Id in AquariumData
 * and opens DetailedActivityWeb.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.refresh.PullableScrollView;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountActivity extends Activity {

	/**
	 * Static so the static handler below can move the pager; ScrollTask also locks on this object.
	 */
	private static ViewPager viewPager;
	/**
	 * Index of the banner page to show next. ScrollTask and onPageSelected write it, and handler
	 * reads it.
	 */
	private static int currentItem = 0;
	
	RelativeLayout discount_back;
	private List<View> dots;
	View v_dot0,v_dot1,v_dot2,v_dot3,v_dot4;
	MyGridView discount_list;
	TextView loadmore;
	PullableScrollView scrollview;
	listAdapter adapter;
	
	/**
	 * Total item count from the last list response, kept as text. It is empty until the first
	 * response arrives, and while it is empty onBottom does nothing.
	 */
	String TotalCount = "";
	/**
	 * One-based index of the last requested page, sent as pageIndex.
	 */
	int page = 1;
	/**
	 * True while a list request is in flight, so onBottom will not start a second one;
	 * discountListAsync.onPostExecute clears it.
	 */
	boolean loading = false;

    HashMap<String, Object> banner_map;
    HashMap<String, Object> discount_map;
    /**
     * Parsed banner entries holding ImagePath, Id and Title. Index i matches imageViews index i
     * and pager position i.
     */
    ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();
    /**
     * Grid entries accumulated across pages. Each new page is appended, and only onStart clears
     * the list.
     */
    ArrayList<HashMap<String, Object>> discount_lstImageItem = new ArrayList<HashMap<String, Object>>();
    List<ImageView> imageViews;
    MyAdapter myAdapter;
	
	/**
	 * A new executor is made in each onStart and shut down in onStop, because a shut-down executor
	 * cannot take new tasks.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	
	private CustomProgressDialog progressDialog = null;
	
	int number = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.discount_activity);
		
		discount_back = (RelativeLayout)findViewById(R.id.discount_back);
		viewPager = (ViewPager) findViewById(R.id.vp);
		discount_list = (MyGridView)findViewById(R.id.discount_list);
		loadmore = (TextView)findViewById(R.id.loadmore);
		scrollview = (PullableScrollView)findViewById(R.id.scrollview);
		v_dot0 = (View) findViewById(R.id.v_dot0);
		v_dot1 = (View) findViewById(R.id.v_dot1);
		v_dot2 = (View) findViewById(R.id.v_dot2);
		v_dot3 = (View) findViewById(R.id.v_dot3);
		v_dot4 = (View) findViewById(R.id.v_dot4);
		
		adapter = new listAdapter(this);				
		discount_list.setAdapter(adapter);
		
		imageViews = new ArrayList<ImageView>();
		myAdapter = new MyAdapter();
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		viewPager.setAdapter(myAdapter);
		
		discount_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		discount_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// The position indexes discount_lstImageItem directly, because getItem returns
				// null. The Id reaches the next screen through AquariumData rather than as an
				// intent extra.
				AquariumData.detailed_activity_id = (String) discount_lstImageItem.get(arg2).get("Id");
				Intent intent = new Intent(DiscountActivity.this, DetailedActivityWeb.class);
				intent.putExtra("service", "discount");
				startActivity(intent);
			}
		});
		
		//scrollview滚动至底部
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			@Override
			public void onBottom() {
				if (TotalCount.isEmpty() || loading) {
					return;
				}
				// The page count is the ceiling of count/10. For 23 items, 23 % 10 = 3 and (23 -
				// 3) / 10 = 2, so pageNumver becomes 3. For 20 items the remainder is 0, so it
				// stays 2.
				int count = Integer.parseInt(TotalCount);
				int pageNumver = 0;
				int pageNumver01 = count % 10;
				int pageNumver02 = (count-pageNumver01)/10;
				if(pageNumver01 > 0){
					pageNumver = pageNumver02 + 1;
				} else {
					pageNumver = pageNumver02;
				}
				if (page == pageNumver) {// 最后一页
					loadmore.setText("没有更多了...");
				} else {
					// page is advanced before the request starts, so doInBackground sends the new
					// index. Setting loading blocks further bottom events until onPostExecute.
					page = page + 1;
					loading = true;
					loadmore.setText("正在加载，请稍后...");
					discountListAsync da = new discountListAsync();
					da.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}
	
    @Override
    public void onStart(){
        super.onStart();
        
		// First fires after one second, then every three seconds until onStop shuts the executor
		// down.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,TimeUnit.SECONDS);
		
		// Only discountListAsync.onPostExecute dismisses this dialog, so it stays up until the
		// first grid page answers, whatever the banner request does.
		startProgressDialog();
		
	    ///////////////////////////////////////////////////////////////轮播图列表///////////////////////////////////////////////////////////////
		banner_lstImageItem.clear();
		// Both banner lists are emptied and the pager is told, so coming back after onStop does
		// not append a second copy of the banners.
		imageViews.clear();
		myAdapter.notifyDataSetChanged();
	    bannerAsync ba = new bannerAsync();
	    ba.executeOnExecutor(Executors.newCachedThreadPool());
	    ///////////////////////////////////////////////////////////////	    
		
	    ///////////////////////////////////////////////////////////////列表///////////////////////////////////////////////////////////////
	    page = 1;
	    discount_lstImageItem.clear();
	    adapter.notifyDataSetChanged();
	    loading = true;
	    discountListAsync da = new discountListAsync();
	    da.executeOnExecutor(Executors.newCachedThreadPool());
	    ///////////////////////////////////////////////////////////////
	    
	}
	
	@Override
	public void onStop() {
		// 当Activity不可见的时候停止切换
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	
	/**
	 * 轮播图切换任务
	 */
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			// Locks on the shared pager object around the read and write of currentItem.
			synchronized (viewPager) {
				// 轮播图未加载时跳过本次切换
				if (imageViews.size() == 0) {
					return;
				}
				// Wraps around: with three banners, currentItem runs 0, 1, 2, 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// The scheduler thread only posts a message. handleMessage then moves the pager,
				// so the view is not touched on the scheduler thread.
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}
	
	}
	
	/**
	 * Messages carry no data; each one just shows whatever page currentItem holds at that moment.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		@Override
		public void onPageSelected(int position) {
			// Lets auto-advance continue from a page the user swiped to.
			currentItem = position;
			// dots is only filled in when the banner request succeeds. It has one view per banner,
			// for up to five banners, and is indexed by page position; later pages have none.
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Stays zero until the banner task fills imageViews and notifies, so the pager starts
			// empty.
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(imageViews.get(position));
			// position is final and captured, so each banner opens the entry at the same index of
			// banner_lstImageItem.
			imageViews.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					AquariumData.detailed_activity_id = (String) banner_lstImageItem.get(position).get("Id");
					Intent intent = new Intent(DiscountActivity.this, DetailedActivityWeb.class);
					intent.putExtra("service", "discount");
					startActivity(intent);
				}
			});
			return imageViews.get(position);
		}
	}
	
	/**
	 * Creates the dialog lazily and reuses it until stopProgressDialog clears it.
	 */
	private void startProgressDialog(){
        if (progressDialog == null){
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }
	
    private void stopProgressDialog(){
        if (progressDialog != null){
            progressDialog.dismiss();
            // Nulling the field makes the next startProgressDialog build a new dialog.
            progressDialog = null;
        }
    }

    ///////////////////////////////////////////////////////////////轮播图///////////////////////////////////////////////////////////////
	class bannerAsync extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread. AsyncTask hands the returned string to onPostExecute on the
			// UI thread.
			String path = getString(R.string.service_platform_url)+"/api/HbcArticle/GetPromotionsActivity";
			String result = Function.HttpGetFun(path,DiscountActivity.this);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			String Status = "";
			String Info = "";
			String Obj = "";
			
			// An empty result gets a generic toast from Function.showToast, and nothing else
			// changes.
			if(result.isEmpty()){
				Function.showToast(DiscountActivity.this);
			} else {
				// If parsing fails, Status stays empty, so the else branch below shows a toast
				// with whatever Info was read before the failure.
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
						for (int i = 0; i < jsonArray.length(); i++) {
						    JSONObject jsonObject = jsonArray.getJSONObject(i); 
						    banner_map = new HashMap<String,Object>();
					        banner_map.put("ImagePath", jsonObject.getString("ImagePath"));
					        banner_map.put("Id", jsonObject.getString("Id"));
					        banner_map.put("Title", jsonObject.getString("Title"));
					        banner_lstImageItem.add(banner_map);
						}
						
						// 将图片装载到数组中
						for (int i = 0; i < banner_lstImageItem.size(); i++){
							ImageView iv = new ImageView(DiscountActivity.this); //这里要设置成ImageView
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							
							//定义图片地址
							String imagePath = getString(R.string.service_platform_url)+(String) banner_lstImageItem.get(i).get("ImagePath");
							Glide.with(getApplicationContext())
							.load(imagePath)
							.placeholder(R.drawable.loadimage01)//占位图
							.error(R.drawable.loadimage01)//加载失败图
							.into(iv);

							imageViews.add(iv);
						}
						////////////////////////////////////dot////////////////////////////////////
						dots = new ArrayList<View>();
						
                        // Keeps the first n dot views for n banners and hides the rest. With more
                        // than five banners no branch matches, so dots stays empty and all five
                        // dot views keep their layout visibility.
                        if(banner_lstImageItem.size() == 0){
							v_dot0.setVisibility(View.GONE);
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if(banner_lstImageItem.size() == 1){
							dots.add(v_dot0);
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if(banner_lstImageItem.size() == 2){
							dots.add(v_dot0);
							dots.add(v_dot1);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if(banner_lstImageItem.size() == 3){
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if(banner_lstImageItem.size() == 4){
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							dots.add(v_dot3);
							v_dot4.setVisibility(View.GONE);
						} else if(banner_lstImageItem.size() == 5){
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							dots.add(v_dot3);
							dots.add(v_dot4);
						}
						
						// The pager is refreshed only after imageViews and dots are both filled
						// in, so onPageSelected finds a dot for each of the first five pages.
						myAdapter.notifyDataSetChanged();	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(DiscountActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}	
		}
	}   
    
    ///////////////////////////////////////////////////////////////列表///////////////////////////////////////////////////////////////
	class discountListAsync extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			String result = "";
			// Builds the request body by hand. For page 2 it is {"pageIndex":"2","pageSize":"10"},
			// and Function.encrypt turns it into the value query parameter.
			String parameter = "{\"pageIndex\":" + "\"" + page;
					parameter = parameter + "\",\"pageSize\":" + "\""+ "10";
					parameter = parameter + "\"" + "}";
				
				try {
					String encode_parameter = Function.encrypt(parameter);
					String path = getString(R.string.service_platform_url)+"/api/HbcArticle/GetPromotionsPageList?value="+encode_parameter;
					result = Function.HttpGetFun(path,DiscountActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}   
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// loading is cleared first, whatever the outcome, so a later bottom event can retry.
			loading = false;
			stopProgressDialog();
			
			String Status = "";
			String Info = "";
			String Obj = "";
			
			if(result.isEmpty()){
				Function.showToast(DiscountActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					
					// Stored for onBottom's page count. At ten or fewer items there is only one
					// page, so the footer says there is no more.
					TotalCount = jsonObject.getString("TotalCount");
					
					int tc = Integer.parseInt(TotalCount);
					if(tc <= 10){
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
					
				if(Status.equals("1")){
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
						    JSONObject jsonObject = jsonArray.getJSONObject(i); 
						    discount_map = new HashMap<String,Object>();
						    discount_map.put("Id", jsonObject.getString("Id"));
						    discount_map.put("Title", jsonObject.getString("Title"));
						    discount_map.put("Author", jsonObject.getString("Author"));
						    discount_map.put("Source", jsonObject.getString("Source"));
						    discount_map.put("ImagePath", jsonObject.getString("ImagePath"));
						    discount_map.put("Tag", jsonObject.getString("Tag"));
						    // Rows are appended, not replaced, so page n adds its rows after those
						    // of pages 1 to n-1.
						    discount_lstImageItem.add(discount_map);
						}
						
						adapter.notifyDataSetChanged();				
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(DiscountActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}	
		}
	}
    
	//适配器
	class listAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
	    public listAdapter(Context context){
	        this.context = context;
	        // Uses the activity's getSystemService, not the passed context; when built in
	        // onCreate, both are this activity.
	        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder vh;
	        // View-holder pattern: a newly inflated cell keeps its child lookups in its tag, and a
	        // recycled cell reuses them.
	        if(convertView == null){
	            vh = new ViewHolder();
	            convertView = inflater.inflate(R.layout.discount_item, null);
	            vh.discount_list_img = (ImageView) convertView.findViewById(R.id.discount_list_img);
	            vh.discount_list_name = (TextView) convertView.findViewById(R.id.discount_list_name);
	            vh.discount_list_content = (TextView) convertView.findViewById(R.id.discount_list_content);
	            vh.discount_list_time = (TextView) convertView.findViewById(R.id.discount_list_time);
	            convertView.setTag(vh);
	        } else {
	            vh = (ViewHolder) convertView.getTag();
	        }
	        
	        String s = (String) discount_lstImageItem.get(position).get("Id");
	        String Title = (String) discount_lstImageItem.get(position).get("Title");
	        String ImagePath = (String) discount_lstImageItem.get(position).get("ImagePath");
	        String Tag = (String) discount_lstImageItem.get(position).get("Tag");
	        String Author = (String) discount_lstImageItem.get(position).get("Author");
	        String Source = (String) discount_lstImageItem.get(position).get("Source");
	        
	        // An empty ImagePath skips the Glide load and leaves the cell's image view as it is.
	        if(!ImagePath.isEmpty()){
		        String path = getString(R.string.service_platform_url)+ImagePath;
				Glide.with(getApplicationContext())
				.load(path)
				.placeholder(R.drawable.loadimage01)//占位图
				.error(R.drawable.loadimage01)//加载失败图
				.into(vh.discount_list_img);	        	
	        }
			
			// The content line shows Tag, and the time line joins Source and Author around a
			// separator.
			vh.discount_list_name.setText(Title);
			vh.discount_list_content.setText(Tag);
			vh.discount_list_time.setText(Source+" 至 "+Author);
	        return convertView;
	    }
	
	    class ViewHolder {
	    	ImageView discount_list_img;
	    	TextView discount_list_name;
	    	TextView discount_list_content;
	    	TextView discount_list_time;
	    }
	    
		@Override
		public int getCount() {
			// The row count comes straight from the shared list, so calling notifyDataSetChanged
			// after appending shows the new rows.
			return discount_lstImageItem.size();
		}
	
		@Override
		public Object getItem(int arg0) {
			return null;
		}
	
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}
	
	
}
