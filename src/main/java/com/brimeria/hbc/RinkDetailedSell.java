/*
 * Android screen that shows one skating-rink product and lets the user buy it now or add it to the
 * cart. Each time the screen becomes visible, onStart reloads the product by
 * AquariumData.keepsakes_id through an encrypted GET and starts a banner that advances every three
 * seconds. detailedAsync.onPostExecute then fills the text views, the banner images and the page
 * dots, and stores the product fields that the buy button and addCarAsync read later. Until that
 * load succeeds those fields are still empty strings, so both actions send empty values. The
 * static viewPager, handler and currentItem are shared between the scroll executor thread and the
 * main thread.
 */
package com.brimeria.hbc;

import android.annotation.SuppressLint;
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
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

/*
 * 旱冰场商品-详情
 */
public class RinkDetailedSell extends Activity {

    /**
     * Cart icon; a logged-in tap opens UserShoppingCar instead of adding anything.
     */
    ImageView detailed_rinkcell_car;

    RelativeLayout detailed_rinkcell_back;//返回
    Button bt_buy;//立即购买

    TextView detailed_rinkcell_name;//商品-名称
    TextView detailed_rinkcell_content;//商品-内容
    TextView tv_detailed_rinkcell_old;//商品-原价
    TextView tv_detailed_rinkcell_price;//商品-现价
    TextView detailed_type;//分类

    RelativeLayout add_number;
    RelativeLayout reduce_number;
    TextView product_number;
    Button bt_car;//加入购物车

    /**
     * Product fields start empty and are filled only by a successful detailedAsync load; the buy
     * button and addCarAsync read them from there.
     */
    String Name = "";
    String Description = "";
    String OldPrice = "";
    String Price = "";
    String Tags = "";
    String Image = "";
    String ProductId = "";
    String Summary = "";

    /**
     * Static so that the static handler, which has no reference to the activity, can reach the
     * pager; each onCreate overwrites it with the newest instance.
     */
    private static ViewPager viewPager; // android-support-v4中的滑动组件

    private List<View> dots; // 图片标题正文的那些点
    /**
     * Written by ScrollTask on the executor thread and by onPageSelected on the main thread; the
     * handler reads it when it turns the page.
     */
    private static int currentItem = 0; // 当前图片的索引号
    private ScheduledExecutorService scheduledExecutorService; // 定时任务
    View v_dot0;
    View v_dot1;
    View v_dot2;
    View v_dot3;
    View v_dot4;

    // 轮播banner的数据
    List<ImageView> imageViews; // 滑动的图片集合

    // 轮播列表的数据
    int[] banner_lstImageItem = {R.drawable.keepsakes_bg1, R.drawable.keepsakes_bg2, R.drawable.keepsakes_bg3,
            R.drawable.keepsakes_bg1, R.drawable.keepsakes_bg2};

    /**
     * Quantity for both buy-now and add-to-cart; the minus button never lets it drop below 1.
     */
    int productNum = 1;

    int number = 0;

