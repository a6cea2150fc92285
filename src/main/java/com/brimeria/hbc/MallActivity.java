/*
 * Shows a points-mall screen with the user's point balance and two three-column grids: tickets,
 * fetched in one request, and gifts, fetched ten per page. onStart clears both lists and starts
 * one background task per grid. Each task's onPostExecute parses the JSON reply into maps of
 * string fields, appends them to the list its adapter reads, and refreshes that grid. Reaching the
 * bottom of the scroll view raises the shared page counter and fetches the next gift page, using
 * the TotalCount stored from the last gift reply. Tapping an item writes its id and cover path
 * into MallData and PayData and opens DetailedMall.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.MallData;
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

public class MallActivity extends Activity {
	RelativeLayout mall_back;
	MyGridView ticket_gv,gift_gv;
	TextView mall_my_point;
	listAdapter ticketAdapter,giftAdapter;
	/**
	 * Per-item holders, reassigned to a fresh map for every item parsed.
	 */
	HashMap<String,Object> ticket_map,gift_map;
	/**
	 * Total number of gifts as the server reports it, kept as text; it stays empty until a gift
	 * reply parses, and onBottom does nothing while it is empty.
	 */
	String TotalCount="";
	/**
	 * 1-based gift page index sent with each gift request; onStart resets it to 1 and onBottom
	 * raises it.
	 */
	int page=1;
	PullableScrollView scrollview;
	TextView loadmore;
	/**
	 * Backing lists read directly by listAdapter; each entry maps CoverPath, Name, Id, Integral
	 * and IntegralPrice to strings, and entries are added only in onPostExecute on the UI thread.
	 */
	ArrayList<HashMap<String,Object>> ticket_lstImageItem=new ArrayList<HashMap<String,Object>>();
	ArrayList<HashMap<String,Object>> gift_lstImageItem=new ArrayList<HashMap<String,Object>>();
	private CustomProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.mall_activity);
		new BottomPubClass(this, (ImageView)findViewById(R.id.bottom_img1),(ImageView)findViewById(R.id.bottom_img2),
				(ImageView)findViewById(R.id.bottom_img3), (TextView)findViewById(R.id.bottom_tv1),(TextView)findViewById(R.id.bottom_tv2),
				(TextView)findViewById(R.id.bottom_tv3), (RelativeLayout)findViewById(R.id.bottom_rl1),(RelativeLayout)findViewById(R.id.bottom_rl2),
				(RelativeLayout)findViewById(R.id.bottom_rl3),2).doFunc();
		
		mall_my_point=(TextView)findViewById(R.id.mall_my_point);
		//获得控件ID
		mall_back=(RelativeLayout)findViewById(R.id.mall_back);
		ticket_gv=(MyGridView)findViewById(R.id.ticket_gv);
		gift_gv=(MyGridView)findViewById(R.id.gift_gv);
		scrollview=(PullableScrollView)findViewById(R.id.scrollview);
		loadmore=(TextView)findViewById(R.id.loadmore);
		
		//新建适配器
		ticketAdapter=new listAdapter(this,"ticket");		
		giftAdapter=new listAdapter(this,"gift");		
		//绑定数据适配器
		ticket_gv.setNumColumns(3);
		gift_gv.setNumColumns(3);
		ticket_gv.setAdapter(ticketAdapter);
		gift_gv.setAdapter(giftAdapter);
		
		mall_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		ticket_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 indexes the same list the adapter renders, so this reads the tapped cell's
				// map; payImage is cleared first so it holds only this item's cover path.
				MallData.id=(String)ticket_lstImageItem.get(arg2).get("Id");
				PayData.payImage.clear();
				PayData.payImage.add((String)ticket_lstImageItem.get(arg2).get("CoverPath"));
				Intent intent=new Intent(MallActivity.this,DetailedMall.class);
				// The tag tells DetailedMall which kind of item it got, and proId and coverPath
				// repeat the values just stored in MallData and PayData.
				intent.putExtra("tag", "ticket");
				intent.putExtra("proId", ticket_lstImageItem.get(arg2).get("Id")
						.toString());
				intent.putExtra("coverPath", ticket_lstImageItem.get(arg2).get("CoverPath")
						.toString());
				startActivity(intent);
				
			}
		});
		
		gift_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same hand-off as the ticket grid, but reading gift_lstImageItem and tagging the
				// intent "gift".
				MallData.id=(String)gift_lstImageItem.get(arg2).get("Id");
				PayData.payImage.clear();
				PayData.payImage.add((String)gift_lstImageItem.get(arg2).get("CoverPath"));
				Intent intent=new Intent(MallActivity.this,DetailedMall.class);
				intent.putExtra("tag", "gift");
				intent.putExtra("proId", gift_lstImageItem.get(arg2).get("Id")
						.toString());
				intent.putExtra("coverPath", gift_lstImageItem.get(arg2).get("CoverPath")
						.toString());
				startActivity(intent);
				
			}
		});
		
		scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener() {
			
			@Override
			public void onBottom() {
				int pages,p;
				// An empty TotalCount means no gift reply has been parsed yet, so the page count
				// is unknown.
				if (TotalCount.isEmpty()) {
					return;
				}
				// pages is TotalCount divided by 10, rounded up, matching the pageSize of 10 sent
				// by giftListAsync; for "23", p=3 and pages=(23-3)/10=2, then 3 because p>0, while
				// "20" gives p=0 and pages=2.
				p=Integer.parseInt(TotalCount)%10;
				pages=(Integer.parseInt(TotalCount)-p)/10;
				if(p>0){
					pages=pages+1;
				}
				// On the last page no request is made; otherwise page is raised before the task
				// starts, because doInBackground reads page when it builds the request.
				if (page==pages) {
					loadmore.setText("没有更多了...");
				}else {
					page=page+1;
					loadmore.setText("正在加载，请稍后...");
					giftListAsync ga=new giftListAsync();
					ga.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);	
				}
				

			}
		});
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The balance is read from UserData each time the screen starts, so it shows the value
		// held when the screen comes back into view.
		mall_my_point.setText(UserData.integral);
		startProgressDialog();
		// Both lists are cleared and the grids notified before fetching, because the tasks only
		// append; without this each return to the screen would duplicate items.
		ticket_lstImageItem.clear();
		ticketAdapter.notifyDataSetChanged();
		ticketListAsync ta=new ticketListAsync();
		ta.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);		
		// page goes back to 1 before the gift task starts, so it requests the first page.
		page=1;
		gift_lstImageItem.clear();
		giftAdapter.notifyDataSetChanged();
		giftListAsync ga=new giftListAsync();
		ga.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);		
	}
	/**
	 * Reuses the dialog while one exists; otherwise creates one with the loading message.
	 */
	private void startProgressDialog(){
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		
		progressDialog.show();
	}
	
	private void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			// Setting this to null lets the next startProgressDialog build a new dialog. Whichever
			// task finishes first dismisses it, and the second finds nothing to dismiss.
			progressDialog = null;
		}
	}
	class ticketListAsync extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			// The ticket request carries no paging parameters; one GET returns the whole list.
			String url=getString(R.string.service_platform_url)+"/api/HbcPointsMall/GetTickets";
			String result="";
			result=Function.HttpGetFun(url,MallActivity.this);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			String Status="";
			String Info="";
			String Obj="";
			// An empty result counts as a failed request and goes to Function.showToast instead of
			// the parser.
			if (result.isEmpty()) {
				Function.showToast(MallActivity.this);
				
			}else {
				// A malformed reply is only logged; fields not yet read stay empty, so Status
				// usually fails the "1" check and the toast shows Info, which may be empty.
				try {
					JSONObject jsonObject=new JSONObject(result);
					Status=jsonObject.getString("Status");
					Info=jsonObject.getString("Info");
					Obj=jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (Status.equals("1")) {//1为成功
					try {
						// Obj holds a JSON array as text and is parsed again here; each element
						// becomes one map appended to the list.
						JSONArray jsonArray=new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject=jsonArray.getJSONObject(i);
							ticket_map=new HashMap<String, Object>();
							
							ticket_map.put("CoverPath", jsonObject.getString("CoverPath"));
							ticket_map.put("Name", jsonObject.getString("Name"));
							ticket_map.put("Id", jsonObject.getString("Id"));
							ticket_map.put("Integral", jsonObject.getString("Integral"));
							ticket_map.put("IntegralPrice", jsonObject.getString("IntegralPrice"));
							ticket_lstImageItem.add(ticket_map);
						}
						
						ticketAdapter.notifyDataSetChanged();//更新数据
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else {
					Toast.makeText(MallActivity.this,Info, Toast.LENGTH_SHORT).show();
				}				
			}
		}
		
	}
	
	class giftListAsync extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			String result="";
			// Builds {"pageIndex":"<page>","pageSize":"10"} with both values as strings, e.g.
			// {"pageIndex":"2","pageSize":"10"} for page 2, then encrypts it with Function.encrypt
			// and sends it as the value query parameter.
			String parameter="{\"pageIndex\":\""+page;
			parameter=parameter+"\",\"pageSize\":\"10";
			parameter=parameter+"\"}";
			String encode_parameter;
			try {
				encode_parameter = Function.encrypt(parameter);
				String url=getString(R.string.service_platform_url)+"/api/HbcPointsMall/GetGiftPageList?value="+encode_parameter;
				result=Function.HttpGetFun(url,MallActivity.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			String Status="";
			String Info="";
			String Obj="";
			if (result.isEmpty()) {
				Function.showToast(MallActivity.this);
				
			}else {
				try {
					JSONObject jsonObject=new JSONObject(result);
					Status=jsonObject.getString("Status");
					Info=jsonObject.getString("Info");
					Obj=jsonObject.getString("Obj");
					// TotalCount is kept for the page arithmetic in onBottom; 10 or fewer gifts
					// fit on one page, so the footer says there is no more at once.
					TotalCount=jsonObject.getString("TotalCount");
					if (Integer.parseInt(TotalCount)<=10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (Status.equals("1")) {//1为成功
					try {
						JSONArray jsonArray=new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject=jsonArray.getJSONObject(i);
							gift_map=new HashMap<String, Object>();
							
							gift_map.put("CoverPath", jsonObject.getString("CoverPath"));
							gift_map.put("Name", jsonObject.getString("Name"));
							gift_map.put("Id", jsonObject.getString("Id"));
							gift_map.put("Integral", jsonObject.getString("Integral"));
							gift_map.put("IntegralPrice", jsonObject.getString("IntegralPrice"));
							// Gift items are appended, so each later page extends the grid below
							// the earlier ones.
							gift_lstImageItem.add(gift_map);
						}
						
						giftAdapter.notifyDataSetChanged();//更新数据
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else {
					Toast.makeText(MallActivity.this,Info, Toast.LENGTH_SHORT).show();
				}				
			}
		}
		
	}	
	/**
	 * One adapter class serves both grids: tag "ticket" or "gift" picks which activity list it
	 * reads, and any other tag gives zero items.
	 */
	class listAdapter extends BaseAdapter{
    	
    	private LayoutInflater inflater;
    	private Context context;
    	private String tag;
    			
    	public listAdapter(Context context, String tag) {
    		this.context = context;
    		this.tag=tag;
    		// Uses the enclosing activity's getSystemService, which an inner class can call
    		// directly.
    		inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (tag.equals("ticket")) {
				return ticket_lstImageItem.size();
			}else if (tag.equals("gift")) {
				return gift_lstImageItem.size();
			}
			return 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled: a new row inflates mall_list_item and caches its three child
			// views in a ViewHolder stored as the view's tag, and a recycled row gets them back
			// from that tag.
			if (convertView==null) {
				vh=new ViewHolder();
				convertView=inflater.inflate(R.layout.mall_list_item, null);
				vh.mall_list_img=(ImageView)convertView.findViewById(R.id.mall_list_img);
				vh.mall_list_name=(TextView)convertView.findViewById(R.id.mall_list_name);
				vh.mall_list_price=(TextView)convertView.findViewById(R.id.mall_list_price);
				convertView.setTag(vh);
				
			}else {
				vh=(ViewHolder)convertView.getTag();
			}
			if (tag.equals("ticket")) {
				String id=(String)ticket_lstImageItem.get(position).get("Id");
				String CoverPath=(String)ticket_lstImageItem.get(position).get("CoverPath");				
				String Name=(String)ticket_lstImageItem.get(position).get("Name");
				String Integral=(String)ticket_lstImageItem.get(position).get("Integral");				
				String IntegralPrice=(String)ticket_lstImageItem.get(position).get("IntegralPrice");
				// CoverPath is joined to the service URL; Glide loads it into the row's image,
				// showing loadimage01 while loading and if the load fails.
				if (!CoverPath.isEmpty()) {
					String path=getString(R.string.service_platform_url)+CoverPath;
					Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(vh.mall_list_img);
				}
				vh.mall_list_name.setText(Name);
				// The price line joins points and cash, e.g. Integral "100" and IntegralPrice "5"
				// give "100 积分+5¥".
				vh.mall_list_price.setText(Integral+" 积分+"+IntegralPrice+"¥");
			}else if (tag.equals("gift")) {				
				String id=(String)gift_lstImageItem.get(position).get("Id");
				String CoverPath=(String)gift_lstImageItem.get(position).get("CoverPath");				
				String Name=(String)gift_lstImageItem.get(position).get("Name");
				String Integral=(String)gift_lstImageItem.get(position).get("Integral");				
				String IntegralPrice=(String)gift_lstImageItem.get(position).get("IntegralPrice");
				if (!CoverPath.isEmpty()) {
					String path=getString(R.string.service_platform_url)+CoverPath;
					Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(vh.mall_list_img);
				}
				vh.mall_list_name.setText(Name);
				vh.mall_list_price.setText(Integral+" 积分+"+IntegralPrice+"¥");
			}      	
            	
            
            return convertView;        		
            	
		}
		/**
		 * Holds one row's image, name and price views so getView skips repeated findViewById
		 * calls.
		 */
		class ViewHolder{
			ImageView mall_list_img;
			TextView mall_list_name,mall_list_price;    				
		}
    	
		
    }
}
