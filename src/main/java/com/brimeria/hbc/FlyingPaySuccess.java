/*
 * Shows the details of one order after payment. onCreate sets up the shared bottom bar, binds the
 * views and sends the pay_order button to UserMyConsume. Each onStart then shows a loading dialog
 * and runs delListAsync. That task builds a JSON request from OrderData.orderNumber and
 * UserData.hbToken, encrypts it with Function.encrypt and calls /api/Orders/GetInfo on a
 * background thread. onPostExecute reads the Status/Info/Obj envelope, fills in the order summary
 * and the first product line, and closes the dialog on every branch; it shows a toast when the
 * response is empty, malformed or not successful.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlyingPaySuccess extends Activity {
	Button pay_order;
	TextView detailed_consum_price;

	TextView order_code;
	TextView exchange_code;
	TextView trade_time;
	TextView get_point;
	TextView use_point;
	TextView address;

	TextView detailed_price;
	Button detailed_consum_buy;

	// 启动加载界面
	private CustomProgressDialog progressDialog = null;
	String TotalPrice = "";
	String OrderNo = "";
	String RedeemCode = "";
	String RedeemDate = "";
	String GetIntegral = "";
	String UseIntegral = "";
	String CreateTime = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.flying_pay_success);

		/** 底部点击事件 **/
		new BottomPubClass(this, (ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2),
				(ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1),
				(TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3),
				(RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2),
				(RelativeLayout) findViewById(R.id.bottom_rl3), 3).doFunc();

		// Views must be bound before the listener below is attached, because pay_order stays null
		// until initialization runs.
		initialization();
		// 查看我的消费
		pay_order.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(FlyingPaySuccess.this,
						UserMyConsume.class);
				startActivity(intent);
			}
		});
	}

	// 组件实例化
	private void initialization() {
		pay_order = (Button) findViewById(R.id.pay_order);
		detailed_consum_price = (TextView) findViewById(R.id.detailed_consum_price);
		order_code = (TextView) findViewById(R.id.order_code);
		exchange_code = (TextView) findViewById(R.id.exchange_code);
		trade_time = (TextView) findViewById(R.id.trade_time);
		get_point = (TextView) findViewById(R.id.get_point);
		use_point = (TextView) findViewById(R.id.use_point);
		address = (TextView) findViewById(R.id.address);
		detailed_price = (TextView) findViewById(R.id.detailed_price);
		detailed_consum_buy = (Button) findViewById(R.id.detailed_consum_buy);
		detailed_consum_img = (ImageView) findViewById(R.id.detailed_consum_img);
		detailed_consum_name = (TextView) findViewById(R.id.detailed_consum_name);
		detailed_consum_time = (TextView) findViewById(R.id.detailed_consum_time);
		detailed_consum_num = (TextView) findViewById(R.id.detailed_consum_num);
	}

	protected void onStart() {
		super.onStart();
		// This runs on every onStart, so each return to this screen shows the dialog again and
		// refetches the order; onPostExecute dismisses the dialog.
		startProgressDialog();

		FlyingPaySuccess.delListAsync da = new FlyingPaySuccess.delListAsync();
		// executeOnExecutor with a cached pool runs the task outside AsyncTask's default serial
		// executor, so it does not wait behind other queued AsyncTasks.
		da.executeOnExecutor(Executors.newCachedThreadPool());
	}

	// 开启加载对话框
	private void startProgressDialog() {
		// The dialog is reused while it is still open from an earlier call; otherwise a new one is
		// created with the loading message.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();
	}

	// 关闭加载对话框
	private void stopProgressDialog() {
		// The null check lets every result branch call this even after the dialog has closed, and
		// clearing the field makes startProgressDialog build a new dialog next time.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	ImageView detailed_consum_img;
	TextView detailed_consum_name;
	TextView detailed_consum_time;
	TextView detailed_consum_num;
	/**
	 * consum_map is rebuilt for each product and consum_lstImageItem collects the maps in response
	 * order; only index 0 is displayed.
	 */
	HashMap<String, Object> consum_map;
	ArrayList<HashMap<String, Object>> consum_lstImageItem = new ArrayList<HashMap<String, Object>>();

	/**
	 * The Params and Progress types are unused. doInBackground returns the raw response body, or
	 * an empty string when encryption or the request throws, and onPostExecute treats the empty
	 * string as a failure.
	 */
	class delListAsync extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... params) {
			String result = "";
			// Built by string concatenation; for example, orderNumber 1001 and token abc give
			// {"OrderNo":"1001","HbToken":"abc"}.
			String parameter = "{\"OrderNo\":\"" + OrderData.orderNumber;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";

			String encode_parameter;
			try {
				// The encrypted text is appended as the value query parameter, and the base URL
				// comes from the service_url string resource.
				encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_url)
						+ "/api/Orders/GetInfo?value=" + encode_parameter;

				result = Function.HttpGetFun(url, FlyingPaySuccess.this);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String Status = "";
			String Info = "";
			String Obj = "";

			// An empty result means doInBackground caught an exception or the request returned
			// nothing.
			if (result.isEmpty()) {
				stopProgressDialog();
				Function.showToast(FlyingPaySuccess.this);
			} else {
				// If parsing fails here, Status stays empty, so the check below falls to the else
				// branch and shows a toast with the empty Info.
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();

				}

				// Envelope Status "1" counts as success; any other value shows the server's Info
				// text instead.
				if (Status.equals("1")) {
					try {
						JSONObject jsObject2 = new JSONObject(Obj);
						String TotalPrice = jsObject2.getString("TotalPrice")
								.toString();
						String OrderNo = jsObject2.getString("OrderNo")
								.toString();
						String RedeemCode = jsObject2.getString("RedeemCode")
								.toString();
						String CreateTime = jsObject2.getString("CreateTime")
								.toString();
						String GetIntegral = jsObject2.getString(
								"GetIntegral").toString();
						String UseIntegral = jsObject2.getString(
								"UseIntegral").toString();
						// This is the order-level Status inside Obj, separate from the envelope
						// Status: "0" shows detailed_consum_buy and any other value hides it.
						String Statu = jsObject2.getString("Status").toString();

						if (Statu.equals("0")) {
							detailed_consum_buy.setVisibility(View.VISIBLE);
						} else {
							detailed_consum_buy.setVisibility(View.GONE);
						}

						// Values are shown as the server sent them, with prices given a ¥ prefix;
						// for example, TotalPrice 25.5 is shown as "¥ 25.5".
						detailed_consum_price.setText("¥ " + TotalPrice);
						order_code.setText(OrderNo);
						exchange_code.setText(RedeemCode);
						trade_time.setText(CreateTime);
						get_point.setText(GetIntegral);
						use_point.setText(UseIntegral);

						// ListHbcOrderProduct is read as a string and parsed again as a JSONArray;
						// each element becomes one map that holds its fields as strings.
						String ListHbcOrderProduct = jsObject2.getString(
								"ListHbcOrderProduct").toString();
						JSONArray jsonArray = new JSONArray(
								ListHbcOrderProduct);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray
									.getJSONObject(i);
							consum_map = new HashMap<String, Object>();
							consum_map.put("OrderId",
									jsonObject.getString("OrderId"));
							consum_map.put("ProName",
									jsonObject.getString("ProName"));
							consum_map.put("Summary",
									jsonObject.getString("Summary"));
							consum_map.put("ProId",
									jsonObject.getString("ProId"));
							consum_map.put("ProCover",
									jsonObject.getString("ProCover"));
							consum_map.put("Num",
									jsonObject.getString("Num"));
							consum_map.put("Price",
									jsonObject.getString("Price"));
							consum_map.put("Integral",
									jsonObject.getString("Integral"));
							consum_map.put("IntegralPrice", jsonObject
									.getString("IntegralPrice"));
							consum_map.put("ProType",
									jsonObject.getString("ProType"));
							consum_map.put("ExpandId",
									jsonObject.getString("ExpandId"));
							consum_lstImageItem.add(consum_map);
						}

						// Only the first product is written into the detail views, even when the
						// order has several product lines.
						String ProName = (String) consum_lstImageItem.get(0)
								.get("ProName");
						String Summary = (String) consum_lstImageItem.get(0)
								.get("Summary");
						String ProCover = (String) consum_lstImageItem.get(0)
								.get("ProCover");
						String Num = (String) consum_lstImageItem.get(0)
								.get("Num");
						String Price = (String) consum_lstImageItem.get(0)
								.get("Price");

						String url = getString(R.string.service_flyingclub_url);
						// ProCover is a relative path joined to the flying club base URL. Glide
						// loads it with the application context and shows loadimage02 while
						// loading and on error.
						String path = url + ProCover;
						Glide.with(FlyingPaySuccess.this.getApplicationContext())
						.load(path)
						.placeholder(R.drawable.loadimage02)
						.error(R.drawable.loadimage02)
						.into(detailed_consum_img);

						detailed_consum_name.setText(ProName);
						detailed_consum_time.setText(Summary);
						detailed_consum_num.setText("x" + Num);
						detailed_price.setText("¥ " + Price);

						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
						stopProgressDialog();
						Function.showToast(FlyingPaySuccess.this);
					}
				} else {
					stopProgressDialog();
					// Info is the server message from the envelope; it is empty if the envelope
					// itself failed to parse.
					Toast.makeText(FlyingPaySuccess.this, Info, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}
}
