/*
 * Shows one ordering item's details, with title, text, phone number and an auto-scrolling image
 * carousel, all fetched from the service platform. onStart shows a progress dialog, disables the
 * call button, starts a scroll timer and runs detailedAsync. That task posts the encrypted item id
 * and, on success, fills the text views, builds one ImageView per album path, maps the first five
 * images onto page dots and refreshes the adapter. ScrollTask advances the static currentItem on a
 * background thread and posts to the static handler, which moves the pager on its looper thread.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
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

public class DetailedOrdering extends Activity {
	
	RelativeLayout detailed_ordering_back;
	
	/**
	 * Relative image paths from the last response; cleared in each onStart so a repeated start
	 * does not append the same paths twice.
	 */
	ArrayList<String> img_path = new ArrayList<String>();
	
	TextView detailed_ordering_name,detailed_ordering_name2,detailed_ordering_content,detailed_ordering_phone;
	
	private CustomProgressDialog progressDialog = null;  
	
	int number = 0;
	
	Button detailed_call_phone;

	MyAdapter myAdapter;

	/**
	 * Static so the static handler can reach the pager and index without holding the activity;
	 * ScrollTask, the handler and the page listener all read and write currentItem.
	 */
	private static ViewPager viewPager;
	private static int currentItem = 0; // 当前图片的索引号
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Backs MyAdapter's page count; stays empty until a successful response arrives, which
	 * ScrollTask checks before dividing by its size.
	 */
	List<ImageView> imageViews;// 滑动的图片集合
	View v_dot0,v_dot1,v_dot2,v_dot3,v_dot4;
	/**
	 * Only assigned in onPostExecute, holding one dot view per image for up to five images.
	 */
	private List<View> dots; // 图片标题正文的那些点
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.detailed_ordering);
		
		viewPager = (ViewPager) findViewById(R.id.vp);
		detailed_ordering_back = (RelativeLayout) findViewById(R.id.detailed_ordering_back);
		detailed_ordering_name = (TextView) findViewById(R.id.detailed_ordering_name);
		detailed_ordering_name2 = (TextView) findViewById(R.id.detailed_ordering_name2);
		detailed_ordering_content = (TextView) findViewById(R.id.detailed_ordering_content);
		detailed_ordering_phone = (TextView) findViewById(R.id.detailed_ordering_phone);
		detailed_call_phone = (Button) findViewById(R.id.detailed_call_phone);
		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);
		v_dot3 = findViewById(R.id.v_dot3);
		v_dot4 = findViewById(R.id.v_dot4);
		
		imageViews = new ArrayList<ImageView>();
		
		myAdapter = new MyAdapter();
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		detailed_ordering_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DetailedOrdering.this.finish();
			}
		});
		
		detailed_call_phone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Dials whatever the phone TextView currently shows; the button is made clickable
				// only after a successful response has filled that text.
				Intent intent = new Intent(
					    Intent.ACTION_CALL,
					    Uri.parse("tel:"+detailed_ordering_phone.getText().toString()));
					
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Pages are the prebuilt ImageViews themselves, so isViewFromObject compares by identity and
	 * destroyItem removes the same view that instantiateItem added.
	 */
	private class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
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
	
	@Override
	public void onStart(){
	  super.onStart();
	  
	  //启动轮播图

	  scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();  
	  // First tick after 1 second, then every 3 seconds, on a fresh single-thread executor created
	  // at each start.
	  scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
	    TimeUnit.SECONDS);  
	  
	  startProgressDialog();
	  // Blocks dialing until the loaded phone number replaces whatever text the layout holds.
	  detailed_call_phone.setClickable(false);
	  img_path.clear();
	  detailedAsync da = new detailedAsync();
	  // Each start runs the request on a newly created cached thread pool.
	  da.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	/**
	 * Shuts down the executor made in onStart; without this, each stop and start cycle would leave
	 * another timer advancing the pager.
	 */
	@Override
	public void onStop(){
	  //停止轮播部分
	  scheduledExecutorService.shutdown();
	  
	  super.onStop();
	}
	
    private class ScrollTask implements Runnable { 
    	  
        public void run() {  
          
          // Locks on the shared static pager so the read-modify-write of currentItem happens as
          // one step per tick.
          synchronized (viewPager) {  
            // 图片尚未加载时跳过，避免除以零
            if (imageViews.size() == 0) {
              return;
            }
            // Wraps to the first image, e.g. with 3 images an index of 2 becomes (2 + 1) % 3 = 0.
            currentItem = (currentItem + 1) % imageViews.size();  
            // The pager is changed from the handler rather than here, because this runs on the
            // executor thread and views must be changed on the UI thread.
            handler.obtainMessage().sendToTarget(); // 通过Handler切换图片  
          }  
        }  
    }

	private static Handler handler = new Handler() {  
		  
        @Override  
        public void handleMessage(Message msg) {  
          // Changing the page fires onPageSelected, which moves the dot highlight.
          viewPager.setCurrentItem(currentItem);  
        }  
        };
        
	private class MyPageChangeListener implements OnPageChangeListener {  
  
        private int oldPosition = 0;  
  
        public void onPageSelected(int position) {  
          // A manual swipe also updates currentItem, so the next timer tick continues from the
          // page the user chose.
          currentItem = position;   
          // The bounds checks skip dot updates for pages beyond the dots list, e.g. when there are
          // more than five images and no dots were registered.
          if (oldPosition < dots.size()) {
            dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);  
          }
          if (position < dots.size()) {
            dots.get(position).setBackgroundResource(R.drawable.dot_focused);  
          }
          oldPosition = position;  
        }

        public void onPageScrollStateChanged(int arg0) {  
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {  
        }  
    }
	
