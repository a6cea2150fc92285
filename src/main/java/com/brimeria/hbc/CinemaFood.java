/*
 * Loads the cinema's goods in the background, shows each one in a grid with minus and plus
 * controls, and on "next" writes the chosen movie, seats, goods and session into one hand-built
 * JSON string before opening the order screen. The async task posts signed parameters, unwraps the
 * nested response and appends one map per item to the shared static CinemaData.DataList, each
 * starting with Num "0". The adapter reads that same list and writes quantity changes back into
 * it. The next button then reads the list again to build CinemaData.expropertyStr, so the grid and
 * the order string share one list.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.selectmovieseat.SeatMo;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaFood extends Activity {
	
	RelativeLayout cinema_food_back, next_bt;
	MyGridView food_list;
	/**
	 * Created only after a successful fetch has filled CinemaData.DataList, so the grid stays
	 * empty until then.
	 */
	listAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);  // 将当前的页面addActivity
		setContentView(R.layout.cinema_food);
		
		cinema_food_back = (RelativeLayout)findViewById(R.id.cinema_food_back);
		food_list = (MyGridView)findViewById(R.id.food_list);
		next_bt = (RelativeLayout)findViewById(R.id.next_bt);
		
		/* 异步获取商品列表 */
		showListAsync showList = new showListAsync();
		// Runs on a fresh cached pool rather than AsyncTask's default serial executor, so it does
		// not wait behind other tasks.
		showList.executeOnExecutor(Executors.newCachedThreadPool());
		
		/* 返回按钮的单击事件 */
		cinema_food_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// The slide animation is set after finish() so the closing screen exits to the
				// right.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		/* 下一步按钮的单击事件 */
		next_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				/**
				 * 将订单数据拼接为JSON字符串放到CinemaData.expropertyStr
				 */
				CinemaData.expropertyStr = "";
				// Every field is appended with a trailing comma except movieData, which is last
				// and closes the object. Values go in as-is between quotes, with no escaping.
				CinemaData.expropertyStr += "{";
					
					CinemaData.expropertyStr += "\"movieId\":\""+CinemaData.movieId+"\",";		// 电影id
					CinemaData.expropertyStr += "\"movieTitle\":\""+CinemaData.movieTitle+"\",";	// 电影名称
					CinemaData.expropertyStr += "\"lockFlag\":\""+CinemaData.lockFlag+"\",";
					
					// Example: seats A (tag 1) and B (tag 2) give
					// [{"title":"A","tagNum":1},{"title":"B","tagNum":2}]. With no seats the loop
					// adds nothing, the comma check fails, and the result is "[]".
					String seatInfoStr = "[";
					for(SeatMo seatMo : CinemaData.selectedSeatsData){	// 所选座位信息
						seatInfoStr += "{";
							seatInfoStr += "\"title\":\""+seatMo.seatName+"\",";
							// tagNum is written without quotes, so it stays a JSON number while
							// every other value here is a string.
							seatInfoStr += "\"tagNum\":"+String.valueOf(seatMo.tag)+"";
						seatInfoStr += "},";
					}
					// Drops the comma left by the last element so the array is valid JSON.
					if(seatInfoStr.endsWith(",")){
						seatInfoStr = seatInfoStr.substring(0, seatInfoStr.length()-1);
					}
					seatInfoStr += "]";
					CinemaData.expropertyStr += "\"seatInfo\":"+seatInfoStr+",";
					
					String allShopListStr = "[";
					// Sends every loaded item, including those still at Num "0", with the quantity
					// as a quoted string.
					for(HashMap<String, Object> hashMap : CinemaData.DataList){	// 所有商品及所选数量
						allShopListStr += "{";
							allShopListStr += "\"Id\":\""+hashMap.get("Id").toString()+"\",";				// 商品ID
							allShopListStr += "\"Name\":\""+hashMap.get("Name").toString()+"\",";			// 商品名称
							allShopListStr += "\"onlinePrice\":\""+hashMap.get("onlinePrice").toString()+"\",";	// 网络价格
							allShopListStr += "\"Type\":\""+hashMap.get("Type").toString()+"\",";		// 商品类型
							allShopListStr += "\"Num\":\""+hashMap.get("Num").toString()+"\"";			// 数量
						allShopListStr += "},";
					}
					if(allShopListStr.endsWith(",")){
						allShopListStr = allShopListStr.substring(0, allShopListStr.length()-1);
					}
					allShopListStr += "]";
					CinemaData.expropertyStr += "\"allShopList\":"+allShopListStr+",";
					
					String movieDataStr = "";
					movieDataStr += "{";	// 所选场次的数据
					
						// The session map is read with lowercase "id" but written as "Id". Any key
						// missing from movieData makes toString() throw a NullPointerException.
						movieDataStr += "\"Id\":\""+CinemaData.movieData.get("id").toString()+"\",";  	// id
						movieDataStr += "\"startTime\":\""+CinemaData.movieData.get("startTime").toString()+"\",";  	// 电影开始时间
						movieDataStr += "\"endTime\":\""+CinemaData.movieData.get("endTime").toString()+"\",";  	// 电影结束时间
						movieDataStr += "\"hallName\":\""+CinemaData.movieData.get("hallName").toString()+"\",";  	// 影厅名称
						movieDataStr += "\"movieName\":\""+CinemaData.movieData.get("movieName").toString()+"\",";  	// 电影名称
						movieDataStr += "\"movieDimensional\":\""+CinemaData.movieData.get("movieDimensional").toString()+"\",";  	// 电影维度
						movieDataStr += "\"movieSize\":\""+CinemaData.movieData.get("movieSize").toString()+"\",";  	// 电影幕
						movieDataStr += "\"movieFormat\":\""+CinemaData.movieData.get("movieFormat").toString()+"\",";  	// 电影种类
						movieDataStr += "\"price\":\""+CinemaData.movieData.get("price").toString()+"\",";  	// 电影价格
						movieDataStr += "\"marketPrice\":\""+CinemaData.movieData.get("marketPrice").toString()+"\",";  	// 市场价格
						movieDataStr += "\"cinemaPrice\":\""+CinemaData.movieData.get("cinemaPrice").toString()+"\",";  	// 影院价格
						movieDataStr += "\"hallId\":\""+CinemaData.movieData.get("hallId").toString()+"\",";  	// 影厅ID
						movieDataStr += "\"cineMovieId\":\""+CinemaData.movieData.get("cineMovieId").toString()+"\",";  	// 影院电影ID
						movieDataStr += "\"allowBook\":\""+CinemaData.movieData.get("allowBook").toString()+"\",";	// 是否可以购票
						movieDataStr += "\"cineUpdateTime\":\""+CinemaData.movieData.get("cineUpdateTime").toString()+"\"";	// 更新时间

					movieDataStr += "}";
					// No trailing comma here, because this is the last member before the closing
					// brace.
					CinemaData.expropertyStr += "\"movieData\":"+movieDataStr+"";
					
				CinemaData.expropertyStr += "}";
				
				// This screen is not finished, so back from the order screen returns here with the
				// quantities still in DataList.
				Intent intent = new Intent(CinemaFood.this, CinemaOrder.class);
				startActivity(intent);
				
			}
		});
		
	}
	
	/* 获取商品列表的异步 */
	class showListAsync extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			// An empty string is the failure signal that onPostExecute checks.
			String result = "";
			
			/* 数据接口的第一部分的链接*/
			String url = getString(R.string.service_seaside_test_url)+"cinema/goods/";
			
			/* 获取签名sig所需要的字符串 */
			String sigSource = "cid=11&format=json&pid="+HBCData.testId;
			// The signature source lists the same three parameters as the POST body, in key order,
			// and leaves out _sig itself.
			String sig = Function.createSig(sigSource);
			
			/* 通过POST API 获取数据 */
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("cid", "11"));
			params2.add(new BasicNameValuePair("format", "json"));
			params2.add(new BasicNameValuePair("pid", HBCData.testId));
			params2.add(new BasicNameValuePair("_sig", sig));
			
			// Any exception leaves result empty, which turns into the error toast.
			try {
				result = Function.HttpPostFun(params2, url,
						CinemaFood.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			String Status = "";
			String data = "";
			
			// An empty result only shows the toast; nothing is parsed or displayed.
			if(result.isEmpty()){
				Function.showToast(CinemaFood.this);
			}
			else{				
				JSONObject jsonObject;
				// getString on "res" returns text whether the server sent a nested object or a
				// string, so the second parse handles both.
				try {
					/* 第一层解析 */
					jsonObject = new JSONObject(result);
					String res = jsonObject.getString("res");
					
					/* 第二层解析 */
					jsonObject = new JSONObject(res);
					Status = jsonObject.getString("status");
					// The value is discarded, but getString still requires the key; if it is
					// absent, the exception leaves data empty.
					jsonObject.getString("errorMessage");
					data = jsonObject.getString("data");
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// If parsing failed, Status stays "" and nothing is shown. A non-"1" status is
				// also ignored without a message.
				if(Status.equals("1")){
					/* 成功获取商品列表*/
					try {
						/* 第三层解析 */
						JSONArray jsonArray1 = new JSONArray(data);
						
						// data is an array of groups, each holding a "goods" array, and these are
						// flattened in order. For example, groups of 2 and 3 items give 5 rows.
						int p = 0;
						while(p<jsonArray1.length()){							
							jsonObject = jsonArray1.getJSONObject(p);
							JSONArray jsonArray2 = new JSONArray(jsonObject.get("goods").toString());
							
							/* 第四层解析 */
							for (int i = 0; i < jsonArray2.length(); i++) {	

								JSONObject jsonObject2 = jsonArray2.getJSONObject(i);

								HashMap<String, Object> one = new HashMap<String, Object>();
								one.put("Id", jsonObject2.getString("id"));  				// 商品ID
								one.put("Name", jsonObject2.getString("name"));  			// 商品名称
								one.put("onlinePrice", jsonObject2.getString("onlinePrice")); 	// 网络价格
								one.put("Type", jsonObject2.getString("type"));				// 商品类型
								// The quantity is kept as a string, because both the buttons and
								// the JSON builder treat it as text.
								one.put("Num", "0");										// 所选数量
								
								CinemaData.DataList.add(one);

							}

							p++;							
						}
						
						// The adapter is created only after all rows are added, so getCount sees
						// the full list.
						adapter = new listAdapter(CinemaFood.this);
						food_list.setAdapter(adapter);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}

			}
			
		}
		
	}
	
	/* gridview adapter */
	class listAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
		
		public listAdapter(Context ctx){
			this.context = ctx;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// The row count comes straight from the shared list, so rows added elsewhere also
			// appear.
			return CinemaData.DataList.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder vh = null;
			// A final copy of the holder lets the click listeners below reach this row's views.
			final ViewHolder holder;
			if (null == view) {
				vh = new ViewHolder();
				view = inflater.inflate(R.layout.cinema_food_item, null);
				
				vh.food_name = (TextView)view.findViewById(R.id.food_name);
				vh.food_price = (TextView)view.findViewById(R.id.food_price);
				vh.product_number = (TextView)view.findViewById(R.id.product_number);
				vh.reduce_number = (RelativeLayout)view.findViewById(R.id.reduce_number);
				vh.add_number = (RelativeLayout)view.findViewById(R.id.add_number);

				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			holder = vh;
			
			// Only name and price are bound here; the count TextView keeps whatever text it
			// already has.
			vh.food_name.setText(CinemaData.DataList.get(position).get("Name").toString());
			vh.food_price.setText("￥"+CinemaData.DataList.get(position).get("onlinePrice").toString());

			/* 减少按钮的单击事件 */
			vh.reduce_number.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The count is read back from the TextView, not from the list, and stops at
					// zero. For example, 1 becomes 0, and a later tap at 0 does nothing.
					int number = Integer.parseInt(holder.product_number.getText().toString());
					if(number>0){
						number--;
						holder.product_number.setText(number+"");
						
						/* 更新数量 */
						CinemaData.DataList.get(position).remove("Num");
						CinemaData.DataList.get(position).put("Num", String.valueOf(number));
					}
					
				}
			});
			
			/* 增加按钮的单击事件 */
			vh.add_number.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// There is no upper limit; each tap adds one.
					int number = Integer.parseInt(holder.product_number.getText().toString());
					number++;
					holder.product_number.setText(number+"");
					
					/* 更新数量 */
					CinemaData.DataList.get(position).remove("Num");
					CinemaData.DataList.get(position).put("Num", String.valueOf(number));
					
				}
			});
			
			return view;
		}

		/**
		 * Caches the row's child views in the view tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			
			TextView food_name;
			TextView food_price;
			TextView product_number;
			RelativeLayout reduce_number;
			RelativeLayout add_number;
	
		}
		
		
	}
	
}
