/*
 * Shows one cinema's detail screen: its name and address, a gallery of the movies it plays, seven
 * selectable dates starting today, and the chosen day's showings for the chosen movie split into
 * morning, afternoon and evening grids. Each start runs three background requests: two fetch the
 * cinema detail, one filling the header and one copying fields into CinemaData statics, and one
 * fetches the movie list. When the movie list arrives it fills the gallery and then starts the
 * showings request for the selected date. The showings response is cached in retureJson and
 * filtered by CineMovieId into three lists, which the three ticketAdapter instances read. Picking
 * a movie re-filters the cached response after a 500 ms pause, picking a date fetches again, and
 * tapping a showing stores it in CinemaData.movieData before opening the seat screen.
 */
package com.brimeria.hbc;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.HorizontialListView;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电影院详情页
 */
public class CinemaActivity extends Activity {
	
	/**
	 * Three instances of one adapter class; each reads the morning, afternoon or evening list
	 * named by the type string given at construction.
	 */
	ticketAdapter a_tAdapter, e_tAdapter, m_tAdapter;
	RelativeLayout cinema_back, cinema_movie_info, cinema_title2, rl_morning,
			rl_afternoon, rl_evening;
	Gallery gallery;
	galleryAdapter adapter;
	HorizontialListView cinema_date_list;
	dateAdapter dAdapter;
	MyGridView morning_gv, afternoon_gv, evening_gv;
	TextView cinema_name, cinema_list_name, cinema_list_address,
			cinema_movie_name, cinema_movie_pint, cinema_movie_long,
			cinema_movie_content;
	Handler handler;
	/**
	 * Scratch references to the row being built while parsing showings and movies; each parsed row
	 * gets a fresh map, so the lists hold distinct maps.
	 */
	HashMap<String, Object> map , movie_map;
	private int selectItem = -1; // none yet: the first selection (0) enlarges its movie too
	/**
	 * oldPosition and oldView remember the gallery item last enlarged, so the next selection at
	 * another position can shrink it back.
	 */
	private int oldPosition = -1;
	View oldView = null;
	String cinemaId = "";
	/**
	 * Index into movie_lstImageItem of the movie in the info panel; it stays 0 until the gallery
	 * reports a selection, and both movieinfo and the info-panel click read it.
	 */
	int moviePosition = 0;
	/**
	 * retureJson lets a movie change re-filter the last showings response without a new request;
	 * CineMovieId is the key a showing's cineMovieId must equal to be listed.
	 */
	private String retureJson = "",CineMovieId = "";
	ArrayList<HashMap<String, Object>> movie_lstImageItem = new ArrayList<HashMap<String, Object>>(), morning_lstImageItem = new ArrayList<HashMap<String, Object>>(), afternoon_lstImageItem = new ArrayList<HashMap<String, Object>>(), evening_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * CineMovieId of each movie in list order, collected as the movie list is parsed.
	 */
	ArrayList<String> arrayCinemaId = new ArrayList<String>();
	/**
	 * Seven yyyy-MM-dd dates from today onward, filled once in onCreate; the date strip shows one
	 * row per entry.
	 */
	ArrayList<String> arrayTime = new ArrayList<String>();
	/**
	 * Selected date as yyyy-MM-dd. It is sent as the showings request's start value, and its noon
	 * and 18:00 split the showings into the three grids.
	 */
	String postData = "";
	private CustomProgressDialog progressDialog = null;
	boolean isSelect = false;
	/**
	 * selectPosition is the date row last tapped, -1 until a tap; first lets the today row be
	 * highlighted on its first bind before any tap.
	 */
	int selectPosition = -1;
	int first = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.cinema_activity);
		cinema_back = (RelativeLayout) findViewById(R.id.cinema_back);
		gallery = (Gallery) findViewById(R.id.gallery);
		cinema_date_list = (HorizontialListView) findViewById(R.id.cinema_date_list);
		morning_gv = (MyGridView) findViewById(R.id.morning_gv);
		afternoon_gv = (MyGridView) findViewById(R.id.afternoon_gv);
		evening_gv = (MyGridView) findViewById(R.id.evening_gv);
		cinema_movie_info = (RelativeLayout) findViewById(R.id.cinema_movie_info);
		cinema_name = (TextView) findViewById(R.id.cinema_name);
		cinema_list_name = (TextView) findViewById(R.id.cinema_list_name);
		cinema_list_address = (TextView) findViewById(R.id.cinema_list_address);
		cinema_title2 = (RelativeLayout) findViewById(R.id.cinema_title2);

		cinema_movie_name = (TextView) findViewById(R.id.cinema_movie_name);
		cinema_movie_pint = (TextView) findViewById(R.id.cinema_movie_pint);
		cinema_movie_long = (TextView) findViewById(R.id.cinema_movie_long);
		cinema_movie_content = (TextView) findViewById(R.id.cinema_movie_content);

		rl_morning = (RelativeLayout) findViewById(R.id.rl_morning);
		rl_afternoon = (RelativeLayout) findViewById(R.id.rl_afternoon);
		rl_evening = (RelativeLayout) findViewById(R.id.rl_evening);

		// The adapters are bound to lists that are still empty here; the async tasks started in
		// onStart fill them and call notifyDataSetChanged.
		adapter = new galleryAdapter(this);
		gallery.setAdapter(adapter);

		dAdapter = new dateAdapter(this);
		cinema_date_list.setAdapter(dAdapter);

		// The type string passed here is what getCount and getView compare against; any value
		// other than morning, afternoon or evening yields an empty grid.
		m_tAdapter = new ticketAdapter(CinemaActivity.this, "morning");

		a_tAdapter = new ticketAdapter(CinemaActivity.this, "afternoon");

		e_tAdapter = new ticketAdapter(CinemaActivity.this, "evening");

		morning_gv.setAdapter(m_tAdapter);
		afternoon_gv.setAdapter(a_tAdapter);
		evening_gv.setAdapter(e_tAdapter);

		// Created on the main thread, so the Runnable posted to it runs there and may touch views.
		handler = new Handler();

		cinema_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		cinema_movie_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The list is empty until the movie list arrives, or when it returned none;
				// without this check get(moviePosition) would throw.
				if (movie_lstImageItem.isEmpty()) {
					return;
				}
				// The movie is passed on only through this static field; the Intent carries no
				// extras.
				CinemaData.movieId = movie_lstImageItem.get(moviePosition)
						.get("Id").toString();

				Intent intent = new Intent(CinemaActivity.this,
						DetailMovie.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		cinema_title2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CinemaActivity.this,
						DetailCinemaWeb.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		// Each selection updates moviePosition and the enlarged item at once, but the info panel
		// and the showings wait for the delayed Runnable.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Calls that come with no item view are ignored, leaving moviePosition unchanged.
				if (null != view) {
					moviePosition = position;
					setSelectItem(position);
					CinemaData.movieId = movie_lstImageItem.get(position)
							.get("Id").toString();
					CineMovieId = movie_lstImageItem.get(position).get("CineMovieId").toString();
					// Removing before posting restarts the 500 ms wait, so when the user flicks
					// past several movies only the one settled on refreshes the panel and the
					// showings.
					handler.removeCallbacks(run);
					handler.postDelayed(run, 500);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Formats today as yyyy-MM-dd and parses it back, which gives a Date at midnight today for
		// the calendar below.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		// 设置当前的时间
		postData = str;
		Calendar c = Calendar.getInstance();
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		c.setTime(date);
		int day = c.get(Calendar.DATE);
		// Sets the day of month to today's day plus i for i = 0 to 6, each time relative to the
		// original day, and formats the result; entry 0 is therefore today and equals postData.
		for (int i = 0; i <= 6; i++) {
			c.set(Calendar.DATE, day + i);
			String dayAfter = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			arrayTime.add(dayAfter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from a screen opened here, so the movie list is
		// cleared and all three requests repeat each time.
		startProgressDialog();
		movie_lstImageItem.clear();
		cinemaSetInfoAsync csia = new cinemaSetInfoAsync();
		// Each task gets its own new cached thread pool, so the three requests run in parallel and
		// their onPostExecute calls may arrive in any order.
		csia.executeOnExecutor(Executors.newCachedThreadPool());
		cinemaAsync ca = new cinemaAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool());
		// Cleared just before the movie list request starts, because movieAsync appends to it
		// rather than replacing it.
		arrayCinemaId.clear();
		movieAsync ma = new movieAsync();
		ma.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Only a real change of index triggers a rebind, so the enlarge animation in the gallery's
	 * getView is not replayed when the same item is reported again.
	 */
	public void setSelectItem(int selectItem) {
		if (this.selectItem != selectItem) {
			this.selectItem = selectItem;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills the info panel from the movie at moviePosition, showing Long as a length in minutes.
	 * Callers must make sure the list is non-empty and the index is in range, since get throws
	 * otherwise.
	 */
	public void movieinfo() {
		String Name = movie_lstImageItem.get(moviePosition).get("Name").toString();
		String Summary = movie_lstImageItem.get(moviePosition).get("Summary").toString();
		String Score = movie_lstImageItem.get(moviePosition).get("Score").toString();
		String Long = movie_lstImageItem.get(moviePosition).get("Long").toString();

		cinema_movie_name.setText(Name);
		cinema_movie_pint.setText(Score);
		cinema_movie_long.setText("片长：" + Long + "分钟");
		cinema_movie_content.setText(Summary);
		// Also copies the movie name into the static CinemaData.movieTitle.
		CinemaData.movieTitle = movie_lstImageItem.get(moviePosition).get("Name").toString();
		// the showings that follow are filtered by this movie even before the gallery reports its selection
		CineMovieId = movie_lstImageItem.get(moviePosition).get("CineMovieId").toString();
	}

	/**
	 * Order matters: movieinfo sets CineMovieId first, and readMovieInfo then filters the cached
	 * showings with it. For example, after gallery item 2 is selected, the grids show only
	 * showings whose cineMovieId equals item 2's CineMovieId.
	 */
	Runnable run = new Runnable() {
		@Override
		public void run() {
			movieinfo();
			readMovieInfo(retureJson);
		}
	};
	
	/**
	 * Parses a showings response and rebuilds the three grid lists. The body is an object whose
	 * res field holds status, errorMessage and data, where data is an array of showings. An empty
	 * string, as the request returns on failure, only shows Function's toast and leaves the grids
	 * as they were.
	 */
	public void readMovieInfo(String result){
		String httpcode = result, Status = "", errorMessage="", data="";
		if (httpcode.isEmpty()) {
			Function.showToast(CinemaActivity.this);
		} else {
			// If any of these lookups fails, Status stays empty, so the else branch below runs and
			// shows errorMessage, which may still be empty.
			try {
				JSONObject jsonObject = new JSONObject(httpcode);
				String res = jsonObject.getString("res");
				JSONObject jsonObject2 = new JSONObject(res);
				Status = jsonObject2.getString("status");
				errorMessage = jsonObject2.getString("errorMessage");
				data = jsonObject2.getString("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(Status.equals("1")){
				// The lists are cleared only on a successful status, so a failed response keeps
				// the earlier showings on screen.
				morning_lstImageItem.clear();
				afternoon_lstImageItem.clear();
				evening_lstImageItem.clear();
				try {
					JSONArray jsonArray = new JSONArray(data);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("id",jsonObject.getString("id"));
						map.put("cinePlayId",jsonObject.getString("cinePlayId"));
						map.put("hallId",jsonObject.getString("hallId"));
						map.put("hallName",jsonObject.getString("hallName"));
						map.put("businessDate",jsonObject.getString("businessDate"));
						map.put("startTime",jsonObject.getString("startTime"));
						map.put("endTime",jsonObject.getString("endTime"));
						map.put("priceType",jsonObject.getString("priceType"));
						map.put("price",jsonObject.getString("price"));
						map.put("marketPrice",jsonObject.getString("marketPrice"));
						map.put("cinemaPrice",jsonObject.getString("marketPrice"));
						map.put("lowestPrice",jsonObject.getString("lowestPrice"));
						map.put("seatTotalNum",jsonObject.getString("seatTotalNum"));
						map.put("seatAvailableNum",jsonObject.getString("seatAvailableNum"));
						map.put("allowBook",jsonObject.getString("allowBook"));
						map.put("cineUpdateTime",jsonObject.getString("cineUpdateTime"));
						map.put("partnerPrice",jsonObject.getString("partnerPrice"));

						
						// When movieInfo holds several entries, each overwrites the same keys and
						// the last one wins; when it holds none, cineMovieId is never put and the
						// showing matches no movie.
						JSONArray jsonArray2 = new JSONArray(jsonObject.getString("movieInfo"));
						for (int j = 0; j < jsonArray2.length(); j++) {
							JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
							map.put("cineMovieId",jsonObject2.getString("cineMovieId"));
							map.put("cineMovieNum",jsonObject2.getString("cineMovieNum"));
							map.put("movieName",jsonObject2.getString("movieName"));
							map.put("movieSubtitle",jsonObject2.getString("movieSubtitle"));
							map.put("movieLanguage",jsonObject2.getString("movieLanguage"));
							map.put("movieFormat",jsonObject2.getString("movieFormat"));
							map.put("movieDimensional",jsonObject2.getString("movieDimensional"));
							map.put("movieSize",jsonObject2.getString("movieSize"));
							map.put("joinStartTime",jsonObject2.getString("joinStartTime"));
							map.put("joinEndTime",jsonObject2.getString("joinEndTime"));
						}
						
						
						// The boundaries are noon and 18:00 on postData. A start of 11:59:59 goes
						// to morning, 12:00:00 through 17:59:59 to afternoon, and 18:00:00 or
						// later to evening. A start time that does not parse as yyyy-MM-dd
						// HH:mm:ss throws ParseException, and that showing is skipped.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date d1 = null,d2 = null,d3 =null;
						try {
							d1 = df.parse(map.get("startTime").toString());
							d2 = df.parse(postData + " 12:00:00");
							d3 = df.parse(postData + " 18:00:00");
							if(d1.getTime() < d2.getTime()){
								// Only showings of the movie chosen in the gallery are kept;
								// calling equals on CineMovieId means a missing cineMovieId gives
								// false rather than an exception.
								if(CineMovieId.equals(map.get("cineMovieId"))){
									morning_lstImageItem.add(map);
								}
							}else if(d1.getTime() >= d2.getTime() && d1.getTime() < d3.getTime()){
								if(CineMovieId.equals(map.get("cineMovieId"))){
									afternoon_lstImageItem.add(map);
								}
							}else if(d1.getTime() >= d3.getTime()){
								if(CineMovieId.equals(map.get("cineMovieId"))){
									evening_lstImageItem.add(map);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// The grids are notified once all rows are sorted. If a JSON error stops the
					// loop, these calls are skipped, though the visibility step below still runs
					// on the rows already added.
					m_tAdapter.notifyDataSetChanged();
					a_tAdapter.notifyDataSetChanged();
					e_tAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Each time-of-day section is hidden when its list is empty, so a day with no
				// evening showings shows no evening header.
				if (morning_lstImageItem.size() == 0) {
					rl_morning.setVisibility(View.GONE);
				} else {
					rl_morning.setVisibility(View.VISIBLE);
				}
	
				if (afternoon_lstImageItem.size() == 0) {
					rl_afternoon.setVisibility(View.GONE);
				} else {
					rl_afternoon.setVisibility(View.VISIBLE);
				}
	
				if (evening_lstImageItem.size() == 0) {
					rl_evening.setVisibility(View.GONE);
				} else {
					rl_evening.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(CinemaActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Poster gallery. The item at selectItem is scaled up to 1.2 and the previously enlarged one
	 * back to 1.0, both linearly over 80 ms.
	 */
	class galleryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		ViewHolder vh;

		public galleryAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.cinema_gallery_item,
						null);
				vh.cinema_gallery_img = (ImageView) convertView.findViewById(R.id.cinema_gallery_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			if (selectItem == position) {
				// a view made again for the same selection (a measure pass) leaves the shown one enlarged
				if (null != oldView && oldPosition != position) {
					ObjectAnimator anim1 = ObjectAnimator.ofFloat(oldView,"scaleX", 1.2f, 1.0f);
					ObjectAnimator anim2 = ObjectAnimator.ofFloat(oldView, "scaleY", 1.2f, 1.0f);
					AnimatorSet animSet = new AnimatorSet();
					animSet.setDuration(80);
					animSet.setInterpolator(new LinearInterpolator());
					animSet.playTogether(anim1, anim2);
					animSet.start();
				}
				ObjectAnimator anim1 = ObjectAnimator.ofFloat(convertView,"scaleX", 1.0f, 1.2f);
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(convertView,"scaleY", 1.0f, 1.2f);
				AnimatorSet animSet = new AnimatorSet();
				animSet.setDuration(80);
				animSet.setInterpolator(new LinearInterpolator());
				animSet.playTogether(anim1, anim2);
				animSet.start();
				// Remembered so the next selection at another position animates this view back
				// down.
				oldView = convertView;
				oldPosition = position;
			}

			// 显示图片
			String CoverPath = movie_lstImageItem.get(position).get("CoverPath").toString();
			String path = getString(R.string.service_cinema_url) + CoverPath;

			Glide.with(getApplicationContext())
					.load(path)
					.placeholder(R.drawable.loadimage05)
					.error(R.drawable.loadimage05)
					.into(vh.cinema_gallery_img);
			return convertView;
		}

		class ViewHolder {
			ImageView cinema_gallery_img;
		}

		@Override
		public int getCount() {
			// Reads the shared movie list directly, so the adapter must be notified whenever
			// movieAsync appends to it.
			return movie_lstImageItem.size();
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

	/**
	 * Date strip over arrayTime. Tapping a row both highlights it and starts the showings request
	 * for that date.
	 */
	class dateAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		ViewHolder vh;

		public dateAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.cinema_date_item, null);
				vh.rl_cinema_date = (RelativeLayout) convertView
						.findViewById(R.id.rl_cinema_date);
				vh.tv_cinema_date = (TextView) convertView
						.findViewById(R.id.tv_cinema_date);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Rows 0, 1 and 2 get the words for today, tomorrow and the day after in front of the
			// date; later rows show the bare date.
			if(position == 0){
				vh.tv_cinema_date.setText("今天 " + arrayTime.get(position));
			}else if(position == 1){
				vh.tv_cinema_date.setText("明天 " + arrayTime.get(position));
			}else if(position == 2){
				vh.tv_cinema_date.setText("后天 " + arrayTime.get(position));
			}else{
				vh.tv_cinema_date.setText(arrayTime.get(position));
			}
			
			
			final int p = position;
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// After a tap, selectPosition holds the tapped row, and the rebind below
					// applies the highlight.
					isSelect = true;
					if(isSelect){
						selectPosition = p;
					}else{
						selectPosition = -1;
					}
					
					dateAdapter.this.notifyDataSetChanged();
				}
			});
			
			// The request for a date starts here, during binding, not in the click handler: the
			// tap only records selectPosition and rebinds, and binding the selected row sets
			// postData and launches infoAsync. Each bind of that row starts a new request.
			if (selectPosition == position) {
				vh.rl_cinema_date.setBackgroundResource(R.drawable.cinema_red_bt);
				vh.tv_cinema_date.setTextColor(Color.WHITE);
				
				postData = arrayTime.get(position);
				infoAsync ia = new infoAsync();
				ia.executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				vh.rl_cinema_date.setBackground(null);
				vh.tv_cinema_date.setTextColor(Color.parseColor("#6C6C6C"));
			}
			
			// Highlights today on the very first bind only, without setting selectPosition; first
			// becomes 2, so later binds of row 0 use the normal colouring. Today's showings come
			// from the request movieAsync starts, not from here.
			if(first == 1 && position == 0){
				vh.rl_cinema_date.setBackgroundResource(R.drawable.cinema_red_bt);
				vh.tv_cinema_date.setTextColor(Color.WHITE);
				first++;
			}
			
			return convertView;
		}

		class ViewHolder {
			RelativeLayout rl_cinema_date;
			TextView tv_cinema_date;
		}
		
		@Override
		public int getCount() {
			return arrayTime.size();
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

	/**
	 * Fetches the cinema's movie list. The JSON {"Id":"<cinemaId>"} built from CinemaData.cinemaId
	 * goes through Function.encrypt and is appended as the value parameter of the GetMovieList
	 * URL; any exception leaves the result empty.
	 */
	class movieAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String httpcode = "";
			String parameter = "{\"Id\":\"" + CinemaData.cinemaId;
			parameter += "\"}";
			try {
				String encode_parameter = Function
						.encrypt(parameter);
				String url = getString(R.string.service_cinema_url)
						+ "/api/HbcTicket/GetMovieList?value="
						+ encode_parameter;
				httpcode = Function.HttpGetFun(url, CinemaActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return httpcode;
		}

		@Override
		protected void onPostExecute(String httpcode) {
			super.onPostExecute(httpcode);
			// Dismissed before the response is checked, so the dialog closes on failure too; the
			// later call in the success path finds the field null and does nothing.
			stopProgressDialog();
			String Status = "", Info = "", Obj = "";
			// Empty means the request threw or returned nothing; Function.showToast is shown
			// instead.
			if (httpcode.isEmpty()) {
				Function.showToast(CinemaActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(httpcode);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This envelope uses capitalised Status, Info and Obj, unlike the showings
				// response; Obj is an array of movies.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							movie_map = new HashMap<String, Object>();
							movie_map.put("No",jsonObject.getString("No"));
							movie_map.put("Name",jsonObject.getString("Name"));
							movie_map.put("CoverPath",jsonObject.getString("CoverPath"));
							movie_map.put("Summary",jsonObject.getString("Summary"));
							movie_map.put("Score",jsonObject.getString("Score"));
							movie_map.put("Long",jsonObject.getString("Long"));
							movie_map.put("Id", jsonObject.getString("Id"));
							movie_map.put("CineMovieId", jsonObject.getString("CineMovieId"));
							// Appended to the list cleared in onStart, so gallery position i is
							// array index i of the response.
							movie_lstImageItem.add(movie_map);
							arrayCinemaId.add(jsonObject.getString("CineMovieId"));
						}
						// The dialog opened in onStart is dismissed once the movie list
						// response arrives.
						stopProgressDialog();
						adapter.notifyDataSetChanged();
						// Skipped for an empty list, where movieinfo would throw; the showings
						// request still goes out, and its rows are then filtered by whatever
						// CineMovieId was set before.
						if (!movie_lstImageItem.isEmpty()) {
							movieinfo();
						}
						// The showings request for the current postData, today on first load,
						// starts only once the movie list is in, which chains the two requests.
						infoAsync ia = new infoAsync();
						ia.executeOnExecutor(Executors.newCachedThreadPool());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(CinemaActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Posts the showings query for postData with a fixed cid of 11, the pid from HBCData.testId,
	 * and a _sig from Function.createSig.
	 */
	class infoAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String httpcode = "";
			String url = getString(R.string.service_seaside_test_url) + "cinema/plays/";
			// The signed string joins cid, format, pid and start in this order as a query string,
			// and the posted pairs below carry the same values, so a change to one must be
			// mirrored in the other.
			String s_cid = "cid=" + 11;
			String s_format = "&format=json";
			String s_pid = "&pid=" + HBCData.testId;
			String s_start = "&start=" + postData;
			String query_str = s_cid + s_format + s_pid + s_start;
			String sig = Function.createSig(query_str);
	
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("cid", "11"));
			postParams.add(new BasicNameValuePair("format", "json"));
			postParams.add(new BasicNameValuePair("pid", HBCData.testId));
			postParams.add(new BasicNameValuePair("start", postData));
			postParams.add(new BasicNameValuePair("_sig", sig));
			try {
				httpcode = Function.HttpPostFun(postParams, url,CinemaActivity.this);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return httpcode;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cached before parsing so the movie-change Runnable can re-filter this same response.
			retureJson = result;
			readMovieInfo(result);
		}
	}

	/**
	 * Requests the cinema detail from GetDetail on service_platform_url, using the lowercase key
	 * id, and copies its fields into CinemaData statics.
	 */
	class cinemaSetInfoAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String httpcode = "";
			String parameter = "{\"id\":\"" + CinemaData.cinemaId;
			parameter += "\"}";
			try {
				String encode_parameter = Function
						.encrypt(parameter);
				String url = getString(R.string.service_platform_url)
						+ "/api/HbcCinemas/GetDetail?value=" + encode_parameter;
				httpcode = Function.HttpGetFun(url, CinemaActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return httpcode;
		}

		@Override
		protected void onPostExecute(String httpcode) {
			super.onPostExecute(httpcode);
			if (httpcode.isEmpty()) {
				Function.showToast(CinemaActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(httpcode);
					String Status = jsonObject.getString("Status");
					String Info = jsonObject.getString("Info");
					String Obj = jsonObject.getString("Obj");

					// On any status other than 1, the statics keep the values they held before.
					if (Status.equals("1")) {
						JSONObject jsonObject2 = new JSONObject(Obj);
						CinemaData.Id = jsonObject2.getString("Id");
						CinemaData.CinemaId = jsonObject2.getString("CinemaId");
						CinemaData.CinemaName = jsonObject2.getString("CinemaName");
						CinemaData.cinemaTitle = jsonObject2.getString("CinemaName");
						CinemaData.Name = jsonObject2.getString("Name");
						CinemaData.Address = jsonObject2.getString("Address");
						CinemaData.Tel = jsonObject2.getString("Tel");
						CinemaData.ValidPeriod = jsonObject2
								.getString("ValidPeriod");
						CinemaData.CinemaNo = jsonObject2.getString("CinemaNo");
						CinemaData.BuyNumLimit = jsonObject2
								.getString("BuyNumLimit");
						CinemaData.HandleFee = jsonObject2
								.getString("HandleFee");
						CinemaData.PlayPeriod = jsonObject2
								.getString("PlayPeriod");
						CinemaData.ForbidRefundMin = jsonObject2
								.getString("ForbidRefundMin");
						CinemaData.SellTimeLimit = jsonObject2
								.getString("SellTimeLimit");
					} else {
						Toast.makeText(CinemaActivity.this, Info, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Calls the same GetDetail endpoint as cinemaSetInfoAsync but uses the reply only for this
	 * screen: Id goes into cinemaId, and Name and Address go into the three header text views.
	 */
	class cinemaAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String httpcode = "";
			String parameter = "{\"Id\":\"" + CinemaData.cinemaId;
			parameter += "\"}";
			try {
				String encode_parameter = Function
						.encrypt(parameter);
				String url = getString(R.string.service_platform_url)
						+ "/api/HbcCinemas/GetDetail?value=" + encode_parameter;
				httpcode = Function.HttpGetFun(url, CinemaActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return httpcode;
		}

		@Override
		protected void onPostExecute(String httpcode) {
			super.onPostExecute(httpcode);
			if (httpcode.isEmpty()) {
				Function.showToast(CinemaActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(httpcode);
					String Status = jsonObject.getString("Status");
					String Info = jsonObject.getString("Info");
					String Obj = jsonObject.getString("Obj");

					if (Status.equals("1")) {
						JSONObject jsonObject2 = new JSONObject(Obj);
						cinemaId = jsonObject2.getString("Id");
						String Name = jsonObject2.getString("Name");
						String Address = jsonObject2.getString("Address");

						cinema_name.setText(Name);
						cinema_list_name.setText(Name);
						cinema_list_address.setText(Address);
					} else {
						Toast.makeText(CinemaActivity.this, Info, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Grid of showings for one time of day; type picks which of the three lists getCount and
	 * getView read, so one class serves all three grids.
	 */
	class ticketAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		ViewHolder vh;
		private String type;

		public ticketAdapter(Context context, String type) {
			this.context = context;
			this.type = type;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.cinema_ticket_item,
						null);
				vh.buy_ticket = (Button) convertView.findViewById(R.id.buy_ticket);
				vh.start_time = (TextView) convertView.findViewById(R.id.start_time);
				vh.end_time = (TextView) convertView.findViewById(R.id.end_time);
				vh.type = (TextView) convertView.findViewById(R.id.type);
				vh.address = (TextView) convertView.findViewById(R.id.address);
				vh.price = (TextView) convertView.findViewById(R.id.price);
				vh.old_price = (TextView) convertView.findViewById(R.id.old_price);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// The strike-through is set on every bind because recycled views come back from other
			// rows; old_price shows marketPrice beside the selling price.
			vh.old_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);

			if (type.equals("morning")) {
				String startTime = morning_lstImageItem.get(position).get("startTime").toString();
				String endTime = morning_lstImageItem.get(position).get("endTime").toString();
				String movieFormat = morning_lstImageItem.get(position).get("movieFormat").toString();
				String movieDimensional = morning_lstImageItem.get(position).get("movieDimensional").toString();
				String hallName = morning_lstImageItem.get(position).get("hallName").toString();
				String price = morning_lstImageItem.get(position).get("price").toString();
				String marketPrice = morning_lstImageItem.get(position).get("marketPrice").toString();

				// startTime and endTime are yyyy-MM-dd HH:mm:ss strings, so splitting on the space
				// and taking index 1 leaves only the time, such as 19:30:00; a value with no space
				// would make index 1 throw.
				String[] start = startTime.split(" ");
				String[] end = endTime.split(" ");

				vh.start_time.setText(start[1]);
				vh.end_time.setText(end[1] + "散场");
				vh.type.setText(movieFormat + movieDimensional);
				vh.address.setText(hallName);
				vh.price.setText("\u00a5" + price);
				vh.old_price.setText("\u00a5" + marketPrice);
			} else if (type.equals("afternoon")) {
				String startTime = afternoon_lstImageItem.get(position).get(
						"startTime").toString();
				String endTime = afternoon_lstImageItem.get(position).get(
						"endTime").toString();
				String movieFormat = afternoon_lstImageItem.get(position).get(
						"movieFormat").toString();
				String movieDimensional = afternoon_lstImageItem.get(position)
						.get("movieDimensional").toString();
				String hallName = afternoon_lstImageItem.get(position).get(
						"hallName").toString();
				String price = afternoon_lstImageItem.get(position).get("price").toString();
				String marketPrice = afternoon_lstImageItem.get(position).get(
						"marketPrice").toString();

				String[] start = startTime.split(" ");
				String[] end = endTime.split(" ");

				vh.start_time.setText(start[1]);
				vh.end_time.setText(end[1] + "散场");
				vh.type.setText(movieFormat + movieDimensional);
				vh.address.setText(hallName);
				vh.price.setText("\u00a5" + price);
				vh.old_price.setText("\u00a5" + marketPrice);
			} else if (type.equals("evening")) {

				String startTime = evening_lstImageItem.get(position).get(
						"startTime").toString();
				String endTime = evening_lstImageItem.get(position).get(
						"endTime").toString();
				String movieFormat = evening_lstImageItem.get(position).get(
						"movieFormat").toString();
				String movieDimensional = evening_lstImageItem.get(position)
						.get("movieDimensional").toString();
				String hallName = evening_lstImageItem.get(position).get(
						"hallName").toString();
				String price = evening_lstImageItem.get(position).get("price").toString();
				String marketPrice = evening_lstImageItem.get(position).get(
						"marketPrice").toString();

				String[] start = startTime.split(" ");
				String[] end = endTime.split(" ");

				vh.start_time.setText(start[1]);
				vh.end_time.setText(end[1] + "散场");
				vh.type.setText(movieFormat + movieDimensional);
				vh.address.setText(hallName);
				vh.price.setText("\u00a5" + price);
				vh.old_price.setText("\u00a5" + marketPrice);
			}

			// position is captured per bind, so the click reads the row this view currently shows,
			// and the whole showing map is passed on through CinemaData.movieData.
			vh.buy_ticket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (type.equals("morning")) {
						CinemaData.movieData = morning_lstImageItem
								.get(position);
					} else if (type.equals("afternoon")) {
						CinemaData.movieData = afternoon_lstImageItem
								.get(position);
					} else if (type.equals("evening")) {
						CinemaData.movieData = evening_lstImageItem
								.get(position);
					}

					Intent intent = new Intent(CinemaActivity.this,
							CinemaSeat.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			});
			return convertView;
		}

		class ViewHolder {
			Button buy_ticket;
			TextView start_time, end_time, type, address, price, old_price;
		}

		@Override
		public int getCount() {
			// An unknown type gives 0 rows, so getView is never asked for one.
			if (type.equals("morning")) {
				return morning_lstImageItem.size();
			} else if (type.equals("afternoon")) {
				return afternoon_lstImageItem.size();
			} else if (type.equals("evening")) {
				return evening_lstImageItem.size();
			} else {
				return 0;
			}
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

	/**
	 * Created lazily and reused while it is showing; stopProgressDialog nulls the field, so each
	 * start builds a fresh dialog.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog
					.createDialog(CinemaActivity.this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	/**
	 * A second call does nothing, since the field is null after the first.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
