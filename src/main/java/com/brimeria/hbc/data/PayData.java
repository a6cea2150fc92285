/*
 * Static payment values: single-item fields plus separate per-item string lists.
 */
package com.brimeria.hbc.data;

import java.util.ArrayList;

public class PayData {
	public static String Price;
	public static String Name;
	public static String Integral;//商品积分
	public static String IntegralPrice;//可抵扣金额
	public static String LimitCondition;//限制条件
	//商品对象
	public static ArrayList<String> payImage=new ArrayList<String>();
	/**
	 * Each list starts empty and stands alone; the class does not tie their entries together by
	 * index or keep their lengths equal.
	 */
	public static ArrayList<String> payProId=new ArrayList<String>();
	public static ArrayList<String> paySummary=new ArrayList<String>();
	public static ArrayList<String> payName=new ArrayList<String>();
	public static ArrayList<String> payNumber=new ArrayList<String>();
	public static ArrayList<String> payPrice=new ArrayList<String>();
	public static ArrayList<String> payIntegral=new ArrayList<String>();
	public static ArrayList<String> payChannelId=new ArrayList<String>();
}
