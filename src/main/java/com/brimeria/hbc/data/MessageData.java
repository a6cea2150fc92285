package com.brimeria.hbc.data;

/*
 *    消息实体类
 * */
public class MessageData{
	/**
	 * Starts at 0; any value set here stays visible to every later reader.
	 */
	public static int id=0; //Id
	public static String hasMsg;//用于消息传递
}
