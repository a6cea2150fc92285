/*
 * Drives a screen with a banner carousel, three recommended articles, one promotional image, a
 * paged comment list with a rating-and-text comment form, and a subscribe button. Each onStart and
 * each pull-to-refresh clears the cached lists and starts four AsyncTasks that fetch JSON from two
 * base URLs; each onPostExecute unwraps a {Status, Info, Obj} envelope and fills the shared lists
 * and views on the UI thread. A scheduled executor advances the carousel every three seconds
 * through a static handler. Reaching the bottom of the scroll view loads the next comment page,
 * and posting a comment or subscribing sends an encrypted JSON payload by POST.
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

public class ThreeDMagicActivity extends Activity {
	/**
	 * One ImageView per banner entry, rebuilt by bannerAsync; its size is the carousel's page
	 * count for both the pager adapter and ScrollTask.
	 */
	List<ImageView> imageViews;
	/**
	 * Rows parsed from the three feeds, each a map of string keys to string values; every loader
	 * appends, so callers clear a list before starting a fresh load.
	 */
	ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<HashMap<String, Object>>();

	HashMap<String, Object> banner_map;
	HashMap<String, Object> science_map;
	HashMap<String, Object> comment_map;
	/**
	 * Total comment count as text from the last comment response; commentAsync empties it before
	 * parsing, and onBottom does nothing while it is empty.
	 */
	String TotalCount = "";
	/**
	 * One-based comment page last requested; reset to 1 on start, on refresh and after a posted
	 * comment, and raised by onBottom.
	 */
	int page = 1;
	/**
	 * Captured on the UI thread when the send button is pressed, then read by addCommentAsync's
	 * background work to build its payload.
	 */
	int starLevel = 0;
	String contents = "";
	/**
	 * Indicator dots in page order, filled by bannerAsync with as many of the five dot views as
	 * there are banners.
	 */
	private List<View> dots;

	MyGridView magic_list;
	RelativeLayout magic_back, rl_img1, rl_img2, rl_img3;
	Button bt_science_more, add_comment, magic_buy_bt;
	LinearLayout science_content;
	ImageView science_img1, science_img2, science_img3, subscribe,
			aquarium_advert;
	TextView tv_science1, tv_science2, tv_science3, comment_num, loadmore;
	EditText et_comment;
	RatingBar food_rating_bar;
	View v_dot0, v_dot1, v_dot2, v_dot3, v_dot4;
	PullToRefreshLayout refresh_view;
	PullableScrollView scrollview;

	private CustomProgressDialog progressDialog = null;
	/**
	 * Static so that the static handler and ScrollTask can reach it; onCreate assigns the pager of
	 * the current screen.
	 */
	private static ViewPager viewPager;
	private ScheduledExecutorService scheduledExecutorService;
	MyAdapter myAdapter;
	listAdapter adapter;

	/**
	 * Banner page index, written by ScrollTask and by the page listener, and applied to the pager
	 * by the handler.
	 */
	private static int currentItem = 0;
	/**
	 * ScrollTask runs on the scheduler thread and only sends an empty message here, so the actual
	 * page change happens on the handler's thread.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			viewPager.setCurrentItem(currentItem);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.threed_magic);

		viewPager = (ViewPager) findViewById(R.id.vp);
		magic_list = (MyGridView) findViewById(R.id.magic_list);
		magic_back = (RelativeLayout) findViewById(R.id.magic_back);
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
		magic_buy_bt = (Button) findViewById(R.id.magic_buy_bt);
		science_content = (LinearLayout) findViewById(R.id.science_content);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		loadmore = (TextView) findViewById(R.id.loadmore);
		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);
		v_dot3 = findViewById(R.id.v_dot3);
		v_dot4 = findViewById(R.id.v_dot4);

		// Pull-to-refresh repeats the onStart reload through MyListener.
		refresh_view.setOnRefreshListener(new MyListener());

		adapter = new listAdapter(this);
		magic_list.setAdapter(adapter);

		imageViews = new ArrayList<ImageView>();
		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
		// Keeps currentItem and the dot highlight in step with manual swipes.
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		magic_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		bt_science_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ThreeDMagicActivity.this,
						MagicScience.class);
				startActivity(intent);
			}
		});
		add_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The float rating is truncated, so 3.5 stars is sent as 3, and any rating below 1
				// becomes 0 and is rejected below.
				starLevel = (int) food_rating_bar.getRating();
				contents = et_comment.getText().toString();
				if (starLevel == 0) {
					// A duration of 0 is Toast.LENGTH_SHORT; the message asks the user to choose a
					// star rating, and the next one asks for comment text.
					Toast.makeText(ThreeDMagicActivity.this, "请选择评论星级", 0).show();
				} else if (contents.equals("")) {
					Toast.makeText(ThreeDMagicActivity.this, "请填写评论", 0).show();
				} else {
					addCommentAsync aca = new addCommentAsync();
					// Each task gets its own new cached pool, so the requests run in parallel
					// rather than queuing on AsyncTask's shared serial executor.
					aca.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
		subscribe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is dismissed by subscribeAsync.onPostExecute, whichever way the
				// request ends.
				startProgressDialog();
				subscribeAsync sa = new subscribeAsync();
				sa.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
		aquarium_advert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ThreeDMagicActivity.this,
						DetailedActivityWeb.class);
				intent.putExtra("service", "magic");
				startActivity(intent);
			}
		});
		magic_buy_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ThreeDMagicActivity.this,
						MagicTicket.class);
				startActivity(intent);
			}
		});
		science_img1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// These handlers read fixed indices 0 to 2. A slot with no entry yet (before
				// scienceAsync has filled the list, or during a refresh) ignores the click.
				if (science_lstImageItem.size() < 1) {
					return;
				}
				// The chosen article id is passed to DetailedScience through this static field,
				// not through the intent; the intent carries only the "magic" service extra.
				AquariumData.science_id = (String) science_lstImageItem.get(0).get("Id");
				Intent intent = new Intent(ThreeDMagicActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "magic");
				startActivity(intent);
			}
		});
		science_img2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (science_lstImageItem.size() < 2) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(1).get("Id");
				Intent intent = new Intent(ThreeDMagicActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "magic");
				startActivity(intent);
			}
		});
		science_img3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (science_lstImageItem.size() < 3) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(2).get("Id");
				Intent intent = new Intent(ThreeDMagicActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "magic");
				startActivity(intent);
			}
		});

		scrollview.setOnBorderListener(new OnBorderListener() {
			@Override
			public void onBottom() {
				// No comment count known yet
				if (TotalCount.isEmpty()) {
					return;
				}
				// Number of pages at 10 comments per page
				int count = Integer.parseInt(TotalCount);
				int remainder = count % 10;
				int pageCount = (count - remainder) / 10;
				if (remainder > 0) {
					pageCount = pageCount + 1;
				}
				// Once the last page has been requested, the footer shows the "no more" text and
				// no request is made.
				if (page >= pageCount) {
					loadmore.setText("没有更多了...");
				} else {
					// page is raised before the task starts because its doInBackground reads the
					// field to build the request; new rows are appended to the existing list.
					page = page + 1;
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
		// A fresh scheduler is made on every start, since onStop shut down the previous one and a
		// shut-down executor cannot run new tasks; the first advance comes after 1 second, then
		// one every 3 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);

		// Each list is cleared before its loader starts, because the loaders append and a restart
		// would otherwise duplicate entries.
		banner_lstImageItem.clear();
		bannerAsync ba = new bannerAsync();
		ba.executeOnExecutor(Executors.newCachedThreadPool());

		science_lstImageItem.clear();
		scienceAsync sa = new scienceAsync();
		sa.executeOnExecutor(Executors.newCachedThreadPool());

		// Comments start again from the first page.
		page = 1;
		comment_lstImageItem.clear();
		commentAsync ca = new commentAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool());

		recommendAsync ra = new recommendAsync();
		ra.executeOnExecutor(Executors.newCachedThreadPool());
	}

	@Override
	public void onStop() {
		// Stops further carousel advances while the screen is not visible; onStart creates a new
		// scheduler.
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	/**
	 * Creates the dialog lazily and reuses it while it exists.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the reference makes the next start build a new dialog, and a call with no
			// dialog does nothing.
			progressDialog = null;
		}
	}

	/**
	 * Reloads the same four feeds as onStart, with the same clear-then-load order, but leaves the
	 * carousel scheduler alone.
	 */
	public class MyListener implements PullToRefreshLayout.OnRefreshListener {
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

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The refresh indicator closes after a fixed 2000 ms, whether or not the four
					// loads have finished.
					pullToRefreshLayout.refreshFinish(0);
				}
			}, 2000);

		}
	}

	/**
	 * Serves the entries of imageViews as carousel pages; each page's key object is the ImageView
	 * itself.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			// Keys are the views themselves, so identity comparison is enough.
			return arg0 == arg1;
		}

		/**
		 * Adds the banner view for this position to the pager and sets its click handler to open
		 * PhotoListActivity with the "magic" service extra.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(imageViews.get(arg1));
			imageViews.get(arg1).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ThreeDMagicActivity.this,
							PhotoListActivity.class);
					intent.putExtra("service", "magic");
					startActivity(intent);
				}
			});
			return imageViews.get(arg1);
		}

		/**
		 * Removes the page's view, which is its own key object.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

	}

	/**
	 * Advances the carousel one page per run, wrapping to the first page after the last.
	 */
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				// Skip while no banners are loaded
				if (imageViews.size() > 0) {
					// With four banners and currentItem 3, (3 + 1) % 4 gives 0, back to the first
					// page.
					currentItem = (currentItem + 1) % imageViews.size();
					handler.obtainMessage().sendToTarget();
				}
			}
		}
	}

	private class MyPageChangeListener implements OnPageChangeListener {
		private int oldPosition = 0;

		/**
		 * dots is indexed by page position but holds at most five entries, so a page without a
		 * dot is skipped. It is null until the first banner response has been handled.
		 */
		public void onPageSelected(int position) {
			// Writing currentItem here means the next automatic advance continues from a page the
			// user swiped to by hand.
			currentItem = position;
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			// Remembers the highlighted dot so the next selection can reset it.
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}


	/**
	 * Fetches banner ads, rebuilds the carousel views and chooses which dots to show.
	 */
	class bannerAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String url = getString(R.string.service_magic_url)
					+ "/api/HbcAds/GetAdsList";
			return Function.HttpGetFun(url, ThreeDMagicActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			// An empty response is treated as a failed request and only shows the shared error
			// toast.
			if (result.isEmpty()) {
				Function.showToast(ThreeDMagicActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Envelope fields; if parsing fails, Status stays empty and control goes to
					// the else branch below.
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// "1" marks success; any other status shows the server's Info text.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							banner_map = new HashMap<String, Object>();
							banner_map.put("ImagePath", jsonObject.getString("Src"));
							banner_map.put("Title", jsonObject.getString("Title"));
							banner_lstImageItem.add(banner_map);
						}

						// Views are rebuilt from the whole list, which the caller has cleared
						// before the load.
						imageViews.clear();
						for (int i = 0; i < banner_lstImageItem.size(); i++) {
							ImageView iv = new ImageView(ThreeDMagicActivity.this);
							iv.setScaleType(ScaleType.CENTER_CROP);
							// Src is a path relative to the magic service base URL; the trailing +
							// "" turns the Object into a String.
							String path = getString(R.string.service_magic_url)
									+ banner_lstImageItem.get(i).get("ImagePath") + "";
							Glide.with(getApplicationContext()).load(path)
									.placeholder(R.drawable.loadimage01)
									.error(R.drawable.loadimage01).into(iv);
							imageViews.add(iv);
						}

						// For 1 to 5 banners, the first N dot views join dots and the rest are
						// hidden; with 3 banners, dots 0 to 2 stay and dots 3 and 4 are hidden.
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

						// Tells the pager that imageViews has changed, so getCount and the pages
						// are re-read.
						myAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// When envelope parsing failed, this shows whatever Info was read before the
					// failure, possibly empty text.
					Toast.makeText(ThreeDMagicActivity.this, Info, 0).show();
				}
			}
		}
	}


	/**
	 * Fetches one page of ten comments for this channel and appends them to comment_lstImageItem.
	 */
	class commentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String encode_parameter = "";
			String url = "";
			String result = "";
			// The request is hand-built JSON, for example
			// {"ChannelId":"…","PageIndex":"2","PageSize":"10"} for the second page.
			String parameter = "{\"ChannelId\":\"" + getString(R.string.channelId6);
			parameter += "\",\"PageIndex\":\"" + page;
			parameter += "\",\"PageSize\":\"10";
			parameter += "\"}";
			try {
				// The JSON is encrypted by Function.encrypt and sent as the value query parameter;
				// any exception leaves result empty.
				encode_parameter = Function.encrypt(parameter);
				url = getString(R.string.service_url)
						+ "api/Comment/GetFormatPageList?value=" + encode_parameter;
				result = Function.HttpGetFun(url, ThreeDMagicActivity.this);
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
			// TotalCount is cleared first, so a failed load leaves onBottom inactive until a later
			// load succeeds.
			TotalCount = "";
			if (result.isEmpty()) {
				Function.showToast(ThreeDMagicActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// Ten or fewer comments fit on one page, so the footer shows the "no more"
					// text immediately.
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
							comment_map.put("UName", jsonObject.getString("UName"));
							comment_map.put("UPhoto", jsonObject.getString("UPhoto"));
							comment_map.put("StarLevel",
									jsonObject.getString("StarLevel"));
							comment_map
									.put("Contents", jsonObject.getString("Contents"));
							comment_map.put("CreateTime",
									jsonObject.getString("CreateTime"));
							// Rows are appended, so page 1 loads rely on the caller clearing the
							// list first.
							comment_lstImageItem.add(comment_map);
						}
						// The count label shows the server's total, not the number of rows loaded.
						comment_num.setText(TotalCount);
						adapter.notifyDataSetChanged();
						// Also dismisses any dialog that is still showing.
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ThreeDMagicActivity.this, Info, 0).show();
				}
			}

		}
	}

	/**
	 * Binds comment_lstImageItem rows to comment cells; getItem and getItemId return placeholders,
	 * and only getCount and getView use the data.
	 */
	class listAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		class ViewHolder {
			TextView comment_name;
			TextView comment_time;
			TextView comment_content;
			NewCircleImageView comment_head;
			RatingBar food_rating_bar;
		}

		public listAdapter(Context context) {
			this.context = context;
			// Uses the activity's system service, so the context parameter is kept but not needed
			// for inflation.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// ViewHolder pattern: child views are looked up once per inflated cell and reused
			// through the tag when the cell is recycled.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.aquarium_list_item, null);
				vh.comment_name = (TextView) convertView.findViewById(R.id.comment_name);
				vh.comment_time = (TextView) convertView.findViewById(R.id.comment_time);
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
			// Fields are read by position from the list map; all values were stored as strings by
			// commentAsync.
			String UPhoto = (String) comment_lstImageItem.get(position).get("UPhoto");
			String UName = (String) comment_lstImageItem.get(position).get("UName");
			String StarLevel = (String) comment_lstImageItem.get(position).get("StarLevel");
			String Contents = (String) comment_lstImageItem.get(position).get("Contents");
			String CreateTime = (String) comment_lstImageItem.get(position).get("CreateTime");
			// UPhoto is a path relative to the main service base URL.
			String path = getString(R.string.service_url) + UPhoto;

			Glide.with(getApplicationContext()).load(path).into(vh.comment_head);
			vh.comment_name.setText(UName);
			vh.comment_time.setText(CreateTime);
			vh.comment_content.setText(Contents);
			// StarLevel is stored as text and parsed into a whole-star rating.
			vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));
			return convertView;
		}
	}


	/**
	 * Fetches the recommended activity and loads its image into the promotional banner.
	 */
	class recommendAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String url = getString(R.string.service_magic_url) + "/api/HbcArticle/GetIndexRecActivity";
			return Function.HttpGetFun(url, ThreeDMagicActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(ThreeDMagicActivity.this);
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
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							// Each entry overwrites the shared activity id and reloads into the
							// same ImageView, so with several entries the last one is what
							// remains.
							AquariumData.detailed_activity_id = jsonObject2.getString("Id").toString();
							String path = jsonObject2.getString("ImagePath").toString();
							String ImagePath = getString(R.string.service_magic_url) + path;
							Glide.with(getApplicationContext()).load(ImagePath)
									.placeholder(R.drawable.loadimage03)
									.error(R.drawable.loadimage03)
									.into(aquarium_advert);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ThreeDMagicActivity.this, Info, 0).show();
				}
			}
		}
	}


	/**
	 * Fetches recommended articles and fills up to three image slots with their pictures and
	 * titles.
	 */
	class scienceAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String url = getString(R.string.service_magic_url) + "/api/HbcArticle/GetIndexRecArticle";
			return Function.HttpGetFun(url, ThreeDMagicActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(ThreeDMagicActivity.this);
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
							science_map.put("ImagePath", jsonObject.getString("ImagePath"));
							science_map.put("Id", jsonObject.getString("Id"));
							science_map.put("Title", jsonObject.getString("Title"));
							science_lstImageItem.add(science_map);
						}

						// Slots beyond the number of entries are made invisible; they keep their
						// space in the layout, unlike GONE. Entries past the third are kept in the
						// list but not shown.
						if (science_lstImageItem.size() == 0) {
							rl_img1.setVisibility(View.INVISIBLE);
							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
						} else if (science_lstImageItem.size() == 1) {
							String path = getString(R.string.service_magic_url) + science_lstImageItem.get(0).get("ImagePath") + "";
							Glide.with(getApplicationContext()).load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);

							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
							tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
						} else if (science_lstImageItem.size() == 2) {
							String path = getString(R.string.service_magic_url) + science_lstImageItem.get(0).get("ImagePath") + "";
							Glide.with(getApplicationContext()).load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);
							String path2 = getString(R.string.service_magic_url) + science_lstImageItem.get(1).get("ImagePath") + "";
							Glide.with(getApplicationContext()).load(path2)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img2);

							rl_img3.setVisibility(View.INVISIBLE);
							tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
							tv_science2.setText((CharSequence) science_lstImageItem.get(1).get("Title"));
						} else if (science_lstImageItem.size() == 3) {
							String path = getString(R.string.service_magic_url) + science_lstImageItem.get(0).get("ImagePath") + "";
							Glide.with(getApplicationContext()).load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);
							String path2 = getString(R.string.service_magic_url) + science_lstImageItem.get(1).get("ImagePath") + "";
							Glide.with(getApplicationContext()).load(path2)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img2);
							String path3 = getString(R.string.service_magic_url) + science_lstImageItem.get(2).get("ImagePath") + "";
							Glide.with(getApplicationContext()).load(path3)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img3);

							tv_science1.setText((CharSequence) science_lstImageItem.get(0).get("Title"));
							tv_science2.setText((CharSequence) science_lstImageItem.get(1).get("Title"));
							tv_science3.setText((CharSequence) science_lstImageItem.get(2).get("Title"));
						}
						// The row's height is set to an image's width (a third of the screen),
						// making it as tall as one image is wide.
						int h = getResources().getDisplayMetrics().widthPixels / 3;
						ViewGroup.LayoutParams pp = science_content.getLayoutParams();
						science_content.getLayoutParams();
						pp.height = h;
						science_content.setLayoutParams(pp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ThreeDMagicActivity.this, Info, 0).show();
				}
			}
		}
	}


	/**
	 * Subscribes the logged-in user to this channel, identified by UserData.id and
	 * UserData.hbToken.
	 */
	class subscribeAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String encode_parameter = "";
			String url = "";
			String result = "";
			// The payload is hand-built JSON, encrypted below.
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"ChannelId\":\"" + getString(R.string.channelId6);
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			try {
				encode_parameter = Function.encrypt(parameter);
				// Despite its name, url here holds the POST body, a JSON object whose JsonValue
				// field carries the encrypted payload.
				url = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				String url2 = getString(R.string.service_url)
						+ "api/Subscription/AddSubscription";
				// url2 is the endpoint; any exception leaves result empty, and onPostExecute then
				// shows the shared error toast.
				result = Function.postBody(url2, url, ThreeDMagicActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismisses the dialog shown by the subscribe click before the response is examined.
			stopProgressDialog();
			String status = "";
			String Info = "";
			if (result.isEmpty()) {
				Function.showToast(ThreeDMagicActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (status.equals("1")) {
					Toast.makeText(ThreeDMagicActivity.this, "订阅成功", 0).show();
				} else {
					Toast.makeText(ThreeDMagicActivity.this, Info, 0).show();
				}
			}
		}
	}


	/**
	 * Posts the captured rating and text together with the user's id, token, name and photo, then
	 * reloads the comments from the first page on success.
	 */
	class addCommentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String encode_parameter = "";
			String url = "";
			String result = "";
			// Escape the user's text so it stays a single JSON string value
			String quotedContents = JSONObject.quote(contents);
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"StarLevel\":\"" + starLevel;
			// JSONObject.quote adds surrounding quotes that the template already supplies, so the
			// first and last characters are dropped: the text a"b is quoted as "a\"b", and the
			// substring is a\"b.
			parameter += "\",\"Contents\":\"" + quotedContents.substring(1, quotedContents.length() - 1);
			parameter += "\",\"ChannelId\":\"" + getString(R.string.channelId6);
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\",\"UName\":\"" + UserData.name;
			parameter += "\",\"UPhoto\":\"" + UserData.headPhoto;
			parameter += "\"}";
			try {
				// Sent the same way as a subscription: the encrypted payload is wrapped in a
				// JsonValue body and sent by POST.
				encode_parameter = Function.encrypt(parameter);
				url = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				String url2 = getString(R.string.service_url) + "api/Comment/AddComment";
				result = Function.postBody(url2, url, ThreeDMagicActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// No dialog is shown for a comment post, and stopProgressDialog does nothing when none
			// exists.
			stopProgressDialog();
			String status = "";
			String Info = "";
			if (result.isEmpty()) {
				Function.showToast(ThreeDMagicActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On success the input is cleared and the list is rebuilt from page 1, so the new
				// comment appears in the first page the server returns.
				if (status.equals("1")) {
					Toast.makeText(ThreeDMagicActivity.this, Info, 0).show();
					et_comment.setText("");
					page = 1;
					comment_lstImageItem.clear();
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast.makeText(ThreeDMagicActivity.this, Info, 0).show();
				}
			}
		}
	}

}
