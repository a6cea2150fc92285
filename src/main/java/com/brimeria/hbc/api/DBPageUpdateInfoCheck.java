/*
 * Asks PageUpdateInfo/Check about one page, identified by the public Url field together with Kind,
 * and hands the reply to a callback on the UI thread. get serializes Kind and Url into JSON and
 * signs it through Function.dataSign with the key list Url. It URL-encodes the result as the value
 * query parameter and enqueues an OkHttp GET. Only a successful HTTP response is parsed, and its
 * status, info and data strings go to Complete.Result. Unsuccessful statuses and transport
 * failures end silently.
 */
package com.brimeria.hbc.api;

import android.app.Activity;
import android.content.Context;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.Function;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DBPageUpdateInfoCheck {
    /**
     * Set this before calling get. The empty default is sent as is.
     */
    public String Url = "";
    public String Kind = "creater";
    /**
     * This must be an Activity, because the reply is posted with runOnUiThread.
     */
    Context context;
    public Complete complete;

    public DBPageUpdateInfoCheck(Context context) {
        this.context = context;
    }

    public void setComplete(Complete complete) {
        this.complete = complete;
    }

    /**
     * The given callback replaces one from setComplete. It must be non-null when a reply is
     * parsed.
     */
    public void get(Complete complete) {
        this.complete = complete;
        String url = MainApplication.ServerUrl + "Api/PageUpdateInfo/Check";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Kind", Kind);
            jsonObject.put("Url", Url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            Function.dataSign(jsonObject.toString(), "Kind", context);
            // If signing or encoding throws, the exception is printed and the GET goes to the URL
            // with no value parameter.
            url = url + "?value=" + URLEncoder.encode(Function.dataSign(jsonObject.toString(), "Url", context), "utf-8");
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
                        String json = response.body().string();
                        JSONObject backObject = new JSONObject(json);
                        final String status = Function.getValueFromJson(backObject, "status");
                        final String Info = Function.getValueFromJson(backObject, "info");
                        final String Obj = Function.getValueFromJson(backObject, "data");


                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                complete.Result(status, Info, Obj);
                            }
                        });

                    } catch (JSONException e) {
                        // A body that is not valid JSON is only logged, so the callback is not
                        // called.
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
