/*
 * Process-wide static holder for cinema, movie and seat-lock values; every field is public and
 * mutable, so any class can read or overwrite it.
 */
package com.brimeria.hbc.data;

import com.brimeria.hbc.selectmovieseat.SeatMo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CinemaData {
	public static String Address;
	public static String Id;
	public static String Tel;
	public static String Name;
	public static String CinemaId;
	public static String CinemaName;
	public static String CinemaNo;
	public static String PlayPeriod;
	public static String ValidPeriod;
	public static String SellTimeLimit;
	public static String ForbidRefundMin;
	public static String HandleFee;
	public static String BuyNumLimit;
	/**
	 * cinemaId is a separate field from CinemaId, since Java names are case-sensitive.
	 */
	public static String cinemaId;
	public static String movieId;
	public static String movieTitle;
	public static String cinemaTitle;
	/**
	 * Starts as an empty map, not null, so get can be called before anything is stored.
	 */
	public static HashMap<String, Object> movieData=new HashMap<String, Object>();
    public static String lockSeatId="";//锁定座位标志
    public static String lockPlayId="";//影厅id
    public static String lockFlag= "";//锁定座位
    public static ArrayList<HashMap<String, Object>> DataList = new ArrayList<HashMap<String,Object>>();
    /**
     * Unlike the collections above, selectedSeatsData starts null until assigned.
     */
    public static List<SeatMo> selectedSeatsData;
	public static  String expropertyStr="";
}