    /**
     * Handler，在主线程中切换当前显示的图片
     */
    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {

        // The message carries no data; it only wakes the handler to show whatever index ScrollTask
        // last wrote to currentItem.
        @Override
        public void handleMessage(Message msg) {

            viewPager.setCurrentItem(currentItem);

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);//加入Activity栈中进行管理
        setContentView(R.layout.rink_detailed_sell);

        viewPager = (ViewPager) findViewById(R.id.vp);

        detailed_rinkcell_back = (RelativeLayout) findViewById(R.id.detailed_rinkcell_back);
        bt_buy = (Button) findViewById(R.id.bt_buy);

        detailed_rinkcell_name = (TextView) findViewById(R.id.detailed_rinkcell_name);
        detailed_rinkcell_content = (TextView) findViewById(R.id.detailed_rinkcell_content);
        tv_detailed_rinkcell_old = (TextView) findViewById(R.id.tv_detailed_rinkcell_old);
        tv_detailed_rinkcell_price = (TextView) findViewById(R.id.tv_detailed_rinkcell_price);
        detailed_type = (TextView) findViewById(R.id.detailed_type);

        add_number = (RelativeLayout) findViewById(R.id.add_number);
        reduce_number = (RelativeLayout) findViewById(R.id.reduce_number);
        product_number = (TextView) findViewById(R.id.product_number);
        bt_car = (Button) findViewById(R.id.bt_car);

        detailed_rinkcell_car = (ImageView) findViewById(R.id.detailed_rinkcell_car);

        v_dot0 = (View) findViewById(R.id.v_dot0);
        v_dot1 = (View) findViewById(R.id.v_dot1);
        v_dot2 = (View) findViewById(R.id.v_dot2);
        v_dot3 = (View) findViewById(R.id.v_dot3);
        v_dot4 = (View) findViewById(R.id.v_dot4);

        // Shows the old price struck through so it reads as the price before discount.
        tv_detailed_rinkcell_old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//文字中间加上一条线

        imageViews = new ArrayList<ImageView>();
        myAdapter = new MyAdapter();
        viewPager.setAdapter(myAdapter);
        // Keeps the dot highlight in step with the visible page, whether the user swipes or
        // ScrollTask moves the page.
        viewPager.setOnPageChangeListener(new MyPageChangeListener());

        detailed_rinkcell_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                RinkDetailedSell.this.finish();
            }
        });

        //立即购买
        bt_buy.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only the exact string "false" counts as logged out; any other value goes down
                // the logged-in branch.
                if (UserData.isLogin.equals("false")) { //用户未登录
                    Function.toLoginDialog(RinkDetailedSell.this);
                } else {//用户登录

                    // All eight lists are cleared first so that after the adds below each holds
                    // exactly one element, and index 0 in every list describes this product.
                    PayData.payImage.clear();
                    PayData.payName.clear();
                    PayData.payNumber.clear();
                    PayData.payPrice.clear();
                    PayData.payChannelId.clear();
                    PayData.payProId.clear();
                    PayData.paySummary.clear();
                    PayData.payIntegral.clear();

                    // 购买单个商品
                    PayData.payImage.add(Image);
                    PayData.payName.add(Name);
                    PayData.payNumber.add(String.valueOf(productNum));
                    PayData.payPrice.add(Price);
                    // A direct purchase adds 0 as its integral value.
                    PayData.payIntegral.add("0");
                    PayData.payProId.add(ProductId);
                    PayData.paySummary.add(Summary);
                    PayData.payChannelId.add(getString(R.string.channelId3));

                    //进入支付界面
                    Intent intent = new Intent(RinkDetailedSell.this, PayActivity.class);
                    startActivity(intent);

                }

            }
        });

        //＋
        add_number.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is attached only to add_number, so this case always matches; there
                // is no upper limit on the count.
                switch (view.getId()) {
                    case R.id.add_number:
                        productNum++;
                        product_number.setText(productNum + "");
                        break;
                }
            }
        });

        //-
        reduce_number.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.reduce_number:
                        // Holds the quantity at 1: pressing minus at 1 does nothing, while at 3 it
                        // goes to 2 and the label is updated.
                        if (productNum == 1) {
                        } else {
                            productNum--;
                            product_number.setText(productNum + "");
                        }
                        break;
                }
            }
        });

        //加入购物车
        bt_car.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (UserData.isLogin.equals("false")) { //用户未登录

                    Function.toLoginDialog(RinkDetailedSell.this);

                } else {//用户登录

                    // The dialog is closed in addCarAsync.onPostExecute when the request
                    // finishes.
                    startProgressDialog();

                    addCarAsync aa = new addCarAsync();
                    // Runs the POST off the main thread; AsyncTask then delivers the result to
                    // onPostExecute on the main thread.
                    aa.executeOnExecutor(Executors.newCachedThreadPool());

                }

            }
        });

        //购物车
        detailed_rinkcell_car.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (UserData.isLogin.equals("false")) { //用户未登录

                    Function.toLoginDialog(RinkDetailedSell.this);

                } else {

                    //进入购物车界面
                    Intent intent = new Intent(RinkDetailedSell.this, UserShoppingCar.class);
                    startActivity(intent);

                }

            }
        });

    }

    @Override
    public void onStart() {
        // Each time the screen becomes visible it gets a fresh executor, because onStop shuts the
        // previous one down and a shut-down executor cannot be reused.
        super.onStart();

        // 当Activity显示出来后，每三秒切换一次图片显示
        scheduledExecutorService =
                Executors.newSingleThreadScheduledExecutor();
        // First advance after 1 second, then every 3 seconds, until onStop.
        scheduledExecutorService.scheduleAtFixedRate(
                new ScrollTask(), 1, 3, TimeUnit.SECONDS);

        // detailedAsync.onPostExecute dismisses this dialog when the load ends, whether it
        // succeeds or fails.
        startProgressDialog();//加载详情

        // Clears the paths so a reload after returning to the screen rebuilds the list instead of
        // appending to the previous paths.
        img_path.clear();//商品-图片

        detailedAsync da = new detailedAsync();
        da.executeOnExecutor(Executors.newCachedThreadPool());

    }

    @Override
    public void onStop() {
        // 当Activity不可见的时候停止切换
        scheduledExecutorService.shutdown();
        super.onStop();
    }

    /**
     * Runs on the scheduled executor thread, so it only computes the next index and leaves the
     * page change to the handler.
     */
    private class ScrollTask implements Runnable {
        public void run() {
            synchronized (viewPager) {
                // Returns early before the images load, and also after a load with no album
                // entries, which avoids a modulo by zero.
                if (imageViews.size() == 0) {
                    return;
                }
                // Wraps around the image list: with 3 images, index 2 becomes (2 + 1) % 3 = 0.
                currentItem = (currentItem + 1) % imageViews.size();
                handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
            }
        }
    }

    // 当ViewPager中页面的状态发生改变时调用
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Starts at 0 because the pager first shows page 0, so the first selection un-highlights
         * dot 0.
         */
        private int oldPosition = 0;

        public void onPageSelected(int position) {
            currentItem = position;
            // The dots list holds one dot per page in page order, up to five; onPostExecute builds
            // it that way. Later pages have no dot.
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

    MyAdapter myAdapter;

    // 填充ViewPager页面的适配器
    private class MyAdapter extends PagerAdapter {

        /**
         * Read again after onPostExecute fills imageViews and calls notifyDataSetChanged; until
         * then the pager has no pages.
         */
        public int getCount() {
            return imageViews.size();
        }

        /**
         * The key returned by instantiateItem is the page view itself, so a plain identity check
         * is enough.
         */
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Detaches the view so that the same ImageView can be added again later, when the pager
         * re-creates that page.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Adds the stored ImageView for the position instead of building a new one, so each page
         * always shows the same view and Glide image.
         */
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(imageViews.get(position));
            return imageViews.get(position);
        }

    }

    //===========提示框===========
    private CustomProgressDialog progressDialog = null;

    private void startProgressDialog() {
        // The dialog is built once and reused; stopProgressDialog sets it back to null, so the
        // next start creates a new one.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }

    private void stopProgressDialog() {
        // Null-safe, so calling it when no dialog is showing does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //==========================
    ArrayList<String> img_path = new ArrayList<String>();

    //=====详情
    class detailedAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            // Stays empty if encryption or the request throws; onPostExecute treats an empty
            // result as failure.
            String re_string = "";

            // Request body is {"id":"<keepsakes_id>"}, built by string concatenation and then
            // encrypted.
            String content = "{\"id\":\"" + AquariumData.keepsakes_id;
            content += "\"}";

            try {
                content = Function.encrypt(content);

                // The encrypted text is appended as the value query parameter of a GET to the
                // skating-rink service.
                String url = getString(R.string.service_skatingrink_url) + "/api/HbcProduct/GetProductById?value=" + content;

                re_string = Function.HttpGetFun(url, RinkDetailedSell.this);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return re_string;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            String Status = "";
            String Info = "";
            String Obj = "";
            // Dismissed before parsing, so the dialog closes on every outcome.
            stopProgressDialog();


            if (result.isEmpty()) {
                Function.showToast(RinkDetailedSell.this);
            } else {

                try {
                    // If this parse fails, Status stays empty and control falls to the else
                    // branch, which shows Info as a toast (empty if it was never read).
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Status "1" marks success; any other value shows the server's Info message.
                if (Status.equals("1")) {

                    try {

                        JSONObject jsonObject = new JSONObject(Obj);

                        // The key is read as ListAblum exactly as spelled here; if it is missing,
                        // getString throws and the catch skips the rest of this block, leaving the
                        // screen unfilled.
                        String albumJson = jsonObject.getString("ListAblum");

                        String isShelyes = jsonObject.getString("IsShelves");
                        // When IsShelves is the string "true", a dialog says the product is off
                        // the shelves. Its button closes the screen, but the fields below are
                        // still filled behind the dialog.
                        if (isShelyes.equals("true")) {//产品是否下架

                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RinkDetailedSell.this, R.style.AlertDialogCustom));
                            builder.setTitle("很抱歉，本商品已下架")
                                    .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Null-safe; the progress dialog is usually already
                                            // gone by the time this button is pressed.
                                            stopProgressDialog();
                                            finish();
                                        }
                                    });
                            AlertDialog ad = builder.create();
                            ad.show();

                        }

                        // These stored fields become the values the buy button puts into PayData
                        // and addCarAsync posts.
                        Name = jsonObject.getString("Name");
                        Description = jsonObject.getString("Description");
                        OldPrice = jsonObject.getString("OldPrice");
                        Price = jsonObject.getString("Price");
                        Tags = jsonObject.getString("Tags");
                        Image = jsonObject.getString("Image");
                        ProductId = jsonObject.getString("Id");
                        Summary = jsonObject.getString("Summary");

                        //商品名称
                        detailed_rinkcell_name.setText(Name);
                        //商品描述
                        detailed_rinkcell_content.setText(Description);
                        //旧价格
                        tv_detailed_rinkcell_old.setText("¥ " + OldPrice);
                        //现在价格
                        tv_detailed_rinkcell_price.setText("¥ " + Price);
                        //分类
                        detailed_type.setText(Tags);

                        // Usually does nothing, since the dialog was already dismissed and nulled
                        // at the top of onPostExecute.
                        stopProgressDialog();

                        // Each album entry adds its Src path to img_path, in server order, which
                        // sets the page order and the dot order.
                        JSONArray jsonArray = new JSONArray(albumJson);
                        for (int i = 0; i < jsonArray.length(); i++) {//轮播图
                            JSONObject client = jsonArray.getJSONObject(i);
                            String picPath = client.getString("Src");
                            img_path.add(picPath);
                        }

                        // Cleared so that a reload replaces the pages instead of adding a second
                        // set.
                        imageViews.clear();
                        for (int i = 0; i < img_path.size(); i++) {
                            ImageView imageView = new ImageView(RinkDetailedSell.this);
                            imageView.setScaleType(ScaleType.CENTER_CROP);

                            // Src is appended directly to the service base URL; Glide shows
                            // loadimage01 both while loading and if the load fails.
                            String url = getString(R.string.service_skatingrink_url) + img_path.get(i);
                            Glide.with(getApplicationContext())
                                    .load(url)
                                    .placeholder(R.drawable.loadimage01)
                                    .error(R.drawable.loadimage01)
                                    .into(imageView);

                            imageViews.add(imageView);
                        }
                        // Only the first img_path.size() (at most five) of the five fixed dot views
                        // go into dots; the rest are hidden. Page i then highlights dots.get(i) when
                        // it exists.
                        dots = new ArrayList<View>();
                        if (img_path.size() == 0) {
                            v_dot0.setVisibility(View.GONE);
                            v_dot1.setVisibility(View.GONE);
                            v_dot2.setVisibility(View.GONE);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        } else if (img_path.size() == 1) {
                            dots.add(v_dot0);
                            v_dot1.setVisibility(View.GONE);
                            v_dot2.setVisibility(View.GONE);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        } else if (img_path.size() == 2) {
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            v_dot2.setVisibility(View.GONE);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        } else if (img_path.size() == 3) {
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            dots.add(v_dot2);
                            v_dot3.setVisibility(View.GONE);
                            v_dot4.setVisibility(View.GONE);
                        } else if (img_path.size() == 4) {
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            dots.add(v_dot2);
                            dots.add(v_dot3);
                            v_dot4.setVisibility(View.GONE);
                        } else if (img_path.size() >= 5) {
                            dots.add(v_dot0);
                            dots.add(v_dot1);
                            dots.add(v_dot2);
                            dots.add(v_dot3);
                            dots.add(v_dot4);

                        }

                        // Makes the pager call getCount again and create pages for the new
                        // imageViews.
                        myAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(RinkDetailedSell.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class addCarAsync extends AsyncTask<String, Integer, String> {//加入购物车

        @Override
        protected String doInBackground(String... params) {


            // Cart requests go to the service_url host, not the skating-rink host used for the
            // detail load.
            String url = getString(R.string.service_url) + "api/ShopCart/AddShopCart";

            String post = "";

            String re_string = "";

            try {
                // 用JSONObject拼装参数，避免字段中的引号等字符破坏JSON结构
                JSONObject data = new JSONObject();
                // Every value is put in as a string, including the user id, quantity and price.
                data.put("UserId", String.valueOf(UserData.id));
                data.put("ProductName", String.valueOf(Name));
                data.put("Num", String.valueOf(productNum));
                data.put("Moneys", String.valueOf(Price));
                data.put("ChannelId", getString(R.string.channelId3));
                data.put("HbToken", String.valueOf(UserData.hbToken));
                data.put("ProductImg", String.valueOf(Image));
                data.put("ProductId", String.valueOf(ProductId));
                data.put("Remarks", String.valueOf(Summary));

                // The whole JSON object is encrypted, and the ciphertext becomes the JsonValue
                // field of the outer body.
                String encode_parameter = Function.encrypt(data.toString());
                post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
                // 发送请求
                re_string = Function.postBody(url, post, RinkDetailedSell.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty return means encryption or the POST threw; onPostExecute then shows the
            // generic toast.
            return re_string;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            String Status = "";
            String Info = "";

            // Closes the dialog opened by the cart button before any result handling, so it is
            // gone on every outcome.
            stopProgressDialog();

            if (result.isEmpty()) {
                Function.showToast(RinkDetailedSell.this);
            } else {

                try {
                    // A parse failure leaves Status and Info empty, which leads to the else branch
                    // and an empty toast.
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Success and failure both show only the server's Info text; nothing else on the
                // screen changes.
                if (Status.equals("1")) {

                    Toast.makeText(RinkDetailedSell.this, Info, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(RinkDetailedSell.this, Info, Toast.LENGTH_SHORT).show();
                }

            }

        }
    }

}
