/*
 * Shows a photo album as a grid of thumbnails, with a full-screen ViewPager overlay for the large
 * images. onStart reads the "service" extra, picks a base URL into servicePath and starts one of
 * two background requests. photoAsync fetches an ads album with no parameters, and shopphotoAsync
 * sends the encrypted ShopData.shop_id to the merchant atlas endpoint. On success, each replaces
 * lstImageItem with BigPicture and SmallPicture pairs, builds one ImageView per large picture in
 * imageViews, and notifies both adapters. Tapping a thumbnail opens main_frame at the same index,
 * and tapping a large image hides the overlay again.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.ShopData;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoListActivity extends Activity {
	RelativeLayout photo_list_back;
	GridView photo_list_gv;
	photoListAdapter adapter;
	
	FrameLayout main_frame;
	/**
	 * Static, so the reference is shared by all instances of this activity, and each onCreate
	 * overwrites it.
	 */
	private static ViewPager viewPager;
	/**
	 * Prebuilt large-image views, kept index-aligned with lstImageItem so that a grid position is
	 * also a pager position.
	 */
	List<ImageView> imageViews;
	MyAdapter myAdapter;
	
	HashMap<String, Object> map;
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Base URL prefixed to every relative picture path and to the request URL; stays empty until
	 * onStart matches a known tag.
	 */
	String servicePath = "";
	
	TextView list_num,photo_list_name;
	
	public ArrayList<Bitmap> bitMaps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		
		setContentView(R.layout.photo_list_activity);
		
		photo_list_back = (RelativeLayout) this.findViewById(R.id.photo_list_back);
		photo_list_gv = (GridView) this.findViewById(R.id.photo_list_gv);
		main_frame = (FrameLayout)this.findViewById(R.id.main_frame);
		viewPager = (ViewPager) this.findViewById(R.id.vp);
		list_num = (TextView)this.findViewById(R.id.list_num);
		photo_list_name = (TextView) this.findViewById(R.id.photo_list_name);
		photo_list_gv.setNumColumns(4);
		adapter = new photoListAdapter(this);
		photo_list_gv.setAdapter(adapter);
		
		imageViews = new ArrayList<ImageView>();
		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
		
		photo_list_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Grid and pager share indexes, so the tapped thumbnail's position selects its large
		// image; main_frame is shown first so that the pager is on screen.
		photo_list_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				main_frame.setVisibility(View.VISIBLE);
				viewPager.setCurrentItem(position);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every onStart, so coming back refetches; both tasks clear the lists before
		// refilling them. Without extras, or with an unknown tag, nothing is requested.
		Bundle bundle = getIntent().getExtras(); 
		if(bundle != null){
			String tag = bundle.getString("service");
			if(tag.equals("aquarium")){
				servicePath = getString(R.string.service_aquarium_url);
				photoAsync pa = new photoAsync();
	    		pa.executeOnExecutor(Executors.newCachedThreadPool());
			}else if(tag.equals("skatingrink")){
				servicePath = getString(R.string.service_skatingrink_url);
				photoAsync pa = new photoAsync();
	    		pa.executeOnExecutor(Executors.newCachedThreadPool());
			}else if(tag.equals("flyingclub")){
				servicePath = getString(R.string.service_flyingclub_url);
				photoAsync pa = new photoAsync();
	    		pa.executeOnExecutor(Executors.newCachedThreadPool());
			}else if(tag.equals("magic")){
				servicePath = getString(R.string.service_magic_url);
				photoAsync pa = new photoAsync();
	    		pa.executeOnExecutor(Executors.newCachedThreadPool());
			}else if(tag.equals("dinosaur") || tag.equals("fastercar")){
				servicePath = getString(tag.equals("dinosaur") ? R.string.service_dinosaur_url : R.string.service_fastercar_url);
				photoAsync pa = new photoAsync();
	    		pa.executeOnExecutor(Executors.newCachedThreadPool());
			}else if(tag.equals("findshop")){
				photo_list_name.setText(ShopData.shop_title);
				servicePath = getString(R.string.service_platform_url);
				shopphotoAsync pa = new shopphotoAsync();
	    		pa.executeOnExecutor(Executors.newCachedThreadPool());
			}
		}
	}

	
	/**
	 * Counts and draws rows directly from lstImageItem; getItem and getItemId return fixed values.
	 */
	class photoListAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
		public photoListAdapter(Context ct) {
			context = ct;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return lstImageItem.size();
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
			if(convertView == null){
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.photo_list_item, null);
				vh.photo_item_img = (ImageView)convertView.findViewById(R.id.photo_item_img);
				
				convertView.setTag(vh);
			}
			else{
				vh = (ViewHolder)convertView.getTag();
			}
			
			// The thumbnail URL is servicePath followed by the relative SmallPicture path.
			String path = servicePath + lstImageItem.get(position).get("SmallPicture");
			Glide.with(PhotoListActivity.this).load(path).into(vh.photo_item_img);
			return convertView;
		}
		class ViewHolder {
			ImageView photo_item_img;
		}
	}
	
	/**
	 * Pages are the prebuilt views from imageViews, added to the pager on instantiate and removed
	 * on destroy. isViewFromObject compares identity because instantiateItem returns the view
	 * itself.
	 */
	private class MyAdapter extends PagerAdapter {

		// 返回要滑动的VIew的个数
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(imageViews.get(position));
			// Each time a page is instantiated it gets a listener that hides the overlay,
			// returning to the grid.
			imageViews.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					main_frame.setVisibility(View.GONE);
				}
			});
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
	
	class shopphotoAsync extends AsyncTask<String, Integer, String>{
    	@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Request body, e.g. shop id 7 gives {"Id":"7"}; it is encrypted and sent as value to
			// GetDetailAtlas on servicePath, and any exception leaves the result empty.
			String parameter = "{\"Id\":\"" + ShopData.shop_id;
			parameter += "\"}";
			
			String encode_parameter;
			try {
				encode_parameter = Function.encrypt(parameter);
				String url = servicePath+"/api/hbcmerchant/GetDetailAtlas?value="+encode_parameter;
				result = Function.HttpGetFun(url, PhotoListActivity.this);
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
			String Obj = "";
			// An empty result means the request failed and is reported through Function.showToast.
			if(result.isEmpty()){
				Function.showToast(PhotoListActivity.this);
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Both lists are cleared only on success, so a failed reload keeps the photos
				// already shown.
				if(Status.equals("1")){
					lstImageItem.clear();
					imageViews.clear();
					try{
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i=0;i<jsonArray.length();i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							map = new HashMap<String, Object>();
							map.put("BigPicture", jsonObject.getString("BigPicture"));
							map.put("SmallPicture", jsonObject.getString("SmallPicture"));
							lstImageItem.add(map);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
					
					// Large views are built from lstImageItem after parsing, so even a partial
					// parse leaves imageViews the same length and order as the grid data.
					for(int i=0;i<lstImageItem.size();i++){
						ImageView iv = new ImageView(PhotoListActivity.this);
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						String path = servicePath + lstImageItem.get(i).get("BigPicture");
					    // Uses the application context here, whereas photoAsync binds Glide to the
					    // activity.
					    Glide.with(getApplicationContext()).load(path).into(iv);
					    imageViews.add(iv);
					}
					
					myAdapter.notifyDataSetChanged();
					adapter.notifyDataSetChanged();
					// The count label, e.g. three photos give 共（3）张.
					list_num.setText("共（"+lstImageItem.size()+"）张");
				}else{
					Toast.makeText(PhotoListActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
    	 
     }
 	
 	class photoAsync extends AsyncTask<String, Integer, String>{
     	@Override
		protected String doInBackground(String... params) {
			// A plain GET with no request parameters; the ads album comes from servicePath for the
			// chosen service.
			String url = servicePath+"/api/HbcAds/GetAdsAblum";
			return Function.HttpGetFun(url, PhotoListActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String Status = "";
			String Info = "";
			String Obj = "";
			if(result.isEmpty()){
				Function.showToast(PhotoListActivity.this);
			}else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					Status = jsonObject.getString("Status");
					Info = jsonObject.getString("Info");
					Obj = jsonObject.getString("Obj");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Same envelope handling as shopphotoAsync: Status "1" replaces both lists, and
				// anything else toasts Info.
				if(Status.equals("1")){
					lstImageItem.clear();
					imageViews.clear();
					try{
						JSONArray jsonArray = new JSONArray(Obj);
						for(int i=0;i<jsonArray.length();i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							map = new HashMap<String, Object>();
							map.put("BigPicture", jsonObject.getString("BigPicture"));
							map.put("SmallPicture", jsonObject.getString("SmallPicture"));
							lstImageItem.add(map);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
					
					for(int i=0;i<lstImageItem.size();i++){
						ImageView iv = new ImageView(PhotoListActivity.this);
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						String path = servicePath + lstImageItem.get(i).get("BigPicture");
						// Bound to the activity, so these loads follow this activity's lifecycle.
						Glide.with(PhotoListActivity.this).load(path).into(iv);
					    imageViews.add(iv);
					}
					myAdapter.notifyDataSetChanged();
					adapter.notifyDataSetChanged();
					list_num.setText("共（"+lstImageItem.size()+"）张");
				}else{
					Toast.makeText(PhotoListActivity.this, Info, Toast.LENGTH_SHORT).show();
				}
			}
		}
     	 
      }
}
