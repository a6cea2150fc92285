/*
 * Loads and shows the details of one order chosen elsewhere, identified by the static
 * OrderData.orderNumber and authorised by UserData.hbToken. Each onStart shows a progress dialog
 * and runs delListAsync, which encrypts a small JSON request, calls the orders API and returns the
 * raw reply. Its onPostExecute dismisses the dialog, fills the order fields, shows the buy button
 * only for status "0", and parses the product list into consum_lstImageItem, from which the first
 * product fills the product row and its cover image.
 */
package com.brimeria.hbc;

import android.app.Activity;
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
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlyingDetailed extends Activity {

	TextView detailed_consum_price;
	TextView order_code;
	TextView exchange_code;
	TextView trade_time;
	TextView address;
	TextView detailed_price;
	TextView get_point;
	TextView use_point;
	TextView detailed_consum_name;
	TextView detailed_consum_time;
	TextView detailed_consum_num;
	ImageView detailed_consum_img;

	RelativeLayout flying_detailed_back;
	/**
	 * Accumulates the parsed products of the order; only the first entry is displayed.
	 */
	ArrayList<HashMap<String, Object>> consum_lstImageItem = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> consum_map;
	Button detailed_consum_buy;
	private CustomProgressDialog progressDialog = null;

	String TotalPrice = "";
	String OrderNo = "";
	String RedeemCode = "";
	String RedeemDate = "";
	String GetIntegral = "";
	String UseIntegral = "";
	String CreateTime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.flying_detailed);

		flying_detailed_back = (RelativeLayout) findViewById(R.id.flying_detailed_back);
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

		flying_detailed_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	@Override
	protected void onStart() {
		// A new request runs every time the activity starts, each on a freshly created cached
		// thread pool.
		super.onStart();
		startProgressDialog();
		delListAsync da = new delListAsync();
		da.executeOnExecutor(Executors.newCachedThreadPool());

	}

	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	/**
	 * Nulling after dismiss lets a later start build a new dialog and makes a second call
	 * harmless.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class delListAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			// Builds the request body by string concatenation, e.g. order "A1" and token "t" give
			// {"OrderNo":"A1","HbToken":"t"}.
			String parameter = "{\"OrderNo\":\"" + OrderData.orderNumber;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			try {
				// The body is passed through Function.encrypt and sent as the value query
				// parameter of a GET.
				String encode_parameter = Function.encrypt(parameter);
				String serverUrl01 = getString(R.string.service_url);
				parameter = serverUrl01 + "/api/Orders/GetInfo?value="
						+ encode_parameter;
				result = Function.HttpGetFun(parameter, FlyingDetailed.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(FlyingDetailed.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A failed parse of the outer reply leaves Status empty, so control reaches the
				// Info toast instead.
				if (Status.equals("1")) {

					try {
						// Obj is itself a JSON object string with the order totals, codes, status
						// and product list.
						JSONObject jsObject2 = new JSONObject(Obj);

						String TotalPrice = jsObject2.getString("TotalPrice")
								.toString();
						String OrderNo = jsObject2.getString("OrderNo")
								.toString();
						String RedeemCode = jsObject2.getString("RedeemCode")
								.toString();
						String CreateTime = jsObject2.getString("CreateTime")
								.toString();
						String GetIntegral = jsObject2.getString("GetIntegral")
								.toString();

						String UseIntegral = jsObject2.getString("UseIntegral")
								.toString();

						// Order status "0" shows the buy button; any other value hides it.
						String Statu = jsObject2.getString("Status").toString();
						if (Statu.equals("0")) {
							detailed_consum_buy.setVisibility(View.VISIBLE);
						} else {
							detailed_consum_buy.setVisibility(View.GONE);
						}

						// Prices are shown with a yuan sign and a space, e.g. TotalPrice 30
						// becomes "¥ 30".
						detailed_consum_price.setText("¥ " + TotalPrice);
						order_code.setText(OrderNo);
						exchange_code.setText(RedeemCode);
						trade_time.setText(CreateTime);
						get_point.setText(GetIntegral);
						use_point.setText(UseIntegral);

						String ListHbcOrderProduct = jsObject2.getString(
								"ListHbcOrderProduct").toString();

						// Each product becomes a map with the same keys as the JSON fields; a
						// missing key throws and skips the rest of the display.
						JSONArray jsonArray = new JSONArray(ListHbcOrderProduct);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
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
							consum_map.put("Num", jsonObject.getString("Num"));
							consum_map.put("Price",
									jsonObject.getString("Price"));
							consum_map.put("Integral",
									jsonObject.getString("Integral"));
							consum_map.put("IntegralPrice",
									jsonObject.getString("IntegralPrice"));
							consum_map.put("ProType",
									jsonObject.getString("ProType"));
							consum_map.put("ExpandId",
									jsonObject.getString("ExpandId"));
							consum_lstImageItem.add(consum_map);
						}
						// Assumes the product array holds at least one entry; the first one fills
						// the summary row.
						String ProName = (String) consum_lstImageItem.get(0)
								.get("ProName");
						String Summary = (String) consum_lstImageItem.get(0)
								.get("Summary");
						String ProCover = (String) consum_lstImageItem.get(0)
								.get("ProCover");
						String Num = (String) consum_lstImageItem.get(0).get(
								"Num");
						String Price = (String) consum_lstImageItem.get(0)
								.get("Price");


							// The cover path from the server is appended to the flying-club base
							// URL; Glide shows loadimage02 while loading and on failure.
							String url = getString(R.string.service_flyingclub_url);
							String path = url + ProCover;
							Glide.with(getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage02)
									.error(R.drawable.loadimage02)
									.into(detailed_consum_img);
							detailed_consum_name.setText(ProName);
							detailed_consum_time.setText(Summary);
							// Quantity is prefixed with "x", e.g. Num 2 shows "x2".
							detailed_consum_num.setText("x" + Num);
							detailed_price.setText("¥ " + Price);


					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FlyingDetailed.this, Info,
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	}
}
