/*
 * Shows a cinema ticket order and runs its payment chain: pick Alipay or weixin, create the server
 * order if needed, pay through the Alipay SDK, then lock and buy the seats and report the order
 * status. The screen reads the chosen cinema, showing, seats and snack items from the static
 * fields of CinemaData and the user from UserData. A click on confirm_pay starts the chain; each
 * step starts the next from its UI-thread callback: confirmAsync, SDKPay, mHandler,
 * postCinemaOrderAsync, changeStatusAsync, and finally CinemaPaySuccess. The steps pass orderNo,
 * ticketFlag1/2, price and map to each other through the activity's fields.
 */
package com.brimeria.hbc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.AlipayConfig;
import com.alipay.sdk.pay.PayResult;
import com.alipay.sdk.pay.SignUtils;
import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.selectmovieseat.SeatMo;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaOrder extends Activity{
	RelativeLayout cinema_order_back; // 返回
	MyGridView order_list;
	
	RelativeLayout zhifubao; // 支付宝支付
	RelativeLayout weixin; // 微信支付
	RelativeLayout confirm_pay; // 去支付
	
	ImageView choice_yes1,choice_no1;
	ImageView choice_yes2,choice_no2;
	
	TextView cinema_name,hall_name,order_time,order_movie,order_seat,order_allprice;
	
	/**
	 * Holds the parsed Status, Info and Obj of the last server reply; doInBackground of
	 * confirmAsync or changeStatusAsync fills it, and their onPostExecute reads it.
	 */
	HashMap<String, Object> map;
	listAdapter adapter;
	ArrayList<HashMap<String, Object>> curDataList = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * 1 is set by the zhifubao row and 2 by the weixin row; only 1 leads SDKPay to build an Alipay
	 * request.
	 */
	int payMode = 1;
	
	/**
	 * Empty means no server order exists yet, so confirm_pay creates one first; otherwise it is
	 * the out_trade_no and partner_buy_ticket_id of later steps.
	 */
	String orderNo = "";
	/**
	 * Filled from the seat lock-buy reply, then sent with the status change and passed on to
	 * CinemaPaySuccess.
	 */
	String ticketFlag1 = "";
	String ticketFlag2 = "";
	
	/**
	 * Computed once in showInfo and sent as TotalPrice when the order status is changed.
	 */
	double price = 0;
	
	/**
	 * Tags the message that carries the Alipay result from the pay thread to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.cinema_order);
		
		// An order number in the Intent means the server order already exists, so paying skips the
		// creation call.
		if (getIntent().hasExtra("orderNo")) {
			orderNo = getIntent().getStringExtra("orderNo");
		}
		
		cinema_order_back = (RelativeLayout)findViewById(R.id.cinema_order_back);
		order_list = (MyGridView)findViewById(R.id.order_list);
		
		zhifubao = (RelativeLayout)findViewById(R.id.zhifubao);
		weixin = (RelativeLayout)findViewById(R.id.weixin);
		confirm_pay = (RelativeLayout)findViewById(R.id.confirm_pay);
		
		choice_yes1 = (ImageView)findViewById(R.id.choice_yes1);
		choice_no1 = (ImageView)findViewById(R.id.choice_no1);
		choice_yes2 = (ImageView)findViewById(R.id.choice_yes2);
		choice_no2 = (ImageView)findViewById(R.id.choice_no2);
		
		cinema_name = (TextView)findViewById(R.id.cinema_name);
		hall_name = (TextView)findViewById(R.id.hall_name);
		order_time = (TextView)findViewById(R.id.order_time);
		order_movie = (TextView)findViewById(R.id.order_movie);
		order_seat = (TextView)findViewById(R.id.order_seat);
		order_allprice = (TextView)findViewById(R.id.order_allprice);
		
		// showList must run first: showInfo adds up the prices of the items that showList puts
		// into curDataList.
		showList();
		showInfo();
		
		cinema_order_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		zhifubao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows the tick for the Alipay row and the empty mark for the weixin row; the
				// weixin listener does the mirror image.
				payMode = 1;
				choice_yes1.setVisibility(View.VISIBLE);
				choice_no1.setVisibility(View.INVISIBLE);
				choice_yes2.setVisibility(View.INVISIBLE);
				choice_no2.setVisibility(View.VISIBLE);
			}
		});
		
		weixin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				payMode = 2;
				choice_yes2.setVisibility(View.VISIBLE);
				choice_no2.setVisibility(View.INVISIBLE);
				choice_yes1.setVisibility(View.INVISIBLE);
				choice_no1.setVisibility(View.VISIBLE);
			}
		});
		
		confirm_pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no order yet, confirmAsync creates it and calls SDKPay itself on success,
				// so payment only starts once an order number exists.
				if (orderNo.equals("")) {
					confirmAsync con = new confirmAsync();
					con.executeOnExecutor(Executors.newCachedThreadPool());
				}else {
					SDKPay();
				}
			}
		});
	}
	
	/**
	 * Fills the header texts and total from CinemaData. The seat list must hold at least one seat,
	 * since the trailing comma is cut with length minus one.
	 */
	private void showInfo(){
		cinema_name.setText(CinemaData.CinemaName);
		hall_name.setText(CinemaData.movieData.get("hallName").toString());
		order_time.setText(CinemaData.movieData.get("startTime").toString());
		order_movie.setText(CinemaData.movieData.get("movieName").toString()+
				"  "+CinemaData.movieData.get("movieFormat").toString()+
				CinemaData.movieData.get("movieDimensional").toString());
		String seatStr = "";
		for (SeatMo sub : CinemaData.selectedSeatsData) {
			seatStr+= sub.seatName+",";
		}
		seatStr = seatStr.substring(0, seatStr.length()-1);
		order_seat.setText(seatStr);
		
		// Total is seat count times marketPrice plus onlinePrice times Num for each item; for
		// example 2 seats at 35 plus 2 items at 12 gives 70 + 24 = 94.0, shown as "￥94.0".
		price = CinemaData.selectedSeatsData.size()*Double.parseDouble(CinemaData.movieData.get("marketPrice").toString());
		
		for (HashMap<String, Object> sub : curDataList) {
			price+= Double.parseDouble(sub.get("onlinePrice").toString())*Integer.parseInt(sub.get("Num").toString());
		}
		order_allprice.setText("￥"+String.valueOf(price));
	}
	
	/**
	 * Keeps only the CinemaData items whose Num is not "0"; the adapter, the totals and both
	 * server requests all read this filtered list.
	 */
	private void showList(){
		for ( HashMap<String, Object> subshop : CinemaData.DataList) {
			if (!subshop.get("Num").toString().equals("0")) {
				curDataList.add(subshop);
			}
		}
		adapter = new listAdapter(this);
		order_list.setAdapter(adapter);
	}

	/**
	 * Builds the Alipay order string as key="value" pairs joined by &, signs it, and runs the
	 * blocking PayTask.pay on its own thread. Does nothing when payMode is not 1.
	 */
	private void SDKPay() {
		if (payMode == 1) {
			String orderStr = "";
			// The body names cinema, hall, movie and the number of tickets in the "(n)张" form,
			// e.g. 2 seats give "(2)张".
			orderStr+= "body=\""+CinemaData.CinemaName+CinemaData.movieData.get("hallName").toString()+
					CinemaData.movieData.get("movieName").toString()+
					"("+String.valueOf(CinemaData.selectedSeatsData.size())+")张\"";
			orderStr+= "&it_b_pay=\"30m\"";
			orderStr+= "&notify_url=\""+getString(R.string.service_url)+"ETrade/AlipayNotify\"";
			orderStr+= "&out_trade_no=\""+orderNo+"\"";
			orderStr+= "&partner=\""+AlipayConfig.partner+"\"";
			orderStr+= "&payment_type=\"1\"";
			orderStr+= "&return_url=\"m.alipay.com\"";
			orderStr+= "&seller_id=\""+AlipayConfig.seller+"\"";
			orderStr+= "&subject=\"电影票\"";
			orderStr+= "&service=\"mobile.securitypay.pay\"";
			orderStr+= "&total_fee=\"0.01\"";
			orderStr+= "&_input_charset=\"utf-8\"";
			
			// The signature covers only the pairs built so far, so the sign and sign_type pairs
			// must be appended after signing; the signature is URL-encoded before going into the
			// string.
			String sign = sign(orderStr);
			try {
				sign = URLEncoder.encode(sign, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			final String payInfo = orderStr + "&sign=\"" + sign + "\"&" + getSignType();
			
			// PayTask.pay is called off the UI thread, and its result string is handed back
			// through mHandler, because the next steps start AsyncTasks and show toasts.
			Runnable payRunnable = new Runnable() {
				public void run() {
					PayTask alipay = new PayTask(CinemaOrder.this);
					String result = alipay.pay(payInfo, true);

					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};

			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// "9000": payment succeeded, lock and buy the seats
				if (TextUtils.equals(resultStatus, "9000")) {
					postCinemaOrderAsync con = new postCinemaOrderAsync();
					con.executeOnExecutor(Executors.newCachedThreadPool());
				}
				break;
			}
			default:
				break;
			}
		};
	};
	
	/**
	 * Does nothing when no dialog is held, and clears the field so a second call does no harm.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * RSA-signs the order string with the key from AlipayConfig; getSignType names the same scheme
	 * for Alipay.
	 */
	private String sign(String content) {
		return SignUtils.sign(content, AlipayConfig.privateKey);
	}

	private String getSignType() {
		return "sign_type=\"RSA\"";
	}
	
	/**
	 * Lists the kept snack items from curDataList, one row per item, with name times count and its
	 * line price.
	 */
	class listAdapter extends BaseAdapter
	{
		/** 上下文 **/
		private Context context;

		/** 视图容器 **/
		private LayoutInflater inflater;

		public listAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return curDataList.size();
			
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Reuses the recycled row and its ViewHolder tag so that findViewById runs only when a row
		 * is first inflated.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder vh = null;
			if (convertView == null)
			{
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.cinema_order_item, null);
				vh.order_food_name = (TextView) convertView.findViewById(R.id.order_food_name);
				vh.order_price = (TextView) convertView.findViewById(R.id.order_price);
				
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
			}
			vh.order_food_name.setText(curDataList.get(position).get("Name").toString()+
					"X"+curDataList.get(position).get("Num").toString());
			// Line price is onlinePrice times Num, e.g. 12 × 2 gives "￥24.0".
			double totalprice = Double.parseDouble(curDataList.get(position).get("onlinePrice").toString())*
					Double.parseDouble(curDataList.get(position).get("Num").toString());
			vh.order_price.setText("￥"+String.valueOf(totalprice));
			return convertView;
		}

		class ViewHolder
		{
			TextView order_food_name,order_price;
		}
	}
	
	/**
	 * Creates the server order from a JSON string built by hand, encrypts it with
	 * Function.encrypt, and posts it wrapped as {"JsonValue": ...}. An empty result stands for
	 * either a failed request or an unparsable reply.
	 */
	class confirmAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url)+"api/Orders/CreateOrder";
			String result = "";
			String data = "{";
			data +="\"UserId\":\""+UserData.id+"\",";
			data +="\"HbToken\":\""+UserData.hbToken+"\",";
			data +="\"UName\":\""+UserData.name+"\",";
			data +="\"UPhoneNo\":\""+UserData.phone+"\",";
			data +="\"PayTypes\":\""+String.valueOf(payMode)+"\",";
			data +="\"TotalPrice\":"+"0.01"+",";
			data +="\"Type\":"+getString(R.string.channelId2)+",";
			data +="\"ExpandId\":"+getString(R.string.channelId2)+",";
			data +="\"UseIntegral\":"+"0"+",";
			data +="\"Remarks\":\""+CinemaData.CinemaName+CinemaData.movieData.get("hallName").toString()+
					CinemaData.movieData.get("movieName").toString()+"("+String.valueOf(CinemaData.selectedSeatsData.size())+")"+"张"+"\",";
			data +="\"Category\":\""+"1"+"\",";
			data +="\"CinemaName\":\""+CinemaData.CinemaName.replace("\\351", "").replace("\\345", "")+"\",";
			data +="\"HallName\":\""+CinemaData.movieData.get("hallName").toString()+"\",";
			data +="\"PlayTime\":\""+CinemaData.movieData.get("startTime").toString()+"\",";
			data +="\"MovieName\":\""+CinemaData.movieData.get("movieName").toString()+"  "+
					CinemaData.movieData.get("movieFormat").toString()+CinemaData.movieData.get("movieDimensional").toString()+"\",";
			// Swaps double quotes for the literal marker [引号] so the embedded text cannot end the
			// JSON string value early.
			String Exproperty = CinemaData.expropertyStr.replace("\"", "[引号]");
			data +="\"Exproperty\":\""+Exproperty+"\",";
			data +="\"Seat\":\""+order_seat.getText().toString()+"\",";
			
			String listdata = "";
			for (HashMap<String, Object> subshop : curDataList) {
				listdata+="{";
				listdata+="\"ProName\":\""+subshop.get("Name").toString()+"\",";
				listdata+="\"Summary\":\"\",";
				listdata+="\"ProId\":"+"-2"+",";
				listdata+="\"ProCover\":\"/ticketPic@3x.png\",";
				listdata+="\"Num\":"+subshop.get("Num").toString()+",";
				listdata+="\"Price\":"+subshop.get("onlinePrice").toString()+",";
				listdata+="\"IntegralPrice\":"+"0"+",";
				listdata+="\"Integral\":"+"0"+",";
				listdata+="\"ProType\":"+getString(R.string.channelId2)+",";
				listdata+="\"ExpandId\":"+getString(R.string.channelId2);
				listdata+="},";
			}
			// Removes the comma after the last item; with no items listdata stays empty and
			// ListProduct is sent as [].
			if (listdata.endsWith(",")) {
				listdata = listdata.substring(0, listdata.length()-1);
			}
			data +="\"ListProduct\":"+"["+listdata+"]";
			data +="}";
			
			try {
				String encode_parameter = Function.encrypt(data);
				String requestJSON = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, requestJSON, CinemaOrder.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any JSON error sets result to empty, so onPostExecute shows the generic toast
			// instead of reading a half-filled map.
			if (!result.isEmpty()) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					
					map = new HashMap<String, Object>();
					map.put("Status", jsonObject.getString("Status"));
					map.put("Info", jsonObject.getString("Info"));
			        map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
					result = "";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			stopProgressDialog();

			// On Status "1" the reply's Obj is the new order number, and payment starts at once;
			// otherwise the server's Info text is shown.
			if (result.isEmpty()) {
				Function.showToast(CinemaOrder.this);
			} else {	
				String Status = (String) map.get("Status");
				String Info = (String) map.get("Info");
				String Obj = (String) map.get("Obj");
				
				if (Status.equals("1")) {
					orderNo = Obj;
					SDKPay();
				}else {
					Toast.makeText(CinemaOrder.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * After a successful Alipay payment, locks and buys the selected seats and snacks with a
	 * signed form POST, then on success starts the order status change.
	 */
	class postCinemaOrderAsync extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String url;
			List<NameValuePair> params2;
			String result = "";
			String seat = "";
			String sig;
			
			// Each seat becomes tag-HandleFee-cinemaPrice, joined by commas; for example tags 5
			// and 6 with fee 2 and price 30 give "5-2-30,6-2-30".
			for (SeatMo sub : CinemaData.selectedSeatsData) {
				seat+= String.valueOf(sub.tag)+"-"+CinemaData.HandleFee+"-"+CinemaData.movieData.get("cinemaPrice").toString()+",";
			}
			seat = seat.substring(0, seat.length()-1);
			
			double cash = 0;
			// Builds the goods JSON array and, alongside it, cash as the sum of onlinePrice times
			// Num; with no items goods is [] and cash 0.0.
			String goods = "[";
			for (HashMap<String, Object> sub : curDataList) {
				goods+= "{"+"\"id\":"+sub.get("Id").toString()+","+"\"type\":"+"\""+sub.get("Type").toString()+"\""+","+
						"\"price\":"+sub.get("onlinePrice").toString()+","+"\"num\":"+sub.get("Num").toString()+"},";
				cash+= Double.parseDouble(sub.get("onlinePrice").toString())*Double.parseDouble(sub.get("Num").toString());
			}
			if (goods.endsWith(",")) {
				goods = goods.substring(0, goods.length()-1);
			}
			goods+="]";
			
			url = getString(R.string.service_seaside_test_url)+"seat/lock-buy/";
			
			String content="";
			// The string to sign lists its keys in ascending alphabetical order, unlike params2,
			// and must carry exactly the same values as the posted parameters for _sig to match
			// them.
			content = "cash=" + String.valueOf(cash) + "&cid=" + "11" + "&format=" + "json" + "&goods=" + goods + "&lock_flag=" + CinemaData.lockFlag + 
	        		"&mobile=" + UserData.phone + "&partner_buy_ticket_id=" + orderNo + "&pid=" + HBCData.testId + "&play_id=" + 
	        		CinemaData.movieData.get("id").toString() + "&play_update_time=" + CinemaData.movieData.get("cineUpdateTime").toString() + "&seat=" +
	        		seat;
			
			sig = Function.createSig(content);
			
			params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("cid", "11"));
			params2.add(new BasicNameValuePair("format", "json"));
			params2.add(new BasicNameValuePair("pid", HBCData.testId));
			params2.add(new BasicNameValuePair("seat", seat));
			params2.add(new BasicNameValuePair("play_id", CinemaData.movieData.get("id").toString()));
			params2.add(new BasicNameValuePair("lock_flag", CinemaData.lockFlag));
			params2.add(new BasicNameValuePair("partner_buy_ticket_id", orderNo));
			params2.add(new BasicNameValuePair("play_update_time", CinemaData.movieData.get("cineUpdateTime").toString()));
			params2.add(new BasicNameValuePair("goods", goods));
			params2.add(new BasicNameValuePair("cash", String.valueOf(cash)));
			params2.add(new BasicNameValuePair("mobile", UserData.phone));
			params2.add(new BasicNameValuePair("_sig", sig));
			
			try
			{
				result = Function.HttpPostFun(params2, url, CinemaOrder.this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			// Status stays empty if the reply cannot be parsed, and then nothing further happens.
			String Status = "";
			String data = "";
			
			if (result.isEmpty())
			{
				Function.showToast(CinemaOrder.this);
			}
			else
			{
				try
				{
					// The reply nests a JSON object as a string under res, so it is parsed twice.
					String res = new JSONObject(result).getString("res");
					
					JSONObject jsonObject2 = new JSONObject(res);
					Status = jsonObject2.getString("status");
					// Its value is not used, but a missing errorMessage key throws here; data then
					// stays empty, the later parse of data fails, and no status change follows.
					jsonObject2.getString("errorMessage");
					data = jsonObject2.getString("data");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				// The ticket flags from data are kept in fields because changeStatusAsync and
				// CinemaPaySuccess both need them.
				if (Status.equals("1")) {
					try
					{
						JSONObject jsonObject = new JSONObject(data);
						
						ticketFlag1 = jsonObject.getString("ticketFlag1");
						ticketFlag2 = jsonObject.getString("ticketFlag2");
						
						changeStatusAsync con = new changeStatusAsync();
						con.executeOnExecutor(Executors.newCachedThreadPool());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Reports the bought order to the server with the total and ticket flags, using the same
	 * encrypt-and-wrap request as confirmAsync, and on Status "1" opens CinemaPaySuccess.
	 */
	class changeStatusAsync extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String url = getString(R.string.service_url)+"api/Orders/ChangeStatus";
			String result = "";
			String data = "{";
			data +="\"OrderNo\":\""+orderNo+"\",";
			data +="\"HbToken\":\""+UserData.hbToken+"\",";
			// price is the display total computed in showInfo from the seat count and the items.
			data +="\"TotalPrice\":"+String.valueOf(price)+",";
			data +="\"TicketFlag1\":\""+ticketFlag1+"\",";
			data +="\"TicketFlag2\":\""+ticketFlag2+"\",";
			data +="\"TradeNo\":\"\"";
			data +="}";
			
			try
			{
				String encode_parameter = Function.encrypt(data);
				String requestJSON = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, requestJSON, CinemaOrder.this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (!result.isEmpty())
			{
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					
					map = new HashMap<String, Object>();
					map.put("Status", jsonObject.getString("Status"));
					map.put("Info", jsonObject.getString("Info"));
					map.put("Obj", jsonObject.getString("Obj"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					result = "";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			stopProgressDialog();
			
			// An empty result covers both a failed request and an unparsable reply, which
			// doInBackground reset to empty.
			if (result.isEmpty())
			{
				Function.showToast(CinemaOrder.this);
			}
			else
			{
				String Status = (String) map.get("Status");
				String Info = (String) map.get("Info");
				String Obj = (String) map.get("Obj");
				
				// The success screen receives the order number and both ticket flags, and slides
				// in from the right.
				if (Status.equals("1")) {
					Intent intent = new Intent(CinemaOrder.this, CinemaPaySuccess.class);
					intent.putExtra("orderNo", orderNo);
					intent.putExtra("ticketFlag1", ticketFlag1);
					intent.putExtra("ticketFlag2", ticketFlag2);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}else {
					Toast.makeText(CinemaOrder.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
