/*
 * Loads an online ticket catalogue into four grids and sends a chosen ticket to the payment
 * screen. Every time the activity starts, it shows a progress dialog, cancels any running fetch,
 * empties the four lists and launches ticketAsync. That task downloads the ticket list, parses the
 * JSON, files each entry by its Type value "1" to "4" into one list, and then notifies the
 * adapters. Each ticketAdapter is bound to one list by its type string and draws rows with that
 * category's drawables. Its confirm button either asks the user to log in or copies the row into
 * PayData and an Intent for PointPayActivity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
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

public class BuyTicketOnline extends Activity {

	/**
	 * Scratch reference used while parsing; a fresh map is allocated for each JSON entry, so every
	 * list element is a distinct map.
	 */
	HashMap<String, Object> ticket_map;
	
	/**
	 * Backing lists, one per grid, indexed by grid position: a holds Type "1", y "2", e "3" and p
	 * "4"; onStart clears them and onPostExecute appends to them.
	 */
	ArrayList<HashMap<String, Object>> a_lstImageItem = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> y_lstImageItem = new ArrayList<HashMap<String, Object>>(); 
	ArrayList<HashMap<String, Object>> e_lstImageItem = new ArrayList<HashMap<String, Object>>(); 
	ArrayList<HashMap<String, Object>> p_lstImageItem = new ArrayList<HashMap<String, Object>>(); 
	
	MyGridView admission_gv,year_gv,experience_gv,packages_gv;
	RelativeLayout buy_ticket_back;
	ticketAdapter a_adapter,y_adapter,e_adapter,p_adapter;
	
	private CustomProgressDialog progressDialog = null;
	/**
	 * Current fetch, kept so onStart can cancel it before launching a new one.
	 */
	private ticketAsync ta = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.buy_ticket_online);
		
		admission_gv=(MyGridView)findViewById(R.id.admission_gv);
		year_gv=(MyGridView)findViewById(R.id.year_gv);
		experience_gv=(MyGridView)findViewById(R.id.experience_gv);
		packages_gv=(MyGridView)findViewById(R.id.packages_gv);
		buy_ticket_back=(RelativeLayout)findViewById(R.id.buy_ticket_back);

		a_adapter=new ticketAdapter(BuyTicketOnline.this,"admission");
		y_adapter=new ticketAdapter(BuyTicketOnline.this,"year");
		e_adapter=new ticketAdapter(BuyTicketOnline.this,"experience");
		p_adapter=new ticketAdapter(BuyTicketOnline.this,"packages");
		admission_gv.setAdapter(a_adapter);
		year_gv.setAdapter(y_adapter);
		experience_gv.setAdapter(e_adapter);
		packages_gv.setAdapter(p_adapter);
		
		buy_ticket_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
	}
	
	/**
	 * Runs on every return to the screen, so the catalogue is refetched each time; the lists must
	 * be cleared here because onPostExecute only appends, and skipping the clear would duplicate
	 * every ticket.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startProgressDialog();
		if (ta != null) {
			// A cancelled AsyncTask does not run onPostExecute, so an older fetch cannot append
			// into the lists just cleared below.
			ta.cancel(true);
		}
		a_lstImageItem.clear();
		y_lstImageItem.clear();
		e_lstImageItem.clear();
		p_lstImageItem.clear();
		a_adapter.notifyDataSetChanged();
		y_adapter.notifyDataSetChanged();
		e_adapter.notifyDataSetChanged();
		p_adapter.notifyDataSetChanged();
		ta = new ticketAsync();
		// Runs on a new cached thread pool rather than AsyncTask's default serial executor.
		ta.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	//显示Dialog
	private void startProgressDialog(){
        // Created lazily and reused; stopProgressDialog nulls it, so the next start builds a fresh
        // dialog.
        if (progressDialog == null){
        	progressDialog = CustomProgressDialog.createDialog(this);
        	progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
	}
	
	//关闭dialog
    private void stopProgressDialog(){
        if (progressDialog != null){
        	progressDialog.dismiss();
        	// Nulling makes any later call a no-op, which is why the second call in onPostExecute
        	// is harmless.
        	progressDialog = null;
        }
    }
	
    /**
     * Caches a row's subviews in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder{
		TextView ticket_type;
		TextView ticket_time;
		TextView ticket_old_price;
		TextView ticket_price;
		TextView ticket_point;
		TextView tv_content;
		Button ticket_confirm;
		RelativeLayout rl_ticket_content,title,content;
		ImageView img_content_open,img_content_close;
	}
    
	/**
	 * One adapter class serves all four grids; the type string picks the backing list in getCount,
	 * getView and the confirm handler.
	 */
	class ticketAdapter extends BaseAdapter{

		Context context;
		LayoutInflater inflater;
		private String type;
		
		public ticketAdapter(Context context,String type) {
			this.context = context;
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE; the inflater
			// comes from the enclosing activity, not from the context argument.
			inflater = (LayoutInflater) getSystemService("layout_inflater");
			this.type=type;
		}
		
		@Override
		public int getCount() {
			// A type string matching none of the four categories yields 0 rows, leaving that grid
			// empty.
			if (type.equals("admission")) {
				return a_lstImageItem.size();
			}else if (type.equals("year")) {
				return y_lstImageItem.size();
			}else if (type.equals("experience")) {
				return e_lstImageItem.size();
			}else if (type.equals("packages")) {
				return p_lstImageItem.size();
			}
			return 0;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			// Inflate only when no recycled row is offered; the holder stored in the tag is read
			// back on reuse.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.buy_ticket_item, null);
				
				vh.ticket_type=(TextView)convertView.findViewById(R.id.ticket_type);
				vh.ticket_time=(TextView)convertView.findViewById(R.id.ticket_time);
				vh.ticket_old_price=(TextView)convertView.findViewById(R.id.ticket_old_price);
				vh.ticket_price=(TextView)convertView.findViewById(R.id.ticket_price);
				vh.ticket_point=(TextView)convertView.findViewById(R.id.ticket_point);
				vh.tv_content=(TextView)convertView.findViewById(R.id.tv_content);
				vh.ticket_confirm=(Button)convertView.findViewById(R.id.ticket_confirm);
				vh.rl_ticket_content=(RelativeLayout)convertView.findViewById(R.id.rl_ticket_content);
				vh.title=(RelativeLayout)convertView.findViewById(R.id.title);
				vh.img_content_open=(ImageView)convertView.findViewById(R.id.img_content_open);
				vh.img_content_close=(ImageView)convertView.findViewById(R.id.img_content_close);
				vh.content=(RelativeLayout)convertView.findViewById(R.id.content);
				
				convertView.setTag(vh);
			}else {
				vh=(ViewHolder)convertView.getTag();
			}
			
			// Admission rows keep the backgrounds defined in buy_ticket_item; the other three
			// categories swap in their numbered drawables.
			if (type.equals("admission")) {
				vh.ticket_type.setText(a_lstImageItem.get(position).get("Name").toString());
				vh.ticket_time.setText(a_lstImageItem.get(position).get("LimitCondition").toString());
				// The old price gets a currency prefix and is struck through further down.
				vh.ticket_old_price.setText("原价￥"+a_lstImageItem.get(position).get("OldPrice").toString());
				vh.ticket_price.setText(a_lstImageItem.get(position).get("Price").toString());
				// Combines both point fields; for example Integral "500" and IntegralPrice "20"
				// render as "或500积分+20元".
				vh.ticket_point.setText("或"+a_lstImageItem.get(position).get("Integral").toString()+"积分+"
						+a_lstImageItem.get(position).get("IntegralPrice").toString()+"元");
				vh.tv_content.setText(a_lstImageItem.get(position).get("Description").toString());
				
			}else if (type.equals("year")) {
				vh.title.setBackgroundResource(R.drawable.ticketbg2);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow2_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow2);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt2);
				
				vh.ticket_type.setText(y_lstImageItem.get(position).get("Name").toString());
				vh.ticket_time.setText(y_lstImageItem.get(position).get("LimitCondition").toString());
				vh.ticket_old_price.setText("原价￥"+y_lstImageItem.get(position).get("OldPrice").toString());
				vh.ticket_price.setText(y_lstImageItem.get(position).get("Price").toString());
				vh.ticket_point.setText("或"+y_lstImageItem.get(position).get("Integral").toString()+"积分+"
						+y_lstImageItem.get(position).get("IntegralPrice").toString()+"元");
				vh.tv_content.setText(y_lstImageItem.get(position).get("Description").toString());
				
			}else if (type.equals("experience")) {
				vh.title.setBackgroundResource(R.drawable.ticketbg3);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow3_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow3);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt3);
				
				vh.ticket_type.setText(e_lstImageItem.get(position).get("Name").toString());
				vh.ticket_time.setText(e_lstImageItem.get(position).get("LimitCondition").toString());
				vh.ticket_old_price.setText("原价￥"+e_lstImageItem.get(position).get("OldPrice").toString());
				vh.ticket_price.setText(e_lstImageItem.get(position).get("Price").toString());
				vh.ticket_point.setText("或"+e_lstImageItem.get(position).get("Integral").toString()+"积分+"
						+e_lstImageItem.get(position).get("IntegralPrice").toString()+"元");
				vh.tv_content.setText(e_lstImageItem.get(position).get("Description").toString());
				
			}else if (type.equals("packages")) {
				vh.title.setBackgroundResource(R.drawable.ticketbg4);
				vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow4_down);
				vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow4);
				vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt4);
				
				vh.ticket_type.setText(p_lstImageItem.get(position).get("Name").toString());
				vh.ticket_time.setText(p_lstImageItem.get(position).get("LimitCondition").toString());
				vh.ticket_old_price.setText("原价￥"+p_lstImageItem.get(position).get("OldPrice").toString());
				vh.ticket_price.setText(p_lstImageItem.get(position).get("Price").toString());
				vh.ticket_point.setText("或"+p_lstImageItem.get(position).get("Integral").toString()+"积分+"
						+p_lstImageItem.get(position).get("IntegralPrice").toString()+"元");
				vh.tv_content.setText(p_lstImageItem.get(position).get("Description").toString());
				
			}
			// Set on every bind, so a recycled row's button always acts on the position currently
			// shown.
			vh.ticket_confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Login state is held as a string, so only the exact text "false" triggers the
					// login dialog.
					if (UserData.isLogin.equals("false")) {
						Function.toLoginDialog(BuyTicketOnline.this);
					}else {
						// list backing this adapter's grid
						ArrayList<HashMap<String, Object>> items = type.equals("admission") ? a_lstImageItem
								: type.equals("year") ? y_lstImageItem
								: type.equals("experience") ? e_lstImageItem : p_lstImageItem;
						
						// The selected ticket is stored in PayData's static fields and also sent
						// below as extras.
						PayData.Name=items.get(position).get("Name").toString();
						PayData.LimitCondition=items.get(position).get("LimitCondition").toString();
						PayData.Price=items.get(position).get("Price").toString();
						PayData.IntegralPrice=items.get(position).get("IntegralPrice").toString();
						PayData.Integral=items.get(position).get("Integral").toString();
						
						// Extra keys are the names PointPayActivity receives; channelId carries
						// the resource id of R.string.channelId1 as an int, not the string's text.
						Intent intent=new Intent(BuyTicketOnline.this, PointPayActivity.class);

						intent.putExtra("ticketId", "0");
						intent.putExtra("nameStr", items.get(position).get("Name").toString());
						intent.putExtra("limitConditionStr",items.get(position).get("LimitCondition").toString());
						intent.putExtra("integralStr", items.get(position).get("Integral").toString());
						intent.putExtra("integralPriceStr", items.get(position).get("IntegralPrice").toString());
						intent.putExtra("priceStr", items.get(position).get("Price").toString());
						intent.putExtra("channelId", R.string.channelId1);

						startActivity(intent);
					}
				}
			});
			
			// Strikes through the old price.
			vh.ticket_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
			// The description starts collapsed to one line; tapping the content area toggles it.
			vh.tv_content.setSingleLine(true);
			
			vh.content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A visible open arrow marks the collapsed state: tapping expands the text and
					// shows the close arrow, tapping again reverses it; INVISIBLE matches neither
					// branch, so nothing happens then.
					if (vh.img_content_open.getVisibility()==View.VISIBLE) {
						vh.img_content_open.setVisibility(View.GONE);
						vh.img_content_close.setVisibility(View.VISIBLE);
						vh.tv_content.setSingleLine(false);
					}else if(vh.img_content_open.getVisibility()==View.GONE){
						vh.img_content_open.setVisibility(View.VISIBLE);
						vh.img_content_close.setVisibility(View.GONE);
						vh.tv_content.setSingleLine(true);
					}
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * The download runs off the UI thread; parsing and all list and adapter updates happen in
	 * onPostExecute on the UI thread.
	 */
	class ticketAsync extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... arg0) {
			// Endpoint is the service_aquarium_url string resource plus the ticket list path.
			String url = getString(R.string.service_aquarium_url)+"/api/HbcTicket/GetTicketList";

			return Function.HttpGetFun(url, BuyTicketOnline.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			
			// Defaults stay empty if parsing fails, so Status is then not "1" and the else branch
			// shows a toast with an empty Info.
			String Status = "", Info = "", Obj = "";
			// An empty response is treated as a network failure and shown with
			// Function.showToast's message.
			if (result.isEmpty()) {
				Function.showToast(BuyTicketOnline.this);
			} else {
				try {
					// Expected envelope: Status, Info, and Obj holding the ticket array as a JSON
					// string.
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (Status.equals("1")) {
					JSONArray jsonArray1 = null;
					try {
						jsonArray1 = new JSONArray(Obj);
						for (int i = 0; i < jsonArray1.length(); i++) {
							JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

							// getString throws JSONException when any key is missing, which skips
							// the remaining entries and the notify calls below.
							ticket_map = new HashMap<String, Object>();
							ticket_map.put("Type", jsonObject1.getString("Type"));
							ticket_map.put("Name", jsonObject1.getString("Name"));
							ticket_map.put("LimitCondition", jsonObject1.getString("LimitCondition"));
							ticket_map.put("OldPrice", jsonObject1.getString("OldPrice"));
							ticket_map.put("Price", jsonObject1.getString("Price"));
							ticket_map.put("IntegralPrice", jsonObject1.getString("IntegralPrice"));
							ticket_map.put("Integral", jsonObject1.getString("Integral"));
							ticket_map.put("Description", jsonObject1.getString("Description"));
							
							String Type = (String) ticket_map.get("Type");

							// Type values outside "1" to "4" are dropped.
							if (Type.equals("1")) {
								a_lstImageItem.add(ticket_map);
							}else if (Type.equals("2")) {
								y_lstImageItem.add(ticket_map);
							}else if (Type.equals("3")) {
								e_lstImageItem.add(ticket_map);
							}else if (Type.equals("4")) {
								p_lstImageItem.add(ticket_map);
							}
						}
						
						// Notified once after the loop, so each grid redraws with its complete
						// list.
						a_adapter.notifyDataSetChanged();
						y_adapter.notifyDataSetChanged();
						e_adapter.notifyDataSetChanged();
						p_adapter.notifyDataSetChanged();
						
						// The dialog was already dismissed at the top of onPostExecute, so this
						// call finds it null and does nothing.
						stopProgressDialog();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any Status other than "1" shows the server's Info text; duration 0 equals
					// Toast.LENGTH_SHORT.
					Toast.makeText(BuyTicketOnline.this, Info, 0).show();
				}
			}
		}
	}
}
