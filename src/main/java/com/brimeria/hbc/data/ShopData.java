package com.brimeria.hbc.data;

/*
 *  商铺
 * */
public class ShopData {
    //参数
    public static String shop_id;//商家Id
    /**
     * Static, so only one current shop id and title exist at a time.
     */
    public static String shop_title;//商家名

}
