/*
 * Lets the user buy a ticket either fully in cash or with points plus a cash top-up, picking a
 * quantity, then builds a one-item order and opens the payment-way screen. Unit prices come from
 * the static PayData strings. computePrice turns them, the chosen mode and the quantity into
 * totalPrice and totalIntegral, which the confirm button copies into the static OrderData.
 * onCreate computes once in cash mode, onStart refreshes the labels, and each mode or quantity tap
 * recomputes.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.OrderShopCar;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;

public class PointPayActivity extends Activity {
	
	ImageView choice_no1, choice_yes1, choice_no2, choice_yes2, point_pay_img;
	
	TextView cash_price, point_price, all_price, pont_pay_name, pont_pay_content, my_point, product_number;
	
	Button point_pay_confirm;
	
	RelativeLayout point_pay_success_back, cash, point, add_number, reduce_number;
	
	/**
	 * Parsed copies of the PayData unit amounts, plus the chosen quantity, which starts at 1 and
	 * never drops below it.
	 */
	int price=0, integral=0, integralPrice=0, ticketNumber=1;
	
	/**
	 * status is either "cash" or "point" and picks the branch in computePrice.
	 */
	String status="cash", ticketId="0";
	
	int channelId=1;
	
	/**
	 * Totals from the latest computePrice call; confirm reads them as they stand, so every mode or
	 * quantity change must recompute them first.
	 */
	double totalPrice=0;
	
	int totalIntegral=0;
	
	String orderNo="", nameParam="", limitConditionParam="", integralParam="", integralPriceParam="", priceParam="";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.point_pay_activity);
		point_pay_success_back=(RelativeLayout) findViewById(R.id.point_pay_success_back);
		point_pay_confirm=(Button)findViewById(R.id.point_pay_confirm);
		
		cash=(RelativeLayout)findViewById(R.id.cash);
		point=(RelativeLayout)findViewById(R.id.point);
		choice_yes1=(ImageView)findViewById(R.id.choice_yes1);
		choice_no1=(ImageView)findViewById(R.id.choice_no1);
		choice_yes2=(ImageView)findViewById(R.id.choice_yes2);
		choice_no2=(ImageView)findViewById(R.id.choice_no2);
		
		point_pay_img=(ImageView) findViewById(R.id.point_pay_img);
		cash_price=(TextView)findViewById(R.id.cash_price);
		point_price=(TextView)findViewById(R.id.point_price);
		all_price=(TextView)findViewById(R.id.all_price);
		pont_pay_name=(TextView)findViewById(R.id.pont_pay_name);
		pont_pay_content=(TextView)findViewById(R.id.pont_pay_content);
		my_point=(TextView)findViewById(R.id.my_point);
		product_number=(TextView)findViewById(R.id.product_number);
		add_number=(RelativeLayout)findViewById(R.id.add_number);
		reduce_number=(RelativeLayout)findViewById(R.id.reduce_number);
		
		// Runs before the intent is read and while status is still "cash", so the first total
		// shown is the cash price of one ticket.
		computePrice();
		
		//取得物品的圖
		String productImg=getString(R.string.service_url)+"ticketPic@3x.png";
		Glide.with(getApplicationContext()).load(productImg).placeholder(R.drawable.loadimage01).error(R.drawable.loadimage01).into(point_pay_img);
		
		Intent getIntent=getIntent();
		ticketId=getIntent.getStringExtra("ticketId");
		nameParam=getIntent.getStringExtra("nameStr");
		limitConditionParam=getIntent.getStringExtra("limitConditionStr");
		integralParam=getIntent.getStringExtra("integralStr");
		integralPriceParam=getIntent.getStringExtra("integralPriceStr");
		priceParam=getIntent.getStringExtra("priceStr");
		// Callers put the int resource id of a channelIdN string ("1".."7").
		String id = getString(getIntent.getIntExtra("channelId", 0));
		// The looked-up string must be a plain integer or parseInt throws, and the extra must be
		// present, since its default 0 is not a valid resource id.
		channelId=Integer.parseInt(id);
		
		point_pay_success_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		point_pay_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the current totals and channel through the static OrderData rather than
				// the intent; only orderNo travels as an extra.
				OrderData.TotalPrice=totalPrice;
				OrderData.Type=1;
				OrderData.ExpandId=channelId;
				OrderData.UseIntegral=totalIntegral;
				OrderShopCar orderShopCar=new OrderShopCar();
				orderShopCar.ProName=PayData.Name;
				orderShopCar.Summary=PayData.LimitCondition;
				orderShopCar.ProId=ticketId;
				orderShopCar.ProCover="/ticketPic@3x.png";
				orderShopCar.Num=String.valueOf(ticketNumber);
				orderShopCar.Price=PayData.Price;
				orderShopCar.IntegralPrice=PayData.IntegralPrice;
				orderShopCar.Integral=PayData.Integral;
				orderShopCar.ProType="1";
				orderShopCar.ExpandId=String.valueOf(channelId);
				// A fresh list replaces any earlier one, so the order holds exactly this one
				// ticket line with the chosen quantity.
				OrderData.ListProduct=new ArrayList<>();
				OrderData.ListProduct.add(orderShopCar);
				Intent myIntent=new Intent(PointPayActivity.this, PointPayWay.class); 
				myIntent.putExtra("orderNo", orderNo);
				PointPayActivity.this.startActivity(myIntent);
			}
		});
		
		cash.setOnClickListener(new View.OnClickListener() {//用現金兌換
			public void onClick(View arg0) {
				// The yes/no image pairs act as a radio indicator: exactly one of the two options
				// shows its yes image.
				choice_yes1.setVisibility(View.VISIBLE);
				choice_no1.setVisibility(View.INVISIBLE);
				choice_yes2.setVisibility(View.INVISIBLE);
				choice_no2.setVisibility(View.VISIBLE);
				status="cash";
				computePrice();
			}
		});
		
		point.setOnClickListener(new View.OnClickListener() {//用積分兌換
			public void onClick(View arg0) {
				choice_yes2.setVisibility(View.VISIBLE);
				choice_no2.setVisibility(View.INVISIBLE);
				choice_yes1.setVisibility(View.INVISIBLE);
				choice_no1.setVisibility(View.VISIBLE);
				status="point";
				computePrice();
			}
		});
		
		add_number.setOnClickListener(new View.OnClickListener() {//加數量
			public void onClick(View arg0) {
				ticketNumber++;
				product_number.setText(String.valueOf(ticketNumber));
				computePrice();
			}
		});
		
		reduce_number.setOnClickListener(new View.OnClickListener() {//減數量
			public void onClick(View arg0) {
				// Quantity is floored at 1; taps at 1 change nothing.
				if(ticketNumber!=1)
				{
					ticketNumber--;
					product_number.setText(String.valueOf(ticketNumber));
					computePrice();
				}
			}
		});
	}
	
	protected void onStart() {
		super.onStart();
		// Set in onStart rather than onCreate, so the labels reread PayData each time this screen
		// becomes visible again, for instance after returning from the payment screen.
		pont_pay_name.setText(PayData.Name);
		pont_pay_content.setText(PayData.LimitCondition);
		cash_price.setText("¥ "+PayData.Price);
		point_price.setText(PayData.Integral+"积分 + ¥ "+PayData.IntegralPrice);
		my_point.setText(UserData.integral);
	}
	
	//總金額
	public void computePrice()
	{
		// PayData.Price, Integral and IntegralPrice must hold whole-number strings; otherwise
		// parseInt throws NumberFormatException.
		price=Integer.parseInt(PayData.Price);
		integral=Integer.parseInt(PayData.Integral);
		integralPrice=Integer.parseInt(PayData.IntegralPrice);
		if(status.equals("cash"))//現金支付
		{
			// Multiplied as ints, then widened to double, so the label shows a decimal: price "30"
			// and 2 tickets give totalPrice 60.0 and "¥ 60.0".
			totalPrice=price*ticketNumber;
			totalIntegral=0;
			String totalPriceStr=String.valueOf(totalPrice);
			all_price.setText("¥ "+totalPriceStr);
		}
		else if(status.equals("point"))//積分兌換
		{
			// Integral "100", integral price "5" and 3 tickets give totalIntegral 300 and
			// totalPrice 15.0, shown as "300积分 + ¥ 15.0".
			totalPrice=integralPrice*ticketNumber;
			totalIntegral=integral*ticketNumber;
			String totalIntegralStr=String.valueOf(totalIntegral);
			String totalPriceStr=String.valueOf(totalPrice);
			all_price.setText(totalIntegralStr+"积分 + ¥ "+totalPriceStr);
		}
	}
}
