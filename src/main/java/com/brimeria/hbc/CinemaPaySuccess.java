/*
 * Shows the result of a paid cinema order. On creation it wires two navigation buttons and starts
 * a background request for the order named by the "orderNo" extra, built from that number and
 * UserData.hbToken. The response's Status, Info and Obj fields are kept in the shared map field,
 * which the task's UI-thread callback reads to fill the text views. The Obj payload's
 * ListHbcOrderProduct array is copied into curDataList, which listAdapter renders row by row in
 * pay_list. Both the on-screen back button and the hardware Back key leave for CinemaList.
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

import com.brimeria.hbc.data.UserData;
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

//火币城电影票支付成功界面
public class CinemaPaySuccess extends Activity {

	/**
	 * Order number from the launching Intent; it is concatenated as is into the request JSON, so a
	 * missing extra is sent as the text null.
	 */
	String orderNo;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Written in doInBackground and read in onPostExecute; null means the response could not be
	 * parsed, which onPostExecute treats like an empty response.
	 */
	HashMap <String,Object> map;
	
	String ticketFlag1, ticketFlag2;
	
	RelativeLayout cinema_pay_back;
	RelativeLayout confirm_pay;
	
	TextView cinema_name, hall_name, order_time,
			 order_movie, order_seat, order_allprice, pay_code, pay_verify_code;
	
	MyGridView pay_list;
	
	/**
	 * Product rows of the order, each holding ProName, Num and Price as strings; filled in
	 * onPostExecute before the adapter is created, then read by listAdapter by position.
	 */
	ArrayList<HashMap<String,Object>> curDataList=new ArrayList<HashMap<String,Object>>();
	listAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		
		setContentView(R.layout.cinema_pay_success);
		
		//接收由上次Activity传来的值
		Intent intent = this.getIntent();
		orderNo = intent.getStringExtra("orderNo");
		ticketFlag1 = intent.getStringExtra("ticketFlag1");
		ticketFlag2 = intent.getStringExtra("ticketFlag2");
		
		cinema_pay_back = (RelativeLayout)findViewById(R.id.cinema_pay_back);
		confirm_pay = (RelativeLayout)findViewById(R.id.confirm_pay);
		
		pay_list = (MyGridView)findViewById(R.id.pay_list);
		
		cinema_name = (TextView)findViewById(R.id.cinema_name);
		hall_name = (TextView)findViewById(R.id.hall_name);
		order_time = (TextView)findViewById(R.id.order_time);
		order_movie = (TextView)findViewById(R.id.order_movie);
		order_seat = (TextView)findViewById(R.id.order_seat);
		order_allprice = (TextView)findViewById(R.id.order_allprice);
		pay_code = (TextView)findViewById(R.id.pay_code);
		pay_verify_code = (TextView)findViewById(R.id.pay_verify_code);
		
		//返回，关闭当前Activity，打开影城列表
		cinema_pay_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens CinemaList and finishes this screen so it does not stay on the back stack;
				// the slide animation is applied after finish.
				Intent intent = new Intent(CinemaPaySuccess.this,CinemaList.class);
				startActivity(intent);
				CinemaPaySuccess.this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		//确认，打开我的消费记录界面
		confirm_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the back button this does not finish, so returning from UserMyConsume
				// comes back to this screen.
				Intent intent = new Intent(CinemaPaySuccess.this,UserMyConsume.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		showInfoAsync show = new showInfoAsync();
		// Runs on a thread pool rather than AsyncTask's default serial executor, so it does not
		// queue behind other tasks.
		show.executeOnExecutor(Executors.newCachedThreadPool());
		
	}
	
	//异步获取订单信息
	class showInfoAsync extends AsyncTask<String,Integer,String>{

		@Override
		protected String doInBackground(String... params) {

			// The service_url resource is joined directly to api/Orders/GetInfo, so that resource
			// has to end with a slash.
			String textUrl = CinemaPaySuccess.this.getString(R.string.service_url)+"api/Orders/GetInfo";
			String encode_parameter = "", post = "", postResult = "";

			String jsonValue="{";
			jsonValue+="\"OrderNo\":\""+orderNo+"\",";
			jsonValue+="\"HbToken\":"+"\""+UserData.hbToken+"\"";
			jsonValue+="}";

			try {
				encode_parameter = Function.encrypt(jsonValue);
				// The output of Function.encrypt is wrapped as the JsonValue string field of the
				// posted body.
				post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				postResult = Function.postBody(textUrl, post, CinemaPaySuccess.this);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!postResult.isEmpty()) {
				try {
					JSONObject json = new JSONObject(postResult);
					// Status, Info and Obj are all read as strings; a missing key throws and
					// resets map to null.
					map = new HashMap<String, Object>();
					map.put("Status", json.getString("Status"));
					map.put("Info", json.getString("Info"));
					map.put("Obj", json.getString("Obj"));
				} catch (JSONException e) {
					map = null;
					e.printStackTrace();
				}

			}
			return postResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			stopProgressDialog();
			
			// Both a failed request (empty result) and unparseable JSON end here with
			// Function.showToast.
			if(result.isEmpty() || map == null){
				Function.showToast(CinemaPaySuccess.this);
			} else {
				String status = (String) map.get("Status");
				String info = (String) map.get("Info");
				String obj = (String) map.get("Obj");

				// Only Status "1" counts as success; any other value shows the server's Info text
				// as a toast.
				if(status.equals("1"))
				{
					try {
						
						JSONObject json_Obj = new JSONObject(obj);
						
						cinema_name.setText(json_Obj.getString("CinemaName"));
						hall_name.setText(json_Obj.getString("HallName"));
						order_time.setText(json_Obj.getString("PlayTime"));
						order_movie.setText(json_Obj.getString("MovieName"));
						order_seat.setText(json_Obj.getString("Seat"));
						order_allprice.setText("￥"+json_Obj.getString("TotalPrice"));
						// The two ticket codes are optional in Obj; when absent the views keep
						// their layout text.
						if(json_Obj.has("TicketFlag1"))
						  pay_code.setText(json_Obj.getString("TicketFlag1"));
						if(json_Obj.has("TicketFlag2"))
						  pay_verify_code.setText(json_Obj.getString("TicketFlag2"));
						
						// ListHbcOrderProduct is fetched with getString and parsed again, so it
						// works whether the server sends a nested array or a JSON-encoded string.
						JSONArray orderArray = new JSONArray(json_Obj.getString("ListHbcOrderProduct"));
						for(int i=0;i<orderArray.length();i++){
							JSONObject json_temp = orderArray.getJSONObject(i);
							
							// This local map shadows the field of the same name; each row gets its
							// own map.
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("ProName", json_temp.getString("ProName"));
							map.put("Num", json_temp.getString("Num"));
							map.put("Price", json_temp.getString("Price"));
							curDataList.add(map);
						}
						// If any key above is missing, the JSONException skips this step and the
						// list stays empty, while text views already set keep their values.
						adapter = new listAdapter(CinemaPaySuccess.this);
						pay_list.setAdapter(adapter);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(CinemaPaySuccess.this,info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		
	}
	
	/**
	 * Dismisses and clears the dialog when one exists; with progressDialog null it does nothing.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	class listAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		private Context context;
		
		public listAdapter(Context context){
			this.context = context;
			inflater =(LayoutInflater) CinemaPaySuccess.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return curDataList.size();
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
			ViewHolder holder = null;
			// View-holder reuse: new rows are inflated from cinema_order_item and tagged with
			// their holder, recycled rows fetch it back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.cinema_order_item, null);
	
				holder.order_food_name = (TextView)convertView.findViewById(R.id.order_food_name);
				holder.order_price = (TextView)convertView.findViewById(R.id.order_price);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// For ProName "Popcorn", Num "2", Price "12.5" this shows "PopcornX2" and a price of
			// 25.0; String.valueOf prints a double, so 24 appears as 24.0.
			holder.order_food_name.setText(curDataList.get(position).get("ProName").toString()+"X"+curDataList.get(position).get("Num").toString());
			// Num and Price must parse as numbers, otherwise Double.parseDouble throws
			// NumberFormatException.
			double total_price = Double.parseDouble(curDataList.get(position).get("Price").toString())*Double.parseDouble(curDataList.get(position).get("Num").toString());
			holder.order_price.setText(String.valueOf(total_price));
			return convertView;
		}

		class ViewHolder{
			TextView order_food_name;
			TextView order_price;
		}
		
	}
	
	//点击手机Back键，关闭当前Activity，打开影城列表
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first Back event, ignoring auto-repeats, and returns to CinemaList like
		// the on-screen back button but without the slide animation.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(CinemaPaySuccess.this,CinemaList.class);
			startActivity(intent);
			CinemaPaySuccess.this.finish();
		}
		return false;
	}
	
}
