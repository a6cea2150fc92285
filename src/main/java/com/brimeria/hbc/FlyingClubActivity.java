/*
 * Loads four independent server feeds into one screen (a banner carousel, up to three recommended
 * articles, a paged comment list and one promotional image) and lets the user post a rated comment
 * or subscribe. onStart and the pull-to-refresh listener both clear the shared lists and launch
 * the same four AsyncTasks. Each task fetches on a background thread and fills lists and views in
 * onPostExecute on the UI thread. The carousel advances every three seconds through a scheduled
 * task that only updates currentItem and posts to a handler, so the pager itself is moved on the
 * UI thread. Comment paging shares page and TotalCount between the scroll-bottom listener and
 * commentAsync, and posting a comment resets to page 1 and reloads.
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

public class FlyingClubActivity extends Activity {

	/**
	 * Grid adapter for comments; it has no list of its own and reads comment_lstImageItem
	 * directly, so it must be notified after that list changes.
	 */
	listAdapter adapter;

	/**
	 * Kept static because the static handler below refers to it, and a static field initializer
	 * cannot reach an instance field.
	 */
	private static ViewPager viewPager;
	/**
	 * Indicator views for the banners currently loaded, rebuilt by bannerAsync; it stays null
	 * until the first successful banner reply, and it holds one view per banner only for one to
	 * five banners.
	 */
	private List<View> dots;
	/**
	 * Shared carousel position: ScrollTask writes it on the scheduler thread, onPageSelected
	 * writes it on swipes, and the handler reads it to move the pager.
	 */
	private static int currentItem = 0;
	/**
	 * One ImageView per banner, rebuilt by bannerAsync; MyAdapter's page count and ScrollTask's
	 * wrap-around both come from its size.
	 */
	List<ImageView> imageViews;// 滑动的图片集合
	MyAdapter myAdapter;

	View v_dot0, v_dot1, v_dot2, v_dot3, v_dot4;

	ImageView science_img1, science_img2, science_img3;
	TextView tv_science1, tv_science2, tv_science3, comment_num;
	Button bt_science_more, add_comment;
	ImageView subscribe, aquarium_advert;
	RelativeLayout flyingclub_back, rl_img1, rl_img2, rl_img3,
			flyingclub_helicopter, flyingclub_boeing;
	EditText et_comment;
	RatingBar food_rating_bar;
	MyGridView aquarium_list;

	LinearLayout science_content;

	/**
	 * Scratch reference for the banner being parsed; the list below keeps the parsed banners under
	 * the keys ImagePath and Title.
	 */
	HashMap<String, Object> banner_map;
	ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();

	/**
	 * Parsed articles under the keys ImagePath, Id and Title; entries 0, 1 and 2 feed
	 * science_img1, science_img2 and science_img3 in that order.
	 */
	HashMap<String, Object> science_map;
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();

	/**
	 * Comments accumulate across pages here, and the list is cleared wherever page is reset to 1
	 * so a fresh first page is not appended after old ones.
	 */
	HashMap<String, Object> comment_map;
	ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<HashMap<String, Object>>();

	PullToRefreshLayout refresh_view;
	PullableScrollView scrollview;
	TextView loadmore;

	/**
	 * Created lazily by startProgressDialog and set back to null on dismiss.
	 */
	private CustomProgressDialog progressDialog = null;

	/**
	 * Server's total comment count as text; while empty, onBottom does nothing, so paging waits
	 * for a parsed reply.
	 */
	String TotalCount = "";
	/**
	 * One-based page index sent as PageIndex with a page size of 10.
	 */
	int page = 1;

	/**
	 * starLevel and contents are captured on the UI thread in the submit click handler and read
	 * later by addCommentAsync on its background thread.
	 */
	int starLevel = 0;
	String contents = "";

	int number = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.flying_club_activity);

		viewPager = (ViewPager) findViewById(R.id.vp);
		aquarium_list = (MyGridView) findViewById(R.id.aquarium_list);
		flyingclub_back = (RelativeLayout) findViewById(R.id.flyingclub_back);

		bt_science_more = (Button) findViewById(R.id.bt_science_more);
		science_img1 = (ImageView) findViewById(R.id.science_img1);
		science_img2 = (ImageView) findViewById(R.id.science_img2);
		science_img3 = (ImageView) findViewById(R.id.science_img3);

		tv_science1 = (TextView) findViewById(R.id.tv_science1);
		tv_science2 = (TextView) findViewById(R.id.tv_science2);
		tv_science3 = (TextView) findViewById(R.id.tv_science3);

		rl_img1 = (RelativeLayout) findViewById(R.id.rl_img1);
		rl_img2 = (RelativeLayout) findViewById(R.id.rl_img2);
		rl_img3 = (RelativeLayout) findViewById(R.id.rl_img3);

		et_comment = (EditText) findViewById(R.id.et_comment);
		add_comment = (Button) findViewById(R.id.add_comment);
		food_rating_bar = (RatingBar) findViewById(R.id.food_rating_bar);
		comment_num = (TextView) findViewById(R.id.comment_num);

		subscribe = (ImageView) findViewById(R.id.subscribe);
		aquarium_advert = (ImageView) findViewById(R.id.aquarium_advert);

		flyingclub_helicopter = (RelativeLayout) findViewById(R.id.flyingclub_helicopter);
		flyingclub_boeing = (RelativeLayout) findViewById(R.id.flyingclub_boeing);

		science_content = (LinearLayout) findViewById(R.id.science_content);

		refresh_view = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		loadmore = (TextView) findViewById(R.id.loadmore);

		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);
		v_dot3 = findViewById(R.id.v_dot3);
		v_dot4 = findViewById(R.id.v_dot4);

		refresh_view.setOnRefreshListener(new MyListener());
		
		// Starts empty; rows appear when commentAsync fills the shared list and calls
		// notifyDataSetChanged.
		adapter = new listAdapter(this);
		aquarium_list.setAdapter(adapter);

		// Must exist before the pager adapter is attached, because MyAdapter.getCount reads its
		// size.
		imageViews = new ArrayList<ImageView>();
		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		// 返回
		flyingclub_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_science_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlyingClubActivity.this,
						FlyingClubScience.class);
				startActivity(intent);
			}
		});

		// 提交评论
		add_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getRating returns a float and intValue truncates it, so 3.5 stars is sent as 3
				// and any rating under one star becomes 0 and is rejected below.
				starLevel = Double.valueOf(food_rating_bar.getRating())
						.intValue();
				contents = et_comment.getText().toString();
				if (starLevel == 0) {
					Toast.makeText(FlyingClubActivity.this, "请选择评论星级",
							Toast.LENGTH_SHORT).show();
				} else if (contents.equals("")) {
					Toast.makeText(FlyingClubActivity.this, "请填写评论",
							Toast.LENGTH_SHORT).show();
				} else {
					// Each launch creates its own cached pool, so this request runs on its own
					// thread instead of queueing behind the screen's other tasks.
					addCommentAsync aca = new addCommentAsync();
					aca.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[] {});
				}
			}
		});

		// 订阅
		subscribe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog shown here is dismissed in subscribeAsync.onPostExecute on both the
				// success and the failure path.
				startProgressDialog();
				subscribeAsync sa = new subscribeAsync();
				sa.executeOnExecutor(Executors.newCachedThreadPool(),
						new String[] {});
			}
		});

		// 驾驶直升飞机优惠券查看
		flyingclub_helicopter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlyingClubActivity.this,
						FlyingClubTicket1.class);
				startActivity(intent);
			}
		});

		// 驾驶波音飞机优惠劵查看
		flyingclub_boeing.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlyingClubActivity.this,
						FlyingClubTicket2.class);
				startActivity(intent);
			}
		});

		// 推荐活动
		aquarium_advert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlyingClubActivity.this,
						DetailedActivityWeb.class);
				intent.putExtra("service", "flyingclub");
				startActivity(intent);
			}
		});

		science_img1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is ignored until the article feed has returned at least one entry; the
				// chosen Id travels through the static AquariumData.science_id rather than the
				// intent.
				if (science_lstImageItem.size() < 1) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(0)
						.get("Id");
				Intent intent = new Intent(FlyingClubActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "flyingclub");
				startActivity(intent);
			}
		});

		science_img2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard for the second slot, which needs at least two loaded articles.
				if (science_lstImageItem.size() < 2) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(1)
						.get("Id");
				Intent intent = new Intent(FlyingClubActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "flyingclub");
				startActivity(intent);
			}
		});

		science_img3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard for the third slot, which needs three loaded articles.
				if (science_lstImageItem.size() < 3) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(2)
						.get("Id");
				Intent intent = new Intent(FlyingClubActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "flyingclub");
				startActivity(intent);
			}
		});

		// Scrolling to the bottom loads the next page of comments, or shows that none remain.
		scrollview.setOnBorderListener(new OnBorderListener() {
			@Override
			public void onBottom() {
				// 评论总数尚未获取时不处理
				if (TotalCount.isEmpty()) {
					return;
				}
				// Page count is a ceiling division by the page size 10: for 23 comments i is 3 and
				// j is 2, which then becomes 3 pages; for 20, i is 0 and j stays 2; for 0, j is 0
				// and paging stops at once.
				int count = Integer.parseInt(TotalCount);
				int i = count % 10;
				int j = (count - i) / 10;
				if (i > 0) {
					j = j + 1;
				}

				// Reaching the bottom while already on the last page only updates the footer text.
				if (page >= j) {
					loadmore.setText("没有更多了...");
				} else {
					// page is raised before the task starts because commentAsync reads it on its
					// thread to build PageIndex; the new rows are appended to the rows already
					// shown.
					page = page + 1;
					loadmore.setText("正在加载，请稍后...");
					// 评论
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[] {});
				}
			}
		});
	}

	// 下拉刷新的监听
	public class MyListener implements OnRefreshListener {
		/**
		 * Re-runs the same four loads as onStart; banner and science lists are cleared first
		 * because their tasks append to them, and page goes back to 1 together with clearing the
		 * comment list.
		 */
		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			// 横幅
			banner_lstImageItem.clear();
			bannerAsync ba = new bannerAsync();
			ba.executeOnExecutor(Executors.newCachedThreadPool(),
					new String[] {});

			// 科普
			science_lstImageItem.clear();
			scienceAsync sa = new scienceAsync();
			sa.executeOnExecutor(Executors.newCachedThreadPool(),
					new String[] {});

			// 评论
			page = 1;
			comment_lstImageItem.clear();
			commentAsync ca = new commentAsync();
			ca.executeOnExecutor(Executors.newCachedThreadPool(),
					new String[] {});

			// 活动
			recommendAsync ra = new recommendAsync();
			ra.executeOnExecutor(Executors.newCachedThreadPool(),
					new String[] {});

			// 下拉刷新操作
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.refreshFinish(0);
				}
			}, 2000);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new scheduler is created on each start because onStop shuts the previous one down; the
		// first step comes after one second and then one every three seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);

		// 横幅
		banner_lstImageItem.clear();
		bannerAsync ba = new bannerAsync();
		ba.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});

		// 科普
		science_lstImageItem.clear();
		scienceAsync sa = new scienceAsync();
		sa.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});

		// 评论
		page = 1;
		comment_lstImageItem.clear();
		commentAsync ca = new commentAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});

		// 活动
		recommendAsync ra = new recommendAsync();
		ra.executeOnExecutor(Executors.newCachedThreadPool(), new String[] {});
	}

	@Override
	public void onStop() {
		// Shutting down stops further ScrollTask runs while the screen is not visible; onStart
		// creates a replacement.
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	/**
	 * Keeps the indicator dots and the shared currentItem in step with the page the user actually
	 * sees.
	 */
	private class MyPageChangeListener implements OnPageChangeListener {

		private int oldPosition = 0;

		/**
		 * This method will be invoked when a new page becomes selected.
		 */
		@Override
		public void onPageSelected(int position) {
			// Storing the swiped position lets the next automatic step continue from the visible
			// page instead of jumping back.
			currentItem = position;
			// Both index checks matter because dots can be shorter than the page count: with six
			// or more banners dots is empty and no dot changes.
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

	/**
	 * The pages are the prebuilt ImageViews in imageViews; this adapter only attaches and detaches
	 * them through the View-container overloads.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * 初始化item布局
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			// Every banner opens the same photo list screen, whichever page is tapped.
			imageViews.get(position).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FlyingClubActivity.this,
							PhotoListActivity.class);
					intent.putExtra("service", "flyingclub");
					startActivity(intent);
				}
			});
			return imageViews.get(position);
		}
	}

	private ScheduledExecutorService scheduledExecutorService;

	// 横幅
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}

	};

	// 每隔固定时间切换广告栏图片
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				// 图片尚未加载时跳过，避免除以零导致定时任务终止
				if (imageViews.size() == 0) {
					return;
				}
				// Wraps around the banner count: with 3 banners the index goes 0, 1, 2, 0.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * Fetches the banner list; an empty result string means the request produced nothing and only
	 * the generic toast from Function.showToast is shown.
	 */
	class bannerAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_flyingclub_url)
					+ "/api/HbcAds/GetAdsList";
			return Function.HttpGetFun(url, FlyingClubActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String Status = "";
			String Info = "";
			String Obj = "";

			if (result.isEmpty()) {
				Function.showToast(FlyingClubActivity.this);
			} else {
				// If the reply cannot be parsed, Status stays empty and the else branch below
				// shows Info, which is then empty as well.
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Status "1" marks success, and Obj then holds the banner array as a JSON string
				// to parse again.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						int i;
						for (i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							banner_map = new HashMap<String, Object>();
							banner_map.put("ImagePath", jsonObject
									.getString("Src"));
							banner_map.put("Title", jsonObject
									.getString("Title"));
							banner_lstImageItem.add(banner_map);
						}

						// The list holds only this reply's banners because onStart and onRefresh
						// clear it before starting the task.
						imageViews.clear(); // 清理图片资源容器
						for (i = 0; i < banner_lstImageItem.size(); i++) {
							ImageView iv = new ImageView(
									FlyingClubActivity.this);
							iv.setScaleType(ScaleType.CENTER_CROP);
							// Banner Src values are paths joined to the flying-club base URL from
							// resources.
							String path = getString(R.string.service_flyingclub_url)
									+ banner_lstImageItem.get(i).get(
											"ImagePath");
							// Glide is given the application context, so the image load follows
							// the application's lifecycle rather than this activity's.
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage01)
									.error(R.drawable.loadimage01).into(iv);
							imageViews.add(iv);
						}

						// 根据图片数量显示指示点
						dots = new ArrayList<View>();
						if (banner_lstImageItem.size() == 0) {
							v_dot0.setVisibility(View.GONE);
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if (banner_lstImageItem.size() == 1) {
							dots.add(v_dot0);
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if (banner_lstImageItem.size() == 2) {
							dots.add(v_dot0);
							dots.add(v_dot1);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if (banner_lstImageItem.size() == 3) {
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						} else if (banner_lstImageItem.size() == 4) {
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							dots.add(v_dot3);
							v_dot4.setVisibility(View.GONE);
						} else if (banner_lstImageItem.size() == 5) {
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							dots.add(v_dot3);
							dots.add(v_dot4);
						}
						// Makes the pager call getCount again and rebuild its pages from the new
						// imageViews.
						myAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FlyingClubActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fetches the recommended activity shown in aquarium_advert; its click handler opens the web
	 * detail screen.
	 */
	class recommendAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_flyingclub_url)
					+ "/api/HbcArticle/GetIndexRecActivity";
			return Function.HttpGetFun(url, FlyingClubActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String Status = "";
			String Info = "";
			String Obj = "";

			if (result.isEmpty()) {
				Function.showToast(FlyingClubActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						// Each element overwrites AquariumData.detailed_activity_id and loads into
						// the same aquarium_advert, so the last element of the array is what
						// remains.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							AquariumData.detailed_activity_id = jsonObject2
									.getString("Id").toString();

							String path = jsonObject2.getString("ImagePath")
									.toString();
							String ImagePath = getString(R.string.service_flyingclub_url)
									+ path;
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(ImagePath)
									.placeholder(R.drawable.loadimage03)
									.error(R.drawable.loadimage03).into(aquarium_advert);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FlyingClubActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Fetches recommended articles and fills up to three fixed image slots with their titles.
	 */
	class scienceAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_flyingclub_url)
					+ "/api/HbcArticle/GetIndexRecArticle";
			return Function.HttpGetFun(url, FlyingClubActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String Status = "";
			String Info = "";
			String Obj = "";

			if (result.isEmpty()) {
				Function.showToast(FlyingClubActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							science_map = new HashMap<String, Object>();
							science_map.put("ImagePath", jsonObject
									.getString("ImagePath"));
							science_map.put("Id", jsonObject.getString("Id"));
							science_map.put("Title", jsonObject
									.getString("Title"));
							science_lstImageItem.add(science_map);
						}

						// Zero articles hide all three slots; one to three fill that many slots
						// and hide the rest; four or more match no branch, so no slot is filled.
						// INVISIBLE keeps the hidden slots' space in the row.
						if (science_lstImageItem.size() == 0) {
							rl_img1.setVisibility(View.INVISIBLE);
							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
						} else if (science_lstImageItem.size() == 1) {
							String path = getString(R.string.service_flyingclub_url)
									+ science_lstImageItem.get(0).get(
											"ImagePath");
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);
							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
							tv_science1.setText((CharSequence) science_lstImageItem.get(0)
									.get("Title"));
						} else if (science_lstImageItem.size() == 2) {
							String path = getString(R.string.service_flyingclub_url)
									+ science_lstImageItem.get(0).get(
											"ImagePath");
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);
							String path1 = getString(R.string.service_flyingclub_url)
									+ science_lstImageItem.get(1).get(
											"ImagePath");
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(path1)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img2);
							rl_img3.setVisibility(View.INVISIBLE);
							tv_science1.setText((CharSequence) science_lstImageItem.get(0)
									.get("Title"));
							tv_science2.setText((CharSequence) science_lstImageItem.get(1)
									.get("Title"));
						} else if (science_lstImageItem.size() == 3) {
							String path = getString(R.string.service_flyingclub_url)
									+ science_lstImageItem.get(0).get(
											"ImagePath");
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);
							String path1 = getString(R.string.service_flyingclub_url)
									+ science_lstImageItem.get(1).get(
											"ImagePath");
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(path1)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img2);
							String path2 = getString(R.string.service_flyingclub_url)
									+ science_lstImageItem.get(2).get(
											"ImagePath");
							Glide.with(FlyingClubActivity.this.
									getApplicationContext())
									.load(path2)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img3);
							tv_science1.setText((CharSequence) science_lstImageItem.get(0)
									.get("Title"));
							tv_science2.setText((CharSequence) science_lstImageItem.get(1)
									.get("Title"));
							tv_science3.setText((CharSequence) science_lstImageItem.get(2)
									.get("Title"));
						}
						
						// Makes the science row as tall as an image is wide (a third of the
						// screen); the answer may land before the first layout.
						int h = getResources().getDisplayMetrics().widthPixels / 3;
						// On a 1080-pixel-wide screen h is 360 by integer division; the params
						// object is changed in place and set again so the new height is applied.
						ViewGroup.LayoutParams pp = science_content.getLayoutParams();
						science_content.getLayoutParams();
						pp.height = h;
						science_content.setLayoutParams(pp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FlyingClubActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Fetches one page of comments for this channel and appends the rows to comment_lstImageItem.
	 */
	class commentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = "";
			String result = "";

			// 对参数进行加密
			String parameter = "{\"ChannelId\":\""
					+ getString(R.string.channelId4);
			parameter += "\",\"PageIndex\":\"" + page;
			parameter += "\",\"PageSize\":\"10";
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				// 获取评论列表
				url = getString(R.string.service_url)
						+ "api/Comment/GetFormatPageList?value="
						+ encode_parameter;
				result = Function.HttpGetFun(url, FlyingClubActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			// Cleared before parsing, so a reply without a readable TotalCount leaves it empty and
			// onBottom stops paging.
			TotalCount = "";

			if (result.isEmpty()) {
				Function.showToast(FlyingClubActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");

					// Ten or fewer comments fit on page 1, so the footer says there are no more
					// right away.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							comment_map = new HashMap<String, Object>();

							comment_map.put("UName", jsonObject
									.getString("UName"));
							comment_map.put("UPhoto", jsonObject
									.getString("UPhoto"));
							comment_map.put("StarLevel", jsonObject
									.getString("StarLevel"));
							comment_map.put("Contents", jsonObject
									.getString("Contents"));
							comment_map.put("CreateTime", jsonObject
									.getString("CreateTime"));
							comment_lstImageItem.add(comment_map);
						}

						// The counter shows the server's total, not the number of rows loaded so
						// far.
						comment_num.setText(TotalCount);
						adapter.notifyDataSetChanged();
						// Closes the dialog if one is showing; with no dialog the call does
						// nothing.
						stopProgressDialog();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FlyingClubActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// 评论
	class listAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public listAdapter(Context context) {
			this.context = context;
			// The inflater comes from the enclosing activity's getSystemService; the constructor
			// argument is used only to reach the constant.
			inflater = (LayoutInflater) getSystemService(context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// View-holder pattern: a row is inflated and its child views looked up only when no
			// recycled view is given, and the lookups are cached in the tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.aquarium_list_item,
						null);
				vh.comment_name = (TextView) convertView
						.findViewById(R.id.comment_name);
				vh.comment_time = (TextView) convertView
						.findViewById(R.id.comment_time);
				vh.comment_content = (TextView) convertView
						.findViewById(R.id.comment_content);
				vh.comment_head = (NewCircleImageView) convertView
						.findViewById(R.id.comment_head);
				vh.food_rating_bar = (RatingBar) convertView
						.findViewById(R.id.food_rating_bar);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// commentAsync stores every field as a String, so these casts match what was put in.
			String UPhoto = (String) comment_lstImageItem.get(position)
					.get("UPhoto");
			String UName = (String) comment_lstImageItem.get(position)
					.get("UName");
			String StarLevel = (String) comment_lstImageItem.get(position)
					.get("StarLevel");
			String Contents = (String) comment_lstImageItem.get(position)
					.get("Contents");
			String CreateTime = (String) comment_lstImageItem.get(position)
					.get("CreateTime");

			// Avatar paths are relative to service_url, a different base from the flying-club
			// feeds.
			String path = getString(R.string.service_url) + UPhoto;

			Glide.with(FlyingClubActivity.this.
					getApplicationContext())
					.load(path).into(vh.comment_head);
			vh.comment_name.setText(UName);
			vh.comment_time.setText(CreateTime);
			vh.comment_content.setText(Contents);
			// StarLevel arrives as text and is shown as a whole number of stars.
			vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));
			return convertView;
		}

		@Override
		public int getCount() {
			return comment_lstImageItem.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			TextView comment_name, comment_time, comment_content;
			NewCircleImageView comment_head;
			RatingBar food_rating_bar;
		}
	}

	// 提交评论
	class addCommentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url)
					+ "api/Comment/AddComment";
			String result = "";

			// 转义用户输入的评论，避免破坏JSON结构
			String quotedContents = JSONObject.quote(contents);

			// 对参数进行加密
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"StarLevel\":\"" + starLevel;
			// JSONObject.quote escapes the text and adds outer quotes, which substring removes;
			// for the input He said "hi", quote gives "He said \"hi\"" and the inserted part is He
			// said \"hi\".
			parameter += "\",\"Contents\":\""
					+ quotedContents.substring(1, quotedContents.length() - 1);
			parameter += "\",\"ChannelId\":\""
					+ getString(R.string.channelId4);
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\",\"UName\":\"" + UserData.name;
			parameter += "\",\"UPhoto\":\"" + UserData.headPhoto;
			parameter += "\"}";

			try {
				String encode_parameter = Function.encrypt(parameter);
				// The encrypted string is sent as the JsonValue field of the POST body.
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, post, FlyingClubActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismisses the progress dialog if one is open; it does nothing when none is showing.
			stopProgressDialog();

			if (result.isEmpty()) {
				Function.showToast(FlyingClubActivity.this);
			} else {
				String status = "";
				String Info = "";

				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// On success the input is cleared, paging restarts at 1 and the comment list is
				// reloaded so the new comment can appear.
				if (status.equals("1")) {
					Toast.makeText(FlyingClubActivity.this, Info,
							Toast.LENGTH_SHORT).show();
					et_comment.setText("");

					page = 1;
					comment_lstImageItem.clear();
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[] {});
				} else {
					Toast.makeText(FlyingClubActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// 订阅
	class subscribeAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url)
					+ "api/Subscription/AddSubscription";
			String result = "";
			// 对参数进行加密
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"ChannelId\":\""
					+ getString(R.string.channelId4);
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";

			try {
				String encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, post,
						FlyingClubActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();

			if (result.isEmpty()) {
				Function.showToast(FlyingClubActivity.this);
			} else {
				String status = "";
				String Info = "";

				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (status.equals("1")) {
					Toast.makeText(FlyingClubActivity.this, "订阅成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FlyingClubActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Reuses an existing dialog or creates one lazily, then shows it.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();
	}

	/**
	 * Setting the field to null after dismissing makes the next start build a new dialog, and a
	 * repeated stop does nothing.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
