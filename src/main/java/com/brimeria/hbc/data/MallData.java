/*
 * Holds one static shop or merchant id, null until assigned.
 */
package com.brimeria.hbc.data;

public class MallData {


	public static String id;			//店铺ID、商家ID

}
