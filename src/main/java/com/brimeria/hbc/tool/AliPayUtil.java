/*
 * Runs an Alipay payment on a worker thread and reacts to the result on the caller's thread. The
 * PayTask call blocks, so it runs on a thread pool. Its result string comes back through a Handler
 * bound to the calling thread's Looper. A result containing 9000 reopens the calling activity with
 * a Url extra.
 */
package com.brimeria.hbc.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AliPayUtil {
    private static final int SDK_PAY_FLAG = 1;
    public static void aliPay(Context context,String orderInfo){
        //异步处理支付结果
        Handler mHandler = new Handler(Looper.myLooper()){
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = new Bundle();
                switch (msg.what){
                    case SDK_PAY_FLAG:
                        if (msg.obj.toString().contains("9000")){
                            Intent intent = new Intent();
                            // Starts the same activity class as context and passes the Url extra
                            // through the bundle.
                            intent.setClass(context,context.getClass());
                            bundle.putString("Url", "29");
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    default:
                        break;
                }
            }
        };
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                //构造PayTask对象
                PayTask aliPay = new PayTask((Activity) context);
                //调用支付接口，获取支付结果
                String result = aliPay.pay(orderInfo,true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        //构造线程池
        ExecutorService getPayThread =
                new ThreadPoolExecutor(5, 10,
                        1, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(100),
                        new ThreadPoolExecutor.CallerRunsPolicy());
        // With CallerRunsPolicy, a task that cannot be queued runs on the calling thread instead
        // of being rejected.
        getPayThread.execute(payRunnable);
    }
    public interface AlipayCallBack {
        void callBack(PayResult payResult);
    }
}
