/*
 * Shows a shop screen for skating-rink souvenirs: an auto-rotating banner pager on top and a
 * paged, category-grouped product grid below, both filled by background tasks. onStart clears the
 * banner and list data, then starts one banner request and a page-1 list request; each task parses
 * the reply's Status/Info/Obj envelope in onPostExecute, appends to the shared lists and notifies
 * the matching adapter. Scrolling to the bottom fetches further pages of ten until the page count
 * derived from TotalCount is reached. Product tiles open buy, cart-add or detail flows, passing
 * data through static fields or the parameter field.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullableScrollView;
import com.brimeria.hbc.refresh.PullableScrollView.OnBorderListener;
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

public class RinkSellActivity extends Activity {
	/**
	 * Static so that the static handler can reach it; onCreate reassigns it, so the handler drives
	 * the pager of the most recently created instance.
	 */
	private static ViewPager viewPager;
	/**
	 * Index of the banner page to show; ScrollTask writes it on the scheduler thread,
	 * onPageSelected writes it on swipes, and the handler reads it.
	 */
	private static int currentItem = 0;
	/**
	 * Receives the empty message posted by ScrollTask and moves the pager, so the view is changed
	 * on the handler's looper thread rather than on the scheduler thread.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

	MyGridView rink_sell_list;
	PullableScrollView scrollview;
	View v_dot0;
	View v_dot1;
	View v_dot2;
	View v_dot3;
	View v_dot4;
	/**
	 * Indicator views in page order, rebuilt by bannerAsync; holds at most five entries even when
	 * there are more banners.
	 */
	private List<View> dots;
	listAdapter adapter;
	itemListAdapter iAdapter;
	MyAdapter myAdapter;
	RelativeLayout rink_sell_back;
	ImageView rink_sell_car;
	TextView loadmore;
	/**
	 * TotalCount string from the last list reply; empty until a reply has been parsed, and
	 * onBottom ignores scrolls while it is empty.
	 */
	String TotalCount = "";
	/**
	 * 1-based index of the last list page requested; reset to 1 in onStart and incremented before
	 * each next-page request.
	 */
	int page = 1;

	private CustomProgressDialog progressDialog = null;

	/**
	 * One map per banner with ImagePath, Id and Title, index-aligned with imageViews so a pager
	 * position maps to its banner Id.
	 */
	ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Parallel to sell_lstImageItem: index i holds category i's name, and sell_lstImageItem index
	 * i holds that category's product maps.
	 */
	ArrayList<HashMap<String, Object>> title_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<ArrayList<HashMap<String, Object>>> sell_lstImageItem = new ArrayList<ArrayList<HashMap<String, Object>>>();

	List<ImageView> imageViews;
	HashMap<String, Object> banner_map;
	HashMap<String, Object> title_map;
	HashMap<String, Object> sell_map;
	int number = 0;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * JSON text of the pending cart request, built in a tile's click handler and read later by
	 * addCarAsync on its background thread.
	 */
	String parameter;
	int aPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.rink_sell_activity);
		viewPager = (ViewPager) findViewById(R.id.vp);
		rink_sell_back = (RelativeLayout) findViewById(R.id.rink_sell_back);
		rink_sell_list = (MyGridView) findViewById(R.id.rink_sell_list);
		rink_sell_car = (ImageView) findViewById(R.id.rink_sell_car);
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		loadmore = (TextView) findViewById(R.id.loadmore);
		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);
		v_dot3 = findViewById(R.id.v_dot3);
		v_dot4 = findViewById(R.id.v_dot4);
		imageViews = new ArrayList<ImageView>();
		myAdapter = new MyAdapter();
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		viewPager.setAdapter(myAdapter);
		adapter = new listAdapter(this);
		rink_sell_list.setAdapter(adapter);

		rink_sell_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rink_sell_car.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isLogin is compared as text; any value other than "false" counts as logged in.
				if (UserData.isLogin.equals("false")) {
					Function.toLoginDialog(RinkSellActivity.this);
				} else {
					Intent intent = new Intent(RinkSellActivity.this,
							UserShoppingCar.class);
					startActivity(intent);
				}
			}
		});

		scrollview.setOnBorderListener(new OnBorderListener() {
			@Override
			public void onBottom() {

				// Example: TotalCount "25" gives yu 5 and zheng 2, raised to 3 pages; TotalCount
				// "20" gives yu 0, so zheng stays 2. This matches the pagesize of 10 sent by
				// sellListAsync.
				if (TotalCount.isEmpty()) {
					return;
				}
				int count = Integer.parseInt(TotalCount);
				int yu = count % 10;
				int zheng = (count - yu) / 10;
				if (yu > 0) {
					zheng++;
				}

				// Once the last page has been loaded, further bottom scrolls only reset the "no
				// more" text and send no request.
				if (page >= zheng) {
					loadmore.setText("没有更多了...");
				} else {
					// Incremented before the task starts so that doInBackground reads the new page
					// number.
					page++;
					loadmore.setText("正在加载，请稍后...");
					sellListAsync sa = new sellListAsync();
					sa.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new executor is built on each start because onStop shuts the previous one down and a
		// shut-down executor takes no more tasks. First tick after 1 second, then every 3 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);

		// 设置轮播
		banner_lstImageItem.clear();
		// The banner list and views are emptied and the pager notified before refetching, because
		// bannerAsync appends; returning to the screen would otherwise duplicate the banners.
		imageViews.clear();
		myAdapter.notifyDataSetChanged();
		bannerAsync ba = new bannerAsync();
		ba.executeOnExecutor(Executors.newCachedThreadPool());

		// 设置列表
		startProgressDialog();
		// The list restarts at page 1 on every start; the progress dialog opened just before is
		// closed by sellListAsync.onPostExecute.
		page = 1;
		title_lstImageItem.clear();
		sell_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		sellListAsync sa = new sellListAsync();
		sa.executeOnExecutor(Executors.newCachedThreadPool());
	}

	@Override
	public void onStop() {
		// Stops the autoplay ticks while the screen is not visible; onStart schedules a fresh
		// executor.
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	// 自动轮播广告,每3秒切换一张ViewPager中的图片
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				// 轮播图尚未加载时跳过本次切换
				if (imageViews.size() == 0) {
					return;
				}
				// Wraps to 0 after the last page: with 3 banners the sequence is 0, 1, 2, 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// Hands the page change to the handler because the ViewPager must be changed on
				// its thread, not on the scheduler thread.
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * ViewPager的监听器当ViewPager中页面的状态发生改变时调用
	 */
	private class MyPageChangeListener implements OnPageChangeListener {
		/**
		 * Page whose dot is currently highlighted, so it can be reset when another page is
		 * selected.
		 */
		private int oldPosition = 0;

		/**
		 * 这个方法会在屏幕滚动过程中不断被调用
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * 此方法是在状态改变的时候调用， 其中arg0这个参数有三种状态（0，1，2）。arg0 ==1的时辰默示正在滑动，
		 * arg0==2的时辰默示滑动完毕了，arg0==0的时辰默示什么都没做。
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		/**
		 * 此方法是页面跳转完后得到调用，arg0是你当前选中的页面的Position（位置编号）。
		 */
		@Override
		public void onPageSelected(int position) {
			// Keeps currentItem in step with manual swipes so autoplay continues from the page the
			// user chose.
			currentItem = position;
			// oldPosition starts at 0, so the first selection resets dot 0. dots holds one entry per
			// page, up to five; later pages have no dot.
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}
	}

	/**
	 * 填充ViewPager页面的适配器
	 *
	 */
	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Page count follows imageViews, so bannerAsync must fill that list before it calls
			// notifyDataSetChanged.
			return imageViews.size();
		}

		/**
		 * Adds the prebuilt ImageView for the position. Its click handler reads the banner Id at
		 * the same index, relying on imageViews and banner_lstImageItem being aligned, and hands
		 * it to KeepsakesBanner through a static field.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(imageViews.get(position));
			imageViews.get(position).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AquariumData.keepsakes_banner_id = (String) banner_lstImageItem
							.get(position).get("Id");
					Intent intent = new Intent(RinkSellActivity.this,
							KeepsakesBanner.class);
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
		public boolean isViewFromObject(View view, Object object) {
			// Pages are identified by the ImageView itself, which is also the object
			// instantiateItem returns.
			return view == object;
		}
	}

	// 设置轮播
	class bannerAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";

			String url = getString(R.string.service_skatingrink_url)
					+ "/api/HbcArticle/GetSouvenirActivity";
			result = Function.HttpGetFun(url, RinkSellActivity.this);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";

			// An empty result means the request produced nothing, and only the generic toast from
			// Function.showToast is shown.
			if (result.isEmpty()) {
				Function.showToast(RinkSellActivity.this);
			} else {
				try {
					// If parsing fails, Status stays empty, so the non-success branch runs and
					// toasts whatever Info holds.
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Status "1" is treated as success; any other value shows the server's Info text.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							banner_map = new HashMap<String, Object>();
							banner_map.put("ImagePath",
									jsonObject.getString("ImagePath"));
							banner_map.put("Id", jsonObject.getString("Id"));
							banner_map.put("Title",
									jsonObject.getString("Title"));
							banner_lstImageItem.add(banner_map);
						}

						// Builds one ImageView per banner map; the list was cleared in onStart, so
						// view index i matches banner index i.
						for (int i = 0; i < banner_lstImageItem.size(); i++) {
							ImageView iv = new ImageView(RinkSellActivity.this);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							// ImagePath is appended to the skating-rink base URL, so the server's
							// paths are used relative to that base.
							String path = getString(R.string.service_skatingrink_url)
									+ banner_lstImageItem.get(i).get(
											"ImagePath");

							Glide.with(getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage01)
									.error(R.drawable.loadimage01).into(iv);

							imageViews.add(iv);
						}

						// Uses the first n of five indicator views, with n = min(banner count, 5),
						// and hides the rest. For example, 3 banners use dots 0 to 2 and hide dots
						// 3 and 4; onPageSelected skips pages beyond five.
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
						// Notified only after both imageViews and dots are set, because page
						// selection reads dots.
						myAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(RinkSellActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// 收藏品商品 列表
	class sellListAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// For page 2 this builds {"pageindex":"2","pagesize":"10"}, which is passed through
			// Function.encrypt and sent as the value query parameter.
			String parameter = "{\"pageindex\":\"" + page;
			parameter += "\",\"pagesize\":\"10";
			parameter += "\"}";

			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_skatingrink_url)
						+ "/api/HbcProduct/GetProductList?value="
						+ encode_parameter;
				result = Function.HttpGetFun(url, RinkSellActivity.this);
			} catch (Exception e1) {
				// Any failure leaves result empty, which onPostExecute reports with the generic
				// toast.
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
			// The dialog is closed before parsing so that it closes on every outcome.
			stopProgressDialog();

			if (result.isEmpty()) {
				Function.showToast(RinkSellActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					// Stored for onBottom's page count; 10 or fewer items means a single page, so
					// "no more" is shown at once.
					TotalCount = jsonObject.getString("TotalCount");
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						// Each category is appended to both lists at the same index; categories
						// from later pages are added as new rows and are never merged into
						// existing ones.
						for (int i = 0; i < jsonArray.length(); i++) {
							ArrayList<HashMap<String, Object>> lstImageItem_n = new ArrayList<HashMap<String, Object>>();

							JSONObject jsonObject = jsonArray.getJSONObject(i);
							title_map = new HashMap<String, Object>();
							title_map.put("CategoryName",
									jsonObject.getString("CategoryName"));
							title_lstImageItem.add(title_map);
							JSONArray jsonArray2 = new JSONArray(
									jsonObject.getString("ListProduct"));
							for (int j = 0; j < jsonArray2.length(); j++) {
								JSONObject jsonObject2 = jsonArray2
										.getJSONObject(j);
								sell_map = new HashMap<String, Object>();
								sell_map.put("Image",
										jsonObject2.getString("Image"));
								sell_map.put("Name",
										jsonObject2.getString("Name"));
								sell_map.put("Summary",
										jsonObject2.getString("Summary"));
								sell_map.put("Id",
										jsonObject2.getString("Id"));
								sell_map.put("OldPrice",
										jsonObject2.getString("OldPrice"));
								sell_map.put("Price",
										jsonObject2.getString("Price"));
								lstImageItem_n.add(sell_map);
							}
							sell_lstImageItem.add(lstImageItem_n);
						}
						// Notifying the outer list re-runs its getView, which gives each row a
						// fresh inner adapter over the updated data.
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(RinkSellActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class listAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public listAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.rink_sell_item, null);
				vh.rink_sell_name = (TextView) convertView
						.findViewById(R.id.rink_sell_name);
				vh.rink_sell_item_list = (MyGridView) convertView
						.findViewById(R.id.rink_sell_item_list);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// The inner grid is tagged with its row's category index.
			vh.rink_sell_item_list.setTag(position);
			// A new inner adapter bound to this row's category index is created on every bind, so
			// a recycled row shows the products of its new position; iAdapter keeps only the most
			// recent one.
			iAdapter = new itemListAdapter(RinkSellActivity.this, position);
			vh.rink_sell_item_list.setAdapter(iAdapter);
			vh.rink_sell_name.setText(title_lstImageItem.get(position)
					.get("CategoryName").toString());

			return convertView;
		}

		@Override
		public int getCount() {
			return title_lstImageItem.size();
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
			TextView rink_sell_name;
			MyGridView rink_sell_item_list;
		}
	}

	// 分类下的商品 GridView
	class itemListAdapter extends BaseAdapter {
		private int bPoisition;
		private Context context;
		private LayoutInflater inflater;

		public itemListAdapter(Context context, int bPoisition) {
			this.context = context;
			this.bPoisition = bPoisition;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts the products of the category this adapter was bound to, looked up by index in
			// sell_lstImageItem.
			return sell_lstImageItem.get(bPoisition).size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.rink_sell_item_item, null);
				vh.rink_sell_item_item_img = (ImageView) convertView
						.findViewById(R.id.rink_sell_item_item_img);
				vh.rink_sell_item_item_name = (TextView) convertView
						.findViewById(R.id.rink_sell_item_item_name);
				vh.rink_sell_item_item_content = (TextView) convertView
						.findViewById(R.id.rink_sell_item_item_content);
				vh.tv_rink_sell_item_item_old = (TextView) convertView
						.findViewById(R.id.rink_sell_item_item_old);
				vh.tv_rink_sell_item_item_price = (TextView) convertView
						.findViewById(R.id.tv_rink_sell_item_item_price);
				vh.rl_buy = (RelativeLayout) convertView
						.findViewById(R.id.rl_buy);
				vh.rl_car = (RelativeLayout) convertView
						.findViewById(R.id.rl_car);
				vh.rl_rink_sell_ietm = (RelativeLayout) convertView
						.findViewById(R.id.rl_rink_sell_ietm);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// The old price is drawn struck through, set on every bind because rows are recycled.
			vh.tv_rink_sell_item_item_old.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG); // 加删除线

			String Image = (String) sell_lstImageItem.get(bPoisition).get(position)
					.get("Image");
			String Name = (String) sell_lstImageItem.get(bPoisition).get(position)
					.get("Name");
			String Summary = (String) sell_lstImageItem.get(bPoisition).get(position)
					.get("Summary");
			String OldPrice = (String) sell_lstImageItem.get(bPoisition).get(position)
					.get("OldPrice");
			String Price = (String) sell_lstImageItem.get(bPoisition).get(position)
					.get("Price");

			// An empty Image path skips Glide; otherwise the path is appended to the skating-rink
			// base URL.
			if (!Image.isEmpty()) {
				String path = getString(R.string.service_skatingrink_url) + Image;
				Glide.with(getApplicationContext()).load(path)
						.placeholder(R.drawable.loadimage02)
						.error(R.drawable.loadimage02)
						.into(vh.rink_sell_item_item_img);
			}
			vh.rink_sell_item_item_name.setText(Name);
			vh.rink_sell_item_item_content.setText(Summary);
			vh.tv_rink_sell_item_item_old.setText(OldPrice);
			vh.tv_rink_sell_item_item_price.setText(Price);

			// Buy clears every PayData list and adds one entry to each, so PayActivity receives a
			// single-item order with quantity "1", points "0" and channelId3, with the lists kept
			// index-aligned.
			vh.rl_buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (UserData.isLogin.equals("false")) {
						Function.toLoginDialog(RinkSellActivity.this);
					} else {
						PayData.payImage.clear();
						PayData.payName.clear();
						PayData.payNumber.clear();
						PayData.payPrice.clear();
						PayData.payChannelId.clear();
						PayData.payProId.clear();
						PayData.paySummary.clear();
						PayData.payIntegral.clear();
						PayData.payImage.add((String) sell_lstImageItem.get(bPoisition)
								.get(position).get("Image"));
						PayData.payName.add((String) sell_lstImageItem.get(bPoisition)
								.get(position).get("Name"));
						PayData.payNumber.add("1");
						PayData.payPrice.add((String) sell_lstImageItem.get(bPoisition)
								.get(position).get("Price"));
						PayData.payIntegral.add("0");
						PayData.payProId.add((String) sell_lstImageItem.get(bPoisition)
								.get(position).get("Id"));
						PayData.paySummary.add((String) sell_lstImageItem.get(bPoisition)
								.get(position).get("Summary"));
						PayData.payChannelId.add(getString(R.string.channelId3));
						Intent intent = new Intent(RinkSellActivity.this,
								PayActivity.class);
						startActivity(intent);
					}
				}
			});

			// Cart-add builds the JSON in the activity field parameter, e.g.
			// {"UserId":"…","ProductName":"…","Num":"1",…,"Remarks":"…"}, which addCarAsync
			// encrypts and posts.
			vh.rl_car.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (UserData.isLogin.equals("false")) {
						Function.toLoginDialog(RinkSellActivity.this);
					} else {
						startProgressDialog();
						// Records which product in this category was tapped; the values below are
						// read through this index.
						aPosition = position;
						parameter = "{\"UserId\":\"" + UserData.id;
						parameter += "\",\"ProductName\":\""
								+ sell_lstImageItem.get(bPoisition)
										.get(aPosition).get("Name");
						parameter += "\",\"Num\":\"" + 1;

						parameter += "\",\"Moneys\":\""
								+ sell_lstImageItem.get(bPoisition)
										.get(aPosition).get("Price");

						parameter += "\",\"ChannelId\":\""
								+ getString(R.string.channelId3);

						parameter += "\",\"HbToken\":\"" + UserData.hbToken;
						parameter += "\",\"ProductImg\":\""
								+ sell_lstImageItem.get(bPoisition)
										.get(aPosition).get("Image");
						parameter += "\",\"ProductId\":\""
								+ sell_lstImageItem.get(bPoisition)
										.get(aPosition).get("Id");
						parameter += "\",\"Remarks\":\""
								+ sell_lstImageItem.get(bPoisition)
										.get(aPosition).get("Summary");

						parameter += "\"}";

						addCarAsync aa = new addCarAsync();
						aa.executeOnExecutor(Executors.newCachedThreadPool());
					}
				}
			});

			// 商品详情
			vh.rl_rink_sell_ietm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The product Id reaches RinkDetailedSell through a static field rather than
					// an Intent extra.
					AquariumData.keepsakes_id = (String) sell_lstImageItem.get(bPoisition)
							.get(position).get("Id");
					Intent intent = new Intent(RinkSellActivity.this,
							RinkDetailedSell.class);
					startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView rink_sell_item_item_img;
			TextView rink_sell_item_item_name;
			TextView rink_sell_item_item_content;
			TextView tv_rink_sell_item_item_old;
			TextView tv_rink_sell_item_item_price;
			RelativeLayout rl_buy;
			RelativeLayout rl_car;
			RelativeLayout rl_rink_sell_ietm;
		}
	}

	/** 进度条 */
	private void startProgressDialog() {
		// Created lazily and reused across shows until stopProgressDialog discards it; the next
		// start then builds a fresh one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		// The null check makes a second stop harmless, for example when a list task and a cart
		// task both finish.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class addCarAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Unlike the list and banner calls, this uses service_url and a POST with body
			// {"JsonValue":"<encrypted parameter>"}.
			String url = getString(R.string.service_url)
					+ "api/ShopCart/AddShopCart";

			String body = "";
			try {
				String encode_parameter = Function.encrypt(parameter);
				body = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, body, RinkSellActivity.this);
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
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(RinkSellActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Success and failure show the same Info toast; they differ only in which Status
				// the server sent.
				if (Status.equals("1")) {
					Toast.makeText(RinkSellActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RinkSellActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
