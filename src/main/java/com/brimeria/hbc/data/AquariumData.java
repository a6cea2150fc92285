/*
 * Holds static, shared id strings, each null until assigned; nothing here assigns them.
 */
package com.brimeria.hbc.data;

/*
//科普数据
 */
public class AquariumData {

	public static String keepsakes_id;
	public static String keepsakes_banner_id;
	public static String ordering_id;	//在线下单
	public static String science_id;	//科普
	public static String detailed_activity_id;
}
