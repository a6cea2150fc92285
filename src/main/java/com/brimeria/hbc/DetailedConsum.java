/*
 * Android screen that shows one order's details and lets the user buy its items again. onStart
 * shows a progress dialog and runs delListAsync, which sends the encrypted order number and user
 * token to the GetInfo endpoint on a worker thread. Its onPostExecute fills the header text views
 * and consum_lstImageItem, which delConsumeAdapter renders into the grid. The buy-again button
 * reads the Obj and ListHbcOrderProduct strings saved by that fetch, so it only works after a
 * successful load. It then fills the static OrderData or PayData holders before starting the
 * matching payment screen.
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
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.OrderShopCar;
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

public class DetailedConsum extends Activity {
	delConsumeAdapter adapter;
	RelativeLayout detailed_consum_back;
	MyGridView detailed_consum_list;
	TextView detailed_consum_price,order_code,exchange_code,trade_time,get_point,use_point,address;
	Button detailed_consum_buy;
    private CustomProgressDialog progressDialog = null;
	
	/**
	 * Reassigned to a fresh map for each product row in onPostExecute, so every list entry is a
	 * separate map.
	 */
	HashMap<String,Object> consum_map;
	/**
	 * Only Obj and ListHbcOrderProduct are read back across methods: onPostExecute stores the raw
	 * order JSON and product-array JSON here, and the buy-again handler parses them again.
	 */
	String TotalPrice = "",OrderNo ="",RedeemCode ="",RedeemDate ="",GetIntegral ="",UseIntegral ="",
			CreateTime ="",ListHbcOrderProduct ="",Obj ="";
	/**
	 * Backing list for delConsumeAdapter; getCount returns its size, and onStart clears it before
	 * each fetch.
	 */
	ArrayList<HashMap<String,Object>> consum_lstImageItem =  new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.detailed_consum);

		detailed_consum_back = (RelativeLayout) findViewById(R.id.detailed_consum_back);
		detailed_consum_list = (MyGridView) findViewById(R.id.detailed_consum_list);
		detailed_consum_price = (TextView) findViewById(R.id.detailed_consum_price);
		order_code= (TextView) findViewById(R.id.order_code);
		exchange_code = (TextView) findViewById(R.id.exchange_code);
		trade_time = (TextView) findViewById(R.id.trade_time);
		get_point = (TextView) findViewById(R.id.get_point);
		use_point = (TextView) findViewById(R.id.use_point);
		address = (TextView) findViewById(R.id.address);
		detailed_consum_buy = (Button) findViewById(R.id.detailed_consum_buy);
		
		adapter = new delConsumeAdapter(this);
		detailed_consum_list.setAdapter(adapter);
		
		detailed_consum_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				DetailedConsum.this.finish();
			}
		});
		
		//点击再次购买，用订单中的商品数据重新发起支付
		detailed_consum_buy.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					// Before a successful fetch Obj is empty, so this constructor throws
					// JSONException, which the catch below swallows and the click does nothing.
					JSONObject jsonObject  = new JSONObject(Obj);
					JSONArray jsonArray = new JSONArray(ListHbcOrderProduct);
					// Only the first product decides the branch; "-1" or "0" takes the single-item
					// OrderData path to PointPayWay, any other value sends every product to
					// PayActivity.
					String ProId = jsonArray.getJSONObject(0).getString("ProId");
					if(ProId.equals("-1")||ProId.equals("0")){
						double TotalPrice = 0;
						// The total follows the order's payment mode: UseIntegral "0" multiplies
						// Price by Num, otherwise IntegralPrice by Num; e.g. Price "12.5" and Num
						// "2" give 25.0.
						if(jsonObject.getString("UseIntegral").equals("0")) {
							TotalPrice = Double.parseDouble(jsonArray.getJSONObject(0).getString("Price"))*Double.parseDouble(jsonArray.getJSONObject(0).getString("Num"));
						}else {
							TotalPrice = Double.parseDouble(jsonArray.getJSONObject(0).getString("IntegralPrice"))*Double.parseDouble(jsonArray.getJSONObject(0).getString("Num"));
						}
						OrderData.TotalPrice = TotalPrice;
						OrderData.Type = 1;
						OrderData.ExpandId = Integer.parseInt(jsonArray.getJSONObject(0).getString("ExpandId"));
						OrderData.UseIntegral = Integer.parseInt(jsonObject.getString("UseIntegral"));
						OrderShopCar os = new OrderShopCar();
						os.ProName = jsonArray.getJSONObject(0).getString("ProName").toString();
						os.Summary = jsonArray.getJSONObject(0).getString("Summary").toString();
						os.ProId = ProId;
						// This branch uses a fixed cover path instead of the product's ProCover.
						os.ProCover = "/ticketPic@3x.png";
						os.Num = String.valueOf(jsonArray.getJSONObject(0).getString("Num").toString());
						os.Price = jsonArray.getJSONObject(0).getString("Price").toString();
						os.IntegralPrice = jsonArray.getJSONObject(0).getString("IntegralPrice").toString();
						os.Integral = jsonArray.getJSONObject(0).getString("Integral").toString();
						os.ProType = "1";
						os.ExpandId = jsonArray.getJSONObject(0).getString("ExpandId");
						// A new list replaces any products left in the shared OrderData from an
						// earlier order, so PointPayWay sees exactly this one item.
						OrderData.ListProduct = new ArrayList<OrderShopCar>();
						OrderData.ListProduct.add(os);
						Intent intent = new Intent(DetailedConsum.this,PointPayWay.class);
						intent.putExtra("orderNo",jsonObject.getString("OrderNo"));
						startActivity(intent);
					}else {
						// The eight PayData lists are cleared together and filled one entry per
						// product in the loop, so index i refers to the same product in every
						// list.
						PayData.payImage.clear();
						PayData.payName.clear();
						PayData.payNumber.clear();
						PayData.payPrice.clear();
		    			PayData.payChannelId.clear();
		    			PayData.payProId.clear();
		    			PayData.paySummary.clear();
		    			PayData.payIntegral.clear();
		    			//直接跳进支付页面
		            	for (int i = 0; i < jsonArray.length(); i++) {
			            	JSONObject jsonObject1 = jsonArray.getJSONObject(i);
			    			PayData.payImage.add(jsonObject1.getString("ProCover"));
			    			PayData.payName.add(jsonObject1.getString("ProName"));
			    			PayData.payNumber.add(jsonObject1.getString("Num"));
			    			PayData.payPrice.add(jsonObject1.getString("Price"));
			    			// Integral is not read from the product here; each item goes to
			    			// PayActivity with integral "0".
			    			PayData.payIntegral.add("0");
			    			PayData.payProId.add(jsonObject1.getString("ProId"));
			    			PayData.paySummary.add(jsonObject1.getString("Summary"));
			    			PayData.payChannelId.add(jsonObject1.getString("ExpandId"));
		            	}
		    			Intent intent = new Intent(DetailedConsum.this,PayActivity.class);
		    			intent.putExtra("orderNo",jsonObject.getString("OrderNo"));
		    			startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
		//获取消费详情
		startProgressDialog();
		// Clearing before the fetch keeps rows from being added twice when the activity is
		// restarted, since onPostExecute only appends.
		consum_lstImageItem.clear();  
		//切换到子线程请求数据
		delListAsync da = new delListAsync();
		// A new cached thread pool is created on each onStart, so the task does not wait behind
		// other AsyncTasks on the default serial executor.
		da.executeOnExecutor(Executors.newCachedThreadPool());
	}
	/**
	 * Creates the dialog lazily; because stopProgressDialog nulls the field, each load after a
	 * dismissal builds a new dialog.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}
	/**
	 * The null check makes repeated calls harmless; onPostExecute's success path calls this twice
	 * and the second call does nothing.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	class delConsumeAdapter extends BaseAdapter{
		private Context context; // 运行上下文
		private LayoutInflater inflater; // 界面生成器
		public delConsumeAdapter(Context context) {
			this.context = context;
			// The context argument is stored, but the inflater comes from the enclosing activity's
			// getSystemService.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			return consum_lstImageItem.size();
		}
		/**
		 * The grid is driven only through getView, which reads consum_lstImageItem directly, so no
		 * item or id is returned here.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run only
			// when a row view is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.detailed_consum_item,null);
				holder.detailed_consum_name = (TextView) convertView.findViewById(R.id.detailed_consum_name);
				holder.detailed_consum_time = (TextView) convertView.findViewById(R.id.detailed_consum_time);
				holder.detailed_consum_num = (TextView) convertView.findViewById(R.id.detailed_consum_num);
				holder.detailed_consum_price = (TextView) convertView.findViewById(R.id.detailed_consum_price);
				holder.detailed_consum_img = (ImageView) convertView.findViewById(R.id.detailed_consum_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
            final String ProName = (String) consum_lstImageItem.get(position).get("ProName");//商品名称
            final String Summary = (String) consum_lstImageItem.get(position).get("Summary");//商品介绍
            final String ProCover = (String) consum_lstImageItem.get(position).get("ProCover");//商品图标
            final String Num = (String) consum_lstImageItem.get(position).get("Num");//商品数量
            final String Price = (String) consum_lstImageItem.get(position).get("Price");//商品价格
            final String ProId = (String) consum_lstImageItem.get(position).get("ProId");//该商品的ProId
            final String ExpandId = (String) consum_lstImageItem.get(position).get("ExpandId");//该商品的渠道
            
            //Glide 加载图片简单用法 
            String url = "";
            // ProId "0" loads the image from the app's own service_url, and other products from
            // the host Function.getHostByChannel picks for their ExpandId; e.g. ProId "0" with
            // ProCover "/x.png" loads service_url + "/x.png".
            if(ProId.equals("0")){
            	url = getString(R.string.service_url);
            }else{
            	url = Function.getHostByChannel(ExpandId,DetailedConsum.this);
            }
            String ImageURL = url+ProCover;
            // The application context is passed to Glide rather than the activity.
            Glide.with(getApplicationContext()).load(ImageURL).
    				placeholder(R.drawable.loadimage02). //占位图
    				error(R.drawable.loadimage02). 		//加载失败图
    				into(holder.detailed_consum_img); 		//加载得到图片显示的ImageView
            
			holder.detailed_consum_name.setText(ProName);
			holder.detailed_consum_time.setText(Summary);
			holder.detailed_consum_num.setText("x"+Num);
			holder.detailed_consum_price.setText("¥ "+Price);

			return convertView;
		}
		class ViewHolder {
			ImageView detailed_consum_img;
			TextView detailed_consum_name,detailed_consum_time,detailed_consum_num,detailed_consum_price;
		}
	}
	class delListAsync extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			String value = "",parameter = "";
			// The request body is assembled by string concatenation as
			// {"OrderNo":"<number>","HbToken":"<token>"} from the shared OrderData and UserData
			// values, then encrypted into the query string.
			parameter = "{\"OrderNo\":\""+OrderData.orderNumber;
			parameter += "\",\"HbToken\":\""+UserData.hbToken;
			parameter += "\"}";
        	try {
    			String encodeParameter = Function.encrypt(parameter);
            	String url = getString(R.string.service_url)+"/api/Orders/GetInfo?value="+encodeParameter;
                value = Function.HttpGetFun(url,DetailedConsum.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return value;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "",Info ="";
			// Reset before parsing, so a failed or empty response leaves the buy-again handler
			// without the previous order's JSON.
			Obj = "";
			stopProgressDialog();
			// An empty result comes from the background failure path and gets the generic
			// Function.showToast message instead of a parse.
			if(result.isEmpty()){
				Function.showToast(DetailedConsum.this);
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Status "1" is the success code; any other value shows the server's Info text as
				// a toast.
				if(Status.equals("1")){
					try {
						JSONObject jsObject2  = new JSONObject(Obj);
						// These locals shadow the activity fields of the same names, so only the
						// text views receive these values.
						String TotalPrice = jsObject2.getString("TotalPrice").toString();
						String OrderNo = jsObject2.getString("OrderNo").toString();
						String RedeemCode = jsObject2.getString("RedeemCode").toString();
						String CreateTime = jsObject2.getString("CreateTime").toString();
						String GetIntegral = jsObject2.getString("GetIntegral").toString();
						String UseIntegral = jsObject2.getString("UseIntegral").toString();
						// The order's own Status decides the button: "0" shows buy-again, any
						// other value hides it.
						if(jsObject2.getString("Status").toString().equals("0")){
							detailed_consum_buy.setVisibility(View.VISIBLE);//显示再次购买按钮
						}else{
							detailed_consum_buy.setVisibility(View.GONE);//隐藏再次购买按钮
						}
						
						detailed_consum_price.setText("¥ "+TotalPrice);
						order_code.setText(OrderNo);
						exchange_code.setText(RedeemCode);
						trade_time.setText(CreateTime);
						get_point.setText(GetIntegral);
						use_point.setText(UseIntegral);
						
						// Saved to the field so the buy-again handler can rebuild the products
						// from the same array that fills the grid.
						ListHbcOrderProduct = jsObject2.getString("ListHbcOrderProduct").toString();
						JSONArray jsonArray = new JSONArray(ListHbcOrderProduct); 
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							consum_map = new HashMap<String, Object>();
							consum_map.put("OrderId", jsonObject.getString("OrderId"));//该订单ID
							consum_map.put("ProName", jsonObject.getString("ProName"));//商品名称
							consum_map.put("Summary", jsonObject.getString("Summary"));//商品介绍
							consum_map.put("ProId", jsonObject.getString("ProId"));//该商品的ProId
							consum_map.put("ProCover", jsonObject.getString("ProCover"));//商品图标
							consum_map.put("Num", jsonObject.getString("Num"));//商品数量
							consum_map.put("Price", jsonObject.getString("Price"));//商品价格
							consum_map.put("Integral", jsonObject.getString("Integral"));//商品积分
							consum_map.put("IntegralPrice", jsonObject.getString("IntegralPrice"));//商品积分支付价格
							consum_map.put("ProType", jsonObject.getString("ProType"));//商品类型
							consum_map.put("ExpandId", jsonObject.getString("ExpandId"));//商品渠道
							consum_lstImageItem.add(consum_map);
						}
						
						// Rows appended in the loop only appear after this call redraws the grid.
						adapter.notifyDataSetChanged();
						stopProgressDialog();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					Toast.makeText(DetailedConsum.this,Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
