/*
 * Shows a login screen that reads an account and a password, rejects empty fields with a toast,
 * and otherwise shows a progress dialog and runs loginAsync in the background. The task hashes the
 * password with Function.md5 and builds a small JSON text. It wraps the Function.encrypt output in
 * an outer body and posts it, then copies Status, Info and Obj from the reply into the shared map
 * field. onPostExecute closes the dialog and, on success, copies the account fields into static
 * UserData, stores the credentials with Function.WriteCookie and opens MainActivity. The click
 * handler writes post_phone and post_psd before the task starts, and both task methods read them.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    RelativeLayout login_back;//登录-返回
    TextView login_register;//登录-立即注册
    TextView login_forget_psd;//登录-找回密码
    TextView login_modify_phone;//重新设置手机号码

    EditText et_account;//账号
    EditText et_psd;//密码
    Button login_login;//登录-登录

    private CustomProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the MyApplication singleton before the layout is inflated
        // and the views are looked up.
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.login_activity);
        login_back = (RelativeLayout) findViewById(R.id.login_back);
        login_register = (TextView) findViewById(R.id.login_register);
        login_forget_psd = (TextView) findViewById(R.id.login_forget_psd);
        login_modify_phone = (TextView) findViewById(R.id.login_modify_phone);
        et_account = (EditText) findViewById(R.id.et_account);
        et_psd = (EditText) findViewById(R.id.et_psd);
        login_login = (Button) findViewById(R.id.login_login);

        login_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this screen without logging in, so the user returns to whichever
                // activity lies below it in the back stack.
                finish();
            }
        });

        login_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        login_forget_psd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LoginActivity.this, FindPSDActivity.class);
                startActivity(intent);
            }
        });

        login_modify_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wrapping the activity in a ContextThemeWrapper makes the builder use the
                // R.style.AlertDialogCustom style for this dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AlertDialogCustom));
                builder.setTitle("客服热线")
                        .setMessage("000-55500100")
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            // The cancel handler is empty because pressing any AlertDialog button
                            // already dismisses the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setNegativeButton("拨打", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_CALL dials straight away instead of opening the dialer,
                                // and it needs the CALL_PHONE permission granted to the app.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri
                                        .parse("tel:000-55500100"));
                                startActivity(intent);
                            }
                        });
                AlertDialog ad = builder.create();
                ad.show();
            }
        });
        login_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inputs are copied into fields at click time so that the background task and
                // onPostExecute read the same values. They are not trimmed, so a value of only
                // spaces is not empty and passes these checks.
                post_phone = et_account.getText().toString();
                post_psd = et_psd.getText().toString();
                if (post_phone.equals("")) {
                    Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
                } else if (post_psd.equals("")) {
                    Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is shown before the task starts and is only closed in
                    // onPostExecute, whether the login succeeds or fails.
                    startProgressDialog();
                    loginAsync la = new loginAsync();
                    // The task runs on a newly created cached thread pool instead of AsyncTask's
                    // default executor.
                    la.executeOnExecutor(Executors.newCachedThreadPool());

                }
            }
        });
    }

    /**
     * These fields are filled by the login button handler and read later by loginAsync, both to
     * build the request and to store cookies.
     */
    String post_phone = "";
    String post_psd = "";
    /**
     * Holds Status, Info and Obj from the last response. It is set to null when the reply fails to
     * parse, and onPostExecute treats that as a failure.
     */
    HashMap<String, Object> map;
    //向服务器提交密码
    class loginAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // The path is appended directly to the service_url resource, so that string has to end
            // with a slash.
            String url = getString(R.string.service_url) + "api/Member/Login";
            String result = "";

            String md5_password =  Function.md5(post_psd);
            // Builds the inner JSON by concatenation. For example, phone 123 gives
            // {"Phone":"123","Password":"<hash>"} before encryption.
            String parameter = "{\"Phone\":\"" + post_phone;
            parameter = parameter + "\",\"Password\":\"" + md5_password;
            parameter = parameter + "\"}";
            try {
                String encode_parameter = Function.encrypt(parameter);
                // The encrypted inner JSON becomes the JsonValue property of the body that is
                // actually posted.
                String post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
                result = Function.postBody(url, post, LoginActivity.this);
            } catch (Exception e1) {
                // Any exception from encrypt or postBody leaves result as "", which skips parsing
                // and leads to the generic toast in onPostExecute.
                e1.printStackTrace();
            }
            if (!result.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    map = new HashMap<String, Object>();
                    // getString throws if any of the three keys is missing, so a partial reply
                    // sets map to null. Obj is kept as text and is parsed again after a successful
                    // login.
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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            // An empty reply and an unparsable reply both end in the same generic toast from
            // Function.showToast.
            if (result.isEmpty() || map == null) {
                Function.showToast(LoginActivity.this);
            } else {
                String status = (String) map.get("Status");
                String Info = (String) map.get("Info");
                String Obj = (String) map.get("Obj");
                // Status is compared as the string "1". Any other value only shows the server's
                // Info text and stays on this screen.
                if (status.equals("1")) {
                    Toast.makeText(LoginActivity.this, Info, Toast.LENGTH_SHORT).show();

                    try {
                        // Each getString throws on a missing key and stops the copying there.
                        // Earlier fields are already written to UserData, later ones keep their
                        // previous values, and the login still continues because the catch only
                        // logs.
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

                    // isLogin is set after the try block, so it becomes "true" even when copying
                    // Obj into UserData failed part of the way through.
                    UserData.isLogin = "true";

                    Function.WriteCookie("username", post_phone, LoginActivity.this);
                    // The password is hashed again here, so the cookie holds the same md5 value
                    // that was sent to the server, not the plain text.
                    Function.WriteCookie("psd", Function.md5(post_psd), LoginActivity.this);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // MainActivity is started without finishing this activity, so LoginActivity
                    // stays below it in the back stack.
                    startActivity(intent);
                } else {
                    Toast.makeText(LoginActivity.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void startProgressDialog() {
        // The dialog is created lazily and reused. stopProgressDialog clears the field, so the
        // next login creates a new dialog.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在登录...");
        }

        progressDialog.show();
    }

    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 点击屏幕空白区域隐藏输入法键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getCurrentFocus returns null when no view has focus, and then there is no keyboard
        // window to hide.
        if (null != this.getCurrentFocus()) {
            InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The keyboard is hidden as a side effect, and the superclass result is still returned, so
        // normal touch handling is unchanged.
        return super.onTouchEvent(event);
    }


}
