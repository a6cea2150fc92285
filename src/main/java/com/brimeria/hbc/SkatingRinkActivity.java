/*
 * Builds a venue screen with an auto-advancing banner carousel, a recommended article, a
 * recommended-activity image and a paged comment list with a form to add comments and a subscribe
 * button. onStart and pull-to-refresh each clear the shared lists and start four AsyncTasks, each
 * on its own new cached thread pool; each task parses a JSON envelope of Status, Info and Obj and
 * fills lists that the pager and list adapters read on the UI thread. A scheduled task advances
 * the static currentItem every three seconds and posts to a static Handler that moves the
 * ViewPager, while the page listener moves the dot highlight. Scrolling to the bottom loads the
 * next ten comments until the page count derived from TotalCount is reached, and onStop shuts the
 * scheduler down.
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

/**
 * 滑冰场
 */
public class SkatingRinkActivity extends Activity {
	/**
	 * Total comment count as text, taken from the last comment response; commentAsync clears it to
	 * empty before parsing, and while it is empty bottom-scroll paging does nothing.
	 */
	String TotalCount = "";
	/**
	 * One-based comment page sent as PageIndex; reset to 1 by onStart, pull-to-refresh and a
	 * successful comment post, and raised by one in onBottom.
	 */
	int page = 1;
	RelativeLayout rink_back, rink_buy, rink_keepsakes, rink_make;
	MyGridView rink_list;
	Button bt_science_more, add_comment;
	TextView science_name, science_content, comment_num, loadmore;
	ImageView rink_advert, subscribe;
	RatingBar food_rating_bar;
	/**
	 * Integer part of the rating bar, captured on the UI thread at click time and read later by
	 * addCommentAsync on its background thread.
	 */
	int starLevel = 0;
	/**
	 * Comment text captured together with starLevel when the add button is clicked.
	 */
	String contents = "";
	listAdapter adapter;
	EditText et_comment;
	PullToRefreshLayout refresh_view;
	PullableScrollView scrollview;
	/**
	 * Static so the static handler can move it without holding a reference to the activity.
	 */
	private static ViewPager viewPager;// 展示ImageView的ViewPager
	private List<View> dots;// 图片标题正文的那些点
	/**
	 * Page index shared by the scroll task's thread, the static handler and the page listener, so
	 * a manual swipe also sets where auto-advance continues from.
	 */
	private static int currentItem = 0;// 当前图片的索引号
	/**
	 * Created anew in each onStart, because a shut-down executor cannot accept new tasks.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	MyAdapter myAdapter;
	View v_dot0, v_dot1, v_dot2, v_dot3, v_dot4;

	/**
	 * One ImageView per banner entry, rebuilt by bannerAsync; it is both the pager's data and the
	 * modulus for auto-advance.
	 */
	List<ImageView> imageViews;// 滑动的图片集合

	HashMap<String, Object> banner_map;
	/**
	 * Banner entries keyed by ImagePath and Title, cleared before each banner request so results
	 * replace rather than append.
	 */
	ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();

	HashMap<String, Object> science_map;
	/**
	 * Article entries keyed by Info, Id and Title; only the first is shown and opened by
	 * rink_science.
	 */
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();

