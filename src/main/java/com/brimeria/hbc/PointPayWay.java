/*
 * Lets the user pick a payment row and pay for the first product in OrderData through the Alipay
 * SDK. When no order number came in, the confirm button first posts an encrypted create-order
 * request, stores the returned number in orderNo, and then starts the SDK payment. Otherwise it
 * pays the given order directly. PayTask runs on a worker thread and posts its raw result to
 * mHandler on the main thread. A "9000" status starts changeStatusAsync, which reports the order
 * as paid and opens a success screen chosen by OrderData.ExpandId. Both tasks write the shared map
 * field.
 */
package com.brimeria.hbc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.AlipayConfig;
import com.alipay.sdk.pay.PayResult;
import com.alipay.sdk.pay.SignUtils;
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PointPayWay extends Activity {

	RelativeLayout point_pay_way_back;
	RelativeLayout zhifubao;
	RelativeLayout weixin;

	ImageView choice_yes1;
	ImageView choice_no1;
	ImageView choice_yes2;
	ImageView choice_no2;

	Button pay_confirm;

	/**
	 * Parsed Status, Info and Obj strings of the latest server reply. doInBackground fills it and
	 * onPostExecute of the same task reads it. Both task classes assign it, so each reply replaces
	 * the previous one.
	 */
	HashMap<String, Object> map;

	// 加载提示
	private CustomProgressDialog progressDialog = null;

	/**
	 * Stays empty until an order exists. The same value becomes out_trade_no in SDKPay and OrderNo
	 * in changeStatusAsync, so it must be set before SDKPay runs.
	 */
	String orderNo = "";
	int channelId = 1;
	/**
	 * 1 after the zhifubao row is tapped and 2 after the weixin row. It is sent as the PayTypes
	 * string, for example "2".
	 */
	int payMode = 1;

	// 支付宝支付标識
	private static final int SDK_PAY_FLAG = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult splits the raw string returned by PayTask.pay into its result and
				// resultStatus parts.
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				@SuppressWarnings("unused")
				String resultInfo = payResult.getResult();//
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// The order status update is requested only for "9000". Every other status
					// leaves the screen unchanged and shows no message.
					changeStatusAsync con = new changeStatusAsync();
					con.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误

					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加入Activity列表，便于统一退出程序
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.point_pay_way);
		// "" from PointPayActivity (new order), an unpaid order's number from UserMyConsume/DetailedConsum.
		orderNo = getIntent().getStringExtra("orderNo");
		point_pay_way_back = (RelativeLayout) findViewById(R.id.point_pay_way_back);
		pay_confirm = (Button) findViewById(R.id.pay_confirm);
		zhifubao = (RelativeLayout) findViewById(R.id.zhifubao);
		weixin = (RelativeLayout) findViewById(R.id.weixin);
		choice_yes1 = (ImageView) findViewById(R.id.choice_yes1);
		choice_no1 = (ImageView) findViewById(R.id.choice_no1);
		choice_yes2 = (ImageView) findViewById(R.id.choice_yes2);
		choice_no2 = (ImageView) findViewById(R.id.choice_no2);

		point_pay_way_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PointPayWay.this.finish();
			}
		});

		pay_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty orderNo means no order exists yet, so one is created first.
				// confirmAsync calls SDKPay only after the server returns a number.
				if (orderNo.equals("")) {
					confirmAsync con = new confirmAsync();
					con.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					SDKPay();
				}
			}
		});

		zhifubao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each row shows its own "yes" image and the other row's "no" image, so exactly
				// one row appears selected.
				choice_yes1.setVisibility(View.VISIBLE);
				choice_no1.setVisibility(View.INVISIBLE);
				choice_yes2.setVisibility(View.INVISIBLE);
				choice_no2.setVisibility(View.VISIBLE);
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
	 * call alipay sdk pay. 调用SDK支付
	 *
	 */
	private void SDKPay() {
		// 订单
		String orderInfo = "";
		// Each value is wrapped in double quotes and the fields are joined with "&". Only
		// ListProduct.get(0) is described, so the list must hold at least one product.
		orderInfo += "body=\"" + OrderData.ListProduct.get(0).Summary + "\"";
		orderInfo += "&it_b_pay=\"30m\"";
		orderInfo += "&notify_url=\"" + getString(R.string.service_url) + "ETrade/AlipayNotify\"";
		orderInfo += "&out_trade_no=\"" + orderNo + "\"";
		orderInfo += "&partner=" + "\"" + AlipayConfig.partner + "\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&return_url=\"m.alipay.com\"";
		orderInfo += "&seller_id=" + "\"" + AlipayConfig.seller + "\"";
		orderInfo += "&subject=\"" + OrderData.ListProduct.get(0).ProName + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&total_fee=\"" + 0.01 + "\"";
		orderInfo += "&_input_charset=\"utf-8\"";

		// The signature covers exactly the orderInfo string built above. For that reason sign and
		// sign_type are appended after it and are not part of the signed text.
		String sign = sign(orderInfo);
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding throws, sign keeps its raw unencoded value and the payment still
			// proceeds.
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PointPayWay.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				// what = SDK_PAY_FLAG is the value the handler's switch matches. obj carries the
				// raw result string that PayResult parses.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * stop the progressDialog
	 * 
	 */
	private void stopProgressDialog() {
		// The null check makes repeated calls harmless. Clearing the field lets a later show
		// create a fresh dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	private String sign(String content) {
		// Returns the signature string of content made with AlipayConfig.privateKey. SDKPay
		// URL-encodes it afterwards.
		return SignUtils.sign(content, AlipayConfig.privateKey);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	private String getSignType() {
		// Appended unencoded after the sign field. It names the algorithm that sign() is expected
		// to produce.
		return "sign_type=\"RSA\"";
	}

	/**
	 * Creates the order on the server from UserData and OrderData. It returns "" on a network
	 * failure or an unparsable reply, and returns the raw reply otherwise.
	 */
	class confirmAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url) + "api/Orders/CreateOrder";
			String result = "";
			String s = "";
			s += "{";
			s += "\"UserId\":" + "\"" + UserData.id + "\",";
			s += "\"HbToken\":" + "\"" + UserData.hbToken + "\",";
			s += "\"UName\":" + "\"" + UserData.name + "\",";
			s += "\"UPhoneNo\":" + "\"" + UserData.phone + "\",";
			s += "\"PayTypes\":" + "\"" + String.valueOf(payMode) + "\",";
			// Written unquoted, so the JSON reads "TotalPrice":0.01. The same amount is sent as
			// total_fee in SDKPay.
			s += "\"TotalPrice\":" + 0.01 + ",";
			s += "\"Type\":" + OrderData.Type + ",";
			s += "\"ExpandId\":" + OrderData.ExpandId + ",";
			s += "\"UseIntegral\":" + OrderData.UseIntegral + ",";
			s += "\"Remarks\":" + "\"" + "" + "\",";
			String listdata = "";
			listdata += "{";
			listdata += "\"ProName\":" + "\"" + OrderData.ListProduct.get(0).ProName + "\",";
			listdata += "\"Summary\":" + "\"" + OrderData.ListProduct.get(0).Summary + "\",";
			listdata += "\"ProId\":" + OrderData.ListProduct.get(0).ProId + ",";
			listdata += "\"ProCover\":" + "\"" + OrderData.ListProduct.get(0).ProCover + "\",";
			listdata += "\"Num\":" + OrderData.ListProduct.get(0).Num + ",";
			listdata += "\"Price\":" + OrderData.ListProduct.get(0).Price + ",";
			listdata += "\"IntegralPrice\":" + OrderData.ListProduct.get(0).IntegralPrice + ",";
			listdata += "\"Integral\":" + OrderData.ListProduct.get(0).Integral + ",";
			// The empty strings add no quotes, so ProType is written as a bare value, like ProId
			// and Num.
			listdata += "\"ProType\":" + "" + OrderData.ListProduct.get(0).ProType + "" + ",";
			listdata += "\"ExpandId\":" + OrderData.ExpandId;
			listdata += "}";

			// The array always holds a single element built from ListProduct.get(0).
			s += "\"ListProduct\":" + "[" + listdata + "]";
			s += "}";

			try {
				// 加密json字符串
				String parameter = Function.encrypt(s);
				// The encrypted text is wrapped as {"JsonValue":"<ciphertext>"} before posting.
				String params2 = "{\"JsonValue\":" + "\"" + parameter + "\"" + "}";
				// 调用API接口，创建订单
				result = Function.postBody(url, params2, PointPayWay.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// getString throws JSONException when a key is missing. The catch then resets result
			// to "" so that onPostExecute shows the generic toast instead of reading map.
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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 停止加载显示
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(PointPayWay.this);
			} else {
				String Status = (String) map.get("Status");
				String Info = (String) map.get("Info");
				String Obj = (String) map.get("Obj");
				// Status "1" means the order was created and Obj holds its number. SDKPay is
				// called here on the UI thread and starts its own thread.
				if (Status.equals("1")) {
					orderNo = Obj;
					SDKPay();

				} else {
					Toast.makeText(PointPayWay.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Reports a successful payment for orderNo to the server, then opens the success screen. Its
	 * failure handling matches confirmAsync.
	 */
	class changeStatusAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_url) + "api/Orders/ChangeStatus";
			String result = "";
			String s = "";
			s += "{";
			s += "\"OrderNo\":" + "\"" + orderNo + "\",";
			s += "\"HbToken\":" + "\"" + UserData.hbToken + "\",";
			s += "\"TotalPrice\":" + 0.01 + ",";
			// TradeNo is always sent as an empty string, and the SDK's result text is not
			// included.
			s += "\"TradeNo\":" + "\"" + "" + "\"";
			s += "}";

			try {
				// 加密json字符串
				String parameter = Function.encrypt(s);
				String params2 = "{\"JsonValue\":" + "\"" + parameter + "\"" + "}";
				// 调用API接口，更新订单状态
				result = Function.postBody(url, params2, PointPayWay.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 停止加载显示
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(PointPayWay.this);
			} else {
				String Status = (String) map.get("Status");
				String Info = (String) map.get("Info");
				@SuppressWarnings("unused")
				String s = (String) map.get("Obj");
				if (Status.equals("1")) {
					// For ExpandId 4 the order number is passed through the static
					// OrderData.orderNumber to FlyingPaySuccess. For any other value it goes to
					// PaySuccess as the "intent" extra.
					if (OrderData.ExpandId != 4) {
						Intent intent = new Intent(PointPayWay.this, PaySuccess.class);
						intent.putExtra("intent", orderNo);
						startActivity(intent);
					} else {
						OrderData.orderNumber = orderNo;
						Intent intent = new Intent(PointPayWay.this, FlyingPaySuccess.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(PointPayWay.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
