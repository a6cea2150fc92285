/*
 * Runs the shop-finder screen: a search box, eight category tiles and a three-column grid of
 * recommended shops, each opening ShopListActivity or ShopDetailActivity when tapped. onCreate
 * wires the views and click handlers, and each onStart clears both data lists and starts two
 * independent background loads that share one progress dialog. shopAsync fills shop_lstImageItem
 * and pushes its first eight entries straight into the tile images and titles. shopLogoAsync fills
 * shoplogo_lstImageItem, which GridViewAdapter reads for both its count and its images, and the
 * grid click handler reads the same list by position.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.ShopData;
import com.brimeria.hbc.tools.BottomPubClass;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//查找商家页
public class FindShopActivity extends Activity {
	/**
	 * Application context, not the activity, so it outlives this screen.
	 */
	private Context mContext;
	EditText et_search;
	RelativeLayout rl_main_msg;
	
	/**
	 * The eight category tiles and their captions are positional pairs: tile n shows entry n-1 of
	 * shop_lstImageItem and its caption is sent with tile n's click.
	 */
	ImageView shop_type1;
	ImageView shop_type2;
	ImageView shop_type3;
	ImageView shop_type4;
	ImageView shop_type5;
	ImageView shop_type6;
	ImageView shop_type7;
	ImageView shop_type8;
	TextView shop_title1;
	TextView shop_title2;
	TextView shop_title3;
	TextView shop_title4;
	TextView shop_title5;
	TextView shop_title6;
	TextView shop_title7;
	TextView shop_title8;
	
	RelativeLayout public_bottom_bg;
	RelativeLayout main_back;
	ImageView main_logo;
	
	/**
	 * Created lazily by startProgressDialog and set back to null by stopProgressDialog, so a null
	 * value means no dialog is open.
	 */
	private CustomProgressDialog progressDialog = null;
	GridViewAdapter mGridViewAdapter;
	MyGridView photo_list_gv; 
	
	List<ImageView> imageViews;
	List<Bitmap> images;
	
	/**
	 * Declared but never filled or read in this class.
	 */
	HashMap<String, Object> map;
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Reassigned to a fresh map for each category parsed, so each list entry is a separate object.
	 */
	HashMap<String, Object> shop_map;
	/**
	 * Category entries with keys "ImagePath" and "Name", in server order; only indexes 0 to 7 are
	 * shown.
	 */
	ArrayList<HashMap<String, Object>> shop_lstImageItem = new ArrayList<HashMap<String, Object>>();
	
	HashMap<String, Object> shoplogo_map;
	/**
	 * Recommended shops with keys "Logo", "Id" and "Name"; the adapter and the grid click both
	 * index into this list, so its order is the grid order.
	 */
	ArrayList<HashMap<String, Object>> shoplogo_lstImageItem = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.zhaodian);

		// The shared bottom navigation bar gets its three icons, labels and containers from this
		// layout.
		new BottomPubClass(this, (ImageView) findViewById(R.id.bottom_img1),
				(ImageView) findViewById(R.id.bottom_img2), (ImageView) findViewById(R.id.bottom_img3),
				(TextView) findViewById(R.id.bottom_tv1), (TextView) findViewById(R.id.bottom_tv2), 
				(TextView) findViewById(R.id.bottom_tv3),
				(RelativeLayout) findViewById(R.id.bottom_rl1), (RelativeLayout) findViewById(R.id.bottom_rl2),
				(RelativeLayout) findViewById(R.id.bottom_rl3), 1).doFunc();
		
		// Each recommended shop takes one grid cell in reading order. With three columns, position
		// 4 is the second cell of the second row.
		photo_list_gv=(MyGridView) findViewById(R.id.index_shop_gallery);   
		mContext = getApplicationContext(); 
	    photo_list_gv.setNumColumns(3); //设置列数  
	    
	    // The adapter starts with an empty list and shows nothing until shopLogoAsync adds data
	    // and calls notifyDataSetChanged.
	    mGridViewAdapter = new GridViewAdapter(this);  
	    photo_list_gv.setAdapter(mGridViewAdapter);
	    //获取搜索框控件
        et_search = (EditText) this.findViewById(R.id.et_search);
        rl_main_msg = (RelativeLayout) this.findViewById(R.id.rl_main_msg);
        
        shop_type1 = (ImageView) this.findViewById(R.id.shop_type1);
        shop_type2 = (ImageView) this.findViewById(R.id.shop_type2);
        shop_type3 = (ImageView) this.findViewById(R.id.shop_type3);
        shop_type4 = (ImageView) this.findViewById(R.id.shop_type4);
        shop_type5 = (ImageView) this.findViewById(R.id.shop_type5);
        shop_type6 = (ImageView) this.findViewById(R.id.shop_type6);
        shop_type7 = (ImageView) this.findViewById(R.id.shop_type7);
        shop_type8 = (ImageView) this.findViewById(R.id.shop_type8);
        
        shop_title1= (TextView) this.findViewById(R.id.shop_title1);
        shop_title2= (TextView) this.findViewById(R.id.shop_title2);
        shop_title3= (TextView) this.findViewById(R.id.shop_title3);
        shop_title4= (TextView) this.findViewById(R.id.shop_title4);
        shop_title5= (TextView) this.findViewById(R.id.shop_title5);
        shop_title6= (TextView) this.findViewById(R.id.shop_title6);
        shop_title7= (TextView) this.findViewById(R.id.shop_title7);
        shop_title8= (TextView) this.findViewById(R.id.shop_title8);
        
        public_bottom_bg = (RelativeLayout) this.findViewById(R.id.public_bottom_bg);
        // Drawable alpha runs from 0 to 255, so 240 leaves the bottom bar nearly opaque.
        public_bottom_bg.getBackground().setAlpha(240);
        main_logo= (ImageView) this.findViewById(R.id.main_logo);
        
        /**
    	    首先点击键盘上搜索按钮的时候，隐藏键盘，
    	    然后EditText进行搜索，跳转到要跳转的页面。
    	*/
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only the keyboard's search action is handled here.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                /** 判断是不是搜索键  */
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                 //关闭输入法 
                 InputMethodManager imm = (InputMethodManager) et_search.getContext()
                         .getSystemService(Context.INPUT_METHOD_SERVICE);
                 // Uses the window token of whichever view currently has focus, normally the
                 // search box itself.
                 imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                 //搜索事件处理
                 Intent intent = new Intent();
                 intent.setClass(FindShopActivity.this, ShopListActivity.class);
                 //传递搜索内容
                 intent.putExtra("keyword",et_search.getText().toString());
                 //启动intent伴随的目标Activity
                 startActivity(intent);
                    
                 // Returning true marks the action as handled, so the editor does no default
                 // processing.
                 return true;
                    
                }
                // Any other action, such as Enter or Next, gets the editor's default handling.
                return false;
            }
        });
        
        /**
         * 点击搜索栏跳转搜索商家
         */
        rl_main_msg.setOnClickListener(new View.OnClickListener() {
            //监听回调函数  
        	//view为刚刚被点击的view
            public void onClick(View arg0) {
               //搜索事件处理
                Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递搜索内容
                intent.putExtra("keyword",et_search.getText().toString());
                //启动intent伴随的目标Activity
                startActivity(intent);
            }                                                               
        });
        
        /**
         * 点击logo关闭当前页面
         */
        main_logo.setOnClickListener(new View.OnClickListener() {
            //监听回调函数  
        	//view为刚刚被点击的view
            public void onClick(View arg0) {    
            	// Closes only this screen; the previous activity on the back stack shows again.
            	finish();
            }                                                               
        });
        
        /**
         * 点击商家跳转到商家详细页面
         */
        photo_list_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The tapped position is used directly as an index into shoplogo_lstImageItem, the
			// same list getCount sizes the grid from, so cell n maps to shop n.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// The shop id is passed through the static field ShopData.shop_id, not as an
				// intent extra, and it stays set after this screen closes.
				ShopData.shop_id=shoplogo_lstImageItem.get(arg2).get("Id").toString();
		        Intent intent=new Intent(FindShopActivity.this,ShopDetailActivity.class);
	            startActivity(intent);
	            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
			}
        });
        
        /**
         * 点击八个导航图片跳转到相应页面
         */
        shop_type1.setOnClickListener(new View.OnClickListener() {                                                      
            // Each tile sends its caption under its own key, type_name1 to type_name8, not under
            // "keyword". Before the category load finishes, the caption is whatever the layout
            // holds.
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name1",shop_title1.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
        // Same as the first tile, using caption 2 and key type_name2.
        shop_type2.setOnClickListener(new View.OnClickListener() {                                                      
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name2",shop_title2.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
        // Same pattern for tile 3.
        shop_type3.setOnClickListener(new View.OnClickListener() {                                                      
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name3",shop_title3.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
        // Same pattern for tile 4.
        shop_type4.setOnClickListener(new View.OnClickListener() {                                                      
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name4",shop_title4.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
        // Same pattern for tile 5.
        shop_type5.setOnClickListener(new View.OnClickListener() {                                                      
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name5",shop_title5.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
        // Same pattern for tile 6.
        shop_type6.setOnClickListener(new View.OnClickListener() {                                                      
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name6",shop_title6.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
        // Same pattern for tile 7.
        shop_type7.setOnClickListener(new View.OnClickListener() {                                                      
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name7",shop_title7.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
        // Same pattern for tile 8.
        shop_type8.setOnClickListener(new View.OnClickListener() {                                                      
            public void onClick(View arg0) {   
            	Intent intent = new Intent(FindShopActivity.this, ShopListActivity.class);
                //传递分类名称
            	intent.putExtra("type_name8",shop_title8.getText());
                //启动intent伴随的目标Activity
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
            }                                                               
        });
	}
	
	/**
	 * Runs on every return to the screen, not only on first launch, so both lists are cleared
	 * before reloading. Otherwise the loops in onPostExecute would append duplicates.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// If a dialog from an earlier run is still open, this just shows it again rather than
		// creating a second one.
		startProgressDialog();
        shop_lstImageItem.clear();
        shopAsync P_Async = new shopAsync(); 
        // Each call builds a new cached thread pool, so the two loads run in parallel on separate
        // executors. Their onPostExecute calls run on the UI thread in whichever order the
        // responses arrive.
        P_Async.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
        
        // The category load never dismisses the dialog on success. It stays up until the
        // recommended-shop load succeeds or comes back empty, or the category load fails.
        startProgressDialog();
        // The list is cleared here, but the grid is not notified until the load ends.
        shoplogo_lstImageItem.clear();
        shopLogoAsync shopLogoAsync = new FindShopActivity.shopLogoAsync(); 
        shopLogoAsync.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);	
	}
	
	/*创建loading图标函数*/
	private void startProgressDialog() {
        // The dialog is created only when none exists, so calling this twice in a row leaves a
        // single dialog on screen.
        if (progressDialog == null) {
        	progressDialog = CustomProgressDialog.createDialog(this);
        	progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }
	
	/*取消loading图标函数*/
	private void stopProgressDialog() {
        if (progressDialog != null) {
        	// Dismisses the dialog and drops the reference, so the next startProgressDialog builds
        	// a fresh one.
        	progressDialog.dismiss();
        	progressDialog = null;
        }
    }
	
	/**
	 * Backs the grid with shoplogo_lstImageItem and reads the list live, so any change needs
	 * notifyDataSetChanged to show.
	 */
	private class GridViewAdapter extends BaseAdapter {  
		private LayoutInflater inflater;  
		
		private Context context;
		public GridViewAdapter(Context context) {
			// Stored but unused; the inflater and Glide both go through the outer activity.
			this.context = context;
			inflater = (LayoutInflater) FindShopActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		  @Override  
		  public int getCount() {
			  // The grid's cell count is the list size at the time of the call, so an empty list
			  // shows an empty grid.
			  return shoplogo_lstImageItem.size(); 
		  }  
		  
		  @Override  
		  public Object getItem(int arg0) {  
		    // Returns no item; the click handler reads the list directly instead of using getItem.
		    return null;  
		  }  
		  
		  @Override  
		  public long getItemId(int arg0) {  
		    // Every cell reports id 0, so the id argument of onItemClick carries no information.
		    return 0;  
		  }  
		  
		  @Override  
		  public View getView(int position, View convertView, ViewGroup parent) {  
			  GridViewAdapter.ViewHolder vh;  
			  // A recycled cell keeps its ViewHolder in its tag, so the image view is looked up
			  // only when a cell is first inflated.
			  if (convertView == null) {
				  vh = new ViewHolder();
				  // Inflated with no parent, so the grid applies its own layout params.
				  convertView = inflater.inflate(R.layout.gridview_item, null);
				  vh.photo_item_img = (ImageView)convertView.findViewById(R.id.image_view);
				  convertView.setTag(vh);  // 将ViewHolder绑定到convertView  
		    } else {
		      vh = (ViewHolder) convertView.getTag(); 
		    }  
		  
		    // 设置商家图片  
		    String url = getString(R.string.service_platform_url)+shoplogo_lstImageItem.get(position).get("Logo");
			// Glide loads into the recycled ImageView, which replaces any earlier load still
			// pending on that view. The load is tied to the activity's lifecycle, not the
			// application's.
			Glide.with(FindShopActivity.this).load(url).into(vh.photo_item_img);
		    return convertView;  
		  }  
		  
		  /**
		   * Caches the cell's image view so scrolling avoids repeated findViewById calls.
		   */
		  class ViewHolder {  
		    ImageView photo_item_img;  
		  }  
	} 
	
	/**
	 * Loads the category list for the eight tiles.
	 */
	class shopAsync extends AsyncTask<String, Integer, String>{
		/**
		 * 这里的String参数对应executeOnExecutor()中的参数
		 * 这里的Integer参数对应整个AsyncTask中的进度泛型
		 * 这里的String返回值对应onPostExecute()的参数
		 */
		@Override
		protected String doInBackground(String... arg0) {
			// Runs on the background thread; the base URL comes from a string resource, and the
			// same base is used for the image paths.
			String url=getString(R.string.service_platform_url)+"/api/hbcmerchant/getcategory";
			return Function.HttpGetFun(url,FindShopActivity.this);
		}
		
		/**
		 * 该方法运行在UI线程当中,可以对UI控件进行设置
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty response shows the generic toast but leaves the dialog open.
			if(result.isEmpty()){
				Function.showToast(FindShopActivity.this);
			}else{
			// These defaults carry through if the envelope fails to parse. For example, a non-JSON
			// body leaves Status as "", so the else branch shows an empty Info toast and closes
			// the dialog.
			String Status="",Info="",Obj="";
			try {
				JSONObject jsonObject=new JSONObject(result);
				Status=jsonObject.getString("Status");
				Info=jsonObject.getString("Info");
				Obj=jsonObject.getString("Obj");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(Status.equals("1")){
				try {
	    			// Obj holds the array as a string and is parsed a second time here.
	    			JSONArray jsonArray = new JSONArray(Obj);
	    		    for (int i = 0; i < jsonArray.length(); i++){
	    		      JSONObject jsonObject = jsonArray.getJSONObject(i);
	    		      shop_map = new HashMap<String, Object>();
	    		      shop_map.put("ImagePath", jsonObject.getString("ImgPath"));
	    		      shop_map.put("Name", jsonObject.getString("Name"));
	    		      // Every category returned is stored, even beyond the eight the tiles can
	    		      // show.
	    		      shop_lstImageItem.add(shop_map);	
	    		    }
					// The image path is appended to the base URL with no separator, so the server
					// path supplies any leading slash.
					String url1=getString(R.string.service_platform_url)+shop_lstImageItem.get(0).get("ImagePath");
					// Glide is bound to the Application, so these loads are not cancelled when the
					// activity stops. The same drawable serves as both placeholder and error
					// image.
					Glide.with(FindShopActivity.this.getApplication()).load(url1).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
						 .into(shop_type1);
					String url2=getString(R.string.service_platform_url)+shop_lstImageItem.get(1).get("ImagePath");
					Glide.with(FindShopActivity.this.getApplication()).load(url2).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
						 .into(shop_type2);
					String url3=getString(R.string.service_platform_url)+shop_lstImageItem.get(2).get("ImagePath");
					Glide.with(FindShopActivity.this.getApplication()).load(url3).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
						 .into(shop_type3);
					String url4=getString(R.string.service_platform_url)+shop_lstImageItem.get(3).get("ImagePath");
					Glide.with(FindShopActivity.this.getApplication()).load(url4).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
					 .into(shop_type4);
					String url5=getString(R.string.service_platform_url)+shop_lstImageItem.get(4).get("ImagePath");
					Glide.with(FindShopActivity.this.getApplication()).load(url5).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
						 .into(shop_type5);
					String url6=getString(R.string.service_platform_url)+shop_lstImageItem.get(5).get("ImagePath");
					Glide.with(FindShopActivity.this.getApplication()).load(url6).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
						 .into(shop_type6);
					String url7=getString(R.string.service_platform_url)+shop_lstImageItem.get(6).get("ImagePath");
					Glide.with(FindShopActivity.this.getApplication()).load(url7).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
						 .into(shop_type7);
					String url8=getString(R.string.service_platform_url)+shop_lstImageItem.get(7).get("ImagePath");
					Glide.with(FindShopActivity.this.getApplication()).load(url8).placeholder(R.drawable.loadimage02).error(R.drawable.loadimage02)
						 .into(shop_type8);
					// Captions are set only after all eight images. With five categories, tiles 1
					// to 5 get images, get(5) throws, tiles 6 to 8 keep their old images, and all
					// eight captions stay unchanged.
					shop_title1.setText(shop_lstImageItem.get(0).get("Name").toString());
					shop_title2.setText(shop_lstImageItem.get(1).get("Name").toString());
					shop_title3.setText(shop_lstImageItem.get(2).get("Name").toString());
					shop_title4.setText(shop_lstImageItem.get(3).get("Name").toString());
					shop_title5.setText(shop_lstImageItem.get(4).get("Name").toString());
					shop_title6.setText(shop_lstImageItem.get(5).get("Name").toString());
					shop_title7.setText(shop_lstImageItem.get(6).get("Name").toString());
					shop_title8.setText(shop_lstImageItem.get(7).get("Name").toString());
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		} catch (IndexOutOfBoundsException e) {
	    			e.printStackTrace();
	    		}
			}else{
				// Info is the server's message from the envelope, or "" if parsing failed.
				Toast.makeText(FindShopActivity.this, Info, Toast.LENGTH_SHORT).show();  
				stopProgressDialog();
			}}
		}
	}
	
	/**
	 * Loads the recommended shops shown in the grid.
	 */
	class shopLogoAsync extends AsyncTask<String, Integer, String>{
		/**
		 * 这里的String参数对应executeOnExecutor()中的参数
		 * 这里的Integer参数对应整个AsyncTask中的进度泛型
		 * 这里的String返回值对应onPostExecute()的参数
		 */
		@Override
		protected String doInBackground(String... arg0) {
			// This endpoint path uses different capitalisation from the category endpoint, and the
			// string is sent exactly as written.
			String url=getString(R.string.service_platform_url)+"/api/HbcMerchant/GetRecList";
			return Function.HttpGetFun(url,FindShopActivity.this);
		}
		
		/**
		 * 该方法运行在UI线程当中,可以对UI控件进行设置
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// As in the category load, an empty result shows the generic toast; here it also
			// closes the dialog.
			if(result.isEmpty()){
				Function.showToast(FindShopActivity.this);
				stopProgressDialog();
			}else{
			// Same parse as the category load: if the envelope does not parse, Status stays "" and
			// the else branch runs.
			String Status="",Info="",Obj="";
			try {
				JSONObject jsonObject=new JSONObject(result);
				Status=jsonObject.getString("Status");
				Info=jsonObject.getString("Info");
				Obj=jsonObject.getString("Obj");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(Status.equals("1")){
				//获得后台JSON数据
				try {						
	    			// If one element fails to parse, the loop stops there. Shops added before it
	    			// stay in the list, and the grid still refreshes below with that partial data.
	    			JSONArray jsonArray = new JSONArray(Obj);
	    		    for (int i = 0; i < jsonArray.length(); i++){
	    		      JSONObject jsonObject = jsonArray.getJSONObject(i);
	    		      shoplogo_map = new HashMap<String, Object>();
	    		      shoplogo_map.put("Logo", jsonObject.getString("Logo"));
	    		      shoplogo_map.put("Id", jsonObject.getString("Id"));
	    		      shoplogo_map.put("Name", jsonObject.getString("Name"));
	    		      // Each shop is appended in server order, and this order fixes the grid
	    		      // position used by the click handler.
	    		      shoplogo_lstImageItem.add(shoplogo_map);
	    		    }
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
				// The refresh and dismissal sit outside the try, so they run even after a JSON
				// error in the array.
				mGridViewAdapter.notifyDataSetChanged();
				stopProgressDialog();
	        }else{
				// A non-success status shows Info only; this branch does not close the dialog.
				Toast.makeText(FindShopActivity.this, Info, Toast.LENGTH_SHORT).show();  
			}}
		}
	}
}
