/*
 * Static image values and an offset counter starting at zero, shared app-wide.
 */
package com.brimeria.hbc.data;

import java.util.ArrayList;

public class MainPublicData {
	public static String imageUrl;
	public static ArrayList<String> imageViewsPath=new ArrayList<String>();
	public static String imageId;
	public static int offset = 0;
}
