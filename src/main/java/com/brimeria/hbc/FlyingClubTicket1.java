/*
 * Lists helicopter reservation tickets fetched from the flying-club service and lets a logged-in
 * user start paying for one. onStart cancels any earlier ticketAsync, clears ticket_lstImageItem
 * and starts a new task; its onPostExecute fills that list and refreshes ticketAdapter. Each row
 * is styled by its position in a seven-colour cycle, and its description toggles between one line
 * and full text. Its buy button copies the row's fields into the static PayData and into intent
 * extras for PointPayActivity. The progress dialog is shown in onStart and dismissed when a
 * response is handled.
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

public class FlyingClubTicket1 extends Activity {
	
	ListView ticket_gv;
	RelativeLayout buy_ticket_back;

	ticketAdapter adapter;
	HashMap<String, Object> ticket_map;
	/**
	 * Rows stored as string-valued maps keyed by the JSON field names; getView and the buy click
	 * read them with the same keys.
	 */
	ArrayList<HashMap<String, Object>> ticket_lstImageItem = new ArrayList<HashMap<String, Object>>();
	private CustomProgressDialog progressDialog = null;
	/**
	 * Handle to the running load, so onStart can cancel it before starting another.
	 */
	private ticketAsync ta = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.flying_club_ticket1);
		
		ticket_gv = (ListView) findViewById(R.id.ticket_gv);
		buy_ticket_back = (RelativeLayout) findViewById(R.id.buy_ticket_back);
		
		adapter = new ticketAdapter(FlyingClubTicket1.this);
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
		
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a stale earlier load
		// cannot append rows after the clear below.
		if (ta != null) {
			ta.cancel(true);
		}
		ticket_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		ta = new ticketAsync();
		ta.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	class ticketAdapter extends BaseAdapter {
		@SuppressWarnings("unused")
		private Context context;
		private LayoutInflater inflater;
		
		class ViewHolder {
			TextView ticket_old_price;
			TextView ticket_price;
			TextView ticket_point;
			
			TextView rink_ticket_min;
			
			RelativeLayout content;
			RelativeLayout ticket_content;
			
			RelativeLayout title;
			
			ImageView img_content_open;
			ImageView img_content_close;
			
			Button ticket_confirm;
			TextView flyingclub_ticket_name;
		}
		
		public ticketAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled through a ViewHolder kept in the view's tag, so every field below
			// is rebound on each call.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.flyingclub_ticket_item, null);
				
				vh.ticket_old_price = (TextView) convertView.findViewById(R.id.ticket_old_price);
				vh.ticket_price = (TextView) convertView.findViewById(R.id.ticket_price);
				vh.ticket_point = (TextView) convertView.findViewById(R.id.ticket_point);
				vh.rink_ticket_min = (TextView) convertView.findViewById(R.id.rink_ticket_min);
				vh.content = (RelativeLayout) convertView.findViewById(R.id.content);
				vh.ticket_content = (RelativeLayout) convertView.findViewById(R.id.ticket_content);
				
				vh.title = (RelativeLayout) convertView.findViewById(R.id.title);
				
				vh.img_content_open = (ImageView) convertView.findViewById(R.id.img_content_open);
				vh.img_content_close = (ImageView) convertView.findViewById(R.id.img_content_close);
				vh.ticket_confirm = (Button) convertView.findViewById(R.id.ticket_confirm);
				vh.flyingclub_ticket_name = (TextView) convertView.findViewById(R.id.flyingclub_ticket_name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
			
			// Cycle through seven colour styles by row position
			if (((position+1) % 7) == 0) {
				vh.title.setBackgroundResource(R.drawable.ticketbg7);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow7_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow7);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt7);
			} else if (((position+1) % 7) == 1) {
				vh.title.setBackgroundResource(R.drawable.ticketbg1);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow1_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow1);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt1);
			}
			
			// Remainders 2 to 6 are tested by separate ifs; together with the chain above, every
			// remainder 0 to 6 is covered. Example: position 0 gives 1 and style 1, position 5
			// gives 6 and style 6, position 6 gives 0 and style 7, and position 7 wraps back to
			// style 1. As a result, a recycled row always gets all four backgrounds reset.
			if (((position+1) % 7) == 2) {
				vh.title.setBackgroundResource(R.drawable.ticketbg2);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow2_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow2);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt2);
			}
			
			if (((position+1) % 7) == 3) {
				vh.title.setBackgroundResource(R.drawable.ticketbg3);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow3_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow3);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt3);
			}
			
			if (((position+1) % 7) == 4) {
				vh.title.setBackgroundResource(R.drawable.ticketbg4);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow4_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow4);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt4);
			}
			
			if (((position+1) % 7) == 5) {
				vh.title.setBackgroundResource(R.drawable.ticketbg5);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow5_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow5);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt5);
			}
			
			if (((position+1) % 7) == 6) {
				vh.title.setBackgroundResource(R.drawable.ticketbg6);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow6_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow6);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt6);
			}
			
			// Set on every bind, so a recycled row that was expanded shows its description on one
			// line again.
			vh.rink_ticket_min.setSingleLine(true);
			// setFlags replaces the paint flags with strike-through, so the original price is
			// drawn crossed out.
			vh.ticket_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
			vh.ticket_old_price.setText("原价￥" + ticket_lstImageItem.get(position).get("OldPrice").toString());
			vh.flyingclub_ticket_name.setText(ticket_lstImageItem.get(position).get("Name").toString());
			vh.ticket_price.setText(ticket_lstImageItem.get(position).get("Price").toString());
			// Shows the alternative price as points plus cash; for example, Integral 500 and
			// IntegralPrice 20 read as "or 500 points plus 20 yuan".
			vh.ticket_point.setText("或" + ticket_lstImageItem.get(position).get("Integral").toString() + 
					"积分+" + ticket_lstImageItem.get(position).get("IntegralPrice").toString() + "元");
			vh.rink_ticket_min.setText(ticket_lstImageItem.get(position).get("Description").toString());
			
			// A final copy of the holder lets the listener reach this row's views. A new listener
			// is set on each bind, so a recycled row acts on its current content.
			final ViewHolder holder = vh;
			vh.content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Visibility 0 is View.VISIBLE and 8 is View.GONE. While the down arrow shows,
					// a click hides it, shows the other arrow and lets the description wrap; the
					// next click reverses all three.
					if (holder.img_content_open.getVisibility() == 0) {
						holder.img_content_open.setVisibility(View.GONE);
						holder.img_content_close.setVisibility(View.VISIBLE);
						holder.rink_ticket_min.setSingleLine(false);
					} else if (holder.img_content_open.getVisibility() == 8) {
						holder.img_content_open.setVisibility(View.VISIBLE);
						holder.img_content_close.setVisibility(View.GONE);
						holder.rink_ticket_min.setSingleLine(true);
					}
				}
			});
			
			// The listener captures the final position, so it buys the row that this view was last
			// bound to.
			vh.ticket_confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Login state is a string flag. When it reads "false", the login dialog opens
					// and nothing is stored or started.
					if (UserData.isLogin.equals("false")) {
						Function.toLoginDialog(FlyingClubTicket1.this);
					} else {
						// The ticket's fields are handed over twice: through the static PayData
						// fields and as intent extras below.
						PayData.Name = ticket_lstImageItem.get(position).get("Name").toString();
						PayData.LimitCondition = ticket_lstImageItem.get(position).get("Description").toString();
						PayData.Price = ticket_lstImageItem.get(position).get("Price").toString();
						PayData.IntegralPrice = ticket_lstImageItem.get(position).get("IntegralPrice").toString();
						PayData.Integral = ticket_lstImageItem.get(position).get("Integral").toString();
						
						Intent intent = new Intent(FlyingClubTicket1.this, PointPayActivity.class);
						// ticketId is the literal "0" here, and channelId carries the int resource
						// id R.string.channelId4.
						intent.putExtra("ticketId", "0");
						intent.putExtra("nameStr", ticket_lstImageItem.get(position).get("Name").toString());
						intent.putExtra("limitConditionStr", ticket_lstImageItem.get(position).get("Description").toString());
						intent.putExtra("integralStr", ticket_lstImageItem.get(position).get("Integral").toString());
						intent.putExtra("integralPriceStr", ticket_lstImageItem.get(position).get("IntegralPrice").toString());
						intent.putExtra("priceStr", ticket_lstImageItem.get(position).get("Price").toString());
						intent.putExtra("channelId", R.string.channelId4);
						startActivity(intent);
					}
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Loads the ticket list.
	 */
	class ticketAsync extends AsyncTask<String, Integer, String> {
		/**
		 * Fetches the whole list in one unpaged GET and passes the response text straight to
		 * onPostExecute.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			String flag = "";
			
			String httpUrl = getString(R.string.service_flyingclub_url)+"api/HbcReserveHelicopters/GetHelicoptersList";
			flag = Function.HttpGetFun(httpUrl, FlyingClubTicket1.this);
			
			return flag;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			String Status = "";
			String Info = "";
			String Obj = "";

			// An empty response dismisses the dialog and shows Function's generic toast without
			// touching the list.
			if (result.isEmpty()) {
				stopProgressDialog();
				Function.showToast(FlyingClubTicket1.this);
				return;
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Status "1" means success. If the envelope did not parse, Status stays empty, and
				// the else branch toasts Info, which is also empty then.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(Obj);
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonObject = jsonArray.getJSONObject(j);
							
							ticket_map = new HashMap<String, Object>();
							
							ticket_map.put("Name", jsonObject.getString("Name"));
							ticket_map.put("OldPrice", jsonObject.getString("OldPrice"));
							ticket_map.put("Price", jsonObject.getString("Price"));
							ticket_map.put("IntegralPrice", jsonObject.getString("IntegralPrice"));
							ticket_map.put("Integral", jsonObject.getString("Integral"));
							ticket_map.put("Description", jsonObject.getString("Description"));
							ticket_map.put("Id", jsonObject.getString("Id"));
							
							// Rows are appended in server order after onStart's clear; Id is
							// stored alongside the displayed fields.
							ticket_lstImageItem.add(ticket_map);
						}
						// The dialog is dismissed only after the whole array has parsed, then the
						// list is refreshed.
						stopProgressDialog();
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					stopProgressDialog();
					Toast.makeText(FlyingClubTicket1.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Reuses the dialog if one exists; otherwise it creates one with the loading message before
	 * showing it.
	 */
	private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(FlyingClubTicket1.this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }

    /**
     * Nulling the field after dismiss makes the next startProgressDialog create a new dialog.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
