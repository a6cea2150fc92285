/*
 * Loads system settings from SystemSet/Detail and returns them to a callback on the UI thread. get
 * puts Kind into JSON, signs it through Function.dataSign, URL-encodes the result as the value
 * query parameter and enqueues an OkHttp GET. A successful reply is split into status, info and
 * data and passed to Complete.Result. An unsuccessful HTTP status instead shows a network-failure
 * message through the context cast to PublicWeb, and transport failures are ignored.
 */
package com.brimeria.hbc.api;

import android.app.Activity;
import android.content.Context;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.web.PublicWeb;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DBSystemSetDetail {
    /**
     * This defaults to creater, the same default used by DBAPPSetInfoList and
     * DBPageUpdateInfoCheck. Change it before calling get.
     */
    public String Kind = "creater";
    /**
     * This must be an Activity, and a PublicWeb for the error message, because both casts happen
     * in the response callback.
     */
    Context context;
    public Complete complete;

    public DBSystemSetDetail(Context context) {
        this.context = context;
    }

    public void setComplete(Complete complete) {
        this.complete = complete;
    }

    /**
     * This replaces any callback set through setComplete. Result is called on it without a null
     * check.
     */
    public void get(Complete complete) {
        this.complete = complete;
        String url = MainApplication.ServerUrl + "Api/SystemSet/Detail";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Kind", Kind);
            Function.dataSign(jsonObject.toString(), "Kind", context);
            // Any exception from JSON building, signing or encoding is printed, and the request is
            // sent to the bare endpoint URL.
            url = url + "?value=" + URLEncoder.encode(Function.dataSign(jsonObject.toString(), "", context), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(url);
        Request.Builder post = request.get();
        Call call = client.newCall(post.build());

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // The body is read once as a string, because an OkHttp response body can
                        // only be consumed once.
                        String json = response.body().string();
                        JSONObject backObject = new JSONObject(json);
                        final String status = Function.getValueFromJson(backObject, "status");
                        final String Info = Function.getValueFromJson(backObject, "info");
                        final String Obj = Function.getValueFromJson(backObject, "data");


                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This runs on the main thread, so the callback can update views
                                // directly.
                                complete.Result(status, Info, Obj);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((PublicWeb) context).showMsg("温馨提示", "网络加载失败，请重新");
                        }
                    });
                }
            }
        });
    }

    public interface Complete {

        public void Result(String Status, String Info, String Data);

    }
}
