/*
 * Shows one product's details, lets the user pick a quantity, and then either buy it directly or
 * add it to the shopping cart. Each onStart fetches the product whose id is in
 * AquariumData.keepsakes_id. The result fills the text views and the product fields, builds a
 * carousel of images with up to five indicator dots, and drives a scheduled task that advances the
 * carousel every three seconds through a static Handler. The buy, add-to-cart and cart-screen
 * actions first check the login flag. Buy and add-to-cart read the fields that the fetch filled,
 * so before a fetch succeeds they pass empty strings.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailedKeepsakes extends Activity{
	RelativeLayout detailed_keepsakes_back;
	TextView detailed_keepsakes_name,detailed_keepsakes_content;
	TextView tv_detailed_keepsakes_old,tv_detailed_keepsakes_price;
	Button bt_buy;
	/**
	 * These start empty, are overwritten by detailedAsync when the fetch succeeds, and are read by
	 * the buy button and addCarAsync.
	 */
	String Name="",Description="",OldPrice="",Price="",Tags="",Image="",ProductId="",Summary="";
	private CustomProgressDialog progressDialog = null;
	ArrayList<String> img_path=new ArrayList<String>();//存放轮播图的路径
	/**
	 * Static so that the static handler can reach it; ScrollTask also locks on this object.
	 */
	private static ViewPager viewPager;
	private List<View> dots;
	/**
	 * Written by ScrollTask on the executor thread and by onPageSelected on the UI thread; the
	 * handler applies it to the pager.
	 */
	private static int currentItem = 0;
	MyAdapter myAdapter;
	List<ImageView> imageViews;
	private ScheduledExecutorService scheduledExecutorService;
	
	TextView detailed_type;
	RelativeLayout add_number,reduce_number;//商品数量加、减
	TextView product_number;//商品数量
	
	/**
	 * Never drops below 1, because the reduce handler refuses to go lower; there is no upper
	 * limit.
	 */
	int productNum=1;
	int number=0;
	
	RelativeLayout rl_detailed_type;
	Button bt_car;
	
	ImageView detailed_keepsakes_car;
	
	/**
	 * Fixed indicator dots; only the first min(image count, 5) are used, and the rest are hidden.
	 */
	View v_dot0,v_dot1,v_dot2,v_dot3,v_dot4;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.detailed_keepsakes);
		
		viewPager=(ViewPager) findViewById(R.id.vp);
		detailed_keepsakes_back=(RelativeLayout)findViewById(R.id.detailed_keepsakes_back);
		bt_buy=(Button)findViewById(R.id.bt_buy);
		detailed_keepsakes_name=(TextView)findViewById(R.id.detailed_keepsakes_name);
		detailed_keepsakes_content=(TextView)findViewById(R.id.detailed_keepsakes_content);
		tv_detailed_keepsakes_old=(TextView)findViewById(R.id.tv_detailed_keepsakes_old);
		tv_detailed_keepsakes_price=(TextView)findViewById(R.id.tv_detailed_keepsakes_price);
		detailed_type=(TextView)findViewById(R.id.detailed_type);
		
	    add_number=(RelativeLayout)findViewById(R.id.add_number);
	    reduce_number=(RelativeLayout)findViewById(R.id.reduce_number);
	    product_number=(TextView)findViewById(R.id.product_number);
		
		bt_car=(Button)findViewById(R.id.bt_car);
		detailed_keepsakes_car=(ImageView)findViewById(R.id.detailed_keepsakes_car);
		
		rl_detailed_type=(RelativeLayout)findViewById(R.id.rl_detailed_type);
		
		v_dot0=(View)findViewById(R.id.v_dot0);
		v_dot1=(View)findViewById(R.id.v_dot1);
		v_dot2=(View)findViewById(R.id.v_dot2);
		v_dot3=(View)findViewById(R.id.v_dot3);
		v_dot4=(View)findViewById(R.id.v_dot4);
		
		// Draws the original price with a line through it.
		tv_detailed_keepsakes_old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//加中划线
		
		imageViews=new ArrayList<ImageView>();
		
		// The adapter is attached while imageViews is empty; pages appear only after detailedAsync
		// fills the list and calls notifyDataSetChanged.
		myAdapter=new MyAdapter();
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		detailed_keepsakes_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		bt_buy.setOnClickListener(new OnClickListener() {//立即购买
			
			@Override
			public void onClick(View v) {
				// Only the exact string "false" counts as logged out; any other value proceeds.
				if(UserData.isLogin.equals("false")){//说明没有登录
					Function.toLoginDialog(DetailedKeepsakes.this);
				}
				else{//跳转到支付界面
					// All eight PayData lists are emptied and then each gets one entry, so index 0
					// of every list describes the same single item for PayActivity.
					PayData.payImage.clear();
					PayData.payName.clear();
					PayData.payNumber.clear();
					PayData.payPrice.clear();
					PayData.payChannelId.clear();
					PayData.payProId.clear();
					PayData.paySummary.clear();
					PayData.payIntegral.clear();
					
					PayData.payImage.add(Image);
					PayData.payName.add(Name);
					PayData.payNumber.add(String.valueOf(productNum));
					PayData.payPrice.add(Price);
					PayData.payIntegral.add("0");//没有积分
					PayData.payProId.add(ProductId);
					PayData.paySummary.add(Summary);
					PayData.payChannelId.add(getString(R.string.channelId1));
					Intent intent=new Intent(DetailedKeepsakes.this,PayActivity.class);
					startActivity(intent);
				}
			}
		});
		
		add_number.setOnClickListener(new OnClickListener() {//商品数量加
			
			@Override
			public void onClick(View v) {
				productNum+=1;
				product_number.setText(""+productNum);
			}
		});
		
		reduce_number.setOnClickListener(new OnClickListener() {//商品数量减
			
			@Override
			public void onClick(View v) {
				// At 1 a tap does nothing; at 3 it goes to 2.
				if(productNum==1){
					return;
				}
				else{
					productNum-=1;
					product_number.setText(""+productNum);
				}
			}
		});
		
		bt_car.setOnClickListener(new OnClickListener() {//加入购物车
			
			@Override
			public void onClick(View v) {
				if(UserData.isLogin.equals("false")){//说明没有登录
					Function.toLoginDialog(DetailedKeepsakes.this);
				}
				else{//请求加入购物车的接口
					startProgressDialog();
					addCarAsync aa = new addCarAsync();
					// Each tap runs the request on a newly created cached thread pool.
					aa.executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
		
		detailed_keepsakes_car.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(UserData.isLogin.equals("false")){//说明没有登录
					Function.toLoginDialog(DetailedKeepsakes.this);
				}
				else{//用户进入购物车界面
					Intent intent=new Intent(DetailedKeepsakes.this,UserShoppingCar.class);
					startActivity(intent);
				}
			}
		});
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A new executor is made on every start because onStop shuts down the previous one, and a
		// shut-down executor cannot take new tasks; the first tick comes after 1 s, then every 3
		// s.
		scheduledExecutorService= Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,TimeUnit.SECONDS);
		
		startProgressDialog();

		// Cleared because onStart refetches every time the activity becomes visible, and
		// detailedAsync appends to this list.
		img_path.clear();
		detailedAsync da=new detailedAsync();
		da.executeOnExecutor(Executors.newCachedThreadPool());
		
	}
	
	@Override
	public void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	
	/**
	 * Created lazily and reused while showing; stopProgressDialog nulls it, so the next call
	 * builds a fresh dialog.
	 */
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
	
	//转义后放入JSON字符串值中
	private static String jsonEscape(Object value) {
		String quoted = JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}
	
	int[] banner_lstImageItem = new int[] {
			R.drawable.keepsakes_bg1, R.drawable.keepsakes_bg2, R.drawable.keepsakes_bg3, R.drawable.keepsakes_bg1,
			R.drawable.keepsakes_bg2};
	
	/**
	 * Every page is a prebuilt ImageView from imageViews that also serves as its own key object,
	 * so isViewFromObject is an identity check.
	 */
	private class MyAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return imageViews.size();
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(imageViews.get(position));
			return imageViews.get(position);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		
	}
	
	
	private class MyPageChangeListener implements OnPageChangeListener{
		private int oldPosition=0;

		public void onPageScrollStateChanged(int arg0) {
			
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		/**
		 * Guarded by dots.size() because there can be more pages than dots; with 7 images, pages 5
		 * and 6 light no dot.
		 */
		public void onPageSelected(int position) {
            currentItem = position;
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}
	}
	
	private class ScrollTask implements Runnable {
		
		public void run() {
			synchronized (viewPager) {
				if (imageViews.size() == 0) {//轮播图未加载时不滚动
					return;
				}
				// Wraps to the first page; with 3 images the sequence is 0, 1, 2, 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// The message carries no data; the handler reads currentItem and moves the pager
				// on the thread that owns the handler.
				handler.obtainMessage().sendToTarget();
			}
		}
		
	}
	
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};
	
	class detailedAsync extends AsyncTask<String,Integer,String>{
		@Override
		protected String doInBackground(String... params) {
			String result="";
			// Builds {"id":"<keepsakes_id>"}, encrypts it with Function.encrypt and sends it as
			// the value query parameter.
			String parameter="{\"id\":\""+AquariumData.keepsakes_id;
			try {
				parameter+="\"}";
				String encode_parameter=Function.encrypt(parameter);
				String url=getString(R.string.service_aquarium_url)+"/api/HbcProduct/GetProductById?value="
						+encode_parameter;
				// Any exception leaves result as "", which onPostExecute treats as a failed
				// request and answers with a generic toast.
				result= Function.HttpGetFun(url,DetailedKeepsakes.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status="";
			String Info="";
			String Obj="";
			if(result.isEmpty()){
				Function.showToast(DetailedKeepsakes.this);
			}else{
				try {
					// If parsing fails, Status stays "", so the code falls through to a toast of
					// the (possibly empty) Info.
					JSONObject jsonObject=new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj=jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Status.equals("1")){//说明请求成功
					try {
						JSONObject jsonObject = new JSONObject(Obj);
						String listAblum = jsonObject.getString("ListAblum");//轮播图数组
						
						String IsShelves=jsonObject.getString("IsShelves");
						// Shows a dialog for a product taken off the shelves, but the page still
						// fills in below it; the dialog's button closes the activity.
						if (IsShelves.equals("true")) {//说明该商品已经下架了，提示进入商品的用户
							AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(DetailedKeepsakes.this,R.style.AlertDialogCustom));
							builder.setTitle("很抱歉，本商品已下架")
									.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											stopProgressDialog();
											finish();
										}
									});
							AlertDialog ad = builder.create();
							ad.show();
						}
						
						Name=jsonObject.getString("Name");
						Description=jsonObject.getString("Description");
						OldPrice=jsonObject.getString("OldPrice");
						Price=jsonObject.getString("Price");
						Tags=jsonObject.getString("Tags");
						Image=jsonObject.getString("Image");
						ProductId=jsonObject.getString("Id");
						Summary=jsonObject.getString("Summary");
						detailed_keepsakes_name.setText(Name);
						detailed_keepsakes_content.setText(Description);
						tv_detailed_keepsakes_old.setText("¥ "+OldPrice);
						tv_detailed_keepsakes_price.setText("¥ "+Price);
						// Hides the whole tag row when the product has no tags.
						if(Tags.isEmpty() || Tags==null){
							rl_detailed_type.setVisibility(View.GONE);//说明没有标签
						}
						else{
							detailed_type.setText(Tags);
						}
						
						// The dialog is dismissed here before the carousel is built, and again at
						// the end of onPostExecute; the second call does nothing once the field is
						// null.
						stopProgressDialog();
						
						JSONArray jsonArray = new JSONArray(listAblum);
						for (int i = 0; i < jsonArray.length(); i++) {//循环轮播图
							JSONObject jsonObject3 = jsonArray.getJSONObject(i);
							String path = jsonObject3.getString("Src");
							img_path.add(path);
						}
						
						// Rebuilt from scratch so that the page count matches img_path exactly.
						imageViews.clear();
						for (int i = 0; i < img_path.size(); i++) {//循环添加轮播图
							ImageView iv = new ImageView(DetailedKeepsakes.this);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							// Src is a path relative to the aquarium service base URL; Glide shows
							// the placeholder image while loading and if loading fails.
							String path = getString(R.string.service_aquarium_url)+img_path.get(i);
							Glide.with(getApplicationContext())
									.load(path)
									.placeholder(R.drawable.loadimage01)
									.error(R.drawable.loadimage01)
									.into(iv);
							imageViews.add(iv);
						}
						
						// The dots list holds min(n, 5) views and the unused ones are hidden. For
						// example, with 3 images dots 0 to 2 are used and dots 3 and 4 are hidden;
						// with 0 images the list stays empty and onPageSelected lights nothing.
						dots=new ArrayList<View>();
						if(img_path.size()==0){
							v_dot0.setVisibility(View.GONE);
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						}else if(img_path.size()==1){
							dots.add(v_dot0);
							
							v_dot1.setVisibility(View.GONE);
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						}else if(img_path.size()==2){
							dots.add(v_dot0);
							dots.add(v_dot1);
							
							v_dot2.setVisibility(View.GONE);
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						}else if(img_path.size()==3){
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							
							v_dot3.setVisibility(View.GONE);
							v_dot4.setVisibility(View.GONE);
						}else if(img_path.size()==4){
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							dots.add(v_dot3);
							
							v_dot4.setVisibility(View.GONE);
						}else if(img_path.size()>=5){
							dots.add(v_dot0);
							dots.add(v_dot1);
							dots.add(v_dot2);
							dots.add(v_dot3);
							dots.add(v_dot4);
						}
						// Makes the pager re-read getCount and pick up the new ImageViews.
						myAdapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					Toast.makeText(DetailedKeepsakes.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
			stopProgressDialog();
		}
	}
	
	
	//加入购物车
	class addCarAsync extends AsyncTask<String,Integer,String>{
		@Override
		protected String doInBackground(String... params) {
			// This request uses service_url, not the aquarium base URL used for the product fetch.
			String url = getString(R.string.service_url)+"api/ShopCart/AddShopCart";
			String result = "";
			// Builds the JSON by string concatenation; the product fields go through jsonEscape so
			// quotes in them keep the string valid, and Num is sent as a quoted string.
			String parameter = "{\"UserId\":\"" + UserData.id;
			parameter += "\",\"ProductName\":\"" + jsonEscape(Name);
			parameter += "\",\"Num\":\"" + productNum;
			parameter += "\",\"Moneys\":\"" + jsonEscape(Price);
			parameter += "\",\"ChannelId\":\"" + getString(R.string.channelId1);
			parameter += "\",\"HbToken\":\"" + UserData.hbToken;
			parameter += "\",\"ProductImg\":\"" + jsonEscape(Image);
			parameter += "\",\"ProductId\":\"" + jsonEscape(ProductId);
			parameter += "\",\"Remarks\":\"" + jsonEscape(Summary);
			parameter += "\"}";
			String encode_parameter;
			String post;
			try {
				encode_parameter = Function.encrypt(parameter);
				// The encrypted payload is wrapped as {"JsonValue":"..."} and posted as the
				// request body.
				post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
				result = Function.postBody(url, post,DetailedKeepsakes.this);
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
			if (result.isEmpty()) {
				Function.showToast(DetailedKeepsakes.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Both branches show the server's Info; the dialog is dismissed at the end in
				// every case, including an empty result.
				if (Status.equals("1")) {//说明创建成功
					Toast.makeText(DetailedKeepsakes.this,Info,Toast.LENGTH_SHORT).show();
					stopProgressDialog();
					
				} else {
					Toast.makeText(DetailedKeepsakes.this,Info,Toast.LENGTH_SHORT).show();
				}
			}
			stopProgressDialog();
		}
	}
	
	

}
