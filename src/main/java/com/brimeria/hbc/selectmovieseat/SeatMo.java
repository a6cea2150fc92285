package com.brimeria.hbc.selectmovieseat;

public class SeatMo extends BaseMo{
	public int row;
	public int column;
	/**
	 * 0 默认 可以选择 ,1 禁止选择，还没卖出,2选中
	 */
	public int status = 0;
	/**
	 * 0:普通座位 1:sweetheart座位 2:过道  3:普通座位以及占用了    
	 */
	public int tag;
	/**
	 * Serializable through BaseMo, so every field here is written out when a seat is serialized.
	 */
	public String seatName;
	public String rowName;
}