//************************************网络请求***********************************************************	
    
  class detailedAsync extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			
			String result ="";
			
			
			// Builds a JSON body such as {"Id":"42"} from the selected ordering id.
			String parameter = "{\"Id\":\""+ AquariumData.ordering_id;
			
				parameter +="\"}";
		
			
			try {
				
		        // The encrypted body is sent as the value query parameter of a GET request.
		        final String encode_parameter = Function.encrypt(parameter);
		        
				String url = getString(R.string.service_platform_url)+"/api/HbcCustomized/GetDetail?value="+encode_parameter;
			
				result = Function.HttpGetFun(url,DetailedOrdering.this);
	            
			}
				
			catch (Exception e1) {
				// Any failure leaves result as the empty string, which onPostExecute treats as a
				// network error.
				e1.printStackTrace();
			}
			
			return result;    	
      }

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			
			String Status = "";
			String Info = "";
			String Obj= "";
			
			// An empty result produces the generic message from Function.showToast and no parsing.
			if(result.isEmpty()){
            	Function.showToast(DetailedOrdering.this);
	    	}
			else{
				
				try {
					 
					JSONObject jsonObject;
	
					jsonObject = new JSONObject(result);
					// If parsing fails partway, the remaining fields stay "", so Status is not "1"
					// and the else branch toasts Info, possibly as an empty message.
					Status = jsonObject.getString("Status") ;
					Info = jsonObject.getString("Info"); 
					Obj = jsonObject.getString("Obj"); 
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				if(Status.equals("1")){
					
					try {
				
						JSONObject jsonObject = new JSONObject(Obj);
						
						
						String listAblum = jsonObject.getString("ListAblum");
						String Title = jsonObject.getString("Title");
						String Tel = jsonObject.getString("Tel");
						String IInfo = jsonObject.getString("Info");
						
						detailed_ordering_name.setText(Title);
						detailed_ordering_name2.setText(Title);
						detailed_ordering_content.setText(IInfo);
						detailed_ordering_phone.setText(Tel);
						// Dialing is allowed only now that the phone text holds the loaded number.
						detailed_call_phone.setClickable(true);
	                    //停止
	                    stopProgressDialog();
						
	                   //取出图片路径
					   JSONArray jsonArray; 
				       // ListAblum is a JSON array string whose entries each carry a relative Src
				       // path.
				       jsonArray = new JSONArray(listAblum); 
				    	    
				       for(  int i = 0 ; i < jsonArray.length() ; i++){  
				        	JSONObject childjsonObject = jsonArray.getJSONObject(i);  
				    	        	
				        	String path = childjsonObject.getString("Src");
				        	
				        	img_path.add(path);
				         }
				       
						 // Discards views from an earlier load so the pager does not repeat images
						 // after a restart.
						 imageViews.clear();

						  for (int i = 0; i < img_path.size(); i++) {  
						      
						    ImageView iv = new ImageView(DetailedOrdering.this);
						    iv.setScaleType(ImageView.ScaleType.CENTER_CROP); 
	
						    // Album paths are relative, so they are prefixed with the platform
						    // base URL.
						    String path = getString(R.string.service_platform_url)+img_path.get(i);
						    
						    // Uses the application context so the load request is not tied to this
						    // activity instance; the same placeholder image shows while loading
						    // and on error.
						    Glide.with(getApplicationContext()).load(path). placeholder(R.drawable.loadimage01). error(R.drawable.loadimage01).into(iv);
						    
						    imageViews.add(iv);
						  }
						  
						  dots = new ArrayList<View>();
						  
						  // Keeps one dot per image and hides the rest, e.g. 3 images register
						  // v_dot0 to v_dot2 and hide v_dot3 and v_dot4; with more than five
						  // images no branch matches, so dots stays empty and all five dots remain
						  // visible.
						  if(img_path.size() == 0){
							  
							  v_dot0.setVisibility(View.GONE);
							  v_dot1.setVisibility(View.GONE);
							  v_dot2.setVisibility(View.GONE);
							  v_dot3.setVisibility(View.GONE);
							  v_dot4.setVisibility(View.GONE);
						  }
						  else if(img_path.size() == 1){
							  dots.add(v_dot0);
							  
							  v_dot1.setVisibility(View.GONE);
							  v_dot2.setVisibility(View.GONE);
							  v_dot3.setVisibility(View.GONE);
							  v_dot4.setVisibility(View.GONE);
						  }
						  else if(img_path.size() == 2){
							  dots.add(v_dot0);
							  dots.add(v_dot1);
							  
							  v_dot2.setVisibility(View.GONE);
							  v_dot3.setVisibility(View.GONE);
							  v_dot4.setVisibility(View.GONE);
						  }
						  else if(img_path.size() == 3){
							  dots.add(v_dot0);
							  dots.add(v_dot1);
							  dots.add(v_dot2);
							  
							  v_dot3.setVisibility(View.GONE);
							  v_dot4.setVisibility(View.GONE);
						  }
						  else if(img_path.size() == 4){
							  dots.add(v_dot0);
							  dots.add(v_dot1);
							  dots.add(v_dot2);
							  dots.add(v_dot3);
							  
							  v_dot4.setVisibility(View.GONE);
						  }
						  else if(img_path.size() == 5){
							  dots.add(v_dot0);
							  dots.add(v_dot1);
							  dots.add(v_dot2);
							  dots.add(v_dot3);
							  dots.add(v_dot4);
						  }

						  // Makes the pager ask for the new page count and build pages for the
						  // freshly created ImageViews.
						  myAdapter.notifyDataSetChanged();
						  
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					
				}
				else{
					// On a non-success status the server's Info text is shown to the user.
					Toast.makeText(DetailedOrdering.this,Info,Toast.LENGTH_SHORT).show();
				}	
			}
		}		
	}
  
  	/**
  	 * Creates the dialog lazily and reuses it until stopProgressDialog clears it.
  	 */
  	private void startProgressDialog(){
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		
		progressDialog.show();
	}

    /**
     * Nulls the reference after dismissing, so a second call in the same load does nothing and the
     * next start builds a new dialog.
     */
    private void stopProgressDialog(){
	if (progressDialog != null){
		progressDialog.dismiss();
		progressDialog = null;
	}
}

}
