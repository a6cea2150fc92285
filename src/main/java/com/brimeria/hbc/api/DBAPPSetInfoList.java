/*
 * Fetches a paged list from the APPSetInfo/List endpoint and hands the reply to a callback on the
 * UI thread. get builds a JSON query from the public Kind, PageSize and PageNum fields plus the
 * stored userId. It passes that JSON through Function.dataSign, URL-encodes the result as the
 * value query parameter and enqueues an OkHttp GET. The response body's status, info and data
 * fields are read and passed to Complete.Result. An unsuccessful HTTP status shows a message
 * through PublicWeb instead.
 */
package com.brimeria.hbc.api;

import android.app.Activity;
import android.content.Context;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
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

public class DBAPPSetInfoList {
    /**
     * These are sent as strings and read when get runs, so callers set them before calling get.
     */
    public String Kind = "creater";
    public String PageSize = "10";
    public String PageNum = "1";
    /**
     * This must be an Activity for the UI-thread posts, and a PublicWeb when the error message
     * runs, because both casts are made on this field.
     */
    Context context;
    public Complete complete;

    public DBAPPSetInfoList(Context context) {
        this.context = context;
    }

    public void setComplete(Complete complete) {
        this.complete = complete;
    }

    /**
     * The passed callback replaces any set through setComplete. It must be non-null, because
     * Result is invoked on it after every successful parse.
     */
    public void get(Complete complete) {
        this.complete = complete;
        String url = MainApplication.ServerUrl + "Api/APPSetInfo/List";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Kind", Kind);
            // userId is read as a String from the user_data store, the same store DBAppCheck
            // writes AppId and Token to.
            String UserId = Utils.getCookieInfo(context, "user_data", "userId", Utils.Type.String);
            jsonObject.put("UserId", UserId);
            jsonObject.put("PageSize", PageSize);
            jsonObject.put("PageNum", PageNum);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If signing or encoding throws, the exception is only printed and the GET goes to the
            // endpoint URL with no value parameter.
            url = url + "?value=" + URLEncoder.encode(Function.dataSign(jsonObject.toString(), "Kind", context), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(url);
        Request.Builder post = request.get();
        Call call = client.newCall(post.build());

        call.enqueue(new Callback() {
            // Transport failures end here, so the callback is not called in that case.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String json = response.body().string();
                        JSONObject backObject = new JSONObject(json);
                        // A body that is not valid JSON is caught below and only logged, so no
                        // callback fires.
                        final String status = Function.getValueFromJson(backObject, "status");
                        final String Info = Function.getValueFromJson(backObject, "info");
                        final String Obj = Function.getValueFromJson(backObject, "data");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onResponse runs on an OkHttp worker thread, so the result is
                                // posted to the main thread before it reaches the callback.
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

    /**
     * Receives the raw status, info and data strings. data is left as text for the caller to
     * parse.
     */
    public interface Complete {
        public void Result(String Status, String Info, String Data);
    }
}
