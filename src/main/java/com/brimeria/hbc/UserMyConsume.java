/*
 * Shows the signed-in user's orders in a paged grid, filtered by three tabs, and lets the user pay
 * for or delete an order. Each tab click, each onStart and each successful delete clears two
 * parallel lists, resets page to 1 and runs consumListAsync. That task sends an encrypted
 * GetOrderList request, then appends each order to consum_lstImageItem and that order's products
 * to img_lstImageItem at the same index. Scrolling to the bottom asks for the next page until the
 * page count derived from TotalCount is reached. consumeListAdapter draws each order from both
 * lists. Its pay button fills static holders (CinemaData, OrderData or PayData) before opening a
 * payment screen.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.OrderShopCar;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullableScrollView;
import com.brimeria.hbc.selectmovieseat.SeatMo;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.HorizontialListView;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All adapters and tasks are inner classes, so they share the fields below. The two lists must
 * always grow and clear together, or the adapters would pair an order with another order's
 * products.
 */
public class UserMyConsume extends Activity{
	/**
	 * One-based page index sent as PageIndex. It is reset to 1 before every fresh load and raised
	 * by onBottom before a next-page load.
	 */
	int page = 1;
	/**
	 * Holds the server's total order count as text. It stays empty until the first response
	 * parses, and onBottom ignores scrolling while it is empty.
	 */
	String TotalCount = "";
	private CustomProgressDialog progressDialog = null;
	/**
	 * One map per order, keyed by the server's field names; the list grows by one page of up to 10
	 * orders per successful load.
	 */
	ArrayList<HashMap<String, Object>> consum_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * For order i in consum_lstImageItem, entry i here holds that order's product maps, possibly
	 * none.
	 */
	ArrayList<ArrayList<HashMap<String, Object>>> img_lstImageItem = new ArrayList<ArrayList<HashMap<String, Object>>>();  
	/**
	 * Scratch references reassigned for every parsed order and product; each list entry gets its
	 * own new map.
	 */
	HashMap<String, Object> consum_map ,img_map ;
	RelativeLayout consume_back, consum_not_use, consum_pay, consum_used;
	/**
	 * Tab filter sent as Type: "1" for the first tab, "0" for the pay tab, "2" for the third. It
	 * also decides whether pay buttons may show.
	 */
	String postType = "1";
	MyGridView consume_list;
	PullableScrollView scrollview;
	consumeListAdapter adapter;
	consumeItemAdapter iAdapter;
	/**
	 * Set by a row's delete click just before delAsync starts; delAsync reads the order Id at this
	 * index in its background step.
	 */
	int current_position = 0;
	TextView tv_not_use,tv_pay,tv_used,loadmore;
	LinearLayout consum_ll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_my_consume);
		new BottomPubClass(this, (ImageView)findViewById(R.id.bottom_img1), (ImageView)findViewById(R.id.bottom_img2), 
				(ImageView)findViewById(R.id.bottom_img3), (TextView)findViewById(R.id.bottom_tv1), 
				(TextView)findViewById(R.id.bottom_tv2), (TextView)findViewById(R.id.bottom_tv3), 
				(RelativeLayout)findViewById(R.id.bottom_rl1), (RelativeLayout)findViewById(R.id.bottom_rl2), 
				(RelativeLayout)findViewById(R.id.bottom_rl3), 3).doFunc();//执行底部公用部分
		consume_back = (RelativeLayout)findViewById(R.id.consume_back);
		consum_ll = (LinearLayout)findViewById(R.id.consum_ll);
		tv_not_use = (TextView)findViewById(R.id.tv_not_use);
		tv_pay = (TextView)findViewById(R.id.tv_pay);
		tv_used = (TextView)findViewById(R.id.tv_used);
		consum_not_use = (RelativeLayout)findViewById(R.id.consum_not_use);
		consum_pay = (RelativeLayout)findViewById(R.id.consum_pay);
		consum_used = (RelativeLayout)findViewById(R.id.consum_used);
		consume_list = (MyGridView)findViewById(R.id.consume_list);
		loadmore = (TextView)findViewById(R.id.loadmore);
		scrollview = (PullableScrollView)findViewById(R.id.scrollview);
		adapter = new consumeListAdapter(UserMyConsume.this);
		consume_list.setAdapter(adapter);
		consume_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Each tab handler follows the same order: restyle the header, set postType, clear both
		// lists, reset page, then load. postType must be set before the task is built because the
		// task records it in its constructor.
		consum_not_use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				consum_ll.setBackgroundResource(R.drawable.consum_title1); 
				tv_not_use.setTextColor(Color.WHITE);
		        tv_pay.setTextColor(Color.parseColor("#A2A2A2"));
		        tv_used.setTextColor(Color.parseColor("#A2A2A2"));
				postType = "1";
				startProgressDialog();
				// Both lists are cleared in the same handler so indexes stay matched when the new
				// page is appended.
				consum_lstImageItem.clear();
				page = 1;
				img_lstImageItem.clear();
				consumListAsync ca = new consumListAsync();
				// Each request gets a new cached thread pool instead of the default serial
				// executor, so a tab switch can start while an earlier load is still running.
				ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
			}
		});
		// Selects the tab whose Type is "0". It is the only tab where consumeListAdapter can show
		// a pay button.
		consum_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				consum_ll.setBackgroundResource(R.drawable.consum_title2);
				tv_pay.setTextColor(Color.WHITE);
		        tv_not_use.setTextColor(Color.parseColor("#A2A2A2"));
		        tv_used.setTextColor(Color.parseColor("#A2A2A2"));
		        postType = "0";
				startProgressDialog();
				consum_lstImageItem.clear();
				page = 1;
				img_lstImageItem.clear();
				consumListAsync ca = new consumListAsync();
				ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
			}
		});
		// Selects the tab whose Type is "2"; otherwise the same steps as the other two tabs.
		consum_used.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				consum_ll.setBackgroundResource(R.drawable.consum_title3);
				tv_used.setTextColor(Color.WHITE);
		        tv_pay.setTextColor(Color.parseColor("#A2A2A2"));
		        tv_not_use.setTextColor(Color.parseColor("#A2A2A2"));
				postType = "2";
				startProgressDialog();
				consum_lstImageItem.clear();
				page = 1;
				img_lstImageItem.clear();
				consumListAsync ca = new consumListAsync();
				ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
			}
		});
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			@Override
			public void onBottom() {
				if (TotalCount.isEmpty()) {
					return;
				}
				// number of pages at 10 items per page
				int mod = Integer.parseInt(TotalCount) % 10;
				// Ceiling of TotalCount / 10. For example, TotalCount "23" gives mod 3 and mod1 2,
				// which becomes 3 pages; "20" gives mod 0 and stays at 2.
				int mod1 = (Integer.parseInt(TotalCount) - mod)/10;
				if(mod > 0) {
					mod1 = mod1 + 1;
				}
				// When the current page is the last page, no request is made and only the footer
				// text changes.
				if (page == mod1) {
					loadmore.setText("没有更多了...");
				} else {
					// page is raised before the task starts because doInBackground reads the field
					// when it builds PageIndex.
					page = page + 1;
					loadmore.setText("正在加载，请稍后...");
					consumListAsync ca = new consumListAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
				}
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
		startProgressDialog();
		consum_lstImageItem.clear();
		page = 1;
		img_lstImageItem.clear();
		consumListAsync ca = new consumListAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
	}
	/**
	 * Creates the dialog lazily and reuses it until stopProgressDialog discards it. Repeated calls
	 * only show the same instance again.
	 */
	private void startProgressDialog(){
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}
	/**
	 * Nulls the reference after dismissing, so a later start builds a new dialog. A second call
	 * does nothing.
	 */
	private void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Fetches one page of orders for the current tab and appends it to the shared lists. The
	 * caller must clear the lists and reset page for a fresh load; otherwise the results extend
	 * the current list.
	 */
	class consumListAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Records the tab that was active when the task was created, so a late reply for a tab the
		 * user has since left can be recognised.
		 */
		private final String type = postType;
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			String parameter = "{\"HbToken\":\"" + UserData.hbToken;
			parameter = parameter + "\",\"PageIndex\":\"" + page;
			parameter = parameter + "\",\"PageSize\":\"10";
			parameter = parameter + "\",\"UserId\":\"" + UserData.id;
			parameter = parameter + "\",\"Type\":\"" + postType;
			parameter = parameter + "\"}";
        	try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_url) + "/api/Orders/GetOrderList?value=" + encode_parameter;
				result = Function.HttpGetFun(url, UserMyConsume.this);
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
			// Drops a reply whose recorded tab no longer matches postType, before the dialog is
			// dismissed or any list is touched, so stale orders never mix into the new tab's list.
			if (!type.equals(postType)) {
				return;
			}
			stopProgressDialog();
			// An empty result means the request threw or returned nothing. A generic toast is
			// shown and the lists stay as they were.
			if (result.isEmpty()) {
				Function.showToast(UserMyConsume.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
					TotalCount = jsonObject.getString("TotalCount");
					// With 10 or fewer orders everything fits on page one, so the footer says
					// there is nothing more before any scroll.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If the envelope failed to parse, Status is still "" and the code falls through
				// to the toast branch with whatever Info was read.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						// Appends every order map and its product list in the same iteration,
						// which keeps index i of both lists pointing at the same order.
						for (int i = 0; i < jsonArray.length(); i++) {
							ArrayList<HashMap<String, Object>> lstImageItem_n = new ArrayList<HashMap<String, Object>>();  
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							consum_map = new HashMap<String, Object>();
							consum_map.put("Status", jsonObject.getString("Status"));
							consum_map.put("TotalPrice", jsonObject.getString("TotalPrice"));
							consum_map.put("CreateTime", jsonObject.getString("CreateTime"));
							// The product array is also kept as raw text. getView re-parses it to
							// count products when choosing a row layout.
							consum_map.put("ListHbcOrderProduct", jsonObject.getString("ListHbcOrderProduct"));
							consum_map.put("OrderNo", jsonObject.getString("OrderNo"));
							consum_map.put("Id", jsonObject.getString("Id"));
							consum_map.put("Type", jsonObject.getString("Type"));
							consum_map.put("ExpandId", jsonObject.getString("ExpandId"));
							consum_map.put("Remark", jsonObject.getString("Remark"));
							consum_map.put("CinemaName", jsonObject.getString("CinemaName"));
							consum_map.put("Exproperty", jsonObject.getString("Exproperty"));
							consum_map.put("UseIntegral", jsonObject.getString("UseIntegral"));
							consum_lstImageItem.add(consum_map);
							// Each product map is added to the list for this order only; an empty
							// product array still adds an empty list, so the indexes stay aligned.
							JSONArray jsonArray2 = new JSONArray(jsonObject.getString("ListHbcOrderProduct"));
							for (int j = 0; j < jsonArray2.length(); j++) {
								JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
								img_map = new HashMap<String, Object>();
								img_map.put("OrderId", jsonObject2.getString("OrderId"));
								img_map.put("ProName", jsonObject2.getString("ProName"));
								img_map.put("Summary", jsonObject2.getString("Summary"));
								img_map.put("ProId", jsonObject2.getString("ProId"));
								img_map.put("ProCover", jsonObject2.getString("ProCover"));
								img_map.put("Num", jsonObject2.getString("Num"));
								img_map.put("Price", jsonObject2.getString("Price"));
								img_map.put("Integral", jsonObject2.getString("Integral"));
								img_map.put("IntegralPrice", jsonObject2.getString("IntegralPrice"));
								img_map.put("ExpandId", jsonObject2.getString("ExpandId"));
								lstImageItem_n.add(img_map);
							}
							img_lstImageItem.add(lstImageItem_n);
						}
						// The adapter is refreshed only on this success path.
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A non-success Status shows the server's Info text. The lists are left
					// unchanged.
					Toast.makeText(UserMyConsume.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Feeds the horizontal strip of product images for one order. bPoisition is that order's index
	 * into img_lstImageItem, fixed when the adapter is built.
	 */
	class consumeItemAdapter extends BaseAdapter{                                                                      
		private LayoutInflater inflater;
		private Context context;
		private int bPoisition = 0;
		public consumeItemAdapter(Context context, int bPoisition){
			this.bPoisition = bPoisition;
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override                  
		public int getCount() {                                      
			// Reads the shared list on every call, so the count follows the list. The outer index
			// must still exist, which holds until the lists are next cleared.
			return img_lstImageItem.get(bPoisition).size();                                                   
		}                                                                       
		@Override                                                               
		public Object getItem(int arg0) {                                       
			return null;                                                 
		}                                                                       
		@Override                                                               
		public long getItemId(int arg0) {              
			return 0;                                                       
		}                                                                       
		class ViewHolder{                                                       
			ImageView consum_item_img;
		}            
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;                                                  
			if(convertView == null){                                                
				vh = new ViewHolder();                                  
				convertView = inflater.inflate(R.layout.consum_item_item, null);    
				vh.consum_item_img = (ImageView) convertView.findViewById(R.id.consum_item_img);                          
				convertView.setTag(vh);
			}else{                                                                  
				vh = (ViewHolder) convertView.getTag();                         
			}
			String ProCover = (String) img_lstImageItem.get(bPoisition).get(position).get("ProCover");
			final String ExpandId = (String) img_lstImageItem.get(bPoisition).get(position).get("ExpandId");
			// The image host comes from the product's channel (ExpandId), and ProCover is appended
			// to it as a path. Glide shows loadimage02 while loading and on failure.
			String url = Function.getHostByChannel(ExpandId, UserMyConsume.this);
			String path = url + ProCover;
			Glide.with(getApplicationContext())
			.load(path)
			.placeholder(R.drawable.loadimage02)
			.error(R.drawable.loadimage02)
			.into(vh.consum_item_img);
			return convertView;
		}
	}
	/**
	 * Draws one row per order in consum_lstImageItem and attaches the pay, detail and delete
	 * actions for that row. Row position doubles as the index into img_lstImageItem.
	 */
	class consumeListAdapter extends BaseAdapter {                                                                      
		private LayoutInflater inflater;
		private Context context;
		public consumeListAdapter(Context context){
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return consum_lstImageItem.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override                                                               
		public long getItemId(int arg0) {              
			return 0;                                                       
		}
		class ViewHolder{    
			TextView tv_consume_time, consume_single_name, consume_single_content, consume_single_num, consum_price;
			Button consum_buttom;
			ImageView consum_single_img;
			RelativeLayout consum_del, consum_single, consum_list;
			HorizontialListView consum_gl;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;                                                  
			if(convertView == null){                                                
				vh = new ViewHolder();                                  
				convertView = inflater.inflate(R.layout.consume_item, null);    
				vh.tv_consume_time = (TextView)convertView.findViewById(R.id.tv_consume_time);
				vh.consume_single_name = (TextView)convertView.findViewById(R.id.consume_single_name);
				vh.consume_single_content = (TextView)convertView.findViewById(R.id.consume_single_content);
				vh.consume_single_num = (TextView)convertView.findViewById(R.id.consume_single_num);
				vh.consum_price = (TextView)convertView.findViewById(R.id.consum_price);
				vh.consum_single_img = (ImageView)convertView.findViewById(R.id.consum_single_img);
				vh.consum_buttom = (Button)convertView.findViewById(R.id.consum_buttom);
				vh.consum_del = (RelativeLayout)convertView.findViewById(R.id.consum_del);
				vh.consum_single = (RelativeLayout)convertView.findViewById(R.id.consum_single);
				vh.consum_list = (RelativeLayout)convertView.findViewById(R.id.consum_list);
				vh.consum_gl = (HorizontialListView)convertView.findViewById(R.id.consum_gl);
				convertView.setTag(vh);                                         
			}else{                                                                  
				vh = (ViewHolder) convertView.getTag();                         
			}  
			// The order's ExpandId picks the handling. "2" selects the movie-ticket layout and
			// payment route; any other value uses the product-based paths.
			final String channelId = consum_lstImageItem.get(position).get("ExpandId").toString();
			String status = consum_lstImageItem.get(position).get("Status").toString();
			// The pay button is wired only for order Status "0"; any other status hides it.
			if(status.equals("0")) {
				vh.consum_buttom.setText("去付款");
				vh.consum_buttom.setVisibility(View.VISIBLE);
				vh.consum_buttom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Rebuilds the cinema booking state from the order's Exproperty JSON into
						// the static CinemaData fields, then opens CinemaOrder with the order
						// number. A parse failure only logs, and no screen opens.
						if(channelId.equals("2")) {
							// the server encodes double quotes in Exproperty as "[引号]"
							String Exproperty = consum_lstImageItem.get(position).get("Exproperty").toString();
							Exproperty = Exproperty.replace("[引号]", "\"");
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(Exproperty);
								CinemaData.movieId = jsonObject.getString("movieId");
								CinemaData.CinemaName = consum_lstImageItem.get(position).get("CinemaName").toString();
								CinemaData.cinemaTitle = consum_lstImageItem.get(position).get("CinemaName").toString();
								// seatInfo becomes a fresh SeatMo list; tagNum arrives as a string
								// and is parsed to an int, so a non-numeric value throws
								// NumberFormatException rather than JSONException.
								JSONArray jsonArray = new JSONArray(jsonObject.getString("seatInfo"));
								CinemaData.selectedSeatsData = new ArrayList<SeatMo>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject sub = jsonArray.getJSONObject(i);
									SeatMo seat = new SeatMo();
									seat.tag = Integer.parseInt(sub.getString("tagNum"));
									seat.seatName = sub.getString("title");
									CinemaData.selectedSeatsData.add(seat);
								}
								// Each entry of allShopList is copied into a map with five string
								// fields, replacing any earlier CinemaData.DataList.
								JSONArray sonjsonArray = new JSONArray(jsonObject.getString("allShopList"));
								CinemaData.DataList = new ArrayList<HashMap<String, Object>>();  
								for (int i = 0; i < sonjsonArray.length(); i++) {
									JSONObject sub = sonjsonArray.getJSONObject(i);
									HashMap<String, Object> one = new HashMap<String, Object>();
									one.put("Id", sub.getString("Id"));
									one.put("Name", sub.getString("Name"));
									one.put("onlinePrice", sub.getString("onlinePrice"));
									one.put("Type", sub.getString("Type"));
									one.put("Num", sub.getString("Num"));
									CinemaData.DataList.add(one);
								}
								// movieData is itself a JSON string inside Exproperty and is
								// parsed a second time. Its Id is stored under the lower-case key
								// id.
								JSONObject sonjsonObject = new JSONObject(jsonObject.getString("movieData"));
								CinemaData.movieData = new HashMap<>();
								CinemaData.movieData.put("id", sonjsonObject.getString("Id"));
								CinemaData.movieData.put("startTime", sonjsonObject.getString("startTime"));
								CinemaData.movieData.put("endTime", sonjsonObject.getString("endTime"));
								CinemaData.movieData.put("hallName", sonjsonObject.getString("hallName"));
								CinemaData.movieData.put("movieName", sonjsonObject.getString("movieName"));
								CinemaData.movieData.put("movieDimensional", sonjsonObject.getString("movieDimensional"));
								CinemaData.movieData.put("movieSize", sonjsonObject.getString("movieSize"));
								CinemaData.movieData.put("movieFormat", sonjsonObject.getString("movieFormat"));
								CinemaData.movieData.put("price", sonjsonObject.getString("price"));
								CinemaData.movieData.put("marketPrice", sonjsonObject.getString("marketPrice"));
								CinemaData.movieData.put("cinemaPrice", sonjsonObject.getString("cinemaPrice"));
								CinemaData.movieData.put("hallId", sonjsonObject.getString("hallId"));
								CinemaData.movieData.put("cineMovieId", sonjsonObject.getString("cineMovieId"));
								CinemaData.movieData.put("allowBook", sonjsonObject.getString("allowBook"));
								CinemaData.movieData.put("cineUpdateTime", sonjsonObject.getString("cineUpdateTime"));
								CinemaData.lockFlag = jsonObject.getString("lockFlag");
								Intent intent = new Intent(UserMyConsume.this, CinemaOrder.class);
								intent.putExtra("orderNo", consum_lstImageItem.get(position).get("OrderNo").toString());
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// The first product's ProId decides the payment route, so this reads index
							// 0 of the order's product list (a ticket order may hold no products).
							String ProId = img_lstImageItem.get(position).get(0).get("ProId").toString();
							// Orders whose first product has ProId "-1" or "0" are paid through
							// PointPayWay using a single cart line built from that first product.
							if(ProId.equals("-1") || ProId.equals("0")) {
								double TotalPrice = 0d;
								// The total uses cash price or points price depending on the
								// order's UseIntegral flag. For example, with UseIntegral "0",
								// Price "12.5" and Num "2", TotalPrice becomes 25.0; any other
								// flag uses IntegralPrice instead.
								if(consum_lstImageItem.get(position).get("UseIntegral").toString().equals("0")){
									TotalPrice = Double.parseDouble(img_lstImageItem.get(position).get(0).get("Price").toString()) * Double.parseDouble(img_lstImageItem.get(position).get(0).get("Num").toString());
								} else {
									TotalPrice = Double.parseDouble(img_lstImageItem.get(position).get(0).get("IntegralPrice").toString()) * Double.parseDouble(img_lstImageItem.get(position).get(0).get("Num").toString());
								}
								OrderData.TotalPrice = TotalPrice;
								OrderData.Type = 1;
								OrderData.ExpandId = Integer.parseInt(channelId);
								OrderData.UseIntegral = Integer.parseInt(consum_lstImageItem.get(position).get("UseIntegral").toString());
								// Builds the single cart line from product 0 with a fixed cover
								// path and ProType "1". It replaces any previous
								// OrderData.ListProduct.
								OrderShopCar shopCar = new OrderShopCar();
								shopCar.ProName = img_lstImageItem.get(position).get(0).get("ProName").toString();
								shopCar.Summary = img_lstImageItem.get(position).get(0).get("Summary").toString();
								shopCar.ProId = ProId;
								shopCar.ProCover = "/ticketPic@3x.png";
								shopCar.Num = String.valueOf(img_lstImageItem.get(position).get(0).get("Num").toString());
								shopCar.Price = img_lstImageItem.get(position).get(0).get("Price").toString();
								shopCar.IntegralPrice = img_lstImageItem.get(position).get(0).get("IntegralPrice").toString();
								shopCar.Integral = img_lstImageItem.get(position).get(0).get("Integral").toString();
								shopCar.ProType = "1";
								shopCar.ExpandId = channelId;
								OrderData.ListProduct = new ArrayList<>();
								OrderData.ListProduct.add(shopCar);
								Intent intent = new Intent(UserMyConsume.this, PointPayWay.class);
								intent.putExtra("orderNo", consum_lstImageItem.get(position).get("OrderNo").toString());
								startActivity(intent);
							} else {
								// PayData holds parallel lists indexed per product. All eight are
								// cleared before refilling so they stay the same length.
								PayData.payImage.clear();
								PayData.payName.clear();
								PayData.payNumber.clear();  
								PayData.payPrice.clear();
								PayData.payChannelId.clear();
								PayData.payProId.clear();
								PayData.paySummary.clear();
								PayData.payIntegral.clear();
								// Adds one entry per product of this order to each list, in
								// product order. payIntegral is always "0" on this path.
								for (HashMap<String, Object> subItem : img_lstImageItem.get(position)) {
									PayData.payImage.add((String) subItem.get("ProCover"));
									PayData.payName.add((String) subItem.get("ProName"));
									PayData.payNumber.add((String) subItem.get("Num"));
									PayData.payPrice.add((String) subItem.get("Price"));
									PayData.payIntegral.add("0");
									PayData.payProId.add((String) subItem.get("ProId"));
									PayData.paySummary.add((String) subItem.get("Summary"));
									PayData.payChannelId.add((String) subItem.get("ExpandId"));
								}
								Intent intent = new Intent(UserMyConsume.this, PayActivity.class);
								intent.putExtra("orderNo", consum_lstImageItem.get(position).get("OrderNo").toString());
								startActivity(intent);
							}
						}
					}
				});
			} else {
				vh.consum_buttom.setVisibility(View.INVISIBLE);
			}
			// Outside the pay tab the button is hidden whatever the order status is, which
			// overrides the visibility set just above.
			if(!postType.equals("0")) {
				vh.consum_buttom.setVisibility(View.INVISIBLE);
			}
			String CreateTime = (String) consum_lstImageItem.get(position).get("CreateTime");
			String TotalPrice = (String) consum_lstImageItem.get(position).get("TotalPrice");
			final String ListHbcOrderProduct = (String) consum_lstImageItem.get(position).get("ListHbcOrderProduct");
			vh.tv_consume_time.setText(CreateTime);
			vh.consum_price.setText("¥ " + TotalPrice);
			// Counts the order's products from the raw text saved at parse time. A parse failure
			// only logs and leaves jsArray null.
			JSONArray jsArray = null;
			try {
				jsArray = new JSONArray(ListHbcOrderProduct);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Picks one of three layouts: the movie-ticket row, a single-product row, or a
			// scrolling strip for several products. Only the chosen container is made visible.
			if(channelId.equals("2")){
				vh.consum_single.setVisibility(View.VISIBLE);
				vh.consum_list.setVisibility(View.INVISIBLE);
				// Ticket rows use a fixed image on the service host and the order's Remark as the
				// description, with no quantity shown.
				String ProCover = "ticketPic@3x.png";
				String ProName = "电影票";
				String Summary = consum_lstImageItem.get(position).get("Remark").toString();
				String url = getString(R.string.service_url);
				String path = url + ProCover;
				Glide.with(getApplicationContext())
				.load(path)
				.placeholder(R.drawable.loadimage02)
				.error(R.drawable.loadimage02)
				.into(vh.consum_single_img);
				vh.consume_single_name.setText(ProName);
				vh.consume_single_content.setText(Summary);
				vh.consume_single_num.setText("");
			} else if(jsArray.length() == 1) {
				vh.consum_single.setVisibility(View.VISIBLE);
				vh.consum_list.setVisibility(View.INVISIBLE);
				String ProCover = (String) img_lstImageItem.get(position).get(0).get("ProCover");
				String ProName = (String) img_lstImageItem.get(position).get(0).get("ProName");
				String Summary = (String) img_lstImageItem.get(position).get(0).get("Summary");
				String Num = (String) img_lstImageItem.get(position).get(0).get("Num");
				String ExpandId = (String) img_lstImageItem.get(position).get(0).get("ExpandId");
				String ProId = (String) img_lstImageItem.get(position).get(0).get("ProId");
				String url;
				// A ProId of "0" loads the cover from the service URL; any other ProId uses the
				// host returned for the product's channel.
				if(ProId.equals("0")) {
					url = getString(R.string.service_url);
				} else {
					url = Function.getHostByChannel(ExpandId, UserMyConsume.this);
				}
				String path = url + ProCover;
				Glide.with(getApplicationContext())
				.load(path)
				.placeholder(R.drawable.loadimage02)
				.error(R.drawable.loadimage02)
				.into(vh.consum_single_img);
				vh.consume_single_name.setText(ProName);
				vh.consume_single_content.setText(Summary); 
				vh.consume_single_num.setText("x" + Num);
			} else {
				vh.consum_single.setVisibility(View.INVISIBLE);
				vh.consum_list.setVisibility(View.VISIBLE);
				// A new item adapter is made on every bind so the strip shows this row's products.
				// iAdapter only keeps the latest one.
				iAdapter = new consumeItemAdapter(UserMyConsume.this, position);
				vh.consum_gl.setAdapter(iAdapter);
			}
			// Stores the order number in OrderData.orderNumber before starting the next screen.
			// The Type "4" branch and the default branch open the same activity.
			vh.consum_single.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					OrderData.orderNumber = (String) consum_lstImageItem.get(position).get("OrderNo");
					String Type = (String) consum_lstImageItem.get(position).get("Type");
					// Cinema orders (ExpandId "2") open the cinema detail screen; every other
					// order opens DetailedConsum. Both read the order from OrderData.orderNumber.
					if(channelId.equals("2")) {
						Intent intent = new Intent(UserMyConsume.this, CinemaDetailConsume.class);
						startActivity(intent);
					} else if(Type.equals("4")) {
						Intent intent = new Intent(UserMyConsume.this, DetailedConsum.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(UserMyConsume.this, DetailedConsum.class);
						startActivity(intent);
					}
				}
			});
			// Tapping any image in the product strip opens the same detail screen for the whole
			// order; the tapped index is not used.
			vh.consum_gl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					OrderData.orderNumber = (String) consum_lstImageItem.get(position).get("OrderNo");
					Intent intent = new Intent(UserMyConsume.this, DetailedConsum.class);
					startActivity(intent);
				}
			});
			// Records this row's index for delAsync and starts the delete at once; no confirmation
			// is shown.
			vh.consum_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					current_position = position;
					delAsync da = new delAsync();
					da.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
				}
			});
			return convertView;
		}
	}
	/**
	 * Deletes the order at current_position on the server. On success it reloads page one of the
	 * current tab, and on failure it shows the server's message.
	 */
	class delAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			String parameter = "{\"UserId\":\"" + UserData.id;
			// The order Id is read here in the background step, so it depends on the lists and
			// current_position being unchanged since the click.
			parameter = parameter + "\",\"OrderId\":\"" + consum_lstImageItem.get(current_position).get("Id");
			parameter = parameter + "\",\"HbToken\":\"" + UserData.hbToken;
			parameter = parameter + "\"}";
        	try {
				String encode_parameter = Function.encrypt(parameter);
				// Unlike the list request, the encrypted text is sent in a POST body, wrapped as
				// the JsonValue field.
				String post_parameter = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				String url = getString(R.string.service_url) + "/api/Orders/DelById";
				result = Function.postBody(url, post_parameter, UserMyConsume.this);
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
			if (result.isEmpty()) {
				Function.showToast(UserMyConsume.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On success both lists are cleared and page reset together before the reload,
				// keeping the parallel indexes aligned; the server's Info text is toasted either
				// way.
				if (Status.equals("1")) {
					consum_lstImageItem.clear();
					page = 1;
					img_lstImageItem.clear();
					consumListAsync ca = new consumListAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
					stopProgressDialog();
					Toast.makeText(UserMyConsume.this, Info, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserMyConsume.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
