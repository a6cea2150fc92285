/*
 * Shows one movie's detail screen. On every start it fetches the movie's details and the first
 * page of its comments, then loads further comment pages when the scroll view reaches its bottom.
 * Three AsyncTask classes do the network calls in the background, and in onPostExecute on the UI
 * thread they parse the JSON reply into shared lists of maps, which the three BaseAdapters read
 * before being notified. Each request names the movie by CinemaData.movieId and passes its JSON
 * parameter through Function.encrypt before sending. Tapping an album thumbnail opens a
 * full-screen ViewPager over the page, and tapping the enlarged image closes it again.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullableScrollView;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.HorizontialListView;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;
import com.brimeria.hbc.tools.NewCircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailMovie extends Activity {
	RelativeLayout movie_back;
	ImageView movie_video;
	ImageView movie_img;
	TextView movie_name;
	TextView movie_english_name;
	TextView movie_point;
	TextView movie_time;
	TextView movie_type;
	TextView movie_long;
	RatingBar movie_star;
	RelativeLayout introduce_other;
	ImageView down,up;
	TextView tv_movie_introduce;
	HorizontialListView cinema_date_list,cinema_actor_list;
	MyGridView rink_list;
	/**
	 * Scratch maps, reassigned to a fresh HashMap for each parsed JSON item, so every list entry
	 * is its own map.
	 */
	HashMap<String, Object> ablum_map;
	HashMap<String, Object> actors_map;
	/**
	 * Backing lists for the album strip, cast strip and comment grid; the adapters index straight
	 * into these, so each change must be followed by notifyDataSetChanged on the matching adapter.
	 */
	ArrayList<HashMap<String, Object>> ablum_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> actors_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> comment_lstImageItem = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> comment_map;
	imagesAdapter iAdapter;
	actorAdapter aAdapter;
	commentAdapter cAdapter;
	/**
	 * Total comment count as text from the last comment reply; it is empty until a reply parses,
	 * and onBottom does nothing while it is empty.
	 */
	String TotalCount="";

	FrameLayout main_frame;
	private static ViewPager viewPager;
	/**
	 * Full-size album images for the pager, rebuilt from ablum_lstImageItem each time a thumbnail
	 * is tapped.
	 */
	List<ImageView> imageViews;
	MyAdapter myAdapter;
	/**
	 * One-based comment page index sent as PageIndex; it is reset to 1 whenever the comment list
	 * is cleared and raised by onBottom before each further request.
	 */
	int page = 1;
	TextView comment_num, loadmore;
	EditText et_comment;
	RatingBar food_rating_bar;
	Button add_comment;
	/**
	 * Values read from the form when the send button is pressed; addCommentAsync reads these
	 * fields rather than taking parameters.
	 */
	int starLevel=0;
	String contents="";
	/**
	 * Reused while not null; stopProgressDialog nulls it, so the next startProgressDialog creates
	 * a new dialog.
	 */
	private CustomProgressDialog progressDialog = null;
	HashMap<String, Object> movie_map;
	TextView movie_title_name;
	PullableScrollView scrollview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.detail_movie);
		movie_back = (RelativeLayout) findViewById(R.id.movie_back);
		cinema_date_list = (HorizontialListView) findViewById(R.id.cinema_date_list);
		rink_list = (MyGridView) findViewById(R.id.rink_list);
		cinema_actor_list = (HorizontialListView) findViewById(R.id.cinema_actor_list);
		movie_video = (ImageView) findViewById(R.id.movie_video);
		movie_img = (ImageView) findViewById(R.id.movie_img);
		movie_name = (TextView) findViewById(R.id.movie_name);
		movie_english_name = (TextView) findViewById(R.id.movie_english_name);
		movie_point = (TextView) findViewById(R.id.movie_point);
		movie_time = (TextView) findViewById(R.id.movie_time);
		movie_type = (TextView) findViewById(R.id.movie_type);
		movie_long = (TextView) findViewById(R.id.movie_long);
		movie_star = (RatingBar) findViewById(R.id.movie_star);
		introduce_other = (RelativeLayout) findViewById(R.id.introduce_other);
		down = (ImageView) findViewById(R.id.down);
		up = (ImageView) findViewById(R.id.up);
		tv_movie_introduce = (TextView) findViewById(R.id.tv_movie_introduce);
		
		main_frame = (FrameLayout) findViewById(R.id.main_frame);
		viewPager = (ViewPager) findViewById(R.id.vp);
		comment_num = (TextView) findViewById(R.id.comment_num);
		et_comment = (EditText) findViewById(R.id.et_comment);
		food_rating_bar = (RatingBar) findViewById(R.id.food_rating_bar);
		add_comment = (Button) findViewById(R.id.add_comment);
		movie_title_name=(TextView) findViewById(R.id.movie_title_name);
		scrollview=(PullableScrollView) findViewById(R.id.scrollview);
		loadmore=(TextView) findViewById(R.id.loadmore);
		
		iAdapter = new imagesAdapter(this);
		cinema_date_list.setAdapter(iAdapter);
		cAdapter = new commentAdapter(this);
		rink_list.setAdapter(cAdapter);
		aAdapter = new actorAdapter(this);
		cinema_actor_list.setAdapter(aAdapter);
		imageViews = new ArrayList<ImageView>();
		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
		
		// 设置介绍最多只显示两行
		tv_movie_introduce.setMaxLines(2);
		movie_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		introduce_other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A value of 0 is View.VISIBLE, so a visible down arrow means the text is
				// collapsed and this click expands it; the else branch collapses it back to two
				// lines.
				if (down.getVisibility() == 0) {
					// 设置介绍最多只显示50行
					tv_movie_introduce.setMaxLines(50);
					down.setVisibility(View.GONE);
					up.setVisibility(View.VISIBLE);
				} else {
					// 设置介绍最多只显示两行
					tv_movie_introduce.setMaxLines(2);
					down.setVisibility(View.VISIBLE);
					up.setVisibility(View.GONE);
				}
			}
		});
		
		// 影照
		cinema_date_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Builds one pager image per album entry from its BigPicture path, then shows the
				// overlay at the tapped index, so pager position matches thumbnail position.
				imageViews.clear();
				for (int i = 0; i < ablum_lstImageItem.size(); i++) {
					ImageView iv = new ImageView(DetailMovie.this);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					String path = getString(R.string.service_cinema_url)+ablum_lstImageItem.get(i).get("BigPicture");
					Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(iv);
					imageViews.add(iv);
				}
				myAdapter.notifyDataSetChanged();
				main_frame.setVisibility(View.VISIBLE);
				viewPager.setCurrentItem(arg2);
			}
		});
		add_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rating is cut to an int, so a half star below 1 counts as 0 and triggers the
				// star prompt; an empty comment gets its own prompt, and only when both checks
				// pass is the post sent.
				starLevel = (int) food_rating_bar.getRating();
				contents = et_comment.getText().toString();
				if(starLevel==0){
					Toast.makeText(DetailMovie.this, "请选择评论星级", Toast.LENGTH_SHORT).show();
				}
				else if(contents.equals("")){
					Toast.makeText(DetailMovie.this, "请填写评论", Toast.LENGTH_SHORT).show();
				}
				else{
					addCommentAsync aca=new addCommentAsync();
					// Each request runs on its own newly created cached thread pool, so requests
					// started close together can run at the same time.
					aca.executeOnExecutor(Executors.newCachedThreadPool()); 
				}
			}
		});
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			@Override
			public void onBottom() {
				// Page count is the ceiling of TotalCount over the page size of 10: for 23
				// comments, the remainder is 3, (23-3)/10 gives 2, and the remainder bumps it to 3
				// pages.
				if(TotalCount.isEmpty()){
					return;
				}
				int count=Integer.parseInt(TotalCount);
				int remainder=count%10;
				int pageCount=(count-remainder)/10;
				if(remainder>0){
					pageCount++;
				}
				// On the last page only the footer text changes; otherwise the next page is
				// requested, and its rows are appended to the list rather than replacing it.
				if(page==pageCount){
					loadmore.setText("没有更多了...");
				}
				else{
					page++;
					loadmore.setText("正在加载，请稍后...");
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool()); 
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		startProgressDialog();
		ablum_lstImageItem.clear();
		actors_lstImageItem.clear();
		movieAsync ma=new movieAsync();
		ma.executeOnExecutor(Executors.newCachedThreadPool()); 
		page=1;
		comment_lstImageItem.clear();
		commentAsync ca = new commentAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool()); 
	}
	
	/**
	 * Creates the dialog only if none is held, then shows it; movieAsync dismisses it when the
	 * detail reply arrives.
	 */
	private void startProgressDialog(){
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(DetailMovie.this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}
	
	/**
	 * Dismisses and drops the dialog; calling it with no dialog held does nothing.
	 */
	private void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Pages over imageViews; each page object is the ImageView itself, which is why
	 * isViewFromObject compares by identity.
	 */
	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			// A tap on any enlarged image hides the whole overlay frame.
			imageViews.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					main_frame.setVisibility(View.GONE);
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
			return view == object;
		}
	}
	
	/**
	 * Thumbnail strip over ablum_lstImageItem; getItem and getItemId return fixed values, so list
	 * clicks rely only on the position argument.
	 */
	class imagesAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public imagesAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return ablum_lstImageItem.size();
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
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.movie_images_item, null);
				vh.movie_images_img = (ImageView) convertView
						.findViewById(R.id.movie_images_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Each entry's SmallPicture is appended to the service_cinema_url base; a missing key
			// would make toString throw.
			String SmallPicture = ablum_lstImageItem.get(position).get("SmallPicture").toString();
			String path = getString(R.string.service_cinema_url)+SmallPicture;
			Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(vh.movie_images_img);
			return convertView;
		}

		class ViewHolder {
			ImageView movie_images_img;
		}
	}
	
	class actorAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public actorAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return actors_lstImageItem.size();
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
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.movie_actor_item, null);
				vh.actor_position = (TextView) convertView.findViewById(R.id.actor_position);
				vh.actor_name = (TextView) convertView.findViewById(R.id.actor_name);
				vh.actor_nickname = (TextView) convertView.findViewById(R.id.actor_nickname);
				vh.actor_img = (ImageView) convertView.findViewById(R.id.actor_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// The first cast entry is labelled as director, the second as actor, and later entries
			// hide the label so it heads its group only once.
			if (position == 0) {
				vh.actor_position.setText("导演");
			} else if (position == 1) {
				vh.actor_position.setText("演员");
			} else {
				vh.actor_position.setVisibility(View.INVISIBLE);
			}
			// Each cast map holds Avatars, Name and Adorn as filled by movieAsync; the avatar path
			// is joined to the cinema service base.
			String Avatars = actors_lstImageItem.get(position).get("Avatars").toString();
			String Name = actors_lstImageItem.get(position).get("Name").toString();
			String Adorn = actors_lstImageItem.get(position).get("Adorn").toString();
			
			String path = getString(R.string.service_cinema_url) + Avatars;
			Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage04).error(R.drawable.loadimage04).into(vh.actor_img);
			vh.actor_name.setText(Name);
			vh.actor_nickname.setText(Adorn);

			return convertView;
		}

		class ViewHolder {
			ImageView actor_img;
			TextView actor_position, actor_name, actor_nickname;
		}
	}
	
	/**
	 * Grid of comment rows over comment_lstImageItem, filled page by page by commentAsync.
	 */
	class commentAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public commentAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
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
			String UName = (String)comment_lstImageItem.get(position).get("UName");
			String StarLevel = (String)comment_lstImageItem.get(position).get("StarLevel");
			String Contents = (String)comment_lstImageItem.get(position).get("Contents");
			String CreateTime = (String)comment_lstImageItem.get(position).get("CreateTime");
			
			// Commenter photos are loaded from the service_url base, not the cinema base that the
			// movie images use.
			String path = getString(R.string.service_url) + UPhoto;
			Glide.with(getApplicationContext()).load(path).into(vh.comment_head);
			vh.comment_name.setText(UName);
			vh.comment_time.setText(CreateTime);
			vh.comment_content.setText(Contents);
			// StarLevel arrives as a string and is parsed to an int for the rating bar.
			vh.food_rating_bar.setRating(Integer.parseInt(StarLevel));
			return convertView;
		}
		class ViewHolder {
			NewCircleImageView comment_head;
			TextView comment_name, comment_time, comment_content;
			RatingBar food_rating_bar;
		}
	}
	
	/**
	 * Posts one comment for the current movie; the JSON body is built by concatenation, every
	 * value sent as a string, then encrypted and wrapped as JsonValue.
	 */
	class addCommentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url=getString(R.string.service_url)+"api/Comment/AddComment";
			String result="";
			String parameter="{\"UserId\":\"" + UserData.id;
			parameter+="\",\"StarLevel\":\"" + starLevel;
			// 转义评论内容，避免引号等字符破坏JSON
			String quotedContents=JSONObject.quote(contents);
			// JSONObject.quote escapes the text and adds surrounding quotes, which substring
			// removes because quotes are already written by the concatenation: a comment of say
			// "hi" becomes say \"hi\" inside the body.
			parameter+="\",\"Contents\":\"" + quotedContents.substring(1, quotedContents.length()-1);
			parameter+="\",\"ChannelId\":\""+ CinemaData.movieId;
			parameter+="\",\"HbToken\":\""+ UserData.hbToken;
			parameter+="\",\"UName\":\""+ UserData.name;
			parameter+="\",\"UPhoto\":\""+ UserData.headPhoto;
			
			//电影点评
			parameter+="\",\"Type\":\"" + "2" ;
			parameter+="\"}";

			try {
				// Any exception from encrypt or the post leaves result empty, which onPostExecute
				// handles with the generic toast.
				String encode_parameter=Function.encrypt(parameter);
				String post="{\"JsonValue\":\""+ encode_parameter +"\"}";
				result=Function.postBody(url, post,DetailMovie.this);
			} catch (Exception e1) {e1.printStackTrace();}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			// An empty result means the request failed or threw; otherwise Status and Info are
			// read, and a parse failure leaves status empty, so the server message branch is
			// taken.
			if(result.isEmpty()){
				Function.showToast(DetailMovie.this);
			}else{
				String status="";
				String Info="";
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					status=jsonObject.getString("Status");
					Info= jsonObject.getString("Info");
				} catch (JSONException e) {e.printStackTrace();}
				if(status.equals("1")){
					Toast.makeText(DetailMovie.this, Info, Toast.LENGTH_SHORT).show();
					//清空评论框里的文字并刷新列表
					et_comment.setText("");
					// A new comment may land on any page, so the list is cleared and refetched
					// from page one rather than appended to.
					page=1;
					comment_lstImageItem.clear();
					commentAsync ca = new commentAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool()); 
				}else{
					Toast.makeText(DetailMovie.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Fetches one page of ten comments for the current movie, using the page field as read when
	 * the background work runs, and appends the rows to the shared list.
	 */
	class commentAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result="";
			String parameter="{\"ChannelId\":\""+ CinemaData.movieId;
			//电影点评
			parameter+="\",\"Type\":\"" + "2" ;
			parameter+="\",\"PageIndex\":\"" + page;
			parameter+="\",\"PageSize\":\"" + "10";
			parameter+="\"}";
			try {
				String encode_parameter=Function.encrypt(parameter);
				// The encrypted parameter goes in the query string of a GET to the comment list
				// endpoint on service_url.
				String url=getString(R.string.service_url) +"/api/Comment/GetExtendPageList?value="+ encode_parameter;
				result=Function.HttpGetFun(url,DetailMovie.this);
			} catch (Exception e1) {e1.printStackTrace();}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status="";
			String Info="";
			String Obj = "";
			// Cleared before parsing, so a failed or unparsable reply leaves the count empty and
			// onBottom stops requesting more pages.
			TotalCount = "";
			if(result.isEmpty()){
				Function.showToast(DetailMovie.this);
			}else{
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					Status=jsonObject.getString("Status");
					Info= jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// With ten or fewer comments everything fits on page one, so the footer shows
					// the no-more text at once.
					if(Integer.parseInt(TotalCount)<=10){
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {e.printStackTrace();}
				
				if(Status.equals("1")){
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = jsonArray.getJSONObject(i);
							
							comment_map = new HashMap<String, Object>();
							comment_map.put("UName", (String)jsonObject2.getString("UName"));
							comment_map.put("UPhoto", (String)jsonObject2.getString("UPhoto"));
							comment_map.put("StarLevel", (String)jsonObject2.getString("StarLevel"));
							comment_map.put("Contents", (String)jsonObject2.getString("Contents"));
							comment_map.put("CreateTime", (String)jsonObject2.getString("CreateTime"));
							
							// Rows are appended, not replaced; callers that want a fresh list
							// clear it and reset page first.
							comment_lstImageItem.add(comment_map);
						}
						comment_num.setText(TotalCount);
						cAdapter.notifyDataSetChanged();
					} catch (JSONException e) {e.printStackTrace();}
				}else{Toast.makeText(DetailMovie.this, Info, Toast.LENGTH_SHORT).show();}
			}
		}
	}
	
	/**
	 * Fetches the movie's details, fills the header views, appends album and cast entries to their
	 * lists and refreshes both strips.
	 */
	class movieAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result="";
			String parameter="{\"Id\":\""+ CinemaData.movieId;
			parameter+="\"}";
			try {
				String encode_parameter=Function.encrypt(parameter);
				// The detail request goes to the service_cinema_url base, unlike the comment
				// calls.
				String url = getString(R.string.service_cinema_url)+"/api/HbcTicket/GetDetail?value="+encode_parameter;
				result=Function.HttpGetFun(url,DetailMovie.this);
			} catch (Exception e1) {e1.printStackTrace();}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loading dialog started in onStart is dismissed here, whatever the result.
			stopProgressDialog();
			String Status="";
			String Info="";
			String Obj = "";
			if(result.isEmpty()){
				Function.showToast(DetailMovie.this);
			}else{
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					Status =jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {e.printStackTrace();}
				// Header fields are read first, so a missing key throws before the album and cast
				// lists are touched.
				if(Status.equals("1")){
					try {
						JSONObject jsonObject2 = new JSONObject(Obj);
						
						movie_map = new HashMap<String, Object>();
						String Name= jsonObject2.getString("Name");
						String EnName= jsonObject2.getString("EnName");
						String CoverPath= jsonObject2.getString("CoverPath");
						String FileCover= jsonObject2.getString("FileCover");
						String FileTrailer= jsonObject2.getString("FileTrailer");
						String Score= jsonObject2.getString("Score");
						String Long= jsonObject2.getString("Long");
						String ReleaseTime= jsonObject2.getString("ReleaseTime");
						String Tags= jsonObject2.getString("Tags");
						String Area= jsonObject2.getString("Area");
						String Attributes= jsonObject2.getString("Attributes");
						String Introduction= jsonObject2.getString("Introduction");
						String Lang= jsonObject2.getString("Lang");
						String Subtitles= jsonObject2.getString("Subtitles");
						String ListAblum= jsonObject2.getString("ListAblum");
						String ListActors= jsonObject2.getString("ListActors");
						String Id= jsonObject2.getString("Id");
						
						String path = getString(R.string.service_cinema_url)+ CoverPath;
						Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage05).error(R.drawable.loadimage05).into(movie_img);
						String path1 = getString(R.string.service_cinema_url)+ FileCover;
						Glide.with(getApplicationContext()).load(path1).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(movie_video);
						
						movie_title_name.setText(Name);
						movie_name.setText(Name);
						movie_english_name.setText(EnName);
						// The score is halved onto a five-star bar and rounded down to a whole
						// star: a Score of 7.6 gives 3.8 and 3 stars, and 10 gives exactly 5.
						Float rat=Float.parseFloat(Score)/2;
						if(rat==5){
							movie_star.setRating(5);
						}else if(rat>=4){
							movie_star.setRating(4);
						}else if(rat>=3){
							movie_star.setRating(3);
						}else if(rat>=2){
							movie_star.setRating(2);
						}else if(rat>=1){
							movie_star.setRating(1);
						}else if(rat==0){
							movie_star.setRating(0);
						}
						movie_point.setText(Score);
						movie_time.setText(ReleaseTime+" 上映");
						movie_type.setText(Tags);
						movie_long.setText(Area+"/"+Long+"分钟");
						tv_movie_introduce.setText(Introduction);
						
						// ListAblum and ListActors come as JSON array text and are parsed again;
						// each item becomes its own map in the list that the matching adapter
						// reads.
						JSONArray jsonArray = new JSONArray(ListAblum);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject3 = jsonArray.getJSONObject(i);
							
							ablum_map = new HashMap<String, Object>();
							ablum_map.put("BigPicture", (String)jsonObject3.getString("BigPicture"));
							ablum_map.put("SmallPicture", (String)jsonObject3.getString("SmallPicture"));

							ablum_lstImageItem.add(ablum_map);
						}
						
						JSONArray jsonArray2 = new JSONArray(ListActors);
						for (int i = 0; i < jsonArray2.length(); i++) {
							JSONObject jsonObject3 = jsonArray2.getJSONObject(i);
							
							actors_map = new HashMap<String, Object>();
							actors_map.put("Name", (String)jsonObject3.getString("Name"));
							actors_map.put("Adorn", (String)jsonObject3.getString("Adorn"));
							actors_map.put("Avatars", (String)jsonObject3.getString("Avatars"));

							actors_lstImageItem.add(actors_map);
						}
						iAdapter.notifyDataSetChanged();
						aAdapter.notifyDataSetChanged();
					} catch (JSONException e) {e.printStackTrace();}
				}else{
					Toast.makeText(DetailMovie.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
}