	HashMap<String, Object> comment_map;
	/**
	 * Comment entries that accumulate across pages; cleared only when reloading from page 1.
	 */
	ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Created lazily by startProgressDialog and set back to null on dismissal.
	 */
	private CustomProgressDialog progressDialog = null;
	int number = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.skating_rink_activity);

		viewPager = (ViewPager) findViewById(R.id.vp);

		rink_back = (RelativeLayout) findViewById(R.id.rink_back);
		rink_buy = (RelativeLayout) findViewById(R.id.rink_buy);
		rink_keepsakes = (RelativeLayout) findViewById(R.id.rink_keepsakes);
		rink_make = (RelativeLayout) findViewById(R.id.rink_make);
		rink_list = (MyGridView) findViewById(R.id.rink_list);
		bt_science_more = (Button) findViewById(R.id.bt_science_more);
		add_comment = (Button) findViewById(R.id.add_comment);
		science_name = (TextView) findViewById(R.id.science_name);
		science_content = (TextView) findViewById(R.id.science_content);
		comment_num = (TextView) findViewById(R.id.comment_num);
		rink_advert = (ImageView) findViewById(R.id.rink_advert);
		subscribe = (ImageView) findViewById(R.id.subscribe);
		et_comment = (EditText) findViewById(R.id.et_comment);
		food_rating_bar = (RatingBar) findViewById(R.id.food_rating_bar);
		rink_buy = (RelativeLayout) findViewById(R.id.rink_buy);
		rink_science = (RelativeLayout) findViewById(R.id.rink_science);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		loadmore = (TextView) findViewById(R.id.loadmore);
		// 点
		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);
		v_dot3 = findViewById(R.id.v_dot3);
		v_dot4 = findViewById(R.id.v_dot4);
		// 加载动画
		refresh_view.setOnRefreshListener(new MyListener());
		// 用于显示评论
		adapter = new listAdapter(this);
		rink_list.setAdapter(adapter);

		// Starts empty, so the pager reports zero pages until bannerAsync fills it.
		imageViews = new ArrayList<ImageView>();
		myAdapter = new MyAdapter();

		// 绑定适配器
		viewPager.setAdapter(myAdapter);
		// 设置一个监听器，当ViewPager中的页面改变时调用
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		// 返回
		rink_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SkatingRinkActivity.this.finish();
			}
		});

		// 评论
		add_comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// getRating returns a float and the cast drops the fraction, so a half-star rating
				// becomes 0 and is treated as no rating.
				starLevel = (int) food_rating_bar.getRating();
				contents = et_comment.getText().toString();
				// The star check comes first, so with neither a rating nor text only the star
				// prompt is shown.
				if (starLevel == 0) {
					Toast.makeText(SkatingRinkActivity.this, "请选择评论星级", Toast.LENGTH_SHORT).show();
				} else if (contents.equals("")) {
					Toast.makeText(SkatingRinkActivity.this, "请填写评论", Toast.LENGTH_SHORT).show();
				} else {
					// The task reads the starLevel and contents fields just set, not values passed
					// as parameters.
					addCommentAsync aca = new addCommentAsync();
					aca.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});

		// 关注
		subscribe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog shown here is dismissed in subscribeAsync.onPostExecute on both
				// success and failure.
				startProgressDialog();
				subscribeAsync sa = new subscribeAsync();
				sa.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});

		// 购买
		rink_buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SkatingRinkActivity.this, RinkTicketOnline.class);
				startActivity(intent);
			}
		});

		// 更多科普
		bt_science_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SkatingRinkActivity.this, RinkScience.class);
				startActivity(intent);
			}
		});

		// 纪念品
		rink_keepsakes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SkatingRinkActivity.this, RinkSellActivity.class);
				startActivity(intent);
			}
		});

		// MAKE场景
		rink_make.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SkatingRinkActivity.this, RinkCourseActivity.class);
				startActivity(intent);
			}
		});

		// 推荐活动
		rink_advert.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SkatingRinkActivity.this, DetailedActivityWeb.class);
				intent.putExtra("service", "skatingrink");
				startActivity(intent);
			}
		});
		rink_science.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is empty before scienceAsync finishes or when it returned no articles,
				// so a click then does nothing.
				if (science_lstImageItem.isEmpty()) {
					return;
				}
				// The article id travels to the next screen through the static
				// AquariumData.science_id field rather than an intent extra.
				AquariumData.science_id = (String) science_lstImageItem.get(0).get("Id");
				Intent intent = new Intent(SkatingRinkActivity.this, DetailedScience.class);
				intent.putExtra("service", "skatingrink");
				startActivity(intent);
			}
		});

		scrollview.setOnBorderListener(new OnBorderListener() {

			@Override
			public void onBottom() {
				// 评论总数尚未取得
				if (TotalCount.isEmpty()) {
					return;
				}
				// Page count is the ceiling of TotalCount over 10; for example 23 gives i = 3, j =
				// 2, then j = 3, so pages 1 to 3 load.
				int count = Integer.parseInt(TotalCount);
				int i = count % 10;
				int j = (count - i) / 10;
				if (i > 0) {
					j += 1;
				}
				// Once the last page is reached, further scrolling only updates the footer text.
				if (page >= j) {
					loadmore.setText("没有更多了...");
				} else {
					// page is raised before the task runs because commentAsync reads it in
					// doInBackground, and the list is not cleared, so the new page appends.
					page += 1;
					loadmore.setText("正在加载，请稍后...");
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool());
				}

			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// 当Activity显示出来后，每三秒钟切换一次图片显示
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// First advance after one second, then every three seconds while the activity is started.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);

		// *********请求推荐海报*****************

		banner_lstImageItem.clear();
		bannerAsync ba = new bannerAsync();
		ba.executeOnExecutor(Executors.newCachedThreadPool());

		// *********请求推荐科普*****************
		science_lstImageItem.clear();
		scienceAsync sa = new scienceAsync();
		sa.executeOnExecutor(Executors.newCachedThreadPool());

		// ********请求评论***********
		page = 1;
		comment_lstImageItem.clear();
		commentAsync ca = new commentAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool());
		recommendAsync ra = new recommendAsync();
		ra.executeOnExecutor(Executors.newCachedThreadPool());
	}

	@Override
	public void onStop() {
		// 当Activity不可见的时候停止切换
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	/**
	 * 图片切换任务
	 */

	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			// Runs on the scheduler thread, so only the index is changed here; the actual page
			// change happens in the handler.
			synchronized (viewPager) {
				// 轮播图尚未加载
				if (imageViews.size() == 0) {
					return;
				}
				// Wraps to the first page, e.g. with 3 images an index of 2 becomes 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// An empty message suffices because handleMessage reads currentItem directly.
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * Pages directly over imageViews; the view itself serves as the page key.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(imageViews.get(position));

			imageViews.get(position).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SkatingRinkActivity.this, PhotoListActivity.class);
					intent.putExtra("service", "skatingrink");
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
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	public class MyListener implements OnRefreshListener {
		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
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
			// The refresh indicator is finished after a fixed two seconds, whether or not the
			// requests have completed by then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.refreshFinish(0);
				}
			}, 2000);
		}
	}

	private class MyPageChangeListener implements OnPageChangeListener {

		/**
		 * Index of the dot currently highlighted, so it can be reset when another page is
		 * selected.
		 */
		private int oldPosition = 0;

		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			// dots holds one view per banner only for one to five banners and is empty otherwise,
			// so both indexes are checked against its size.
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
	 * Static handler that applies currentItem to the static viewPager for each message from
	 * ScrollTask.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}

	};

	// **********录入评论****************************
	class addCommentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url) + "api/Comment/AddComment";
			String result = "";
			String parameter;
			// 转义评论内容，避免破坏JSON结构
			String quotedContents = JSONObject.quote(contents);
			// The other fields are concatenated without escaping, and all values, including
			// StarLevel, are sent as JSON strings.
			parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"StarLevel\":\"" + starLevel;
			parameter += "\",\"Contents\":\"" + quotedContents.substring(1, quotedContents.length() - 1);
			parameter += "\",\"ChannelId\":\"" + getString(R.string.channelId3);
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\",\"UName\":\"" + UserData.name;
			parameter += "\",\"UPhoto\":\"" + UserData.headPhoto;
			parameter += "\"}";
			try {
				// The whole JSON text is encrypted and sent as the string value of JsonValue.
				String encode_parameter = Function.encrypt(parameter);
				String json = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				// Any exception leaves result empty, which onPostExecute treats as a failed
				// request and answers with the generic toast.
				result = Function.postBody(url, json, SkatingRinkActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(SkatingRinkActivity.this);
			} else {
				String status = "";
				String Info = "";
				try {
					JSONObject jsonObject;
					jsonObject = new JSONObject(result);
					// If parsing fails, status stays empty and the failure branch shows the Info
					// text read so far.
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (status.equals("1")) {
					// 成功的返回
					Toast.makeText(SkatingRinkActivity.this, Info, Toast.LENGTH_SHORT).show();
					// 清空输入框
					et_comment.setText("");
					// Reloading from page 1 with a cleared list makes the new comment appear
					// without duplicating already loaded pages.
					page = 1;
					comment_lstImageItem.clear();
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					// 失败
					Toast.makeText(SkatingRinkActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// **********订阅****************************
	class subscribeAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Sends the user id, channel and token as an encrypted JSON body to add a subscription to
		 * this channel.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url) + "api/Subscription/AddSubscription";
			String result = "";
			String parameter;
			parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"ChannelId\":\"" + getString(R.string.channelId3);
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String json = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, json, SkatingRinkActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog from the subscribe click is closed before the result is examined.
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(SkatingRinkActivity.this);
			} else {
				String status = "";
				String Info = "";
				try {
					JSONObject jsonObject;
					jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (status.equals("1")) {
					// 成功的返回
					Toast.makeText(SkatingRinkActivity.this, "订阅成功", Toast.LENGTH_SHORT).show();
				} else {
					// 失败
					Toast.makeText(SkatingRinkActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fetches one page of ten comments for this channel and appends it to comment_lstImageItem.
	 */
	class commentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String parameter;
			parameter = "{\"ChannelId\":\"" + getString(R.string.channelId3);
			// page is read when the task runs, so the value set just before execution is used.
			parameter += "\",\"PageIndex\":\"" + page;
			parameter += "\",\"PageSize\":\"" + 10;
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				// The encrypted parameter goes into the query string under value, concatenated as
				// is.
				String url = getString(R.string.service_url) + "api/Comment/GetFormatPageList" + "?value=" + encode_parameter;
				result = Function.HttpGetFun(url, SkatingRinkActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			// Cleared before parsing so onBottom stops paging while the response is empty or
			// unreadable.
			TotalCount = "";
			if (result.isEmpty()) {
				Function.showToast(SkatingRinkActivity.this);
			} else {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// Ten or fewer comments fit on one page, so the footer shows the end at once.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (Status.equals("1")) {
					// 请求成功
					try {
						JSONArray jsonArray;
						jsonArray = new JSONArray(Obj);
						// Entries are appended, so successive pages build one list in request
						// order.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							// 创建一个Map
							comment_map = new HashMap<String, Object>();
							comment_map.put("UName", jsonObject2.getString("UName"));
							comment_map.put("UPhoto", jsonObject2.getString("UPhoto"));
							comment_map.put("StarLevel", jsonObject2.getString("StarLevel"));
							comment_map.put("Contents", jsonObject2.getString("Contents"));
							comment_map.put("CreateTime", jsonObject2.getString("CreateTime"));
							// 添加到List中
							comment_lstImageItem.add(comment_map);
						}
						// The count label shows the server total, not the number of comments
						// loaded.
						comment_num.setText(TotalCount);
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// 失败
					Toast.makeText(SkatingRinkActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// *********显示评论列表*****************
	class listAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		/**
		 * The inflater comes from the activity's getSystemService, not from the passed context.
		 */
		public listAdapter(Context c) {
			this.context = c;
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

		/**
		 * Reuses a recycled row with its ViewHolder tag, or inflates a new row and caches its
		 * child views in the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.rink_list_item, null);
				vh.comment_name = (TextView) convertView.findViewById(R.id.comment_name);
				vh.comment_time = (TextView) convertView.findViewById(R.id.comment_time);
				vh.comment_content = (TextView) convertView.findViewById(R.id.comment_content);
				vh.comment_head = (NewCircleImageView) convertView.findViewById(R.id.comment_head);
				vh.food_rating_bar = (RatingBar) convertView.findViewById(R.id.food_rating_bar);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String UPhoto = (String) comment_lstImageItem.get(position).get("UPhoto");
			String UName = (String) comment_lstImageItem.get(position).get("UName");
			String StarLevel = (String) comment_lstImageItem.get(position).get("StarLevel");
			String Contents = (String) comment_lstImageItem.get(position).get("Contents");
			String CreateTime = (String) comment_lstImageItem.get(position).get("CreateTime");

			// UPhoto is a path relative to service_url, so the two are joined to form the image
			// address.
			String path = getString(R.string.service_url) + UPhoto;
			Glide.with(getApplicationContext()).load(path).into(vh.comment_head);

			vh.comment_name.setText(UName);
			vh.comment_time.setText(CreateTime);
			vh.comment_content.setText(Contents);
			// StarLevel is stored as text and parsed to an integer for the row's rating bar.
			vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));

			return convertView;
		}

		/**
		 * Holds a row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView comment_name;
			TextView comment_time;
			TextView comment_content;
			NewCircleImageView comment_head;
			RatingBar food_rating_bar;
		}
	}

	// ************请求推荐海报***************
	class bannerAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Banner, article and recommendation requests use service_skatingrink_url, while
			// comments and subscriptions use service_url.
			String url = getString(R.string.service_skatingrink_url) + "/api/HbcAds/GetAdsList";
			return Function.HttpGetFun(url, SkatingRinkActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(SkatingRinkActivity.this);
			} else {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only a Status of "1" is treated as success; otherwise the server's Info text is
				// shown.
				if (Status.equals("1")) {
					// 请求成功
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							// 创建一个Map
							banner_map = new HashMap<String, Object>();
							banner_map.put("ImagePath", jsonObject2.getString("Src"));
							banner_map.put("Title", jsonObject2.getString("Title"));
							// 添加到List中
							banner_lstImageItem.add(banner_map);
						}

						// 把ImageView对象加到List中
						imageViews.clear();
						for (int i = 0; i < banner_lstImageItem.size(); i++) {
							ImageView iv = new ImageView(
									SkatingRinkActivity.this);
							iv.setScaleType(ScaleType.CENTER_CROP);
							String path = getString(R.string.service_skatingrink_url)
									+ banner_lstImageItem.get(i).get("ImagePath");
							// The same placeholder is shown while loading and when loading fails.
							Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(iv);
							imageViews.add(iv);
						}

						// 点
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
						// 加载完成并在ui上显示刷新
						myAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// 失败
					Toast.makeText(SkatingRinkActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * Fetches the recommended articles and shows the first one's title and summary.
	 */
	class scienceAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_skatingrink_url) + "/api/HbcArticle/GetIndexRecArticle";
			return Function.HttpGetFun(url, SkatingRinkActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(SkatingRinkActivity.this);
			} else {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (Status.equals("1")) {
					// 请求成功
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							// 创建一个Map
							science_map = new HashMap<String, Object>();
							science_map.put("Info", jsonObject2.getString("Info"));
							science_map.put("Id", jsonObject2.getString("Id"));
							science_map.put("Title", jsonObject2.getString("Title"));
							// 添加到List中
							science_lstImageItem.add(science_map);
						}
						// Only the first article is displayed; the rest stay in the list unused
						// here.
						if (!science_lstImageItem.isEmpty()) {
							science_name.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
							science_content.setText((CharSequence) science_lstImageItem.get(0).get("Info"));
						}
						// 加载完成并在ui上显示刷新
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// 失败
					Toast.makeText(SkatingRinkActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * Fetches the recommended activity and loads its image into rink_advert.
	 */
	class recommendAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_skatingrink_url) + "/api/HbcArticle/GetIndexRecActivity";
			return Function.HttpGetFun(url, SkatingRinkActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(SkatingRinkActivity.this);
			} else {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (Status.equals("1")) {
					// 请求成功
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						// Each entry overwrites the stored activity id and loads into the same
						// view, so with two entries the second one's id and image remain.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							AquariumData.detailed_activity_id = jsonObject2.getString("Id").toString();
							String path = jsonObject2.getString("ImagePath").toString();
							String ImagePath = getString(R.string.service_skatingrink_url) + path;
							Glide.with(getApplicationContext()).load(ImagePath).placeholder(R.drawable.loadimage03)
									.error(R.drawable.loadimage03).into(rink_advert);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// 失败
					Toast.makeText(SkatingRinkActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * Panel showing the first recommended article; clicking it opens that article.
	 */
	RelativeLayout rink_science;

	/**
	 * Reuses the existing dialog if one exists, otherwise creates it with its loading message.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();
	}

	/**
	 * Clearing the reference makes the next startProgressDialog build a fresh dialog.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
