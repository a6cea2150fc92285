/*
 * Loads the fastercar service's ticket list in one request and shows it in a ListView whose colour
 * theme cycles every seven rows. onStart cancels any running fetch, clears ticket_lstImageItem and
 * starts ticketAsync; its onPostExecute fills the list that ticketAdapter reads. Each row's
 * confirm button either shows the login dialog or copies the ticket's fields into the static
 * PayData and into intent extras, then opens PointPayActivity. Tapping a row's content area
 * switches its description between one line and full text.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.PayData;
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

/**
 * 汽车频道-购票卡券
 * 
 * @使用API：GetTicketList
 * @关联Activity：PointPayActivity积分支付
 * 
 */
public class FasterCarTicket extends Activity {
	RelativeLayout buy_ticket_back;
	ListView ticket_gv;
	/**
	 * Scratch reference to the row map being built in onPostExecute.
	 */
	HashMap<String, Object> ticket_map;
	/**
	 * Backing list for the adapter; keys are Name, OldPrice, Price, IntegralPrice, Integral,
	 * Description and Id, all strings.
	 */
	ArrayList<HashMap<String, Object>> ticket_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ticketAdapter adapter;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Last started fetch, kept so that onStart can cancel it.
	 */
	private ticketAsync ta = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.fastercar_ticket);
		ticket_gv = (ListView) findViewById(R.id.ticket_gv);
		buy_ticket_back = (RelativeLayout) findViewById(R.id.buy_ticket_back);
		adapter = new ticketAdapter(this);
		ticket_gv.setAdapter(adapter);

		buy_ticket_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		startProgressDialog();
		// With cancel, AsyncTask calls onCancelled instead of onPostExecute, so an older fetch
		// cannot append rows to the list cleared below.
		if (ta != null) {
			ta.cancel(true);
		}
		ticket_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		ta = new ticketAsync();
		// The empty argument array is fine because doInBackground ignores its parameters.
		ta.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
	}

	// 開始載入動畫
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}

		progressDialog.show();
	}

	// 停止載入動畫
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 卡券列表
	class ticketAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = getString(R.string.service_fastercar_url)
					+ "/api/HbcTicket/GetTicketList";
			// No paging parameters are sent: the whole list comes back in one response.
			String result = Function.HttpGetFun(url, FasterCarTicket.this);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed whatever the outcome, before the empty, error and success
			// cases split.
			stopProgressDialog();
			// 以下是JSON解析列表部分
			String Status = "";
			String Info = "";
			String Obj = "";
			// An empty result gets the generic toast from Function.showToast.
			if (result.isEmpty()) {
				Function.showToast(FasterCarTicket.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A parse failure above leaves Status empty, so the else branch toasts Info; on
				// success, rows are added to the list that onStart cleared.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							ticket_map = new HashMap<String, Object>();
							ticket_map.put("Name",
									jsonObject.getString("Name"));
							ticket_map.put("OldPrice",
									jsonObject.getString("OldPrice"));
							ticket_map.put("Price",
									jsonObject.getString("Price"));
							ticket_map.put("IntegralPrice",
									jsonObject.getString("IntegralPrice"));
							ticket_map.put("Integral",
									jsonObject.getString("Integral"));
							ticket_map.put("Description",
									jsonObject.getString("Description"));
							ticket_map.put("Id", jsonObject.getString("Id"));
							ticket_lstImageItem.add(ticket_map);
						}
						// This second call does nothing, because the earlier call already set
						// progressDialog to null.
						stopProgressDialog();
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FasterCarTicket.this, Info,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// 卡券adapter
	class ticketAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater = null;

		public ticketAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return ticket_lstImageItem.size();
		}

		@Override
		public Object getItem(int arg0) {
			// getItem and getItemId are unused placeholders; row handlers index
			// ticket_lstImageItem directly.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflated rows keep their ViewHolder in the tag, so the views are looked up only once
			// per recycled view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.buy_ticket_item, null);
				holder.ticket_type = (TextView) convertView
						.findViewById(R.id.ticket_type);
				holder.ticket_time = (TextView) convertView
						.findViewById(R.id.ticket_time);
				holder.ticket_old_price = (TextView) convertView
						.findViewById(R.id.ticket_old_price);
				holder.ticket_price = (TextView) convertView
						.findViewById(R.id.ticket_price);
				holder.ticket_point = (TextView) convertView
						.findViewById(R.id.ticket_point);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.ticket_confirm = (Button) convertView
						.findViewById(R.id.ticket_confirm);
				holder.rl_ticket_content = (RelativeLayout) convertView
						.findViewById(R.id.rl_ticket_content);
				holder.title = (RelativeLayout) convertView
						.findViewById(R.id.title);
				holder.img_content_open = (ImageView) convertView
						.findViewById(R.id.img_content_open);
				holder.img_content_close = (ImageView) convertView
						.findViewById(R.id.img_content_close);
				holder.content = (RelativeLayout) convertView
						.findViewById(R.id.content);
				holder.content_name = (TextView) convertView
						.findViewById(R.id.content_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 每个item换背景
			if ((position + 1) % 7 == 0) {
				holder.title.setBackgroundResource(R.drawable.ticketbg7);
				holder.img_content_open
						.setBackgroundResource(R.drawable.ticket_arrow7_down);
				holder.img_content_close
						.setBackgroundResource(R.drawable.ticket_arrow7);
				holder.ticket_confirm
						.setBackgroundResource(R.drawable.ticket_bt7);
			} else if ((position + 1) % 7 == 1) {
				holder.title.setBackgroundResource(R.drawable.ticketbg1);
				holder.img_content_open
						.setBackgroundResource(R.drawable.ticket_arrow1_down);
				holder.img_content_close
						.setBackgroundResource(R.drawable.ticket_arrow1);
				holder.ticket_confirm
						.setBackgroundResource(R.drawable.ticket_bt1);
			}
			if ((position + 1) % 7 == 2) {
				holder.title.setBackgroundResource(R.drawable.ticketbg2);
				holder.img_content_open
						.setBackgroundResource(R.drawable.ticket_arrow2_down);
				holder.img_content_close
						.setBackgroundResource(R.drawable.ticket_arrow2);
				holder.ticket_confirm
						.setBackgroundResource(R.drawable.ticket_bt2);
			}
			if ((position + 1) % 7 == 3) {
				holder.title.setBackgroundResource(R.drawable.ticketbg3);
				holder.img_content_open
						.setBackgroundResource(R.drawable.ticket_arrow3_down);
				holder.img_content_close
						.setBackgroundResource(R.drawable.ticket_arrow3);
				holder.ticket_confirm
						.setBackgroundResource(R.drawable.ticket_bt3);
			}
			if ((position + 1) % 7 == 4) {
				holder.title.setBackgroundResource(R.drawable.ticketbg4);
				holder.img_content_open
						.setBackgroundResource(R.drawable.ticket_arrow4_down);
				holder.img_content_close
						.setBackgroundResource(R.drawable.ticket_arrow4);
				holder.ticket_confirm
						.setBackgroundResource(R.drawable.ticket_bt4);
			}
			if ((position + 1) % 7 == 5) {
				holder.title.setBackgroundResource(R.drawable.ticketbg5);
				holder.img_content_open
						.setBackgroundResource(R.drawable.ticket_arrow5_down);
				holder.img_content_close
						.setBackgroundResource(R.drawable.ticket_arrow5);
				holder.ticket_confirm
						.setBackgroundResource(R.drawable.ticket_bt5);
			}
			if ((position + 1) % 7 == 6) {
				holder.title.setBackgroundResource(R.drawable.ticketbg6);
				holder.img_content_open
						.setBackgroundResource(R.drawable.ticket_arrow6_down);
				holder.img_content_close
						.setBackgroundResource(R.drawable.ticket_arrow6);
				holder.ticket_confirm
						.setBackgroundResource(R.drawable.ticket_bt6);
			}
			// Strikes through the original price; it is set on every bind because the view may be
			// recycled.
			holder.ticket_old_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			// Each bind starts the description collapsed to one line.
			holder.tv_content.setSingleLine(true);
			holder.ticket_type.setText(ticket_lstImageItem.get(position)
					.get("Name").toString());
			holder.ticket_old_price.setText("原价￥"
					+ ticket_lstImageItem.get(position).get("OldPrice")
							.toString());
			holder.ticket_price.setText(ticket_lstImageItem.get(position)
					.get("Price").toString());
			// For example, Integral 200 and IntegralPrice 5 render as 或200积分+5元.
			holder.ticket_point.setText("或"
					+ ticket_lstImageItem.get(position).get("Integral")
							.toString()
					+ "积分+"
					+ ticket_lstImageItem.get(position).get("IntegralPrice")
							.toString() + "元");
			holder.tv_content.setText(ticket_lstImageItem.get(position)
					.get("Description").toString());
			// A new listener is made on each bind and captures the final position, so it always
			// acts on the row now shown.
			holder.ticket_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Login state is a string flag; only the exact value "false" sends the user to
					// the login dialog.
					if (UserData.isLogin.equals("false")) {
						Function.toLoginDialog(FasterCarTicket.this);
					} else {
						// The same ticket fields go both into the static PayData and into the
						// intent extras below; ticketId is always "0", not the row's Id.
						PayData.Name = ticket_lstImageItem.get(position)
								.get("Name").toString();
						PayData.LimitCondition = ticket_lstImageItem.get(
								position).get("Description").toString();
						PayData.Price = ticket_lstImageItem.get(position)
								.get("Price").toString();
						PayData.IntegralPrice = ticket_lstImageItem
								.get(position).get("IntegralPrice").toString();
						PayData.Integral = ticket_lstImageItem.get(position)
								.get("Integral").toString();
						Intent i = new Intent(FasterCarTicket.this,
								PointPayActivity.class);
						i.putExtra("ticketId", "0");
						i.putExtra("nameStr",
								ticket_lstImageItem.get(position).get("Name")
										.toString());
						// 列表数据中限制条件存放在Description里
						i.putExtra("limitConditionStr",
								ticket_lstImageItem.get(position)
										.get("Description").toString());
						i.putExtra("integralStr",
								ticket_lstImageItem.get(position)
										.get("Integral").toString());
						i.putExtra("integralPriceStr",
								ticket_lstImageItem.get(position)
										.get("IntegralPrice").toString());
						i.putExtra("priceStr",
								ticket_lstImageItem.get(position).get("Price")
										.toString());

						// The extra holds the int resource id R.string.channelId7, not the string
						// it names.
						i.putExtra("channelId", R.string.channelId7);
						startActivity(i);
					}
				}
			});
			// The holder is copied to a final local so the anonymous listener can capture it.
			final ViewHolder holderA = holder;
			holder.content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An open arrow that is visible means the row is collapsed: tapping hides it,
					// shows the close arrow and lets the description wrap, and tapping again
					// reverses this. An INVISIBLE arrow matches neither branch, so the tap changes
					// nothing.
					if (holderA.img_content_open.getVisibility() == View.VISIBLE) {
						holderA.img_content_open.setVisibility(View.GONE);
						holderA.img_content_close.setVisibility(View.VISIBLE);
						holderA.tv_content.setSingleLine(false);
					} else if (holderA.img_content_open.getVisibility() == View.GONE) {
						holderA.img_content_open.setVisibility(View.VISIBLE);
						holderA.img_content_close.setVisibility(View.GONE);
						holderA.tv_content.setSingleLine(true);
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView ticket_type;
			TextView ticket_time;
			TextView ticket_old_price;
			TextView ticket_price;
			TextView ticket_point;
			TextView content_name;
			TextView tv_content;
			Button ticket_confirm;
			RelativeLayout rl_ticket_content;
			RelativeLayout title;
			ImageView img_content_open;
			ImageView img_content_close;
			RelativeLayout content;
		}
	}

}
