/*
 * Calls the SystemSet/AppCheck endpoint and stores the returned AppId and Token in the user_data
 * store. get builds JSON from Kind, the device's Build.SERIAL as uuid, and MainApplication.salt.
 * It signs the JSON with Function.dataSign over the key list uuid,salt, URL-encodes it as the
 * value query parameter and enqueues an OkHttp GET. On a successful HTTP status, the data field is
 * parsed as a nested JSON object and its AppId and Token are written with Utils.putCookieInfo, so
 * callers see the result only through those stored values.
 */
package com.brimeria.hbc.api;

import android.content.Context;
import android.os.Build;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DBAppCheck {

    public String Kind = "";
    Context context;
    public Complete complete;

    public DBAppCheck(Context context) {
        this.context = context;
    }

    public void setComplete(Complete complete) {
        this.complete = complete;
    }

    public void get() {

        String url = MainApplication.ServerUrl + "Api/SystemSet/AppCheck";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Kind", Kind);
            jsonObject.put("uuid", Build.SERIAL);
            jsonObject.put("salt", MainApplication.salt);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Function.dataSign(jsonObject.toString(), "Kind", context);
            // If signing or encoding throws, the exception is printed and the request goes to the
            // bare endpoint URL.
            url = url + "?value=" + URLEncoder.encode(Function.dataSign(jsonObject.toString(),"uuid,salt", context), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(url);
        Request.Builder post = request.get();
        Call call = client.newCall(post.build());

        call.enqueue(new Callback() {
            // Network failures and non-2xx responses leave the stored AppId and Token unchanged.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String json = response.body().string();
                        JSONObject backObject = new JSONObject(json);
                        Function.getValueFromJson(backObject, "status");
                        Function.getValueFromJson(backObject, "info");
                        final String Obj = Function.getValueFromJson(backObject, "data");

                        // data must itself be a JSON object string. If it is not, the
                        // JSONException is caught and neither value is stored.
                        JSONObject obj=new JSONObject(Obj);

                        final String AppId = Function.getValueFromJson(obj, "AppId");
                        // These values are stored under user_data, the same store DBAPPSetInfoList
                        // reads userId from.
                        Utils.putCookieInfo(context, "user_data", "AppId", AppId);
                        final String Token = Function.getValueFromJson(obj, "Token");
                        Utils.putCookieInfo(context, "user_data", "Token", Token);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public interface Complete {
        public void Result(String Status, String Info, String Data);
    }
}
