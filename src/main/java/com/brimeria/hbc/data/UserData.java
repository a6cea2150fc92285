/*
 * Static profile and session values for the current user, mostly strings except the help lists and
 * helpId; the string fields are null until assigned.
 */
package com.brimeria.hbc.data;

import java.util.ArrayList;

public class UserData {
	public static String id;
	public static String token;
	public static String userName;
	public static String phone;
	public static String createTime;
	public static String headPhoto;
	public static String sex;
	public static String inviteCode;//用户邀请码
	public static String integral;		//用户积分
	/**
	 * The is* venue flags are strings, not booleans, so they are compared as text.
	 */
	public static String isAquarium;	//水族馆（1，无，0，可省省）
	public static String isSkatingRink;//溜冰场
	public static String isDinosaur;	//恐龙
	public static String isMagic;	//魔力泡泡
	public static String isMovie;	//电影院
	public static String isFasterCar;	//赛车场
	public static String isFlyingClub;	//飞行器
	/**
	 * BottomPubClass calls equals on isLogin, so it needs a value before the user tab is tapped.
	 */
	public static String isLogin;
	public static String isPush;
	public static String logonCount;
	public static String rulesName;
	public static String rulesContent;
	public static String lastLogin;


    public static String isDelete;


	public static String hbToken;
	public static String area;
	public static String name;  //商家 真实姓名
    public static String locationCity;
    public static String locationArea;


	/**
	 * Both help lists start empty and helpId starts at 0.
	 */
	public static ArrayList<String> helpContent=new ArrayList<String>();
	public static ArrayList<String> helpname=new ArrayList<String>();
	public static int helpId= 0;


}
