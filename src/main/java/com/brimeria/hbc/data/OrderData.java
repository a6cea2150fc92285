/*
 * Static order state: parameters for building an order, values passed between payment steps, and
 * two lists of group-buy orders.
 */
package com.brimeria.hbc.data;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderData {
	/*订单参数*/
	public static String Id;
	/**
	 * The float literal 0f widens to the double 0.0.
	 */
	public static double TotalPrice = 0f;
	public static int Type; // <订单类型>0-汽摩赛 1-雷神积分兑换,2-核桃堂积分兑换3-核桃堂团购 4-番茄侠积分兑换 5-番茄侠团购 6-勾搭积分兑换 7-勾搭团购
	public static String UPhoneNo;//电话
	public static int UseIntegral = 0;//是否使用积分，0不使用，1使用
	public static String UName;//收货人名称
	public static String Remarks;
	public static int ExpandId = 0;//活动Id
	public static String UserId;
	/**
	 * The order's cart lines as OrderShopCar entries; the list starts empty, not null.
	 */
	public static ArrayList<OrderShopCar> ListProduct=new ArrayList<OrderShopCar>();
	/*订单传值参数*/
	public static String PayTypes;//支付方式
	public static String orderNumber;
	public static String OrderNo;//订单号


	/*团购订单未付款*/
	public static ArrayList<HashMap<String, Object>> lstImageItem1 = new ArrayList<HashMap<String, Object>>();
	/*团购订单已付款*/
	public static ArrayList<HashMap<String, Object>> lstImageItem2 = new ArrayList<HashMap<String, Object>>();
}
