/*
 * Static app and test credentials plus last known location values, shared by reading the fields
 * directly.
 */
package com.brimeria.hbc.data;

public class HBCData {
	public static String Id = "YOUR_APP_ID";
	public static String Code = "YOUR_APP_CODE";
	public static String testId = "YOUR_TEST_APP_ID";
	public static String testCode = "YOUR_TEST_APP_CODE";
	public static String Longitude;//经纬度
	public static String Latitude;
	public static String Address;
	public static String phone;
}
