/*
 * Shows an advertisement image for three seconds, then either logs in again with the saved phone
 * and password or opens LogoActivity2. A countdown timer drives this default path and updates the
 * skip button's label each second. Tapping the button cancels the timer and takes the same branch
 * at once, while tapping the image cancels it and opens the advert's detail page instead. The
 * background login task posts encrypted credentials and parses the reply into the shared map
 * field; back on the UI thread, it copies the returned user object into UserData's static fields
 * before opening MainActivity.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.MainPublicData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertActivity extends Activity {
    ImageView advert;
    Button next;
    /**
     * Started in onCreate and cancelled by both click handlers and by onDestroy, so onFinish does
     * not also run after the user has already picked a path.
     */
    TimeCount tc;

    //判断用户登录的值
    String post_phone = "";
    String post_psd = "";

    /**
     * Written by loginAsync on its worker thread and read in onPostExecute. It is set to null when
     * parsing fails and left untouched when the reply is empty.
     */
    HashMap<String, Object> map;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.advert_activity);

        next = (Button) findViewById(R.id.next);
        advert = (ImageView) findViewById(R.id.advert);
        // The image address is the platform base URL followed by the relative path held in
        // MainPublicData.imageUrl.
        String path = "" + getString(R.string.service_platform_url) + MainPublicData.imageUrl;
        Glide.with(getApplicationContext()).load(path).into(advert);
        // Runs 3000 ms in total, with a tick every 1000 ms.
        tc = new TimeCount(3000, 1000);

        tc.start();

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                tc.cancel();
                post_phone = Function.GetCookie("username", AdvertActivity.this);
                post_psd = Function.GetCookie("psd", AdvertActivity.this);

                // Login is tried only when both saved values are non-empty; otherwise the user
                // goes straight to LogoActivity2. onFinish uses the same check.
                if ((!post_phone.equals("")) && (!post_psd.equals(""))) {
                    loginAsync la = new loginAsync();
                    // The network call runs off the UI thread, and its outcome is handled in
                    // onPostExecute.
                    la.executeOnExecutor(Executors.newCachedThreadPool());
                } else {
                    Intent intent = new Intent(AdvertActivity.this, LogoActivity2.class);
                    startActivity(intent);
                }
            }
        });

        advert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The detail page reads this static id, so it must be set before the activity
                // starts.
                AquariumData.detailed_activity_id = MainPublicData.imageId;
                Intent intent = new Intent(AdvertActivity.this, DetailedActivityWeb.class);
                intent.putExtra("service", "main");
                startActivity(intent);
                tc.cancel();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from starting an activity after this one is gone.
        tc.cancel();
    }

    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        public void onFinish() {//计时完毕时触发
            post_phone = Function.GetCookie("username", AdvertActivity.this);
            post_psd = Function.GetCookie("psd", AdvertActivity.this);

            if ((!post_phone.equals("")) && (!post_psd.equals(""))) {
                loginAsync la = new loginAsync();
                la.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                Intent intent = new Intent(AdvertActivity.this, LogoActivity2.class);
                startActivity(intent);
            }
        }

        public void onTick(long millisUntilFinished) {//计时过程显示
            // Integer division floors the value, so a tick with 2999 ms left shows 2, and one with
            // 1500 ms left shows 1.
            next.setText((millisUntilFinished / 1000) + "秒跳过广告");
        }
    }


    class loginAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = "" + getString(R.string.service_url) + "api/Member/Login";
            String result = "";

            // The saved password is its MD5 hash already, as LoginActivity stores it.
            String md5_password = post_psd;

            // With phone P and stored hash H, this builds {"Phone":"P","Password":"H"}.
            String parameter = "{\"Phone\":\"" + post_phone;

            parameter = parameter + "\",\"Password\":\"" + md5_password;
            parameter = parameter + "\"}";

            try {
                // The JSON is encrypted and sent as the JsonValue field. Any exception leaves
                // result empty, which onPostExecute treats as a failure.
                String encode_parameter = Function.encrypt(parameter);
                String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
                result = Function.postBody(url, post, AdvertActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!result.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    map = new HashMap<String, Object>();

                    // A missing Status, Info or Obj key throws JSONException and sets map to null,
                    // so onPostExecute shows the generic toast.
                    map.put("Status", jsonObject.getString("Status"));
                    map.put("Info", jsonObject.getString("Info"));
                    map.put("Obj", jsonObject.getString("Obj"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    map = null;
                }
            }

            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The generic toast covers both an empty reply and an unparseable one.
            if (result.isEmpty() || map == null) {

                Function.showToast(AdvertActivity.this);
            } else {
                String status = (String) map.get("Status");
                String Info = (String) map.get("Info");
                String Obj = (String) map.get("Obj");

                // Only status "1" counts as success. Any other status shows the server's Info text
                // and stays on this screen.
                if (status.equals("1")) {
                    Toast.makeText(AdvertActivity.this, Info, Toast.LENGTH_SHORT).show();

                    try {
                        // Obj is itself a JSON string. The fields are copied in order, so a
                        // missing key stops the copy at that field and leaves the remaining
                        // UserData fields unchanged.
                        JSONObject jsonObject = new JSONObject(Obj);
                        UserData.id = jsonObject.getString("Id").toString();
                        UserData.hbToken = jsonObject.getString("HbToken").toString();
                        UserData.userName = jsonObject.getString("UserName").toString();
                        UserData.name = jsonObject.getString("Name").toString();
                        UserData.sex = jsonObject.getString("Sex").toString();
                        UserData.phone = jsonObject.getString("Phone").toString();
                        UserData.area = jsonObject.getString("Area").toString();
                        UserData.integral = jsonObject.getString("Integral").toString();
                        UserData.isAquarium = jsonObject.getString("IsAquarium").toString();
                        UserData.isMovie = jsonObject.getString("IsMovie").toString();
                        UserData.isSkatingRink = jsonObject.getString("IsSkatingRink").toString();
                        UserData.isFlyingClub = jsonObject.getString("IsFlyingClub").toString();
                        UserData.isDinosaur = jsonObject.getString("IsDinosaur").toString();
                        UserData.isMagic = jsonObject.getString("IsMagic").toString();
                        UserData.isFasterCar = jsonObject.getString("IsFasterCar").toString();
                        UserData.isDelete = jsonObject.getString("IsDelete").toString();
                        UserData.lastLogin = jsonObject.getString("LastLogin").toString();
                        UserData.logonCount = jsonObject.getString("LogonCount").toString();
                        UserData.token = jsonObject.getString("Token").toString();
                        UserData.isPush = jsonObject.getString("IsPush").toString();
                        UserData.createTime = jsonObject.getString("CreateTime").toString();
                        UserData.headPhoto = jsonObject.getString("HeadPhoto").toString();
                        UserData.inviteCode = jsonObject.getString("InviteCode").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This is reached even when copying Obj failed, because the catch above only
                    // logs the error.
                    UserData.isLogin = "true";
                    Intent intent = new Intent(AdvertActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(AdvertActivity.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
