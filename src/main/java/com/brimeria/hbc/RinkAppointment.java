/*
 * Runs a booking form for a skating-rink course: the user picks a course from one of two grids in
 * an overlay panel, picks a date in a dialog and fills in contact fields. Confirm checks the
 * fields, then a background task sends them as encrypted JSON to the rink service. On a success
 * status the task fills PayData and opens PointPayActivity with the same values. The form fields,
 * courseId and totalPrice are written on the UI thread and read by the task. The task writes map
 * in doInBackground and onPostExecute reads it.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RinkAppointment extends Activity {
	RelativeLayout rink_appointment_back, choice_course, appointment_time,
			black_bg, rl_course;
	TextView appointment_price, tv_course, tv_appointment_time;
	EditText appointment_name, appointment_num, appointment_phone,
			appointment_address, appointment_content;
	Button appointment_cobfirm;
	MyGridView course_list, course_list2;
	/**
	 * Parsed reply from the booking request, holding Status, Info and Obj as strings, or null
	 * after a parse failure; it is written on the worker thread and read in onPostExecute.
	 */
	HashMap<String, Object> map;
	listAdapter adapter;
	listAdapter2 adapter2;

	/**
	 * Snapshot of the form taken when Confirm is pressed, so the background task sends what was
	 * checked rather than live field text.
	 */
	String postName = "", postTime = "", postNum = "", postPhone = "",
			postAddress = "", postContent = "";
	/**
	 * Id of the picked course as text; it stays empty until an item in either grid is tapped.
	 */
	String courseId ="";
	// The picked course's price, a whole number: PointPayActivity parses it with Integer.parseInt.
	int totalPrice = 0;
	
    private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 将此activity添加到集合中
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.rink_appointment);
		rink_appointment_back = (RelativeLayout) findViewById(R.id.rink_appointment_back);
		choice_course = (RelativeLayout) findViewById(R.id.choice_course);
		appointment_price = (TextView) findViewById(R.id.appointment_price);
		appointment_name = (EditText) findViewById(R.id.appointment_name);
		appointment_time = (RelativeLayout) findViewById(R.id.appointment_time);
		appointment_num = (EditText) findViewById(R.id.appointment_num);
		appointment_phone = (EditText) findViewById(R.id.appointment_phone);
		appointment_address = (EditText) findViewById(R.id.appointment_address);
		appointment_content = (EditText) findViewById(R.id.appointment_content);
		appointment_cobfirm = (Button) findViewById(R.id.appointment_cobfirm);
		black_bg = (RelativeLayout) findViewById(R.id.black_bg);
		rl_course = (RelativeLayout) findViewById(R.id.rl_course);
		course_list = (MyGridView) findViewById(R.id.course_list);
		course_list2 = (MyGridView) findViewById(R.id.course_list2);
		tv_course = (TextView) findViewById(R.id.tv_course);
		tv_appointment_time = (TextView) findViewById(R.id.tv_appointment_time);
		// Alpha runs from 0 to 255, so 150 leaves the backdrop about 60 percent opaque over the
		// form.
		black_bg.getBackground().setAlpha(150);

		adapter = new listAdapter(this);
		adapter2 = new listAdapter2(this);
		course_list.setAdapter(adapter);
		course_list2.setAdapter(adapter2);
		rink_appointment_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Toggles the dim backdrop and the course panel together, so both are shown or both are
		// hidden.
		choice_course.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (black_bg.getVisibility() == View.GONE) {
					black_bg.setVisibility(View.VISIBLE);
					rl_course.setVisibility(View.VISIBLE);
				} else if (black_bg.getVisibility() == View.VISIBLE) {
					black_bg.setVisibility(View.GONE);
					rl_course.setVisibility(View.GONE);
				}
			}
		});
		// Tapping the backdrop closes the panel without changing the picked course.
		black_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				black_bg.setVisibility(View.GONE);
				rl_course.setVisibility(View.GONE);
			}
		});
		// The tapped position indexes OrderData.lstImageItem1 directly, since listAdapter shows
		// that list in the same order and its getItem returns null.
		course_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(  AdapterView<?> arg0, View arg1, int arg2,
					long arg3) { 
				tv_course.setText(OrderData.lstImageItem1.get(arg2).get("Name")
						.toString());
				appointment_price.setText(OrderData.lstImageItem1.get(arg2).get("Price")
						.toString() + "元");
				courseId = OrderData.lstImageItem1.get(arg2).get("Id")
						.toString();
				// Integer.parseInt expects whole-number text in Price: "120" gives 120, but text
				// such as "120.5" would throw.
				totalPrice = Integer.parseInt(OrderData.lstImageItem1.get(arg2).get("Price").toString());
				// Closing the panel here means one tap both picks the course and dismisses the
				// overlay.
				black_bg.setVisibility(View.GONE);
				rl_course.setVisibility(View.GONE);
			}
		});
		// Same as the first grid but reads OrderData.lstImageItem2, which listAdapter2 shows; both
		// grids write the same courseId and totalPrice, so the last tap wins.
		course_list2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(  AdapterView<?> arg0, View arg1, int arg2,
					long arg3) { 
				tv_course.setText(OrderData.lstImageItem2.get(arg2).get("Name")
						.toString());
				appointment_price.setText(OrderData.lstImageItem2.get(arg2).get("Price")
						.toString() + "元");
				courseId = OrderData.lstImageItem2.get(arg2).get("Id")
						.toString();
				totalPrice = Integer.parseInt(OrderData.lstImageItem2.get(arg2).get("Price").toString());
				black_bg.setVisibility(View.GONE);
				rl_course.setVisibility(View.GONE);
			}
		});
		appointment_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDateTime();
			}
		});
		appointment_cobfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				postName = appointment_name.getText().toString();
				postTime = tv_appointment_time.getText().toString();
				postNum = appointment_num.getText().toString();
				postPhone = appointment_phone.getText().toString();
				postAddress = appointment_address.getText().toString();
				postContent = appointment_content.getText().toString();
				// Fields are checked in form order and only the first empty one is reported; the
				// remark field is optional and never checked.
				if (postName.equals("")) {
					Toast.makeText(RinkAppointment.this, "请输入姓名",
							Toast.LENGTH_SHORT).show();
				} else if (postTime.equals("")) {
					Toast.makeText(RinkAppointment.this, "请输入日期",
							Toast.LENGTH_SHORT).show();
				} else if (postNum.equals("")) {
					Toast.makeText(RinkAppointment.this, "请输入人数",
							Toast.LENGTH_SHORT).show();
				} else if (postPhone.equals("")) {
					Toast.makeText(RinkAppointment.this, "请输入电话",
							Toast.LENGTH_SHORT).show();
				} else if (postAddress.equals("")) {
					Toast.makeText(RinkAppointment.this, "请输入住址",
							Toast.LENGTH_SHORT).show();
				} else {
					// The request only starts once every required field is non-empty.
					confirmCourseAsync con = new confirmCourseAsync();
					con.executeOnExecutor(
							Executors.newCachedThreadPool(),
							new String[] {});
				}
			}
		});
	}

	/**
	 * Builds a dialog holding a DatePicker set to today and writes the chosen date into
	 * tv_appointment_time as year-month-day text when the positive button is pressed.
	 */
	public void showDateTime() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final View view = View.inflate(this, R.layout.date_time_dialog, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker
				.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH), null);
		// The picker starts on today and begins at the current moment, so no earlier date can be
		// picked.
		datePicker.setMinDate(cal.getTimeInMillis());
		// The input type is set to TYPE_NULL and then restored right away, so the field ends with
		// the input type it had before.
		int inType = tv_appointment_time.getInputType();
		tv_appointment_time.setInputType(InputType.TYPE_NULL);
		tv_appointment_time.setInputType(inType);
		builder.setTitle("选取时间");

		builder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// DatePicker months are zero-based, so 1 is added; with %02d, month index
						// 0 becomes "01" and day 7 becomes "07".
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()));
						tv_appointment_time.setText(sb);
						// Closing the dialog here follows the write, so the chosen date is already
						// shown when the dialog goes away.
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sends the booking and decides what to show next; doInBackground does the network call and
	 * parsing off the UI thread, and onPostExecute acts on the result on the UI thread.
	 */
	class confirmCourseAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			String url = getString(R.string.service_skatingrink_url)
					+ "api/HbcCourse/CourseSubscribe", result = "";
			String s = "", post = "";

			// user input is quoted so it cannot break the JSON structure
			s = "{";
			// The user id is sent as a quoted string, like every other value in this object.
			s += "\"Uid\":" + JSONObject.quote(String.valueOf(UserData.id)) + ",";
			s += "\"UName\":" + JSONObject.quote(postName) + ",";
			s += "\"SubscribeTime\":" + JSONObject.quote(postTime) + ",";
			s += "\"Num\":" + JSONObject.quote(postNum) + ",";
			s += "\"PhoneNo\":" + JSONObject.quote(postPhone) + ",";
			s += "\"Address\":" + JSONObject.quote(postAddress) + ",";
			s += "\"Remark\":" + JSONObject.quote(postContent) + ",";
			s += "\"CourseId\":" + JSONObject.quote(courseId);
			s += "}";
			try {
				// The whole JSON text is encrypted and the output is placed between quotes as the
				// JsonValue member, so it is inserted as is without further quoting.
				String encode_parameter = Function.encrypt(s);
				post = "{\"JsonValue\":\"" + encode_parameter + "\"}";
			     result = Function.postBody(url,post,RinkAppointment.this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// An empty result is never parsed. A JSONException clears map.
			if (!result.isEmpty()) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					map = new HashMap<String, Object>();
					// getString throws JSONException when a key is missing, so a reply lacking
					// Status, Info or Obj is handled like unreadable text.
					map.put("Status", jsonObject.getString("Status"));
					map.put("Info", jsonObject.getString("Info"));
					map.put("Obj", jsonObject.getString("Obj"));
				} catch (JSONException e) {
					e.printStackTrace();
					map = null;
				}
			}
			return result;
		}
		 @Override
		 protected void onPostExecute(String result) {
		  super.onPostExecute(result);
		  stopProgressDialog();
		  // An empty reply is checked first, so map is never read when the request failed.
		  if(result.isEmpty() || map == null){
		    Function.showToast(RinkAppointment.this);
		  }else{
		   String Status = (String) map.get("Status");
		   String Info = (String) map.get("Info");
		   String Obj = (String) map.get("Obj");
		   // Only the status text "1" counts as success; any other value shows the server's Info
		   // message instead.
		   if (Status.equals("1")) {
					PayData.Name = postName;
					PayData.LimitCondition =  postContent;
					// Price and IntegralPrice both carry the course price and Integral is "0", so
					// the order is priced in money alone.
					PayData.Price = String.valueOf(totalPrice) ;
					PayData.IntegralPrice = String.valueOf(totalPrice);
					PayData.Integral = "0";
					Intent intent = new Intent(RinkAppointment.this,
							PointPayActivity.class);
					// The same values written to PayData are also sent as extras, with ticketId
					// set to "-1".
					intent.putExtra("ticketId", "-1"); 
					intent.putExtra("nameStr", postName);
					intent.putExtra("limitConditionStr", postContent);
					intent.putExtra("integralStr", "0");
					intent.putExtra("integralPriceStr", String.valueOf(totalPrice));
					intent.putExtra("priceStr", String.valueOf(totalPrice));
					intent.putExtra("channelId", R.string.channelId3);
					startActivity(intent);
			} else {
				Toast.makeText(RinkAppointment.this, Info,
						Toast.LENGTH_SHORT).show();
			}
		  }
		 }
	}
	
	/**
	 * Adapter for the first course grid; it reads OrderData.lstImageItem1 on every call, so the
	 * grid reflects that list's size and order whenever it redraws.
	 */
	class listAdapter extends BaseAdapter {
		class ViewHolder {
			TextView appointment_item_name;
			TextView appointment_item_price;
		}
		private Context context;
		private LayoutInflater inflater;
		public listAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = (LayoutInflater) RinkAppointment.this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder vh = null;
			// A new row is inflated only when no recycled view is supplied; the ViewHolder kept in
			// the tag skips the findViewById lookups on reuse.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.appointment_item,null);
				vh.appointment_item_name = (TextView) convertView.findViewById(R.id.appointment_item_name);
				vh.appointment_item_price = (TextView) convertView.findViewById(R.id.appointment_item_price);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Name and Price are cast to String, so each map in the list must hold them as
			// strings.
			final String name = (String) OrderData.lstImageItem1.get(position).get("Name");
			final String price = (String) OrderData.lstImageItem1.get(position).get("Price");
			vh.appointment_item_name.setText(name);
			vh.appointment_item_price.setText(price+ "元");
			return convertView;
		}

		@Override
		public int getCount() {
			return OrderData.lstImageItem1.size();
		}

		/**
		 * Returns null and 0 because the click handlers index OrderData directly instead of asking
		 * the adapter.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}
	/**
	 * Adapter for the second course grid, identical to listAdapter except that it reads
	 * OrderData.lstImageItem2.
	 */
	class listAdapter2 extends BaseAdapter {
		class ViewHolder {
			TextView appointment_item_name;
			TextView appointment_item_price;
		}
		private Context context;
		private LayoutInflater inflater;
		public listAdapter2(Context context) {
			super();
			this.context = context;
			this.inflater = (LayoutInflater) RinkAppointment.this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.appointment_item,null);
				vh.appointment_item_name = (TextView) convertView.findViewById(R.id.appointment_item_name);
				vh.appointment_item_price = (TextView) convertView.findViewById(R.id.appointment_item_price);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final String name = (String) OrderData.lstImageItem2.get(position).get("Name");
			final String price = (String) OrderData.lstImageItem2.get(position).get("Price");
			vh.appointment_item_name.setText(name);
			vh.appointment_item_price.setText(price+ "元");
			return convertView;
		}

		@Override
		public int getCount() {
			return OrderData.lstImageItem2.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}
	/** * 隐藏ProgressDialog */
    private void stopProgressDialog() {
        // Setting the field back to null makes a second call do nothing.
        if (progressDialog != null) {
         progressDialog.dismiss();
         progressDialog = null;
       }
    }
}
