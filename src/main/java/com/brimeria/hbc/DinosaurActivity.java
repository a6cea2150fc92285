/*
 * Builds a screen for one venue channel: an auto-scrolling banner pager, up to three science
 * articles, a promotional image and a paged comment list, plus actions to post a comment,
 * subscribe, buy tickets and open other screens. Each section is fetched by its own AsyncTask,
 * whose result is parsed as JSON with Status, Info and Obj fields and appended to a list field
 * that the UI and adapters read. onStart and pull-to-refresh clear those lists and start all four
 * loads again. A scheduled task advances the banner every few seconds through a static handler,
 * sharing currentItem with the page listener. Scrolling to the bottom loads the next comment page.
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

public class DinosaurActivity extends Activity {
	Button dinosaur_buy_bt, bt_science_more, add_comment;
	EditText et_comment;
	MyGridView dinosaur_list;
	RelativeLayout dinosaur_back, rl_img1, rl_img2, rl_img3;
	PullableScrollView scrollview;
	ImageView science_img1, science_img2, science_img3, subscribe,
			aquarium_advert;
	LinearLayout science_content;
	TextView tv_science1, tv_science2, tv_science3, comment_num, loadmore;
	RatingBar food_rating_bar;
	PullToRefreshLayout refresh_view;

	listAdapter adapter;

	/**
	 * Static so that the static handler below can reach the pager; currentItem is shared in the
	 * same way by ScrollTask, MyPageChangeListener and the handler.
	 */
	private static ViewPager viewPager;
	MyAdapter myAdapter;
	private List<View> dots;
	View v_dot0, v_dot1, v_dot2, v_dot3, v_dot4;
	private static int currentItem = 0;
	/**
	 * Created in onStart and shut down in onStop, so a fresh executor exists for each visible
	 * period.
	 */
	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Holds the server's total comment count as text; commentAsync resets it to empty, and
	 * onBottom ignores scrolling while it is empty.
	 */
	String TotalCount = "", contents = "";;
	/**
	 * page is 1-based and is read by commentAsync when its background work runs; starLevel and
	 * contents carry the form values into addCommentAsync.
	 */
	int page = 1, starLevel = 0;
	/**
	 * Each list is only appended to by its loading task, so callers clear it before starting a
	 * fresh load.
	 */
	ArrayList<HashMap<String, Object>> banner_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> science_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filled by bannerAsync with one ImageView per banner; MyAdapter and ScrollTask both read its
	 * size.
	 */
	List<ImageView> imageViews;
	HashMap<String, Object> banner_map, science_map, comment_map;
	/**
	 * Created lazily by startProgressDialog and set back to null by stopProgressDialog.
	 */
	private CustomProgressDialog progressDialog = null;
	int number = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 将Activity添加到容器中
		MyApplication.getInstance().addActivity(DinosaurActivity.this);
		setContentView(R.layout.dinosaur_activity);

		viewPager = (ViewPager) findViewById(R.id.vp);
		dinosaur_list = (MyGridView) findViewById(R.id.dinosaur_list);
		dinosaur_back = (RelativeLayout) findViewById(R.id.dinosaur_back);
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
		dinosaur_buy_bt = (Button) findViewById(R.id.dinosaur_buy_bt);

		science_content = (LinearLayout) findViewById(R.id.science_content);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		scrollview = (PullableScrollView) findViewById(R.id.scrollview);
		loadmore = (TextView) findViewById(R.id.loadmore);

		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);
		v_dot3 = findViewById(R.id.v_dot3);
		v_dot4 = findViewById(R.id.v_dot4);

		// The listener reloads every section and ends the refresh animation after a fixed delay.
		refresh_view.setOnRefreshListener(new MyListener());

		// The adapter reads comment_lstImageItem directly, so commentAsync only needs to append
		// and call notifyDataSetChanged.
		adapter = new listAdapter(DinosaurActivity.this);
		dinosaur_list.setAdapter(adapter);

		// 初始化数据
		imageViews = new ArrayList<ImageView>();

		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);// 设置填充ViewPager页面的适配器
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		// 返回按钮 监听事件
		dinosaur_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// 更多科普按钮 监听事件
		bt_science_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(DinosaurActivity.this,
						DinosaurScience.class);
				intent.putExtra("service", "dinosaur");
				startActivity(intent);
			}
		});

		// 添加评论按钮 监听事件
		add_comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The cast truncates the float rating, so a rating below 1 becomes 0 and is
				// rejected below as no rating.
				starLevel = (int) food_rating_bar.getRating();
				contents = et_comment.getText().toString();

				if (starLevel == 0) {
					Toast.makeText(DinosaurActivity.this, "请选择评论星级",
							Toast.LENGTH_SHORT).show();
				} else if (contents.equals("")) {
					Toast.makeText(DinosaurActivity.this, "请填写评论",
							Toast.LENGTH_SHORT).show();
				} else {
					// The task reads starLevel and contents from the fields, which are set above
					// before it is started.
					addCommentAsync aca = new addCommentAsync();
					aca.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});

		// 订阅按钮 监听事件
		subscribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startProgressDialog();

				subscribeAsync sa = new subscribeAsync();
				sa.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});
		
		//广告图点击事件监听
		aquarium_advert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(DinosaurActivity.this,
						DetailedActivityWeb.class);
				intent.putExtra("service", "dinosaur");
				startActivity(intent);
			}
		});

		// 购票按钮 监听事件
		dinosaur_buy_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(DinosaurActivity.this,
						DinosaurTicket.class);
				startActivity(intent);
			}
		});

		// 科学栏目 监听事件
		science_img1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The three image handlers guard on the list size, so a tap before the articles
				// arrive, or on a slot with no article, does nothing. The chosen Id is handed over
				// through the static AquariumData.science_id.
				if (science_lstImageItem.size() < 1) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(0)
						.get("Id");

				Intent intent = new Intent(DinosaurActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "dinosaur");
				startActivity(intent);
			}
		});

		science_img2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (science_lstImageItem.size() < 2) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(1)
						.get("Id");

				Intent intent = new Intent(DinosaurActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "dinosaur");
				startActivity(intent);
			}
		});

		science_img3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (science_lstImageItem.size() < 3) {
					return;
				}
				AquariumData.science_id = (String) science_lstImageItem.get(2)
						.get("Id");

				Intent intent = new Intent(DinosaurActivity.this,
						DetailedScience.class);
				intent.putExtra("service", "dinosaur");
				startActivity(intent);
			}
		});

		// 滚动到底部时加载下一页评论
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			@Override
			public void onBottom() {
				// TotalCount is empty before the first comment response and after a failed one, so
				// bottom scrolling is ignored then.
				if (TotalCount.isEmpty()) {
					return;
				}
				// Ceiling division by the page size of 10: for 25 comments, j = 5 and k = 2, and
				// because j > 0, k becomes 3 pages.
				int count = Integer.parseInt(TotalCount);
				int j = count % 10;
				int k = (count - j) / 10;
				if (j > 0) {
					k = k + 1;
				}
				// With 3 pages and page already 3, nothing more is requested; otherwise the next
				// page is loaded.
				if (page >= k) {
					loadmore.setText("没有更多了...");
				} else {
					// page is raised before the task starts because commentAsync builds its
					// request from this field.
					page = page + 1;
					loadmore.setText("正在加载，请稍后...");

					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}

	public void onStart() {
		super.onStart();
		// The first advance happens after 1 second, then every 3 seconds until onStop shuts the
		// executor down.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);

		// The lists are cleared first because each task appends to its list; without this, every
		// onStart would duplicate the banners and articles.
		banner_lstImageItem.clear();
		bannerAsync ba = new bannerAsync();
		ba.executeOnExecutor(Executors.newCachedThreadPool());

		science_lstImageItem.clear();
		scienceAsync sa = new scienceAsync();
		sa.executeOnExecutor(Executors.newCachedThreadPool());

		// Comment paging starts over at page 1, matching the cleared list.
		page = 1;
		comment_lstImageItem.clear();
		commentAsync ca = new commentAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool());

		recommendAsync ra = new recommendAsync();
		ra.executeOnExecutor(Executors.newCachedThreadPool());
	}

	public void onStop() {
		// Stops the banner timer while the screen is hidden; onStart creates a new executor.
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	// 显示进度弹窗
	private void startProgressDialog() {
		// Reuses the existing dialog if one is showing, otherwise creates it and sets its message
		// once.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();
	}

	// 关闭进度弹窗
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the reference lets the next startProgressDialog create a new dialog, and
			// makes repeated stops do nothing.
			progressDialog = null;
		}
	}

	// 转义JSON字符串中的特殊字符
	private static String escapeJson(String value) {
		// JSONObject.quote escapes the text and wraps it in double quotes. The substring strips
		// those outer quotes so the value fits between the quotes already written into the
		// hand-built JSON: a"b is quoted as "a\"b" and returned as a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count follows imageViews, so the pager stays empty until bannerAsync fills
			// it and calls notifyDataSetChanged.
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the ImageView itself as the page key, so identity comparison
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(imageViews.get(arg1));
			imageViews.get(arg1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(DinosaurActivity.this,
							PhotoListActivity.class);
					intent.putExtra("service", "dinosaur");
					startActivity(intent);

				}
			});
			return imageViews.get(arg1);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

	}

	public class MyListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {

			// Runs the same reload sequence as onStart, clearing each list before its task appends
			// to it.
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

			// 千万别忘了告诉控件刷新完毕了哦！
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pullToRefreshLayout.refreshFinish(0);
				}
			}, 2000);
		}

	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Records the page so that ScrollTask continues from the page the user swiped to
			// rather than from an old position.
			currentItem = position;
			// dots holds a view only for the first pages. bannerAsync fills it with one dot per
			// banner, up to five.
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			// Remembers the page so its dot can be reset to the normal look on the next change.
			oldPosition = position;
		}
	}

	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			// The background thread only computes the next index; the pager itself is changed when
			// the handler receives the message.
			synchronized (viewPager) {
				// 广告图未加载时跳过，避免除零异常终止定时任务
				if (imageViews.size() == 0) {
					return;
				}
				// Wraps around after the last banner: with 4 banners and currentItem 3, (3 + 1) %
				// 4 gives 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// An empty message is enough because the handler reads the static currentItem.
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * Moves the pager to whatever currentItem holds when the message is handled.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

	class addCommentAsync extends AsyncTask<String, Integer, String> {
		/**
		 * The URL is built when the task is constructed, from the service_url resource.
		 */
		String url = getString(R.string.service_url) + "api/Comment/AddComment";

		@Override
		protected String doInBackground(String... arg0) {
			String result = "";

			// Builds the request JSON by concatenation; every value, including the star level, is
			// sent as a quoted string, and only the comment text goes through escapeJson.
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter = parameter + "\",\"StarLevel\":\"" + starLevel;
			parameter = parameter + "\",\"Contents\":\"" + escapeJson(contents);
			parameter = parameter + "\",\"ChannelId\":\""
					+ getString(R.string.channelId5);
			parameter = parameter + "\",\"HbToken\":\"" + UserData.hbToken;
			parameter = parameter + "\",\"UName\":\"" + UserData.name;
			parameter = parameter + "\",\"UPhoto\":\"" + UserData.headPhoto;
			parameter = parameter + "\"}";

			try {
				// The parameter JSON is passed through Function.encrypt and the result is sent as
				// the JsonValue field of the posted body. An exception leaves result empty, which
				// onPostExecute treats as a failed request.
				String encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";

				result = Function.postBody(url, post, DinosaurActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// stopProgressDialog checks for null, so it does nothing when no dialog is showing.
			stopProgressDialog();

			if (result.isEmpty()) {
				Function.showToast(DinosaurActivity.this);
			} else {
				String status = "";
				String Info = "";

				// If the response is not valid JSON, status stays empty, so the else branch runs
				// and shows the empty Info.
				try {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (status.equals("1")) {
					Toast.makeText(DinosaurActivity.this, Info,
							Toast.LENGTH_SHORT).show();
					et_comment.setText("");

					// After a successful post the comments are reloaded from page 1, so the new
					// comment appears in the list.
					page = 1;
					comment_lstImageItem.clear();
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast.makeText(DinosaurActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class bannerAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Banners, science articles and the promotion come from service_dinosaur_url, while
		 * comments and subscriptions use service_url.
		 */
		String url = getString(R.string.service_dinosaur_url)
				+ "/api/HbcAds/GetAdsList";

		@Override
		protected String doInBackground(String... arg0) {
			// The returned text is checked for emptiness in onPostExecute, which shows
			// Function.showToast in that case.
			return Function.HttpGetFun(url, DinosaurActivity.this);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "", Info = "", Obj = "";

			if (result.isEmpty()) {
				Function.showToast(DinosaurActivity.this);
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
						// Each entry is appended; the caller clears banner_lstImageItem before
						// starting this task.
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							banner_map = new HashMap<String, Object>();
							banner_map.put("ImagePath",
									jsonObject.getString("Src"));
							banner_map.put("Title",
									jsonObject.getString("Title"));
							banner_lstImageItem.add(banner_map);
						}

						// imageViews is rebuilt from the whole banner list, so it always has one
						// view per banner entry.
						imageViews.clear();
						for (int i = 0; i < banner_lstImageItem.size(); i++) {
							ImageView iv = new ImageView(DinosaurActivity.this);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

							// The banner Src is a path relative to the service base URL; Glide
							// shows loadimage01 while loading and on error.
							String path = getString(R.string.service_dinosaur_url)
									+ banner_lstImageItem.get(i).get(
											"ImagePath");

							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage01)
									.error(R.drawable.loadimage01).into(iv);

							imageViews.add(iv);
						}

						// One dot per banner up to five, and the unused dot views are hidden; for
						// 3 banners, dots holds v_dot0 to v_dot2 and v_dot3 and v_dot4 are gone.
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

						// Tells the pager that its page count, taken from imageViews, has changed.
						myAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(DinosaurActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class commentAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			String result = "";

			String parameter = "{\"ChannelId\":\""
					+ getString(R.string.channelId5);
			parameter = parameter + "\",\"PageIndex\":\"" + page;
			// The page size of 10 matches the divisor onBottom uses to work out the page count.
			parameter = parameter + "\",\"PageSize\":\"" + 10;
			parameter = parameter + "\"}";

			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_url)
						+ "api/Comment/GetFormatPageList?value="
						+ encode_parameter;
				result = Function.HttpGetFun(url, DinosaurActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "", Info = "", Obj = "";
			// Cleared up front so onBottom stays idle until this response supplies a count.
			TotalCount = "";

			if (result.isEmpty()) {
				Function.showToast(DinosaurActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");

					// With 10 comments or fewer everything fits on page 1, so the footer shows at
					// once that there is nothing more.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						// Rows are appended so that later pages extend the list; fresh loads clear
						// it beforehand.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							comment_map = new HashMap<String, Object>();
							comment_map.put("UName",
									jsonObject.getString("UName"));
							comment_map.put("UPhoto",
									jsonObject.getString("UPhoto"));
							comment_map.put("StarLevel",
									jsonObject.getString("StarLevel"));
							comment_map.put("Contents",
									jsonObject.getString("Contents"));
							comment_map.put("CreateTime",
									jsonObject.getString("CreateTime"));
							comment_lstImageItem.add(comment_map);
						}

						// Shows the server's total count, not the number of rows loaded so far.
						comment_num.setText(TotalCount);
						adapter.notifyDataSetChanged();

						// Closes the dialog when a comment load succeeds, including the reload
						// that follows a posted comment.
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(DinosaurActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class listAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		/**
		 * The inflater is taken from the activity's system services; the context parameter is only
		 * stored.
		 */
		public listAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The row count follows comment_lstImageItem directly; getItem and getItemId return
			// fixed values because getView reads the list by position.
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

			// View holder pattern: a new row is inflated only when no recycled view is offered,
			// and the holder saved in its tag saves repeated findViewById calls.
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

			// Every value is read back as a String, because commentAsync stored them with
			// getString.
			String UPhoto = (String) comment_lstImageItem.get(position).get(
					"UPhoto");
			String UName = (String) comment_lstImageItem.get(position).get(
					"UName");
			String StarLevel = (String) comment_lstImageItem.get(position)
					.get("StarLevel");
			String Contents = (String) comment_lstImageItem.get(position).get(
					"Contents");
			String CreateTime = (String) comment_lstImageItem.get(position)
					.get("CreateTime");

			// The avatar path is relative to service_url, unlike the banner and article images.
			String path = getString(R.string.service_url) + UPhoto;
			Glide.with(DinosaurActivity.this.getApplicationContext()).load(path)
					.into(vh.comment_head);

			vh.comment_name.setText(UName);
			vh.comment_time.setText(CreateTime);
			vh.comment_content.setText(Contents);
			// StarLevel was stored as text, so it is parsed to an int before being applied to the
			// row's rating bar.
			vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));

			return convertView;
		}

		/**
		 * Caches one row's child views; it is stored in the row's tag.
		 */
		class ViewHolder {
			NewCircleImageView comment_head;
			TextView comment_name, comment_time, comment_content;
			RatingBar food_rating_bar;
		}
	}

	class scienceAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Loads the recommended science articles shown in the three image slots.
		 */
		String url = getString(R.string.service_dinosaur_url)
				+ "/api/HbcArticle/GetIndexRecArticle";

		@Override
		protected String doInBackground(String... arg0) {
			return Function.HttpGetFun(url, DinosaurActivity.this);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "", Info = "", Obj = "";

			if (result.isEmpty()) {
				Function.showToast(DinosaurActivity.this);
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
							science_map.put("ImagePath",
									jsonObject.getString("ImagePath"));
							science_map.put("Id", jsonObject.getString("Id"));
							science_map.put("Title",
									jsonObject.getString("Title"));
							science_lstImageItem.add(science_map);
						}

						// The branches cover 0 to 3 articles: slots without an article are made
						// invisible, and each filled slot gets its image (loadimage02 while
						// loading or on error) and title.
						if (science_lstImageItem.size() == 0) {
							rl_img1.setVisibility(View.INVISIBLE);
							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
						} else if (science_lstImageItem.size() == 1) {
							String path = getString(R.string.service_dinosaur_url)
									+ science_lstImageItem.get(0).get(
											"ImagePath");
							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);

							rl_img2.setVisibility(View.INVISIBLE);
							rl_img3.setVisibility(View.INVISIBLE);
							tv_science1.setText((CharSequence) science_lstImageItem
									.get(0).get("Title"));
						} else if (science_lstImageItem.size() == 2) {
							String path = getString(R.string.service_dinosaur_url)
									+ science_lstImageItem.get(0).get(
											"ImagePath");
							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);

							String path2 = getString(R.string.service_dinosaur_url)
									+ science_lstImageItem.get(1).get(
											"ImagePath");
							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(path2)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img2);

							rl_img3.setVisibility(View.INVISIBLE);
							tv_science1.setText((CharSequence) science_lstImageItem
									.get(0).get("Title"));
							tv_science2.setText((CharSequence) science_lstImageItem
									.get(1).get("Title"));
						} else if (science_lstImageItem.size() == 3) {
							String path = getString(R.string.service_dinosaur_url)
									+ science_lstImageItem.get(0).get(
											"ImagePath");
							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img1);

							String path2 = getString(R.string.service_dinosaur_url)
									+ science_lstImageItem.get(1).get(
											"ImagePath");
							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(path2)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img2);

							String path3 = getString(R.string.service_dinosaur_url)
									+ science_lstImageItem.get(2).get(
											"ImagePath");
							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(path3)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(science_img3);

							tv_science1.setText((CharSequence) science_lstImageItem
									.get(0).get("Title"));
							tv_science2.setText((CharSequence) science_lstImageItem
									.get(1).get("Title"));
							tv_science3.setText((CharSequence) science_lstImageItem
									.get(2).get("Title"));
						}

						// The science row's height is set to an image's width (a third of the screen).
						int h = getResources().getDisplayMetrics().widthPixels / 3;

						// For a 1080-pixel-wide screen, h is 360, so the science row is 360 pixels
						// high.
						ViewGroup.LayoutParams pp = science_content
								.getLayoutParams();
						science_content.getLayoutParams();
						pp.height = h;
						science_content.setLayoutParams(pp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(DinosaurActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class subscribeAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Posts a subscription for the current user to this channel, using the same encrypted
		 * JsonValue body as a comment.
		 */
		String url = getString(R.string.service_url)
				+ "api/Subscription/AddSubscription";

		@Override
		protected String doInBackground(String... arg0) {
			String result = "";

			// The user id and token are read from the static UserData when the background work
			// runs.
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter = parameter + "\",\"ChannelId\":\""
					+ getString(R.string.channelId5);
			parameter = parameter + "\",\"HbToken\":\"" + UserData.hbToken;
			parameter = parameter + "\"}";

			try {
				String encode_parameter = Function.encrypt(parameter);
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";

				result = Function.postBody(url, post, DinosaurActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Closes the dialog opened by the subscribe click before any result is shown.
			stopProgressDialog();

			if (result.isEmpty()) {
				Function.showToast(DinosaurActivity.this);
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

				// On success a fixed message is shown; otherwise the server's Info text is shown.
				if (status.equals("1")) {
					Toast.makeText(DinosaurActivity.this, "订阅成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DinosaurActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class recommendAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Loads the promoted activity shown in aquarium_advert.
		 */
		String url = getString(R.string.service_dinosaur_url)
				+ "/api/HbcArticle/GetIndexRecActivity";

		@Override
		protected String doInBackground(String... arg0) {
			return Function.HttpGetFun(url, DinosaurActivity.this);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "", Info = "", Obj = "";

			if (result.isEmpty()) {
				Function.showToast(DinosaurActivity.this);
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
						// Every entry writes the same static id and loads into the same image
						// view, so with several entries the last entry's Id and image are the ones
						// left.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							// The advert click handler opens DetailedActivityWeb, and this static
							// id is written first for the screens that read AquariumData.
							AquariumData.detailed_activity_id = jsonObject.getString("Id").toString();
							
							String path = jsonObject.getString("ImagePath")
									.toString();
							String ImagePath = getString(R.string.service_dinosaur_url)
									+ path;
							Glide.with(DinosaurActivity.this.getApplicationContext())
									.load(ImagePath)
									.placeholder(R.drawable.loadimage03)
									.error(R.drawable.loadimage03)
									.into(aquarium_advert);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(DinosaurActivity.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
