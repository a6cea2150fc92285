/*
 * Shows a list of ticket offers fetched from the flying-club server and lets a logged-in user
 * start buying one. Each time the activity becomes visible, onStart cancels any earlier
 * ticketAsync, empties ticket_lstImageItem and starts a new fetch behind a progress dialog. The
 * task's onPostExecute parses the JSON reply into one map per ticket, appends it to that shared
 * list and tells ticketAdapter to redraw. The adapter reads those maps by key to fill each row,
 * cycles row colours every seven rows, and on confirm either asks for login or copies the chosen
 * ticket into PayData and an Intent for PointPayActivity.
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

public class FlyingClubTicket2 extends Activity {

	ticketAdapter adapter;
	RelativeLayout buy_ticket_back;
	ListView ticket_gv;
	/**
	 * Shared between the background task (which fills it on the UI thread in onPostExecute) and
	 * the adapter (which reads it); each map holds the string values Name, OldPrice, Price,
	 * IntegralPrice, Integral, Description and Id.
	 */
	ArrayList<HashMap<String, Object>> ticket_lstImageItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Scratch reference reassigned to a fresh map for every parsed ticket, so each list entry is a
	 * distinct map.
	 */
	HashMap<String, Object> ticket_map;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Kept so a later onStart can cancel the previous fetch before starting another.
	 */
	private ticketAsync ta = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.flying_club_ticket2);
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
		// The dialog is shown before the list is cleared, so it covers the brief empty state until
		// onPostExecute dismisses it.
		super.onStart();
		startProgressDialog();
		// Cancelling with interrupt asks the old task to stop so its onPostExecute does not append
		// to the freshly cleared list.
		if (ta != null) {
			ta.cancel(true);
		}
		// Clearing and notifying before the new fetch avoids showing the same tickets twice after
		// the activity returns to the foreground.
		ticket_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		ta = new ticketAsync();
		// Each start uses a new cached pool instead of AsyncTask's default serial executor.
		ta.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Reuses the existing dialog if one is alive; otherwise creates one with the loading message.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	/**
	 * Nulling the field after dismiss makes the next startProgressDialog build a new dialog, and
	 * makes repeated calls harmless.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class ticketAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public ticketAdapter(Context context) {
			this.context = context;
			// Calls the enclosing activity's getSystemService, not the stored context's.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Row count follows the shared list directly, so callers must call
			// notifyDataSetChanged after changing it.
			return ticket_lstImageItem.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// 搭建界面，只加载一次
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.flyingclub_ticket_item,
						null);
				holder.ticket_old_price = (TextView) convertView
						.findViewById(R.id.ticket_old_price);
				holder.ticket_price = (TextView) convertView
						.findViewById(R.id.ticket_price);
				holder.ticket_point = (TextView) convertView
						.findViewById(R.id.ticket_point);
				holder.rink_ticket_min = (TextView) convertView
						.findViewById(R.id.rink_ticket_min);
				holder.content = (RelativeLayout) convertView
						.findViewById(R.id.content);
				holder.ticket_content = (RelativeLayout) convertView
						.findViewById(R.id.ticket_content);
				holder.title = (RelativeLayout) convertView
						.findViewById(R.id.title);
				holder.img_content_open = (ImageView) convertView
						.findViewById(R.id.img_content_open);
				holder.img_content_close = (ImageView) convertView
						.findViewById(R.id.img_content_close);
				holder.ticket_confirm = (Button) convertView
						.findViewById(R.id.ticket_confirm);
				holder.flyingclub_ticket_name = (TextView) convertView
						.findViewById(R.id.flyingclub_ticket_name);
				// The holder is stored on the recycled view so later binds skip the findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Picks one of seven colour themes from the 1-based row number modulo 7: position 0
			// gives remainder 1 and theme 1, position 5 gives 6 and theme 6, position 6 gives 0
			// and theme 7, and position 7 starts again at theme 1. Every remainder is covered, so
			// a recycled row always gets its new background, arrows and button.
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

			// Each bind starts the description collapsed to one line; the arrow click below
			// expands it.
			holder.rink_ticket_min.setSingleLine(true);

			// Setting the paint flags to strike-through draws the old price crossed out.
			holder.ticket_old_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);

			// Every row reads its map with get(key).toString(), so each of these keys must be
			// present or the bind throws.
			holder.ticket_old_price.setText("原价￥"
					+ ticket_lstImageItem.get(position).get("OldPrice")
							.toString());

			holder.flyingclub_ticket_name.setText(ticket_lstImageItem.get(
					position).get("Name").toString());

			holder.ticket_price.setText(ticket_lstImageItem.get(position)
					.get("Price").toString());

			// Builds the points alternative, e.g. Integral 100 and IntegralPrice 10 give
			// "或100积分+10元".
			holder.ticket_point.setText("或"
					+ ticket_lstImageItem.get(position).get("Integral")
							.toString()
					+ "积分+"
					+ ticket_lstImageItem.get(position).get("IntegralPrice")
							.toString() + "元");

			holder.rink_ticket_min.setText(ticket_lstImageItem.get(position)
					.get("Description").toString());

			// The expand or collapse state is held by which arrow image is visible: an open arrow
			// means collapsed, and clicking swaps the arrows and switches the description between
			// one line and several.
			holder.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 判断是否展开或关闭
					if (holder.img_content_open.getVisibility() == View.VISIBLE) {
						// 打开变关闭
						holder.img_content_open
								.setVisibility(View.GONE);

						holder.img_content_close
								.setVisibility(View.VISIBLE);

						holder.rink_ticket_min.setSingleLine(false);
					} else if (holder.img_content_open
							.getVisibility() == View.GONE) {
						// 关闭变打开
						holder.img_content_open
								.setVisibility(View.VISIBLE);

						holder.img_content_close
								.setVisibility(View.GONE);
						holder.rink_ticket_min.setSingleLine(true);
					}
				}
			});

			holder.ticket_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Login is judged by the string value of UserData.isLogin, not a boolean.
					if (UserData.isLogin.equals("false")) {
						// 检测是否登陆
						Function.toLoginDialog(FlyingClubTicket2.this);
					} else {

						// The chosen ticket is written to the static PayData fields and also sent
						// as Intent extras, so the payment screen can read it either way.
						PayData.Name = ticket_lstImageItem.get(position).get(
								"Name").toString();

						PayData.LimitCondition = ticket_lstImageItem.get(
								position).get("Description").toString();

						PayData.Price = ticket_lstImageItem.get(position)
								.get("Price").toString();

						PayData.IntegralPrice = ticket_lstImageItem.get(
								position).get("IntegralPrice").toString();

						PayData.Integral = ticket_lstImageItem.get(position)
								.get("Integral").toString();

						Intent intent = new Intent(FlyingClubTicket2.this,PointPayActivity.class);
						// The ticket id is always sent as "0" here; the map's Id value is not
						// used.
						intent.putExtra("ticketId", "0");
						intent.putExtra("nameStr", ticket_lstImageItem.get(position).get("Name").toString());
						intent.putExtra("limitConditionStr", ticket_lstImageItem.get(position).get("Description").toString());
						intent.putExtra("integralStr", ticket_lstImageItem.get(position).get("Integral").toString());
						intent.putExtra("integralPriceStr", ticket_lstImageItem.get(position).get("IntegralPrice").toString());
						intent.putExtra("priceStr", ticket_lstImageItem.get(position).get("Price").toString());
						// Passes the integer resource id of R.string.channelId4, not the string it
						// names.
						intent.putExtra("channelId", R.string.channelId4);
						startActivity(intent);
					}

				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView ticket_point;
			TextView rink_ticket_min;
			TextView ticket_old_price;
			TextView ticket_price;
			TextView flyingclub_ticket_name;
			RelativeLayout content;
			RelativeLayout ticket_content;
			RelativeLayout title;
			ImageView img_content_open;
			ImageView img_content_close;
			Button ticket_confirm;
		}

	}

	/**
	 * Runs the ticket-list GET off the UI thread and applies the result on the UI thread.
	 */
	class ticketAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String serverUrl01 = getString(R.string.service_flyingclub_url);
			// The endpoint path is appended to the configured base URL with no separator added.
			String parameter = serverUrl01 + "api/HbcTicket/GetTicketList";

			String result = Function.HttpGetFun(parameter,
					FlyingClubTicket2.this);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();

			// These start empty so a failed parse leaves Status unequal to "1" and falls through
			// to the Info toast.
			String Status = "";
			String Info = "";
			String Obj = "";

			// An empty result is shown as a generic failure toast.
			if (result.isEmpty()) {
				Function.showToast(FlyingClubTicket2.this);
			} else {
				try {
					// The reply is expected to carry Status, Info and Obj, with Obj holding the
					// ticket array as a string.
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						// Each array item becomes one map appended to the shared list; an item
						// lacking any key throws and ends the loop, skipping the refresh below.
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

						stopProgressDialog();
						// Redraws the list once after all parsed tickets have been added.
						adapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// For a non-success status the server's Info text is shown to the user.
					Toast.makeText(FlyingClubTicket2.this, Info,
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

}
