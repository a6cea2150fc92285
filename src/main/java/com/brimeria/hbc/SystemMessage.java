/*
 * Shows the signed-in user's messages in two tabs, system messages (type "1") and consumption
 * records (type "2"), loaded ten at a time from the SysMsg service. Both onStart and each tab
 * click clear the list, bump listVersion and start msgAsync for page 1. Scrolling to the bottom
 * starts msgAsync for the next page, and its rows are appended to msg_lstImageItem, which
 * commentListAdapter draws. Tapping a row sends readAsync to mark it read and opens a screen
 * chosen from the row's ExpandNo and ChannelId. The tasks read the shared fields type, page and
 * msgId when they run, so these must be set before a task starts.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.ShopData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullableScrollView;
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

/**
 * 系统消息类
 *
 */
public class SystemMessage extends Activity{
	/** 布局相关 */
	RelativeLayout msg_back,my_sys,my_consume;
	/** 展示消息列表 */
	MyGridView sys_list;
	/** 类型文本框 */
	TextView tv_my_sys,tv_my_consume;
	/** 加载更多文本框 */
	TextView loadmore;
	/** 可拉的自定义ScrollView */
    PullableScrollView scrollview;
	/** 存储消息内容 */
	HashMap<String, Object> msg_map;
	/** 存储用于显示的消息内容 */
	ArrayList<HashMap<String, Object>> msg_lstImageItem = new ArrayList<HashMap<String, Object>>();	
	/** 显示消息的适配器 */
	commentListAdapter adapter;
	/** 分页 */
	int page=1;
	/** 记录条数 */
	String TotalCount="";
	/** 列表版本，清空列表时递增 */
	int listVersion = 0;
	/** 是否正在加载下一页 */
	boolean loadingMore = false;
	/** 消息类型 */
	String type="1";
	/** 消息ID */
	String  msgId="";
	/** 加载动画 */
	private CustomProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.system_message);
		/** 初始化控件 */
		msg_back=(RelativeLayout)findViewById(R.id.msg_back);
		sys_list=(MyGridView)findViewById(R.id.sys_list);
		loadmore=(TextView)findViewById(R.id.loadmore);
		my_sys=(RelativeLayout)findViewById(R.id.my_sys);
		my_consume=(RelativeLayout)findViewById(R.id.my_consume);
		tv_my_sys=(TextView)findViewById(R.id.tv_my_sys);
		tv_my_consume=(TextView)findViewById(R.id.tv_my_consume);
		scrollview=(PullableScrollView)findViewById(R.id.scrollview);
		/** 设置适配器 */
		adapter = new commentListAdapter(this);
		// The adapter reads msg_lstImageItem directly, so each change to that list is followed by
		// notifyDataSetChanged on the UI thread.
		sys_list.setAdapter(adapter);
		/** 返回按钮点击事件 */
		msg_back.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				finish();
			}
        });
		/** 系统消息点击事件 */
		my_sys.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				my_sys.setBackgroundResource(R.drawable.safe_bt_bg1);
				my_consume.setBackground(null);
				tv_my_sys.setTextColor(Color.WHITE);
				tv_my_consume.setTextColor(Color.parseColor("#A1A1A1"));
				type="1";
				page=1;
				msg_lstImageItem.clear();
				adapter.notifyDataSetChanged();
				// The order matters here: type and page are set and the list cleared before
				// msgAsync is created, because the task copies listVersion in its field
				// initializer and reads type and page later in doInBackground. A response still in
				// flight for the other tab then carries an older version and is dropped.
				listVersion++;
				msgAsync ma=new msgAsync();
				ma.executeOnExecutor(Executors.newCachedThreadPool());
			}
        });
		/** 消费记录点击事件 */
		my_consume.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				my_sys.setBackground(null);
				my_consume.setBackgroundResource(R.drawable.safe_bt_bg2);
				tv_my_sys.setTextColor(Color.parseColor("#A1A1A1"));
				tv_my_consume.setTextColor(Color.WHITE);
				type="2";
				page=1;
				msg_lstImageItem.clear();
				adapter.notifyDataSetChanged();
				// Same reset sequence as the system tab, with type "2" so the next request fetches
				// consumption records.
				listVersion++;
				msgAsync ma=new msgAsync();
				ma.executeOnExecutor(Executors.newCachedThreadPool());
			}
        });
		/** gridview点击事件 */
		sys_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				/** 获取消息Id */
				msgId=msg_lstImageItem.get(arg2).get("Id").toString();
				/** 标记已读 */
				readAsync ra=new readAsync();
				ra.executeOnExecutor(Executors.newCachedThreadPool());
				/** 获取频道Id，id频道Id 和扩展Id用于区分页面进行跳转 ，单号不为空时跳转消费详情*/
				String ChannelId=msg_lstImageItem.get(arg2).get("ChannelId").toString();
				String ExpandId=msg_lstImageItem.get(arg2).get("ExpandId").toString();
				String ExpandNo=msg_lstImageItem.get(arg2).get("ExpandNo").toString();
				// A non-empty order number takes priority and opens DetailedConsum through the
				// static OrderData.orderNumber. Otherwise channel "8" opens ShopDetailActivity
				// with ExpandId passed through ShopData.shop_id, and any other channel goes to
				// toActivity. Example: ExpandNo "" and ChannelId "2" opens CinemaList.
				if (!ExpandNo.equals("")) {
					OrderData.orderNumber=ExpandNo;
					Intent intent=new Intent(SystemMessage.this, DetailedConsum.class);
					startActivity(intent);
				} else if (ChannelId.equals("8")) {
					ShopData.shop_id = ExpandId;
					Intent intent=new Intent(SystemMessage.this, ShopDetailActivity.class);
					startActivity(intent);
				}else {
					toActivity(ChannelId);
				}
			}
		});
		//设置监听器  
        scrollview.setOnBorderListener(new PullableScrollView.OnBorderListener(){  
          @Override  
          public void onBottom() {  
			  // Nothing is fetched while a next page is in flight, or before the first response
			  // has set TotalCount.
			  if (loadingMore || TotalCount.isEmpty()) {
				  return;
			  }
			  // The page count is TotalCount divided by the page size of 10, rounded up. Example:
			  // 23 records give noInt 3 and yesInt 2, raised to 3, so reaching the bottom on page
			  // 3 only shows the end text.
			  int total = Integer.parseInt(TotalCount);
			  int noInt = total % 10;
			  int yesInt = (total - noInt) / 10;
			  if(noInt > 0){
				  yesInt = yesInt + 1;
			  }
			  if(page >= yesInt){
				  loadmore.setText("没有更多了...");
			  }else {
				  // page is advanced before the task starts because doInBackground reads it on the
				  // worker thread. loadingMore stays true until a current response arrives in
				  // onPostExecute.
				  page = page + 1;
				  loadingMore = true;
				  loadmore.setText("正在加载，请稍后...");
				  msgAsync ma = new msgAsync();
				  ma.executeOnExecutor(Executors.newCachedThreadPool());
			  }
          }
        });  
	}
	@Override
    protected void onStart() {
    	super.onStart();
    	// The dialog is dismissed in msgAsync once the current list request returns.
    	startProgressDialog();
    	//获取系统消息列表
		page=1;
		msg_lstImageItem.clear();
		adapter.notifyDataSetChanged();
		listVersion++;
		msgAsync ma = new msgAsync();
		ma.executeOnExecutor(Executors.newCachedThreadPool());
	}
	//跳转到各频道
	public void toActivity(String id){
		// Maps channel ids "1" through "7" to venue screens; for any other id the intent stays
		// null.
		Intent intent = null;
		if (id.equals("1")){
			intent = new Intent(SystemMessage.this, AquariumActivity.class);
		}
	    else if (id.equals("2")){
	    	intent = new Intent(SystemMessage.this, CinemaList.class);
	    }
	    else if (id.equals("3")){
	    	intent = new Intent(SystemMessage.this, SkatingRinkActivity.class);
	    }
	    else if (id.equals("4")){
	    	intent = new Intent(SystemMessage.this, FlyingClubActivity.class);
	    }
	    else if (id.equals("5")){
	    	intent = new Intent(SystemMessage.this, DinosaurActivity.class);
	    }
	    else if (id.equals("6")){
	    	intent = new Intent(SystemMessage.this, ThreeDMagicActivity.class);
	    }
	    else if (id.equals("7")){
	    	intent = new Intent(SystemMessage.this, FasterCarActivity.class);
	    }
	    if (intent != null) startActivity(intent); // a message naming no venue only turns read
	  }
	/** 获取系统消息列表 */
	class msgAsync extends AsyncTask<String, Integer, String>{
		/** 创建时的列表版本 */
		int version = listVersion;
		@Override
		protected String doInBackground(String... arg0) {
		    // The empty string is returned when encryption or the HTTP call throws, and
		    // onPostExecute treats empty as a failed request.
		    String result = "";
		    // The JSON is built by concatenation from the current type, page and user fields with
		    // a fixed PageSize of 10, then encrypted by Function.encrypt and sent as the value
		    // query parameter.
		    String parameter="{\"Type\":\""+type;
		    parameter+="\",\"UserId\":\""+UserData.id;
		    parameter+="\",\"PageIndex\":\""+page;
		    parameter+="\",\"PageSize\":\"10";
		    parameter+="\",\"HBToken\":\""+UserData.hbToken;
		    parameter+="\"}";
		    try { 
		    	String encode_parameter= Function.encrypt(parameter);
				String url = getString(R.string.service_url)+"/api/SysMsg/GetPageList?value="+encode_parameter;
				result = Function.HttpGetFun(url, SystemMessage.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		    return result;
		}
		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    // A reset happened after this task was created (a tab switch or onStart), so its rows
		    // belong to an old list. They are discarded without touching loadingMore or the
		    // dialog.
		    if (version != listVersion) {
		    	return;
		    }
		    loadingMore = false;
		    stopProgressDialog();
		    String Status = "";
			String Info = "";
			String Obj = "";
			if (result.isEmpty()) {
				Function.showToast(SystemMessage.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				    Obj = jsonObject.getString("Obj");
				    // TotalCount is kept as a string for onBottom. At 10 or fewer records
				    // everything fits on one page, so the end text is shown at once.
				    TotalCount=jsonObject.getString("TotalCount");
				    if (Integer.parseInt(TotalCount)<=10) {
						loadmore.setText("没有更多了...");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Status "1" means success. Any other status, including the empty default left
				// after a parse error, shows the server's Info text instead.
				if (Status.equals("1")) {
					try {
						/** 获取消息-Obj部分 */
						JSONArray jsonArray = new JSONArray(Obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							/** 存储信息，用于显示 */
							msg_map = new HashMap<String, Object>();
							/** 信息 */
							msg_map.put("Id", jsonObject.getString("Id"));
							msg_map.put("Title", jsonObject.getString("Title"));
							msg_map.put("ChannelId", jsonObject.getString("ChannelId"));
							msg_map.put("ExpandId", jsonObject.getString("ExpandId"));
							msg_map.put("ExpandNo", jsonObject.getString("ExpandNo"));
							msg_map.put("Info", jsonObject.getString("Info"));
							msg_map.put("CreatedTime", jsonObject.getString("CreatedTime"));
							msg_map.put("IsRead", jsonObject.getString("IsRead"));
							// Rows are appended, so successive pages accumulate; only the reset
							// paths clear the list.
							msg_lstImageItem.add(msg_map);
						}
						//刷新适配器
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(SystemMessage.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/** 标记消息已读 */
	class readAsync extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... arg0) {
		    String result = "";
		    // Sends only the tapped message id, read from msgId when this task runs.
		    String parameter="{\"Id\":\""+msgId;
		    parameter+="\"}";
		    try { 
		    	String encode_parameter= Function.encrypt(parameter);
				String url = getString(R.string.service_url)+"/api/SysMsg/ChangeRead?value="+encode_parameter;
				result = Function.HttpGetFun(url, SystemMessage.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		    return result;
		}
		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    String Status = "";
			String Info = "";
			if (result.isEmpty()) {
				Function.showToast(SystemMessage.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Success is silent. A row's color depends on IsRead from the list response, so it
				// changes only once the list is fetched again.
				if (!Status.equals("1")) {
					Toast.makeText(SystemMessage.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
  	/**
	 * 开始加载动画
	 */
	private void startProgressDialog() {
		// The dialog is created lazily and reused until stopProgressDialog drops it, so the next
		// start after a stop builds a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}
	/**
	 * 停止加载动画
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling the field makes later stop calls do nothing, such as the second call in
			// msgAsync's onPostExecute.
			progressDialog = null;
		}
	}
	/**
	 * 适配器
	 */
	class commentListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context;
		public commentListAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		class ViewHolder
		{
			/** 名称、内容、时间 */
			TextView msg_name,msg_content,msg_time;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated only when no old view is passed in.
			// Otherwise the holder stored in the view's tag supplies the three TextViews.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.system_msg_item, null);
				/** 初始化 */
				holder.msg_name = (TextView) convertView.findViewById(R.id.msg_name);
				holder.msg_content = (TextView) convertView.findViewById(R.id.msg_content);
				holder.msg_time = (TextView) convertView.findViewById(R.id.msg_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			/** 取出对应位置的Map */
			String Title = msg_lstImageItem.get(position).get("Title").toString();
			String Info = msg_lstImageItem.get(position).get("Info").toString();
			String CreatedTime = msg_lstImageItem.get(position).get("CreatedTime").toString();
			String IsRead = msg_lstImageItem.get(position).get("IsRead").toString();
			/** 展示数据 */
			holder.msg_name.setText(Title);
			holder.msg_content.setText(Info);
			holder.msg_time.setText(CreatedTime);
			/** 已读消息改变字体颜色 */
			if (IsRead.equals("true")) {
				holder.msg_name.setTextColor(Color.GRAY);
				holder.msg_content.setTextColor(Color.GRAY);
			} else {
				holder.msg_name.setTextColor(Color.parseColor("#3C3C3C"));
				holder.msg_content.setTextColor(Color.parseColor("#9C9C9C"));
			}
			return convertView;
		}
		@Override
		public int getCount() {
			return msg_lstImageItem.size();
		}
		@Override
		public Object getItem(int arg0) {
			// Returns null here and 0 from getItemId; click handling looks rows up by position in
			// msg_lstImageItem instead.
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}
}
