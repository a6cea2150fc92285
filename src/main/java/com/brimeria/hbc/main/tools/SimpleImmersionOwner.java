package com.brimeria.hbc.main.tools;

/**
 * 最简洁的沉浸式接口
 */
@Deprecated
public interface SimpleImmersionOwner {

    /**
     * Fragment是否需要开启沉浸式
     *
     * @return true：需要开启
     */
    boolean immersionBarEnabled();

    /**
     * 初始化沉浸式
     */
    void initImmersionBar();

}
