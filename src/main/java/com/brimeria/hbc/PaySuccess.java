/*
 * Shows the details of a just-paid order. onCreate stores the order number from the launching
 * intent in OrderData.orderNumber and wires the views. Each onStart clears the product list, shows
 * a progress dialog and starts delListAsync. On a background thread, delListAsync sends the
 * encrypted order number and UserData.hbToken to the Orders/GetInfo endpoint. On the UI thread it
 * then fills the summary text views and appends one map per ordered product to
 * consum_lstImageItem. delConsumeAdapter draws each row straight from that shared list, so the
 * list is changed only in UI-thread callbacks, each followed by notifyDataSetChanged.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.UserData;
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

public class PaySuccess extends Activity{
	Button pay_order;
	MyGridView detailed_consum_list;
	delConsumeAdapter adapter;
	/**
	 * Holds the row map being built; each product gets a fresh HashMap, so rows already added to
	 * consum_lstImageItem are not overwritten.
	 */
	HashMap<String, Object> consum_map;
	TextView detailed_consum_price,order_code,exchange_code,trade_time,get_point,use_point,address;
	Button detailed_consum_buy;
	
	private CustomProgressDialog progressDialog = null;
	
	String TotalPrice = "";
	String OrderNo = "";
	String RedeemCode = "";
	String RedeemDate = "";
	String GetIntegral = "";
	String UseIntegral = "";
	String CreateTime = "";
	
	/**
	 * Grid rows, one map per ordered product, keyed by the JSON field names; filled by
	 * delListAsync.onPostExecute and read by delConsumeAdapter.
	 */
	ArrayList<HashMap<String, Object>> consum_lstImageItem = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this activity with the shared MyApplication instance.
		MyApplication.getInstance().addActivity(this);
		
		setContentView(R.layout.pay_success);
		// PayActivity and PointPayWay hand over the paid order's number in extra "intent".
		OrderData.orderNumber = getIntent().getStringExtra("intent");
		
		
		// Builds the bottom navigation bar from three icon, label and container triples; the
		// trailing 3 is passed to BottomPubClass and applied by doFunc().
		new BottomPubClass(PaySuccess.this,(ImageView)this.findViewById(R.id.bottom_img1),
				(ImageView)this.findViewById(R.id.bottom_img2),
				(ImageView)this.findViewById(R.id.bottom_img3),
				(TextView)this.findViewById(R.id.bottom_tv1),
				(TextView)this.findViewById(R.id.bottom_tv2),
				(TextView)this.findViewById(R.id.bottom_tv3),
				(RelativeLayout)this.findViewById(R.id.bottom_rl1),
				(RelativeLayout)this.findViewById(R.id.bottom_rl2),
				(RelativeLayout)this.findViewById(R.id.bottom_rl3),3).doFunc();
		
		pay_order = (Button)this.findViewById(R.id.pay_order);
		detailed_consum_list = (MyGridView)this.findViewById(R.id.detailed_consum_list);
		detailed_consum_price = (TextView)this.findViewById(R.id.detailed_consum_price);
		order_code = (TextView)this.findViewById(R.id.order_code);
		exchange_code = (TextView)this.findViewById(R.id.exchange_code);
		trade_time = (TextView)this.findViewById(R.id.trade_time);
		get_point = (TextView)this.findViewById(R.id.get_point);
		use_point = (TextView)this.findViewById(R.id.use_point);
		address = (TextView)this.findViewById(R.id.address);
		detailed_consum_buy = (Button)this.findViewById(R.id.detailed_consum_buy);
		
		// The adapter keeps no data of its own and counts consum_lstImageItem directly, so it can
		// be attached before the request finishes and shows no rows until then.
		adapter = new delConsumeAdapter(PaySuccess.this);
		detailed_consum_list.setAdapter(adapter);
		
		// Opens UserMyConsume without finishing this activity, so this screen stays on the back
		// stack.
		pay_order.setOnClickListener(new View.OnClickListener(){
			 @Override
			public void onClick(View v) {
				Intent intent = new Intent(PaySuccess.this,UserMyConsume.class);
				startActivity(intent);
			}
			 
		});
	}
	 
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground, not only the first, so the list is
		// emptied before the new request; without the clear, each restart would append a second
		// copy of every product row.
		startProgressDialog();
		consum_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		
		delListAsync da = new delListAsync();
		// Each call creates a new cached thread pool just for this one task, rather than using
		// AsyncTask's default executor.
		da.executeOnExecutor(Executors.newCachedThreadPool());
	}
	

	//开启进度条
	private void startProgressDialog(){
    	// Reuses an existing dialog; because stopProgressDialog nulls the field, the first call
    	// after a dismiss builds a fresh dialog with the loading message.
    	if (progressDialog == null){
    		progressDialog = CustomProgressDialog.createDialog(PaySuccess.this);
    		progressDialog.setMessage("努力加载中...");
    	}

    	progressDialog.show();
    }

	//关闭进度条
    private void stopProgressDialog(){
    	// Does nothing when no dialog exists; clearing the field afterwards is what lets
    	// startProgressDialog create a new one next time.
    	if (progressDialog != null){
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Every key, back included, reaches return false, and super.onKeyDown is never called.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            //这里重写返回键
        	event.getRepeatCount();
        }

        return false;

    }
    
    /**
     * 方法功能:异步处理，查询购买成功信息
     */
	class delListAsync extends AsyncTask<String, Integer, String>{
    	
		@Override
		protected String doInBackground(String... params) {
			// Any exception from encryption or the request is printed and leaves result as the
			// empty string, which onPostExecute treats as a failed request.
			String result = "";
			// Builds the JSON body by concatenation; for example, order 123 and token abc give
			// {"OrderNo":"123","HbToken":"abc"}.
			String parameter = "{\"OrderNo\":\"" + OrderData.orderNumber;
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\"}";
			String encode_parameter;
			try {
				encode_parameter = Function.encrypt(parameter);
				// The encrypted text is appended to the query string as the value parameter.
				String url = getString(R.string.service_url)+"/api/Orders/GetInfo?value="+encode_parameter;
				result = Function.HttpGetFun(url, PaySuccess.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	      	  
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed first, so the dialog closes on both the failure and the success paths.
			stopProgressDialog();
			String Status = "";
			String Info = "";
			String Obj = "";
			// An empty result means doInBackground failed, and this is reported through
			// Function.showToast.
			if(result.isEmpty()){
				Function.showToast(PaySuccess.this);
			}else{
				// If parsing fails partway, the fields not yet read keep their empty defaults; for
				// example, a missing Status leaves it "", so the else branch toasts Info.
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Status "1" marks success; any other value shows the server's Info text as a
				// toast.
				if(Status.equals("1")){
					try {
						JSONObject jsObject2 = new JSONObject(Obj);
						String TotalPrice = jsObject2.getString("TotalPrice").toString();
						String OrderNo = jsObject2.getString("OrderNo").toString();
						String RedeemCode = jsObject2.getString("RedeemCode").toString();
						String CreateTime = jsObject2.getString("CreateTime").toString();
						String GetIntegral = jsObject2.getString("GetIntegral").toString();
						String UseIntegral = jsObject2.getString("UseIntegral").toString();
						String Statu = jsObject2.getString("Status").toString();
						// The order's own Status "0" shows detailed_consum_buy, and any other
						// value hides it.
						if(Statu.equals("0")){
							detailed_consum_buy.setVisibility(View.VISIBLE);
						}else{
							detailed_consum_buy.setVisibility(View.GONE);
						}
						// The server string is shown unformatted, so TotalPrice 12.50 displays as
						// "¥ 12.50".
						detailed_consum_price.setText("¥ "+TotalPrice);
						order_code.setText(OrderNo);
						exchange_code.setText(RedeemCode);
						trade_time.setText(CreateTime);
						get_point.setText(GetIntegral);
						use_point.setText(UseIntegral);
						
						// The product list is read as a string and reparsed; a missing key throws
						// to the outer handler after the summary views are already filled.
						String ListHbcOrderProduct = jsObject2.getString("ListHbcOrderProduct").toString();
						
						try{
							JSONArray jsonArray = new JSONArray(ListHbcOrderProduct);
						
							// Every listed key is required for each product; a missing one throws
							// and leaves the loop, keeping the rows added so far but skipping the
							// notifyDataSetChanged below.
							for(int i=0;i<jsonArray.length();i++){
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								consum_map = new HashMap<String, Object>();
								consum_map.put("OrderId", jsonObject.getString("OrderId"));
								consum_map.put("ProName", jsonObject.getString("ProName"));
								consum_map.put("Summary", jsonObject.getString("Summary"));
								consum_map.put("ProId", jsonObject.getString("ProId"));
								consum_map.put("ProCover", jsonObject.getString("ProCover"));
								consum_map.put("Num", jsonObject.getString("Num"));
								consum_map.put("Price", jsonObject.getString("Price"));
								consum_map.put("Integral", jsonObject.getString("Integral"));
								consum_map.put("IntegralPrice", jsonObject.getString("IntegralPrice"));
								consum_map.put("ProType", jsonObject.getString("ProType"));
								consum_map.put("ExpandId", jsonObject.getString("ExpandId"));
								consum_lstImageItem.add(consum_map);
							}
							
							adapter.notifyDataSetChanged();
						}catch(JSONException e){
							e.printStackTrace();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(PaySuccess.this, Info, Toast.LENGTH_SHORT).show();
				}
			}

		}
    	
    }
	
	/**
	 * Rows are read by position straight from consum_lstImageItem; getItem and getItemId return
	 * fixed values.
	 */
	class delConsumeAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
		public delConsumeAdapter(Context ct) {
			context = ct;
			// The inflater comes from the activity's own getSystemService, not from ct.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return consum_lstImageItem.size();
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
			ViewHolder vh;
			// On first use the row layout is inflated and its child views are looked up and cached
			// in a ViewHolder tag; recycled rows reuse those lookups.
			if(convertView == null){
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.detailed_consum_item, null);
				vh.detailed_consum_name = (TextView)convertView.findViewById(R.id.detailed_consum_name);
				vh.detailed_consum_time = (TextView)convertView.findViewById(R.id.detailed_consum_time);
				vh.detailed_consum_num = (TextView)convertView.findViewById(R.id.detailed_consum_num);
				vh.detailed_consum_price = (TextView)convertView.findViewById(R.id.detailed_consum_price);
				vh.detailed_consum_img = (ImageView)convertView.findViewById(R.id.detailed_consum_img);
				
				convertView.setTag(vh);
			}
			else{
				vh = (ViewHolder)convertView.getTag();
			}
			// Each map must hold every key set in onPostExecute; calling toString on a missing key
			// would throw.
			String ProName = consum_lstImageItem.get(position).get("ProName").toString();
			String Summary = consum_lstImageItem.get(position).get("Summary").toString();
			String ProCover = consum_lstImageItem.get(position).get("ProCover").toString();
			String Num = consum_lstImageItem.get(position).get("Num").toString();
			String Price = consum_lstImageItem.get(position).get("Price").toString();
			String ProId = consum_lstImageItem.get(position).get("ProId").toString();
			String ExpandId = consum_lstImageItem.get(position).get("ExpandId").toString();
			String url = "";
			// ProId "0" takes the cover host from service_url; any other id asks
			// Function.getHostByChannel for the host based on ExpandId, and ProCover is appended
			// as is.
			if(ProId.equals("0")){
				url = getString(R.string.service_url);
			}else{
				url = Function.getHostByChannel(ExpandId, PaySuccess.this);
			}
			String path = url + ProCover;
			// Glide is bound to the application context, so these loads are not tied to this
			// activity's lifecycle; loadimage02 shows while loading and on error.
			Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02).into(vh.detailed_consum_img);
			vh.detailed_consum_name.setText(ProName);
			vh.detailed_consum_time.setText(Summary);
			// Quantity 2 displays as "x2", and the price string is prefixed with "¥ ".
			vh.detailed_consum_num.setText("x"+Num);
			vh.detailed_consum_price.setText("¥ "+Price);
			return convertView;
		}
		class ViewHolder {
			ImageView detailed_consum_img;
			TextView detailed_consum_name,detailed_consum_time,detailed_consum_num,detailed_consum_price;
		}
	}
}
