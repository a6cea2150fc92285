/*
 * Shows the items held in the PayData lists, lets the user pick a payment channel, and pays for
 * them through the Alipay SDK. Confirm either creates a server order first (confirmAsync), which
 * stores the returned number in orderNo and then calls SDKPay, or calls SDKPay directly when an
 * order number came in with the intent. SDKPay signs the order string and runs PayTask on a worker
 * thread, which posts the raw result to mHandler. A success status there starts changeStatusAsync,
 * which reports the payment and opens PaySuccess. The PayData lists are read in parallel by index,
 * so they must all have the same length.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.AlipayConfig;
import com.alipay.sdk.pay.PayResult;
import com.alipay.sdk.pay.SignUtils;
import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity{
	RelativeLayout pay_back;
	Button pay_confirm;
	MyGridView pay_gv;
	listAdapter adapter;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Tapping either row shows one yes image and one no image, so exactly one channel appears
	 * selected.
	 */
	RelativeLayout zhifubao,weixin;
	ImageView choice_yes1,choice_no1,choice_yes2,choice_no2;
	/**
	 * Filled in doInBackground of either network task and read in its onPostExecute. Holds Status,
	 * Info and Obj as strings, and is replaced by a new map on each parsed response.
	 */
	HashMap<String, Object> map;
	int channelId = 1;
	//1支付宝,2微信
	int payMode = 1;
	/**
	 * Empty means no server order exists yet; the confirm button uses this to decide whether to
	 * create one. It is set from the intent extra or from confirmAsync's Obj.
	 */
	String orderNo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.pay_activity);
		// An unpaid order (UserMyConsume, DetailedConsum) comes with its number: pay that one.
		if (getIntent().hasExtra("orderNo")) orderNo = getIntent().getStringExtra("orderNo");
		//实例化
		pay_back = (RelativeLayout)findViewById(R.id.pay_back);
		pay_confirm = (Button)findViewById(R.id.pay_confirm);
		pay_gv = (MyGridView)findViewById(R.id.pay_gv);
		zhifubao = (RelativeLayout)findViewById(R.id.zhifubao);
		weixin = (RelativeLayout)findViewById(R.id.weixin);
		choice_yes1 = (ImageView)findViewById(R.id.choice_yes1);
		choice_no1 = (ImageView)findViewById(R.id.choice_no1);
		choice_yes2 = (ImageView)findViewById(R.id.choice_yes2);
		choice_no2 = (ImageView)findViewById(R.id.choice_no2);
		/**设置商品列表**/
		adapter = new listAdapter(PayActivity.this);
		pay_gv.setAdapter(adapter);

		pay_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//确认支付
		pay_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (orderNo.equals("")){
					/**创建订单**/
					confirmAsync con = new confirmAsync();
					con.executeOnExecutor(Executors.newCachedThreadPool());
				}else{
					SDKPay();
				}
			}
		});

		zhifubao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_yes1.setVisibility(View.VISIBLE);
				choice_no1.setVisibility(View.INVISIBLE);
				choice_yes2.setVisibility(View.INVISIBLE);
				choice_no2.setVisibility(View.VISIBLE);
				// payMode is sent to the server as PayTypes when confirmAsync builds a new order.
				payMode = 1;
			}
		});

		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choice_yes2.setVisibility(View.VISIBLE);
				choice_no2.setVisibility(View.INVISIBLE);
				choice_yes1.setVisibility(View.INVISIBLE);
				choice_no1.setVisibility(View.VISIBLE);
				payMode = 2;
			}
		});
	}

	/**
	 * Builds key="value" pairs joined by &. Body and subject come only from PayData entry 0, so
	 * the list must not be empty, and orderNo must already hold the server order number, because
	 * it is sent as out_trade_no.
	 */
	private void SDKPay() {
		// 创建订单信息
		String orderInfo = "";
		orderInfo += "body=\"" + PayData.paySummary.get(0) + "\"";
		orderInfo += "&it_b_pay=\"" + "30m" + "\"";
		orderInfo += "&notify_url=\"" + getString(R.string.service_url) + "ETrade/AlipayNotify" + "\"";
		orderInfo += "&out_trade_no=\"" + orderNo + "\"";
		orderInfo += "&partner=\"" + AlipayConfig.partner + "\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&return_url=\"m.alipay.com\"";
		orderInfo += "&seller_id=\"" + AlipayConfig.seller + "\"";
		orderInfo += "&subject=\"" + PayData.payName.get(0) + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&total_fee=\"0.01\"";
		orderInfo += "&_input_charset=\"utf-8\"";

// 対orderInfo进行签名
        String sign = sign(orderInfo);
        try {
            // A signature can contain characters such as +, / and = that would be misread in the
            // parameter string. If encoding fails, the unencoded signature is kept.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

// 订单信息加上签名和签名方式
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                // pay blocks until the user finishes in the Alipay flow, which is why it runs on
                // its own thread rather than the UI thread.
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The result string goes back through mHandler, so parsing and any follow-up work
                // start on the main thread.
                mHandler.sendMessage(msg);
            }
        };
		Thread payThread = new Thread(payRunnable);
		payThread.start();

	}
	/**
	 * 取出progress dialog
	 *
	 */
	private void stopProgressDialog()
	{
		// The null check and reset make repeated calls harmless; both network tasks call this on
		// completion.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private static final int SDK_PAY_FLAG = 1;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case SDK_PAY_FLAG:
		{
			PayResult payResult = new PayResult((String) msg.obj);
			// 支付宝返回此次支付结果及加签
			payResult.getResult();

			String resultStatus = payResult.getResultStatus();

			// 判断resultStatus 为9000则代表支付成功
			if (TextUtils.equals(resultStatus, "9000"))
			{
				// Only a confirmed payment is reported to the server; any other status leaves the
				// order unchanged.
				changeStatusAsync con = new changeStatusAsync();
				con.executeOnExecutor(Executors.newCachedThreadPool());
			}
			else
			{
				// 判断resultStatus 为非9000则代表可能支付失败
				// “8000”代表支付結果因为支付渠道原因或者系统原因还在等待支付結果确认、最终交易足否成功以支付宝最终支付结果为准
				if (TextUtils.equals(resultStatus, "8000"))
				{
				}
			}
			break;
		}
		default:
			break;
		}
	}
	};

	/**
	 * sign the order info.
	 * 對订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	private String sign(String content)
	{
		return SignUtils.sign(content, AlipayConfig.privateKey);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 */
	private String getSignType()
	{
		return "sign_type=\"RSA\"";
	}

	//改變訂單狀態
	class changeStatusAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url);
			url += "api/Orders/ChangeStatus";
			String result = "";
			String msg = "";

			String data = "{";
			data += "\"OrderNo\":" + "\"" + orderNo +"\",";
			data += "\"HbToken\":" + "\"" + UserData.hbToken +"\",";
			data += "\"TotalPrice\":" + 0.01 + ",";
			data += "\"TradeNo\":" + "\"\"";
			data += "}";
			try {
				String encode_parameter;
				encode_parameter = Function.encrypt(data);
				msg = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				// If encryption or the post throws, result stays "", so onPostExecute shows the
				// generic toast instead of reading map.
				result = Function.postBody(url,msg,PayActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!result.isEmpty()) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);

					map = new HashMap<>();

					map.put("Status", jsonObject.getString("Status"));
					map.put("Info", jsonObject.getString("Info"));
					map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
					// Resetting to "" keeps onPostExecute from reading a map that was never filled
					// or that holds an older response.
					result = "";
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(PayActivity.this);
			} else {
				String Status,Info,Obj;
				Status = (String) map.get("Status");
				Info = (String) map.get("Info");
				Obj = (String) map.get("Obj");
				// Only Status "1" moves on; any other status is ignored here and the user stays on
				// this screen.
				if (Status.equals("1")) {
					Intent intent = new Intent(PayActivity.this, PaySuccess.class);
					// PaySuccess receives the order number under the extra key "intent".
					intent.putExtra("intent", orderNo);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		}
	}

	//網絡請求--創建訂單
	class confirmAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url);
			url += "api/Orders/CreateOrder";
			String result = "";
			String msg = "";

			String listdata = "";
			double totalPrice = 0;
			int totalIntegral = 0;

			// Each item becomes one JSON object, and the points total sums integral × quantity.
			// For example, items (Num 2, Integral 10) and (Num 1, Integral 5) give UseIntegral 25.
			// Num and Integral must parse as integers or NumberFormatException is thrown here.
			for (int i=0;i<PayData.payName.size();i++) {
				listdata += "{";
				listdata += "\"ProName\":" + "\"" + PayData.payName.get(i) +"\",";
				listdata += "\"Summary\":" + "\"" + PayData.paySummary.get(i)+"\",";
				listdata += "\"ProId\":" + PayData.payProId.get(i)+",";
				listdata += "\"ProCover\":" + "\"" + PayData.payImage.get(i) +"\",";
				listdata += "\"Num\":" + PayData.payNumber.get(i) +",";
				listdata += "\"Price\":" + PayData.payPrice.get(i) +",";
				listdata += "\"ProType\":" + PayData.payChannelId.get(i) +",";
				listdata += "\"ExpandId\":" + PayData.payChannelId.get(i) +"";
				listdata += "},";
				totalPrice += Double.parseDouble(PayData.payNumber.get(i)) * Double.parseDouble(PayData.payPrice.get(i));
				int q = Integer.parseInt(PayData.payNumber.get(i));
				totalIntegral += Integer.parseInt(PayData.payIntegral.get(i)) * q;
			}
			// Drops the trailing comma after the last object; an empty cart leaves listdata "" and
			// sends an empty ListProduct array.
			if (!listdata.equals("")) {
				listdata = listdata.substring(0, listdata.length()-1);
			}
			//網絡請求參數
			String data = "{";
			data += "\"UserId\":" + "\"" + UserData.id +"\",";
			data += "\"HbToken\":" + "\"" + UserData.hbToken +"\",";
			data += "\"UName\":" + "\"" + UserData.name +"\",";
			data += "\"UPhoneNo\":" + "\"" + UserData.phone +"\",";
			data += "\"PayTypes\":" + "\"" + String.valueOf(payMode) +"\",";
			data += "\"TotalPrice\":" + 0.01 + ",";
			data += "\"Type\":" + 2 + ",";
			data += "\"ExpandId\":" + 0 + ",";
			data += "\"UseIntegral\":" + String.valueOf(totalIntegral) + ",";
			data += "\"Remarks\":" + "\"\",";
			data += "\"ListProduct\":" + "[" + listdata +"]";
			data += "}";
			try {
				String encode_parameter = Function.encrypt(data);
				msg = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url,msg,PayActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!result.isEmpty()) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);

					map = new HashMap<>();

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
			if (result.isEmpty()) {
				Function.showToast(PayActivity.this);
			} else {
				String Status,Info,Obj;
				Status = (String) map.get("Status");
				Info = (String) map.get("Info");
				Obj = (String) map.get("Obj");

				if (Status.equals("1")) {
					// Obj is the new order number. It must be stored before SDKPay, which reads it
					// as out_trade_no, and later taps then skip order creation and pay this order.
					orderNo = Obj;
					SDKPay();
				} else {
					// Info carries the server's message for the failed creation.
					Toast.makeText(PayActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 商品列表配置器
	 */
	class listAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The row count comes from payName; every other PayData list is read at the same
			// position, so a shorter list would throw IndexOutOfBoundsException.
			return PayData.payName.size();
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
			// Views are inflated once per recycled row and their children cached in a ViewHolder
			// tag, so scrolling reuses them without repeated findViewById calls.
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.pay_list_item,null);
				vh.pay_name = (TextView)convertView.findViewById(R.id.pay_name);
				vh.pay_number = (TextView)convertView.findViewById(R.id.pay_number);
				vh.pay_price = (TextView)convertView.findViewById(R.id.pay_price);
				vh.pay_img = (ImageView)convertView.findViewById(R.id.pay_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			String path;
			// The image host is chosen by the item's channel id and prefixed to the stored
			// relative image path.
			path = Function.getHostByChannel(PayData.payChannelId.get(position),PayActivity.this) + PayData.payImage.get(position);
			int number = Integer.parseInt(PayData.payNumber.get(position));
			// Quantity and price are parsed as whole numbers, so a price such as "12.50" throws
			// NumberFormatException.
			int price = Integer.parseInt(PayData.payPrice.get(position));
			// "", "0" and "0.00" all mean no points, and the row shows cash only. Otherwise, for
			// example, Num 2, Price 15 and Integral 100 show "200积分 + ¥30".
			if (PayData.payIntegral.get(position).equals("") || PayData.payIntegral.get(position).equals("0") || PayData.payIntegral.get(position).equals("0.00")) {
				vh.pay_price.setText("¥" + number * price);
			} else {
				int integral = Integer.parseInt(PayData.payIntegral.get(position));
				vh.pay_price.setText(number * integral + "积分 + ¥" + number * price);
			}
			// The application context makes the image load follow the application's lifecycle
			// rather than this activity's.
			Glide.with(PayActivity.this.getApplicationContext())
					.load(path)
					.into(vh.pay_img);
			vh.pay_name.setText(PayData.payName.get(position));
			vh.pay_number.setText(PayData.payNumber.get(position));
			return convertView;
		}
		private Context context;
		private LayoutInflater inflater;
		public listAdapter(Context context) {
			this.context = context;
			// The inflater comes from the enclosing activity's getSystemService, not from the
			// context argument.
			inflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		class ViewHolder {
			TextView pay_name;
			TextView pay_number;
			TextView pay_price;
			ImageView pay_img;
		}
	}
}
