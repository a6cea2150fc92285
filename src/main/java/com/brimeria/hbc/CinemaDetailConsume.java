/*
 * Shows the details of one cinema ticket order and lets an unpaid order be resumed. onCreate binds
 * the views and click listeners, then starts showInfoAsync, which sends the encrypted order number
 * and token to Orders/GetInfo in the background. Its onPostExecute fills the text views, shows or
 * hides the pay button from the order status, fills curDataList and attaches listAdapter to the
 * grid. The pay click handler reads Exproperty, which only that successful load sets, and copies
 * the saved movie, seat and snack data into CinemaData's static fields before opening CinemaOrder.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.selectmovieseat.SeatMo;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//购买电影票订单详情页面
public class CinemaDetailConsume extends Activity {

	RelativeLayout cinema_detailed_back;//返回上个页面
	
	/**
	 * Filled from the order object returned by GetInfo; the two code fields change only when the
	 * response carries TicketFlag1 or TicketFlag2.
	 */
	TextView cinema_name,hall_name,order_time,order_movie,order_seat,cinema_detailed_allprice,
	   		 cinema_detailed_code,cinema_detailed_verify_code;
	
	RelativeLayout confirm_pay;
	
	MyGridView cinema_detailed_list;//展示订单详情
	
	/**
	 * Labelled "去付款" only when the order's own Status is "0"; otherwise the whole confirm_pay row
	 * is hidden.
	 */
	TextView confirm_pay_text; //是否展示支付按钮
	
	/**
	 * stopProgressDialog dismisses this only when it is non-null and then clears it, so a second
	 * call does nothing.
	 */
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * Holds the Status, Info and Obj strings of the GetInfo response; written in doInBackground
	 * and read in onPostExecute, and left null when the response is empty or not a JSON object.
	 */
	HashMap<String, Object> map;
	
	/**
	 * Exproperty is the order's saved booking snapshot as JSON text; it stays null until a load
	 * with Status "1" succeeds, which keeps the pay button inert.
	 */
	String Exproperty,ticketFlag1,ticketFlag2;
	
	/**
	 * One map per ordered product with ProName, Num and Price strings, read by position in
	 * listAdapter.
	 */
	ArrayList<HashMap<String, Object>> curDataList = new ArrayList<HashMap<String, Object>>();
	listAdapter adapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(CinemaDetailConsume.this);
		
		setContentView(R.layout.cinema_detail_consume);
		
		cinema_detailed_back = (RelativeLayout) findViewById(R.id.cinema_detailed_back);
		
		confirm_pay =(RelativeLayout)findViewById(R.id.confirm_pay);
		confirm_pay_text =(TextView)findViewById(R.id.confirm_pay_text);
		
		cinema_detailed_list = (MyGridView) findViewById(R.id.cinema_detailed_list);
		
		cinema_name =(TextView)findViewById(R.id.cinema_name);
		hall_name =(TextView)findViewById(R.id.hall_name);
		order_time =(TextView)findViewById(R.id.order_time);
		order_movie =(TextView)findViewById(R.id.order_movie);
		order_seat =(TextView)findViewById(R.id.order_seat);
		cinema_detailed_allprice =(TextView)findViewById(R.id.cinema_detailed_allprice);
		cinema_detailed_code =(TextView)findViewById(R.id.cinema_detailed_code);
		cinema_detailed_verify_code =(TextView)findViewById(R.id.cinema_detailed_verify_code);


		// 返回
		cinema_detailed_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// 付款
		confirm_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					
				if (Exproperty == null) return;
				try {
					// Exproperty must hold movieId, movieTitle, seatInfo, allShopList, movieData
					// and lockFlag; a missing key throws JSONException, so CinemaOrder is not
					// opened, but CinemaData fields assigned before the failure keep their new
					// values.
					JSONObject jsonObjectData = new JSONObject(Exproperty);
					
					CinemaData.movieId = jsonObjectData.getString("movieId");
					CinemaData.movieTitle = jsonObjectData.getString("movieTitle");
					
					// getString returns the array's JSON text, so re-parsing works whether
					// seatInfo is a nested array or an array stored as a string.
					JSONArray array1 = new JSONArray(jsonObjectData.getString("seatInfo"));
					CinemaData.selectedSeatsData =new ArrayList<SeatMo>();
					for (int i = 0; i < array1.length(); i++) {
						JSONObject jsonObjectSeat = array1.getJSONObject(i);
						SeatMo seatMo = new SeatMo();
						seatMo.tag = Integer.parseInt(jsonObjectSeat.getString("tagNum"));
						seatMo.seatName = jsonObjectSeat.getString("title");
						CinemaData.selectedSeatsData.add(seatMo);
					}
					
					JSONArray array2 = new JSONArray(jsonObjectData.getString("allShopList"));
					// Replaces, not appends to, the shared snack list, so CinemaOrder sees only
					// this order's items.
					CinemaData.DataList =new ArrayList<HashMap<String, Object>>();;
					for (int i = 0; i < array2.length(); i++) {
						JSONObject jsonObjectSeat = array2.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("Id", jsonObjectSeat.getString("Id"));
						map.put("Name", jsonObjectSeat.getString("Name"));
						map.put("onlinePrice", jsonObjectSeat.getString("onlinePrice"));
						map.put("Type", jsonObjectSeat.getString("Type"));
						map.put("Num",jsonObjectSeat.getString("Num"));//剩余小吃数量
						CinemaData.DataList.add(map);
					}
					
					JSONObject jsonObject = new JSONObject(jsonObjectData.getString("movieData"));
					// Rebuilt from scratch, mapping the server's "Id" key to the lower-case "id"
					// key.
					CinemaData.movieData = new HashMap<String, Object>();;
					CinemaData.movieData.put("id",jsonObject.getString("Id"));
					CinemaData.movieData.put("startTime",jsonObject.getString("startTime"));
					CinemaData.movieData.put("endTime",jsonObject.getString("endTime"));
					CinemaData.movieData.put("hallName",jsonObject.getString("hallName"));
					CinemaData.movieData.put("movieName",jsonObject.getString("movieName"));
					CinemaData.movieData.put("movieDimensional",jsonObject.getString("movieDimensional"));//拍摄视图
					CinemaData.movieData.put("movieSize",jsonObject.getString("movieSize"));
					CinemaData.movieData.put("movieFormat",jsonObject.getString("movieFormat"));//格式
					CinemaData.movieData.put("price",jsonObject.getString("price"));//惠宝狗价格
					CinemaData.movieData.put("marketPrice",jsonObject.getString("marketPrice"));
					CinemaData.movieData.put("cinemaPrice",jsonObject.getString("cinemaPrice"));//影院价格
					CinemaData.movieData.put("hallId",jsonObject.getString("hallId"));
					CinemaData.movieData.put("cineMovieId",jsonObject.getString("cineMovieId"));
					CinemaData.movieData.put("allowBook",jsonObject.getString("allowBook"));
					CinemaData.movieData.put("cineUpdateTime",jsonObject.getString("cineUpdateTime"));
					
					CinemaData.lockFlag=jsonObjectData.getString("lockFlag");
					
					// CinemaOrder gets the same order number that was used to load this page.
					Intent intent = new Intent(CinemaDetailConsume.this,CinemaOrder.class);
					intent.putExtra("orderNo", OrderData.orderNumber);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// The task runs on a new cached thread pool instead of AsyncTask's default serial
		// executor.
		showInfoAsync info = new showInfoAsync();
		info.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	class showInfoAsync extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... arg0) {
			
			String response = "";
			// The JSON body is assembled by concatenation; order "A1" with token "t" gives
			// {"OrderNo":"A1","HbToken":"t"}.
			String parameter = "{";
			parameter += "\"OrderNo\":\"" + OrderData.orderNumber + "\",";
			parameter += "\"HbToken\":\"" + UserData.hbToken + "\"";
			parameter += "}";


			String encode_parameter;
			String url;
			try {
				// The encrypted body is sent as the single query parameter "value".
				encode_parameter = Function.encrypt(parameter);
				url = getString(R.string.service_url) + "/api/Orders/GetInfo?" + "value=" + encode_parameter;
				
				// Any exception in encryption or the request leaves response as "", which
				// onPostExecute treats as a failed load.
				response = Function.HttpGetFun(url,CinemaDetailConsume.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Parsing happens here on the background thread, so onPostExecute only reads the
			// prepared map.
			if (!response.isEmpty()) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(response);
					map = new HashMap<String, Object>();
					map.put("Status", jsonObject.getString("Status"));
					map.put("Info", jsonObject.getString("Info"));
					map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String responseString) {
			super.onPostExecute(responseString);
			stopProgressDialog();
			// 响应为空或无法解析时提示
			if (responseString.isEmpty() || map == null) {
				Function.showToast(CinemaDetailConsume.this);
			} else {
				String status = (String) map.get("Status");
				String info = (String) map.get("Info");
				String obj = (String) map.get("Obj");

				// Top-level Status "1" means the lookup succeeded; any other value shows the
				// server's Info text as a toast.
				if ("1".equals(status)) {
					
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(obj);
						
						// The server encodes quotes inside Exproperty as a placeholder token, so
						// they are restored before the pay handler parses it as JSON.
						Exproperty=jsonObject.getString("Exproperty").replace("[引号]", "\"");
						
						cinema_name.setText(jsonObject.getString("CinemaName"));
						hall_name.setText(jsonObject.getString("HallName"));
						order_time.setText(jsonObject.getString("PlayTime"));
						order_movie.setText(jsonObject.getString("MovieName"));
						order_seat.setText(jsonObject.getString("Seat"));
						cinema_detailed_allprice.setText("￥" + jsonObject.getString("TotalPrice"));
						if(jsonObject.has("TicketFlag1")){
							cinema_detailed_code.setText(jsonObject.getString("TicketFlag1"));
						}
						if(jsonObject.has("TicketFlag2")){
							cinema_detailed_verify_code.setText(jsonObject.getString("TicketFlag2"));
						}
						
						// This is the order's own Status inside Obj, separate from the response
						// Status checked above.
						if(jsonObject.getString("Status").equals("0")){//等于0展示去付款
							confirm_pay_text.setText("去付款");
						}else{
							confirm_pay.setVisibility(View.GONE);
						}
						
						// Every order-level field is read before this point, because the loop
						// reassigns jsonObject to each product.
						JSONArray jsonArray = new JSONArray(jsonObject.getString("ListHbcOrderProduct"));
						// Rows are appended without clearing curDataList; each onCreate starts a
						// single load.
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							HashMap<String, Object> listmap  = new HashMap<String, Object>();
							listmap .put("ProName", jsonObject.getString("ProName"));
							listmap.put("Num", jsonObject.getString("Num"));
							listmap .put("Price", jsonObject.getString("Price"));
							curDataList.add(listmap );
						}
						
						// The adapter is attached only after curDataList is filled, so the grid's
						// first layout already shows every product.
						adapter = new listAdapter(CinemaDetailConsume.this);
						cinema_detailed_list.setAdapter(adapter);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(CinemaDetailConsume.this, info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Only the first back press (repeat count 0) opens CinemaList and closes this page; the method
	 * returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, CinemaList.class);
			startActivity(intent);
			finish();
		}
		return false;
	}
	
	class listAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public listAdapter(Context context) {
			this.context = context;
			// The inflater comes from the enclosing activity's getSystemService, not from the
			// context argument.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return curDataList.size();

		}

		@Override
		public Object getItem(int arg0) {
			// getItem and getItemId return placeholders; getView reads curDataList by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row is inflated only when no recycled view is offered; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = inflater.inflate(R.layout.cinema_order_item, null);
				viewHolder.order_food_name =(TextView) convertView.findViewById(R.id.order_food_name);
				viewHolder.order_price =(TextView) convertView.findViewById(R.id.order_price);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// ProName "Popcorn" with Num "2" shows as "PopcornX2".
			viewHolder.order_food_name.setText(curDataList.get(position).get("ProName").toString()+"X"+curDataList.get(position).get("Num").toString());
			// The line total is unit price times quantity; Price "12.5" and Num "2" give 25.0, and
			// String.valueOf always prints a decimal part, as in "25.0".
			double totalprice=Double.parseDouble(curDataList.get(position).get("Price").toString())*Double.parseDouble(curDataList.get(position).get("Num").toString());
			viewHolder.order_price.setText(String.valueOf(totalprice));

			return convertView;
		}

		class ViewHolder {
			TextView order_food_name, order_price;
		}
	}
}
