/*
 * Shows one points-mall item, a ticket or a gift chosen by the "tag" extra, and passes it to
 * PayActivity for redemption. The extras give the id and cover; detailedAsync fetches the name,
 * points, cash price and summary with an encrypted query. Success fills the fields and enables the
 * buy button. The button refills the shared PayData lists with this single item before opening
 * PayActivity.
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
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分商城商品详情（门票 tag=ticket / 礼品 tag=gift），兑换进入支付页
 */
public class DetailedMall extends Activity {
	RelativeLayout detailed_mall_back;
	TextView detailed_mall_title, detailed_mall_name, detailed_mall_price, detailed_mall_content;
	ImageView detailed_mall_img;
	Button detailed_mall_buy;
	/**
	 * tag, proId and coverPath come from the launching intent and must all be present; tag.equals
	 * and coverPath.isEmpty dereference them directly.
	 */
	String tag = "", proId = "", coverPath = "";
	/**
	 * These hold the loaded detail. They stay empty strings until a successful response, which is
	 * also when the buy button becomes usable.
	 */
	String Name = "", Integral = "", IntegralPrice = "", Summary = "";
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_detailed_mall);

		detailed_mall_back = (RelativeLayout) findViewById(R.id.detailed_mall_back);
		detailed_mall_title = (TextView) findViewById(R.id.detailed_mall_title);
		detailed_mall_name = (TextView) findViewById(R.id.detailed_mall_name);
		detailed_mall_price = (TextView) findViewById(R.id.detailed_mall_price);
		detailed_mall_content = (TextView) findViewById(R.id.detailed_mall_content);
		detailed_mall_img = (ImageView) findViewById(R.id.detailed_mall_img);
		detailed_mall_buy = (Button) findViewById(R.id.detailed_mall_buy);

		Intent getIntent = getIntent();
		tag = getIntent.getStringExtra("tag");
		proId = getIntent.getStringExtra("proId");
		coverPath = getIntent.getStringExtra("coverPath");

		// Only the exact value "ticket" picks the ticket title. Anything else, including "gift",
		// gets the gift title.
		if (tag.equals("ticket")) {
			detailed_mall_title.setText("门票详情");
		} else {
			detailed_mall_title.setText("礼品详情");
		}
		// An empty cover path skips the image request, leaving the ImageView as the layout defines
		// it.
		if (!coverPath.isEmpty()) {
			String path = getString(R.string.service_platform_url) + coverPath;
			Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage01)
					.error(R.drawable.loadimage01).into(detailed_mall_img);
		}
		// 详情加载成功后才能兑换
		detailed_mall_buy.setEnabled(false);

		detailed_mall_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 立即兑换：积分+现金，进入支付页
		detailed_mall_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserData.isLogin.equals("false")) {
					Function.toLoginDialog(DetailedMall.this);
				} else {
					// PayData is a set of parallel lists read by index, so every list is emptied
					// and then gets exactly one entry. This keeps index 0 describing this item in
					// all of them.
					PayData.payImage.clear();
					PayData.payName.clear();
					PayData.payNumber.clear();
					PayData.payPrice.clear();
					PayData.payChannelId.clear();
					PayData.payProId.clear();
					PayData.paySummary.clear();
					PayData.payIntegral.clear();

					PayData.payImage.add(coverPath);
					PayData.payName.add(Name);
					PayData.payNumber.add("1");
					// The cash part of the price goes in payPrice and the points in payIntegral.
					PayData.payPrice.add(IntegralPrice);
					PayData.payIntegral.add(Integral);
					PayData.payProId.add(proId);
					PayData.paySummary.add(Summary);
					// 积分商城不属于任何场馆，渠道为0（图片在平台服务器上）
					PayData.payChannelId.add("0");
					Intent intent = new Intent(DetailedMall.this, PayActivity.class);
					startActivity(intent);
				}
			}
		});

		startProgressDialog();
		detailedAsync da = new detailedAsync();
		da.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 商品详情
	class detailedAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// 门票和礼品各自编号，Type 为 ticket 或 gift
			String parameter = "{\"Id\":" + JSONObject.quote(proId) + ",\"Type\":" + JSONObject.quote(tag) + "}";
			try {
				String encode_parameter = Function.encrypt(parameter);
				String url = getString(R.string.service_platform_url)
						+ "/api/HbcPointsMall/GetDetail?value=" + encode_parameter;
				// The encrypted parameter is appended to the URL as a query value without further
				// encoding.
				result = Function.HttpGetFun(url, DetailedMall.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			stopProgressDialog();
			if (result.isEmpty()) {
				Function.showToast(DetailedMall.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only status "1" counts as success. Any other status, including the empty one
				// left by a parse failure, shows Info.
				if (Status.equals("1")) {
					try {
						JSONObject jsonObject = new JSONObject(Obj);
						Name = jsonObject.getString("Name");
						Integral = jsonObject.getString("Integral");
						IntegralPrice = jsonObject.getString("IntegralPrice");
						Summary = jsonObject.getString("Summary");
						detailed_mall_name.setText(Name);
						detailed_mall_price.setText(Integral + " 积分+" + IntegralPrice + "¥");
						detailed_mall_content.setText(Summary);
						detailed_mall_buy.setEnabled(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(DetailedMall.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
