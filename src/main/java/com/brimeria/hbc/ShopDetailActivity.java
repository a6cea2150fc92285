/*
 * Shows one shop's detail screen, with the shop id taken from ShopData.shop_id. bannerAsync
 * fetches the shop's fields and album and fills the text views, an auto-advancing image pager and
 * up to five indicator dots. commentAsync fetches comments ten per page and appends them to the
 * grid; reaching the scroll bottom requests the next page. Logged-in users can post a rated
 * comment, which reloads from page 1, or subscribe to the shop. onStart starts the three-second
 * pager timer and reloads both lists, and onStop stops the timer.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.ShopData;
import com.brimeria.hbc.data.UserData;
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

public class ShopDetailActivity extends Activity {
	/**
	 * Static so the static handler, which holds no reference to the activity, can reach the pager;
	 * ScrollTask writes currentItem on the scheduler thread and the handler reads it on its looper
	 * thread.
	 */
	private static ViewPager viewPager;
	private static int currentItem = 0;
	RelativeLayout magic_back;
	HashMap<String, Object> banner_map;
	HashMap<String, Object> science_map;
	HashMap<String, Object> comment_map;

	MyGridView magic_list;
	listAdapter adapter;

	RelativeLayout tv_message;
	TextView loadmore;

	RatingBar food_rating_bar;
	EditText et_comment;
	Button add_comment;

	ImageView subscribe;
	ImageView aquarium_advert;
	TextView comment_num;
	TextView shop_address;
	Button telphone_bt;
	TextView tv_phone_num;
	TextView tv_shop_introduce;
	TextView tv_message_content;
	TextView shop_title;
	PullableScrollView scrollview;
	/**
	 * The server's comment total as text; empty means no page response is currently parsed, which
	 * makes onBottom ignore scroll events.
	 */
	String TotalCount = "";
	/**
	 * 1-based comment page index sent as PageIndex; reset to 1 in onStart and after a successful
	 * post, each time together with clearing comment_lstImageItem.
	 */
	int page = 1;
	/**
	 * Captured from the UI in the click handler and read later by addCommentAsync on its
	 * background thread.
	 */
	int starLevel = 0;
	String contents = "";

	/**
	 * One map per album entry, with ImagePath, Title and Rank keys.
	 */
	ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * One map per comment with UName, UPhoto, StarLevel, Contents and CreateTime; this list backs
	 * listAdapter.
	 */
	ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<HashMap<String, Object>>();

	/**
	 * One ImageView per album entry, built in bannerAsync and read by MyAdapter and ScrollTask, so
	 * its size is the pager's page count.
	 */
	List<ImageView> imageViews;

	/**
	 * Assigned a new list on each successful banner load, holding the first min(images, 5) dot
	 * views.
	 */
	private List<View> dots;

	View v_dot0;
	View v_dot1;
	View v_dot2;
	View v_dot3;
	View v_dot4;

	private ScheduledExecutorService scheduledExecutorService;

	MyAdapter myAdapter;
	private CustomProgressDialog progressDialog = null;
	int number = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.shop_detail);
		viewPager = (ViewPager) findViewById(R.id.vp);
		magic_back = (RelativeLayout) findViewById(R.id.magic_back);
		tv_message = (RelativeLayout) findViewById(R.id.tv_message);
		tv_shop_introduce = (TextView) findViewById(R.id.tv_shop_introduce);
		shop_address = (TextView) findViewById(R.id.shop_address);
		comment_num = (TextView) findViewById(R.id.comment_num);
		tv_phone_num = (TextView) findViewById(R.id.tv_phone_num);
		shop_title = (TextView) findViewById(R.id.shop_title);
		telphone_bt = (Button) findViewById(R.id.telphone_bt);
		tv_message_content = (TextView) findViewById(R.id.tv_message_content);
		subscribe = (ImageView) findViewById(R.id.subscribe);
		magic_list = (MyGridView) findViewById(R.id.magic_list);

		et_comment = (EditText) findViewById(R.id.et_comment);
		food_rating_bar = (RatingBar) findViewById(R.id.food_rating_bar);
		adapter = new listAdapter(ShopDetailActivity.this);
		add_comment = (Button) findViewById(R.id.add_comment);

		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		loadmore = (TextView) findViewById(R.id.loadmore);

		// 实例化dots的视图
		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);
		v_dot3 = findViewById(R.id.v_dot3);
		v_dot4 = findViewById(R.id.v_dot4);

		magic_list.setAdapter(adapter);

		// banner images displayed in the scrolling view
		imageViews = new ArrayList<ImageView>();

		myAdapter = new MyAdapter();

		viewPager.setAdapter(myAdapter);
		// 设置监听，主要是设置点点的背景
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		magic_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		add_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getRating returns a float and the cast truncates, so 3.5 stars sends 3 and
				// anything under one star gives 0, which is rejected below.
				starLevel = (int) food_rating_bar.getRating();
				contents = et_comment.getText().toString();
				if (starLevel == 0) {
					Toast.makeText(ShopDetailActivity.this, "请选择评论星级",
							Toast.LENGTH_SHORT).show();
				} else if (contents.equals("")) {
					Toast.makeText(ShopDetailActivity.this, "请填写评论",
							Toast.LENGTH_SHORT).show();
				} else if (UserData.isLogin.equals("false")) {
					Function.toLoginDialog(ShopDetailActivity.this);
				} else {
					addCommentAsync addCommentTask = new addCommentAsync();
					// Each task gets its own new cached pool, so this request does not queue
					// behind any other running task.
					addCommentTask.executeOnExecutor(Executors
							.newCachedThreadPool());
				}

			}
		});
		subscribe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UserData.isLogin.equals("false")) {
					Function.toLoginDialog(ShopDetailActivity.this);
				} else {
					// The dialog shown here is dismissed in subscribeAsync.onPostExecute.
					startProgressDialog();
					subscribeAsync subscribeTask = new subscribeAsync();
					subscribeTask.executeOnExecutor(Executors
							.newCachedThreadPool());
				}

			}
		});

		telphone_bt.setOnClickListener(new View.OnClickListener() {
			String Tel = null;

			@Override
			public void onClick(View v) {
				// The number shown is the Tel field that bannerAsync wrote into tv_phone_num.
				Tel = tv_phone_num.getText().toString();

				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ Tel));

				ShopDetailActivity.this.startActivity(intent);

			}
		});

		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			@Override
			public void onBottom() {
				// comment count not loaded yet
				if (TotalCount.isEmpty()) {
					return;
				}
				// Rounds the page count up with pages of ten: TotalCount 23 gives b = 3, c = 2,
				// count = 3; TotalCount 20 gives b = 0, count = 2.
				int a = Integer.parseInt(TotalCount);
				int b = a % 10;
				int c = (a - b) / 10;
				int count = 0;
				if (b > 0) {
					count = c + 1;
				} else {
					count = c;
				}
				// page reaches count once the last page has been requested. Otherwise the next page
				// is fetched and its rows are appended to the current list.
				if (page >= count) {
					loadmore.setText("没有更多了...");
				} else {
					page++;
					// Clearing TotalCount makes further bottom events return early until
					// commentAsync parses the next response, so one bottom event fetches at most
					// one page.
					TotalCount = "";
					loadmore.setText("正在加载，请稍后...");
					commentAsync commentTask = new commentAsync();
					commentTask.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}

	/**
	 * 填充ViewPager页面的适配器
	 * 
	 */
	private class MyAdapter extends PagerAdapter {

		/**
		 * Page i is imageViews.get(i) itself, so isViewFromObject can compare by identity.
		 */
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			// Every banner image opens the same PhotoListActivity screen with service "findshop",
			// whatever its position.
			imageViews.get(position).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ShopDetailActivity.this,
									PhotoListActivity.class);
							intent.putExtra("service", "findshop");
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

	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Index of the dot currently lit, so it can be reset when the page changes.
		 */
		private int oldPosition = 0;

		/**
		 * This method will be invoked when a new page become selected.
		 * position: Position index of the new selected page.
		 */
		public void onPageSelected(int position) {
			currentItem = position;
			// dots holds one view per banner image, up to five. The previously focused dot is
			// reset before the new one is lit.
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	/**
	 * 执行轮播图切换任务
	 * 
	 */
	private class ScrollTask implements Runnable {

		public void run() {
			// Locks on the shared static pager, so any other code synchronized on it cannot
			// interleave with the update of currentItem.
			synchronized (viewPager) {
				// banner not loaded yet
				if (imageViews.size() == 0) {
					return;
				}
				// Wraps around: with three images, 2 becomes 0; the size check above keeps this
				// from dividing by zero.
				currentItem = (currentItem + 1) % imageViews.size();
				// The page change is sent as a message so the pager is moved by the handler on its
				// looper rather than from this scheduler thread.
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片

			}
		}

	}

	/**
	 * 接收子线程传递过来的数据
	 * 
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}

	};

	@Override
	public void onStart() {
		super.onStart();
		// A new executor is needed on each start because onStop's shutdownNow leaves the previous
		// one unusable.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 每隔3秒钟切换一张图片
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);
		// Both lists are cleared before reloading so a second onStart does not duplicate rows;
		// page goes back to 1 to match the cleared comment list.
		banner_lstImageItem.clear();
		bannerAsync bannerTask = new bannerAsync();
		bannerTask.executeOnExecutor(Executors.newCachedThreadPool());
		page = 1;
		comment_lstImageItem.clear();
		commentAsync commentTask = new commentAsync();
		commentTask.executeOnExecutor(Executors.newCachedThreadPool());
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops auto-advancing while the screen is not visible; the running task is interrupted.
		scheduledExecutorService.shutdownNow();
	}

	// 开始订阅progressDialog
	private void startProgressDialog() {
		// Created lazily and set back to null on stop, so each show after a stop builds a fresh
		// dialog.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();

	}

	// 停止订阅progressDialog
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class bannerAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			// Builds {"id":"<shop_id>"} by string concatenation, encrypts it with Function.encrypt
			// and passes it as the value query parameter; result stays empty if anything throws.
			String parameter = "{\"id\":\"";
			parameter += ShopData.shop_id;
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_platform_url) + "/api/hbcmerchant/GetDetail?value=" + encode_parameter;
				result = Function.HttpGetFun(url, ShopDetailActivity.this);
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

			// An empty result means the request failed or threw, and only a generic toast is
			// shown.
			if (result.isEmpty()) {
				Function.showToast(ShopDetailActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If parsing the envelope failed, Status is still empty and the else branch toasts
				// Info, which may be empty too.
				if (Status.equals("1")) {
					try {
						JSONObject jsonObject = new JSONObject(Obj);
						String ListAblum = jsonObject.getString("ListAblum");
						String Name = jsonObject.getString("Name");
						String Location = jsonObject.getString("Location");
						String Telphone = jsonObject.getString("Tel");
						String Introduction = jsonObject
								.getString("Introduction");
						String LatestOffers = jsonObject
								.getString("LatestOffers");

						if (LatestOffers.equals("") || LatestOffers == null) {
							tv_message.setVisibility(View.GONE);
						}

						// ListAblum arrives as a JSON string inside Obj and is parsed a second
						// time here.
						JSONArray ListAblumArray = new JSONArray(ListAblum);
						for (int i = 0; i < ListAblumArray.length(); i++) {
							JSONObject jsonObject1 = ListAblumArray
									.getJSONObject(i);
							banner_map = new HashMap<String, Object>();
							banner_map.put("ImagePath",
									jsonObject1.getString("Src"));
							banner_map.put("Title",
									jsonObject1.getString("Title"));
							banner_map.put("Rank",
									jsonObject1.getString("Rank"));
							banner_lstImageItem.add(banner_map);

						}
						ShopData.shop_title = Name;
						shop_title.setText(Name);
						tv_phone_num.setText(Telphone);
						tv_shop_introduce.setText(Introduction);
						shop_address.setText(Location);
						tv_message_content.setText(LatestOffers);
						// Cleared before rebuilding so imageViews has exactly one view per banner
						// entry.
						imageViews.clear();
						for (int i = 0; i < banner_lstImageItem.size(); i++) {
							ImageView iv = new ImageView(ShopDetailActivity.this);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							// Src is appended directly to the platform base URL; the placeholder
							// image shows while loading and on error.
							String path = getString(R.string.service_platform_url) + banner_lstImageItem.get(i).get("ImagePath");
							Glide.with(ShopDetailActivity.this).load(path).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(iv);
							imageViews.add(iv);
						}

						// Keeps the first min(size, 5) dots and hides the rest: three images gives
						// dots 0 to 2 and hides dots 3 and 4.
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
						} else if (banner_lstImageItem.size() >= 5) {
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							dots.add(v_dot3);
							dots.add(v_dot4);
						}

						// Tells the pager its page count changed so it picks up the new
						// imageViews.
						myAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Duration 0 is the value of Toast.LENGTH_SHORT.
					Toast.makeText(ShopDetailActivity.this, Info, 0).show();
				}
			}
		}

	}

	class commentAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			// Sends {"ChannelId":"<shop_id>","Type":"1","PageIndex":"<page>","PageSize":"10"};
			// page is read when the background thread runs, after onBottom or the callers have set
			// it.
			String parameter = "{\"ChannelId\":\"";
			parameter += ShopData.shop_id;
			parameter += "\",\"Type\":\"1";
			parameter += "\",\"PageIndex\":\"";
			parameter += page;
			parameter += "\",\"PageSize\":\"";
			parameter += "10";
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				// Comments use service_url with the path appended without a slash, unlike the
				// banner request on service_platform_url.
				String url = getString(R.string.service_url) + "api/Comment/GetExtendPageList?value=" + encode_parameter;
				result = Function.HttpGetFun(url, ShopDetailActivity.this);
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
			// Cleared first so that if this response cannot be parsed, onBottom stays inert.
			TotalCount = "";
			if (result.isEmpty()) {
				Function.showToast(ShopDetailActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// Ten or fewer comments fit on one page, so the footer says there is no more
					// at once.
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
							comment_map.put("StarLevel", jsonObject.getString("StarLevel"));
							comment_map.put("Contents", jsonObject.getString("Contents"));
							comment_map.put("CreateTime", jsonObject.getString("CreateTime"));
							// Rows are appended, so pages accumulate; callers clear the list
							// before requesting page 1.
							comment_lstImageItem.add(comment_map);
						}
						comment_num.setText(TotalCount);
						adapter.notifyDataSetChanged();
						// Dismisses the dialog if one is showing.
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ShopDetailActivity.this, Info, 0).show();
				}
			}
		}

	}

	class subscribeAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String url = getString(R.string.service_url) + "api/Subscription/AddSubscription";
			String result = "";
			String parameter = "{\"UserId\":\"";
			parameter += UserData.id;
			parameter += "\",\"ChannelId\":\"";
			parameter += ShopData.shop_id;
			parameter += "\",\"HbToken\":\"";
			parameter += UserData.hbToken;
			parameter += "\",\"Type\":\"1";
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				// The encrypted string is wrapped as {"JsonValue":"..."} and sent as a POST body
				// through Function.postBody.
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, post, ShopDetailActivity.this);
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
				Function.showToast(ShopDetailActivity.this);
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
				// Both outcomes show the server's Info message.
				if (status.equals("1")) {
					Toast.makeText(ShopDetailActivity.this, Info, 0).show();
				} else {
					Toast.makeText(ShopDetailActivity.this, Info, 0).show();
				}
			}
		}

	}

	class addCommentAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String url = getString(R.string.service_url) + "api/Comment/AddComment";
			String result = "";
			// escape the comment text so it stays a valid JSON string value
			String escapedContents = JSONObject.quote(contents);
			escapedContents = escapedContents.substring(1, escapedContents.length() - 1);
			// Carries the user's id, name, photo and hbToken from UserData together with the star
			// level, text and shop id, posted in the same JsonValue wrapper as a subscription.
			String parameter = "{\"UserId\":\"";
			parameter += UserData.id + "\",\"StarLevel\":\"";
			parameter += starLevel + "\",\"Contents\":\"";
			parameter += escapedContents + "\",\"ChannelId\":\"";
			parameter += ShopData.shop_id + "\",\"HbToken\":\"";
			parameter += UserData.hbToken + "\",\"UName\":\"";
			parameter += UserData.name + "\",\"UPhoto\":\"";
			parameter += UserData.headPhoto;
			parameter += "\",\"Type\":\"1";
			parameter += "\"}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, post, ShopDetailActivity.this);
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
				Function.showToast(ShopDetailActivity.this);
			} else {
				String Status = "";
				String Info = "";
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On success the input is cleared and comments reload from page 1 so the new one
				// appears.
				if (Status.equals("1")) {
					Toast.makeText(ShopDetailActivity.this, Info, 0).show();
					et_comment.setText("");
					page = 1;
					comment_lstImageItem.clear();
					commentAsync commentTask = new commentAsync();
					commentTask.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast.makeText(ShopDetailActivity.this, Info, 0).show();
				}
			}
		}

	}

	/**
	 * Supplies one grid cell per entry of comment_lstImageItem; getItem returns null and getItemId
	 * returns 0 for every position.
	 */
	class listAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public listAdapter(Context context) {
			this.context = context;
			// The inflater comes from the activity's getSystemService rather than the stored
			// context.
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Child views are looked up once per inflated cell and cached in its tag, so recycled
			// cells only rebind data.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.aquarium_list_item, null);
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
			// The avatar URL is service_url with UPhoto appended.
			String path = getString(R.string.service_url) + UPhoto;

			Glide.with(ShopDetailActivity.this).load(path).into(vh.comment_head);
			vh.comment_name.setText(UName);
			vh.comment_time.setText(CreateTime);
			vh.comment_content.setText(Contents);
			// StarLevel is stored as text and parsed to an int for the rating bar.
			vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));
			return convertView;

		}

		class ViewHolder {
			TextView comment_name;
			TextView comment_time;
			TextView comment_content;
			NewCircleImageView comment_head;
			RatingBar food_rating_bar;
		}

	}
}
