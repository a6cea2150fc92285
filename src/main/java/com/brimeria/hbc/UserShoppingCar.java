/*
 * Shows the signed-in user's shopping cart, loaded ten rows at a time from the shop service, and
 * lets the user pick rows, see a running total, delete the picked rows, or go to payment. Every
 * row lives in car_lstImageItem as a map of strings with an "isSelect" flag of "0" or "1". The
 * selection is also kept in two lists, arrayId and arrayPrice, which computePrice sums into the
 * total. onStart resets to page 1 and starts carListAsync, and reaching the bottom of the scroll
 * view fetches the next page and appends it. A successful delAsync clears everything and reloads
 * page 1, while checkout copies the selected rows into the static PayData lists before opening
 * PayActivity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullableScrollView;
import com.brimeria.hbc.tools.BottomPubClass;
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

public class UserShoppingCar extends Activity {
	RelativeLayout car_back;// 返回按钮
	MyGridView shopping_car_list;// 商品列表
	RelativeLayout car_choice;// 全选按钮
	ImageView choice_yes;
	ImageView choice_no;
	Button car_del;// 删除
	Button car_to_pay;// 去结算
	TextView all_price;// 总价格
	/**
	 * Map for the row being built in carListAsync.onPostExecute; a new map is made for each JSON
	 * item, so rows never share one.
	 */
	HashMap<String, Object> car_map;

	TextView loadmore;
	PullableScrollView scrollview;

	/**
	 * 1-based page index sent as PageIndex; reset to 1 in onStart and after a delete, and raised
	 * by one in onBottom before each further fetch.
	 */
	int page = 1;
	/**
	 * Total number of cart rows as the string the server returned; onBottom parses it to work out
	 * the last page.
	 */
	String TotalCount = "";
	/**
	 * Sum of the selected rows' line totals, rebuilt from zero on every computePrice call.
	 */
	int allPriceNum = 0; // 商品计算总额

	/**
	 * Ids of the selected rows; its contents become the comma-separated Ids sent by delAsync.
	 */
	ArrayList<String> arrayId = new ArrayList<String>(); // 商品id数组
	/**
	 * Line totals (price times quantity) of the selected rows, as strings that computePrice parses
	 * back to int.
	 */
	ArrayList<String> arrayPrice = new ArrayList<String>(); // 商品价格数组
	/**
	 * Comma-joined ids built by the delete button's handler just before delAsync starts, which
	 * reads the value on its background thread.
	 */
	String ids = "";
	boolean allSelect = false;

	/**
	 * Backing list for the adapter; holds every page loaded since the last reset.
	 */
	ArrayList<HashMap<String, Object>> car_lstImageItem = new ArrayList<HashMap<String, Object>>();
	listAdapter adapter;

	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_shopping_car);
		// 底部
		new BottomPubClass(this, (ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2),
				(ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1),
				(TextView) findViewById(R.id.bottom_tv2),
				(TextView) findViewById(R.id.bottom_tv3),
				(RelativeLayout) findViewById(R.id.bottom_rl1),
				(RelativeLayout) findViewById(R.id.bottom_rl2),
				(RelativeLayout) findViewById(R.id.bottom_rl3), 3).doFunc();

		car_back = (RelativeLayout) findViewById(R.id.car_back);
		car_choice = (RelativeLayout) findViewById(R.id.car_choice);
		choice_yes = (ImageView) findViewById(R.id.choice_yes);
		choice_no = (ImageView) findViewById(R.id.choice_no);
		car_del = (Button) findViewById(R.id.car_del);
		car_to_pay = (Button) findViewById(R.id.car_to_pay);
		all_price = (TextView) findViewById(R.id.all_price);

		shopping_car_list = (MyGridView) findViewById(R.id.shopping_car_list);

		loadmore = (TextView) findViewById(R.id.loadmore);

		scrollview = (PullableScrollView) findViewById(R.id.scrollview);

		// 为GridView绑定数据
		adapter = new listAdapter(UserShoppingCar.this);
		shopping_car_list.setAdapter(adapter);

		// 返回
		car_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// 全选/全不选
		car_choice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The header icons decide the mode: if the tick is hidden, this click selects
				// every row, otherwise it clears the selection.
				if (choice_yes.getVisibility() == View.INVISIBLE) {
					choice_yes.setVisibility(View.VISIBLE);
					choice_no.setVisibility(View.INVISIBLE);
					allSelect = true;
					// Both selection lists and the PayData lists are emptied first, so rows that
					// were already picked are not added twice by the loop below.
					arrayId.clear();
					arrayPrice.clear();
					PayData.payImage.clear();
					PayData.payName.clear();
					PayData.payNumber.clear();
					PayData.payPrice.clear();
					adapter.notifyDataSetChanged();

					// Each row adds its id and its line total, for example Moneys "15" and Num "2"
					// give "30", and its flag becomes "1".
					for (int i = 0; i < car_lstImageItem.size(); i++) {
						arrayId.add((String) car_lstImageItem.get(i).get("Id"));
						int m = Integer.parseInt((String) car_lstImageItem.get(i).get(
								"Moneys"));
						int n = Integer.parseInt((String) car_lstImageItem.get(i).get(
								"Num"));
						arrayPrice.add((m * n) + "");

						if (car_lstImageItem.get(i).containsKey("isSelect")) {
							car_lstImageItem.get(i).remove("isSelect");
						}
						car_lstImageItem.get(i).put("isSelect", "1");
					}

					computePrice();

				} else if (choice_no.getVisibility() == View.INVISIBLE) {
					choice_yes.setVisibility(View.INVISIBLE);
					choice_no.setVisibility(View.VISIBLE);
					allSelect = false;

					adapter.notifyDataSetChanged();
					arrayId.clear();
					arrayPrice.clear();

					for (int i = 0; i < car_lstImageItem.size(); i++) {
						if (car_lstImageItem.get(i).containsKey("isSelect")) {
							car_lstImageItem.get(i).remove("isSelect");
						}
						car_lstImageItem.get(i).put("isSelect", "0");
					}

					computePrice();
				}
			}
		});

		// 删除
		car_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String str = arrayId.toString();
				// Turns the list's text form into a bare id string, for example ["12", "7"] prints
				// as "[12, 7]", which becomes "12,7".
				ids = str.substring(1, str.length() - 1).replaceAll(" ", "");

				if (arrayId.isEmpty()) {
					Toast.makeText(UserShoppingCar.this, "请选择商品",
							Toast.LENGTH_SHORT).show();
				} else {
					// The dialog shown here is closed by delAsync.onPostExecute, or after the
					// reload that a successful delete starts.
					startProgressDialog();
					delAsync da = new delAsync();
					da.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[0]);
				}
			}
		});

		// 去结算
		car_to_pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Checkout needs at least one selected id; otherwise only a toast is shown.
				if (!arrayId.isEmpty()) {
					PayData.payImage.clear();
					PayData.payName.clear();
					PayData.payNumber.clear();
					PayData.payPrice.clear();
					PayData.payChannelId.clear();
					PayData.payProId.clear();
					PayData.paySummary.clear();
					PayData.payIntegral.clear();

					// Every selected row appends one entry to each PayData list, so index i refers
					// to the same row in all of them.
					for (int j = 0; j < car_lstImageItem.size(); j++) {
						if (car_lstImageItem.get(j).get("isSelect") == "1") {
							PayData.payImage.add((String) car_lstImageItem.get(j).get(
									"ProductImg"));
							PayData.payName.add((String) car_lstImageItem.get(j).get(
									"ProductName"));
							PayData.payNumber.add((String) car_lstImageItem.get(j).get(
									"Num"));
							PayData.payPrice.add((String) car_lstImageItem.get(j).get(
									"Moneys"));
							// Each cart row is passed on with an integral value of "0".
							PayData.payIntegral.add("0");
							PayData.payProId.add((String) car_lstImageItem.get(j).get(
									"ProductId"));
							PayData.paySummary.add((String) car_lstImageItem.get(j).get(
									"Remarks"));
							PayData.payChannelId.add((String) car_lstImageItem.get(j)
									.get("ChannelId"));
						}
					}

					Intent intent = new Intent(UserShoppingCar.this,
							PayActivity.class);
					startActivity(intent);

				} else {
					Toast.makeText(UserShoppingCar.this, "请选择商品",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 滚动监听
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			@Override
			public void onBottom() {
				// TotalCount holds a number only after a list response has brought one. Until then
				// it is "", and this handler does nothing.
				if (TotalCount.isEmpty()) {
					return;
				}
				// Number of pages is the row count divided by ten, rounded up: 23 rows give (23 -
				// 3) / 10 + 1 = 3 pages, and 20 rows give 2.
				int count = Integer.parseInt(TotalCount);
				int page2 = 0;
				if ((count % 10) > 0) {
					page2 = (count - (count % 10)) / 10 + 1;
				} else {
					page2 = (count - (count % 10)) / 10;
				}

				// When the last page has already been loaded, only the footer text changes and no
				// request is made.
				if (page == page2) {
					loadmore.setText("没有更多了...");
				} else {
					// 到底部执行代码
					page++;
					loadmore.setText("正在加载，请稍后...");

					// page is raised before the task starts because carListAsync reads the field
					// when it builds its request.
					carListAsync ca = new carListAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[0]);
				}
			}
		});
	}

	// 在这里获取数据
	@Override
	protected void onStart() {
		super.onStart();

		// Each time the screen becomes visible the list is emptied and page 1 is fetched again;
		// the rows arrive later in onPostExecute.
		startProgressDialog();
		page = 1;
		car_lstImageItem.clear();
		carListAsync ca = new carListAsync();
		ca.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);

		// The header selection and the total are reset so they match the freshly emptied list.
		choice_yes.setVisibility(View.INVISIBLE);
		choice_no.setVisibility(View.VISIBLE);
		allSelect = false;

		adapter.notifyDataSetChanged();
		arrayId.clear();
		arrayPrice.clear();

		for (int i = 0; i < car_lstImageItem.size(); i++) {
			if (car_lstImageItem.get(i).containsKey("isSelect")) {
				car_lstImageItem.get(i).remove("isSelect");
			}
			car_lstImageItem.get(i).put("isSelect", "0");
		}

		computePrice();
	}

	/**
	 * 计算金额
	 */
	public void computePrice() {
		// Each entry of arrayPrice is parsed as an int and added up, so the total is always a
		// whole number.
		allPriceNum = 0;
		if (!arrayPrice.isEmpty()) {
			for (int i = 0; i < arrayPrice.size(); i++) {
				int num = Integer.parseInt(arrayPrice.get(i));
				allPriceNum = allPriceNum + num;
			}

			// A non-empty selection shows the integer sum, such as "¥ 45", while an empty one
			// shows the fixed text "¥ 0.00".
			all_price.setText("¥ " + allPriceNum);
		} else {
			all_price.setText("¥ " + "0.00");
		}
	}

	// 开启遮罩提示
	private void startProgressDialog() {
		// The dialog is created only when none exists; stopProgressDialog sets the field back to
		// null, so the next call builds a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	// 关闭遮罩提示
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 购物车数据异步获取
	class carListAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String result = "";
			try {
				// The request JSON is put together by string concatenation; the PageSize of 10
				// matches the divisor used in onBottom.
				String parameter = "{\"UserId\":\"" + UserData.id;
				parameter += "\",\"PageIndex\":\"" + page;
				parameter += "\",\"PageSize\":\"10";
				parameter += "\",\"HbToken\":\"" + UserData.hbToken;
				parameter += "\"}";

				// The JSON is encrypted by Function.encrypt and the result is appended to the GET
				// URL as the value parameter.
				String encode_parameter = Function.encrypt(parameter);

				String url = getString(R.string.service_url)
						+ "api/ShopCart/MyShopCart?value=" + encode_parameter;

				// If any step throws, result stays "" and onPostExecute treats that as a failed
				// request.
				result = Function.HttpGetFun(url, UserShoppingCar.this);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return result;
		}

		// 这里的result就是上面doInBackground执行后的返回值
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loading dialog is closed before the response is checked, so failure paths do not
			// leave it open.
			stopProgressDialog();

			String Status = "";
			String Info = "";
			String Obj = "";

			// An empty result shows the shared failure toast and leaves the list as it is.
			if (result.isEmpty()) {
				Function.showToast(UserShoppingCar.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);

					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");

					// TotalCount is stored even when Status is not "1", as long as the field is
					// present.
					TotalCount = jsonObject.getString("TotalCount");

					// Ten rows or fewer fit on one page, so the footer shows that there is nothing
					// more to load.
					if (Integer.parseInt(TotalCount) <= 10) {
						loadmore.setText("没有更多了...");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Status and Obj stay "" if parsing failed, so this branch is skipped and the
				// toast shows whatever Info holds.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							car_map = new HashMap<String, Object>();
							car_map.put("ProductName",
									jsonObject.getString("ProductName"));
							car_map.put("ProductImg",
									jsonObject.getString("ProductImg"));
							car_map.put("ProductId",
									jsonObject.getString("ProductId"));
							car_map.put("Remarks",
									jsonObject.getString("Remarks"));
							car_map.put("Num", jsonObject.getString("Num"));
							car_map.put("Moneys", jsonObject.getString("Moneys"));
							car_map.put("ChannelId", jsonObject.getString("ChannelId"));
							car_map.put("Id", jsonObject.getString("Id"));
							// New rows start unselected, even when select-all is active in the
							// header.
							car_map.put("isSelect", "0");

							// Rows are appended, so later pages add to the rows already shown
							// instead of replacing them.
							car_lstImageItem.add(car_map);
						}

						adapter.notifyDataSetChanged();
						stopProgressDialog();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(UserShoppingCar.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// 删除异步获取
	class delAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String url = getString(R.string.service_url)
					+ "api/ShopCart/DelAllShopCart";
			String result = "";

			try {
				// Ids carries the comma-joined string that the delete click stored in the ids
				// field.
				String parameter = "{\"Ids\":\"" + ids;
				parameter += "\",\"HbToken\":\"" + UserData.hbToken;
				parameter += "\"}";

				String encode_parameter = Function.encrypt(parameter);

				// The encrypted value is wrapped in a JsonValue object and sent as the POST body.
				String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";

				result = Function.postBody(url, post, UserShoppingCar.this);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return result;
		}

		// 这里的result就是上面doInBackground执行后的返回值
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			String Status = "";
			String Info = "";

			// An empty result means the request threw or returned nothing; the dialog is closed
			// here because no reload follows.
			if (result.isEmpty()) {
				stopProgressDialog();
				Function.showToast(UserShoppingCar.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);

					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					// After a successful delete the list is emptied and reloaded from the first page,
					// so removed rows disappear, and the selection and total start again.
					page = 1;
					arrayId.clear();
					arrayPrice.clear();
					computePrice();
					choice_yes.setVisibility(View.INVISIBLE);
					choice_no.setVisibility(View.VISIBLE);
					allSelect = false;
					car_lstImageItem.clear();
					// The progress dialog stays open through this reload and is closed by
					// carListAsync.onPostExecute.
					carListAsync ca = new carListAsync();
					ca.executeOnExecutor(Executors.newCachedThreadPool(),
							new String[0]);
					
					Toast.makeText(UserShoppingCar.this, Info,
							Toast.LENGTH_SHORT).show();
				} else {
					// A failed delete keeps the current list and selection, so the user can try
					// again.
					stopProgressDialog();
					Toast.makeText(UserShoppingCar.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Adapter over car_lstImageItem; it reads and writes the activity's fields directly instead of
	 * keeping its own copy of the data.
	 */
	class listAdapter extends BaseAdapter {
		private Context context; // 这个Context就当前上下文就行
		private LayoutInflater inflater;

		public listAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); // 转换Android系统服务成布局填充器
		}

		@Override
		public int getCount() {
			// The row count follows the shared list, so notifyDataSetChanged is enough to show
			// added or removed rows.
			return car_lstImageItem.size();// 返回数组的长度
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		class ViewHolder {
			TextView shopping_car_name;
			TextView shopping_car_content;
			TextView shopping_car_price;
			TextView shopping_car_number;
			ImageView choice_yes;
			ImageView choice_no;
			ImageView shopping_car_img;
			RelativeLayout rl_shopping_car;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;

			// A new row view is inflated and its child views are stored in a ViewHolder tag only
			// when there is no recycled view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.shopping_car_item, null);

				holder.shopping_car_name = (TextView) convertView.findViewById(R.id.shopping_car_name);
				holder.shopping_car_content = (TextView) convertView.findViewById(R.id.shopping_car_content);
				holder.shopping_car_price = (TextView) convertView.findViewById(R.id.shopping_car_price);
				holder.shopping_car_number = (TextView) convertView.findViewById(R.id.shopping_car_number);
				holder.choice_yes = (ImageView) convertView.findViewById(R.id.choice_yes);
				holder.choice_no = (ImageView) convertView.findViewById(R.id.choice_no);
				holder.shopping_car_img = (ImageView) convertView.findViewById(R.id.shopping_car_img);
				holder.rl_shopping_car = (RelativeLayout) convertView.findViewById(R.id.rl_shopping_car);

				convertView.setTag(holder); // 为view设置标签
			} else {
				holder = (ViewHolder) convertView.getTag(); // 取出holder
			}

			// On every bind the row icons follow the row's own isSelect flag, which select-all
			// sets on every row too.
			if ("1".equals(car_lstImageItem.get(position).get("isSelect"))) {
				holder.choice_yes.setVisibility(View.VISIBLE);
				holder.choice_no.setVisibility(View.INVISIBLE);
			} else {
				holder.choice_yes.setVisibility(View.INVISIBLE);
				holder.choice_no.setVisibility(View.VISIBLE);
			}

			String ProductImg = (String) car_lstImageItem.get(position).get("ProductImg");
			String ProductName = (String) car_lstImageItem.get(position).get("ProductName");
			String Remarks = (String) car_lstImageItem.get(position).get("Remarks");
			String Moneys = (String) car_lstImageItem.get(position).get("Moneys");
			String Num = (String) car_lstImageItem.get(position).get("Num");
			String ChannelId = (String) car_lstImageItem.get(position).get("ChannelId");

			//根据channelid显示不同的图片
			if(ChannelId.equals(getString(R.string.channelId1))){
				String path = getString(R.string.service_aquarium_url) + ProductImg;
				Glide.with(getApplicationContext()).load(path).placeholder((int) (R.drawable.loadimage02)).error((int) (R.drawable.loadimage02)).into((ImageView) holder.shopping_car_img);	
			}else if(ChannelId.equals(getString(R.string.channelId3))){
				String path = getString(R.string.service_skatingrink_url) + ProductImg;
				Glide.with(getApplicationContext()).load(path).placeholder((int) (R.drawable.loadimage02)).error((int) (R.drawable.loadimage02)).into((ImageView) holder.shopping_car_img);
			}
			
			holder.shopping_car_name.setText(ProductName);
			holder.shopping_car_number.setText("X" + Num);
			holder.shopping_car_content.setText(Remarks);
			holder.shopping_car_price.setText("¥" + Moneys);

			// The click listener is set again on every bind, so it always captures this bind's
			// position and holder.
			holder.rl_shopping_car.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The row's tick icon decides the action: a hidden tick means the row is being
					// selected.
					if (holder.choice_yes.getVisibility() == View.INVISIBLE) {
						holder.choice_yes.setVisibility(View.VISIBLE);
						holder.choice_no.setVisibility(View.INVISIBLE);

						// Selecting adds the row's id and its Moneys times Num total, then
						// recalculates the header total.
						arrayId.add(car_lstImageItem.get(position).get("Id").toString());
						int m = Integer.parseInt((String) car_lstImageItem.get(position).get("Moneys"));
						int n = Integer.parseInt((String) car_lstImageItem.get(position).get("Num"));
						arrayPrice.add((m * n) + "");

						if (car_lstImageItem.get(position).containsKey("isSelect")) {
							car_lstImageItem.get(position).remove("isSelect");
						}
						car_lstImageItem.get(position).put("isSelect", "1");

						computePrice();

					} else if (holder.choice_no.getVisibility() == View.INVISIBLE) {
						holder.choice_yes.setVisibility(View.INVISIBLE);
						holder.choice_no.setVisibility(View.VISIBLE);

						// Deselecting removes the first entry equal to the id and the first entry
						// equal to the line total; since equal totals add the same amount, the sum
						// still comes out right.
						arrayId.remove(car_lstImageItem.get(position).get("Id").toString());
						int m = Integer.parseInt((String) car_lstImageItem.get(position).get("Moneys"));
						int n = Integer.parseInt((String) car_lstImageItem.get(position).get("Num"));
						arrayPrice.remove((m * n) + "");

						if (car_lstImageItem.get(position).containsKey("isSelect")) {
							car_lstImageItem.get(position).remove("isSelect");
						}
						car_lstImageItem.get(position).put("isSelect", "0");

						computePrice();
					}
					
				}
			});

			return convertView;
		}
	}
}
