/*
 * Base activity that gives subclasses a fixed startup sequence. onCreate sets the layout from
 * getContentResourceId, registers the activity with ActivityCollector, then calls initView,
 * registerListener, requestInfo and main in that order. onDestroy unregisters the activity.
 */
package com.brimeria.hbc.actitivy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brimeria.hbc.tool.ActivityCollector;

public class ParentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout is set before the hooks run, so subclass hooks work against an inflated view
        // tree.
        setContentView(getContentResourceId());
        ActivityCollector.addActivity(this);
        initView();
        registerListener();
        requestInfo();
        main();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }


    protected int getContentResourceId(){
        return 0;
    }

    /**
     * 初始化所有控件
     */
    protected void initView(){}

    /**
     * 注册监听器之类方法
     */
    protected void registerListener(){}
    /**
     * 获取必要的数据加载信息
     */
    protected void requestInfo(){}
    /**
     * 前面方法完成之后调用的方法
     */
    protected void main(){}

}
