/*
 * Lets the user pick seats for the showing stored in CinemaData.movieData and hands the choice to
 * the snack page. onCreate reads the showing and the per-order limit, then starts seatsAsync. That
 * task posts a signed request, parses the seat list into seatMap and tracks the grid size, then
 * calls showSeats to build one row of cells per row number. Taps toggle a seat's status and keep
 * selectedSeats in tap order. Confirm writes the selection and the lock keys into CinemaData
 * before opening CinemaFood.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.selectmovieseat.SeatMo;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选座：按所选场次（CinemaData.movieData）向票务接口取影厅座位，选好后进入卖品页
 */
public class CinemaSeat extends Activity {
	RelativeLayout cinema_seat_back;
	TextView cinema_seat_title, cinema_seat_info, cinema_seat_selected;
	LinearLayout cinema_seat_rows;
	Button cinema_seat_confirm;
	private CustomProgressDialog progressDialog = null;

	/** 影厅全部座位，键为 行-列 */
	HashMap<String, SeatMo> seatMap = new HashMap<String, SeatMo>();
	/** 已选座位，按选择顺序 */
	List<SeatMo> selectedSeats = new ArrayList<SeatMo>();
	/**
	 * Both are the largest row and column seen in the last response, not a count of seats; they
	 * set the grid size and stay 0 until a load succeeds.
	 */
	int maxRow = 0, maxColumn = 0;
	/** 每单最多可选座位数 */
	int buyNumLimit = 4;
	String playId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_cinema_seat);

		cinema_seat_back = (RelativeLayout) findViewById(R.id.cinema_seat_back);
		cinema_seat_title = (TextView) findViewById(R.id.cinema_seat_title);
		cinema_seat_info = (TextView) findViewById(R.id.cinema_seat_info);
		cinema_seat_selected = (TextView) findViewById(R.id.cinema_seat_selected);
		cinema_seat_rows = (LinearLayout) findViewById(R.id.cinema_seat_rows);
		cinema_seat_confirm = (Button) findViewById(R.id.cinema_seat_confirm);

		// These fields must already be in movieData before this screen opens; a missing key makes
		// toString throw here.
		playId = CinemaData.movieData.get("id").toString();
		cinema_seat_title.setText(CinemaData.movieData.get("movieName").toString());
		cinema_seat_info.setText(CinemaData.movieData.get("hallName").toString() + "  "
				+ CinemaData.movieData.get("startTime").toString());
		// 影院的限购数量，没有时按4张
		try {
			// A missing or non-numeric CinemaData.BuyNumLimit falls back to 4 here.
			buyNumLimit = Integer.parseInt(CinemaData.BuyNumLimit);
		} catch (NumberFormatException e) {
			buyNumLimit = 4;
		}

		cinema_seat_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		// 确认选座
		cinema_seat_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedSeats.size() == 0) {
					Toast.makeText(CinemaSeat.this, "请选择座位", Toast.LENGTH_SHORT).show();
				} else if (UserData.isLogin.equals("false")) {
					Function.toLoginDialog(CinemaSeat.this);
				} else {
					// The selection is copied, so later taps on this screen do not change what the
					// next page received.
					CinemaData.selectedSeatsData = new ArrayList<SeatMo>(selectedSeats);
					// 锁座标志：场次id_座位号-座位号_时间
					String seatIds = "";
					// Seat numbers are joined in tap order, so tags 101 then 102 give "101-102".
					// The substring drops the trailing dash, which is only safe because an empty
					// selection was rejected above.
					for (SeatMo seatMo : selectedSeats) {
						seatIds += String.valueOf(seatMo.tag) + "-";
					}
					seatIds = seatIds.substring(0, seatIds.length() - 1);
					CinemaData.lockSeatId = seatIds;
					CinemaData.lockPlayId = playId;
					// With play id 55 and seats "101-102", the flag reads "55_101-102_" followed
					// by the current epoch milliseconds, so each confirm produces a distinct flag.
					CinemaData.lockFlag = playId + "_" + seatIds + "_" + System.currentTimeMillis();
					// 卖品页会重新取商品列表
					CinemaData.DataList.clear();
					Intent intent = new Intent(CinemaSeat.this, CinemaFood.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		startProgressDialog();
		seatsAsync sa = new seatsAsync();
		// The task runs on a freshly made cached pool rather than the default serial executor.
		sa.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("努力加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the reference makes the next startProgressDialog build a new dialog instead
			// of reshowing a dismissed one.
			progressDialog = null;
		}
	}

	/** 按行列画出座位 */
	private void showSeats() {
		cinema_seat_rows.removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		// Cells are 28dp squares with 2dp margins. At density 3 that is 84 px with 6 px margins.
		int size = (int) (28 * density);
		int margin = (int) (2 * density);
		// Rows and columns are counted from 1, matching the numbers parsed from rowValue and
		// columnValue.
		for (int r = 1; r <= maxRow; r++) {
			LinearLayout rowLayout = new LinearLayout(this);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView rowName = new TextView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			rowName.setLayoutParams(lp);
			rowName.setGravity(Gravity.CENTER);
			rowName.setTextSize(12);
			rowName.setTextColor(Color.parseColor("#999999"));
			rowName.setText(String.valueOf(r));
			rowLayout.addView(rowName);

			for (int c = 1; c <= maxColumn; c++) {
				final SeatMo seatMo = seatMap.get(r + "-" + c);
				final TextView seatView = new TextView(this);
				LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(size, size);
				slp.setMargins(margin, margin, margin, margin);
				seatView.setLayoutParams(slp);
				// Holes in the grid still get an invisible cell that keeps its space, so seat
				// columns stay aligned across rows.
				if (seatMo == null) {
					// 过道
					seatView.setVisibility(View.INVISIBLE);
				} else {
					seatView.setGravity(Gravity.CENTER);
					seatView.setTextSize(11);
					seatView.setTextColor(Color.WHITE);
					seatView.setText(String.valueOf(c));
					setSeatColor(seatView, seatMo);
					seatView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Status 1 comes from the server as sold, so taps on it are ignored.
							// Status 2 is only set here for a local selection. Status 0 is free.
							if (seatMo.status == 1) {
								return;
							}
							if (seatMo.status == 2) {
								seatMo.status = 0;
								selectedSeats.remove(seatMo);
							} else if (selectedSeats.size() >= buyNumLimit) {
								Toast.makeText(CinemaSeat.this, "每次最多选择" + buyNumLimit + "个座位",
										Toast.LENGTH_SHORT).show();
								return;
							} else {
								seatMo.status = 2;
								selectedSeats.add(seatMo);
							}
							setSeatColor(seatView, seatMo);
							showSelected();
						}
					});
				}
				rowLayout.addView(seatView);
			}
			cinema_seat_rows.addView(rowLayout);
		}
	}

	/**
	 * Red marks sold, green marks selected, and grey marks any other status.
	 */
	private void setSeatColor(TextView seatView, SeatMo seatMo) {
		if (seatMo.status == 1) {
			seatView.setBackgroundColor(Color.parseColor("#E64340"));
		} else if (seatMo.status == 2) {
			seatView.setBackgroundColor(Color.parseColor("#1AAD19"));
		} else {
			seatView.setBackgroundColor(Color.parseColor("#BBBBBB"));
		}
	}

	private void showSelected() {
		if (selectedSeats.size() == 0) {
			cinema_seat_selected.setText("请选择座位");
		} else {
			String seatStr = "已选：";
			for (SeatMo seatMo : selectedSeats) {
				seatStr += seatMo.seatName + " ";
			}
			cinema_seat_selected.setText(seatStr);
		}
	}

	/* 获取场次座位的异步 */
	class seatsAsync extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String url = getString(R.string.service_seaside_test_url) + "cinema/seats/";

			/* 签名所需的字符串（参数按名称排序） */
			String sigSource = "cid=11&format=json&pid=" + HBCData.testId + "&play_id=" + playId;
			String sig = Function.createSig(sigSource);

			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("cid", "11"));
			params2.add(new BasicNameValuePair("format", "json"));
			params2.add(new BasicNameValuePair("pid", HBCData.testId));
			params2.add(new BasicNameValuePair("play_id", playId));
			params2.add(new BasicNameValuePair("_sig", sig));

			try {
				result = Function.HttpPostFun(params2, url, CinemaSeat.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			stopProgressDialog();
			String Status = "";
			String errorMessage = "";
			String data = "";
			if (result.isEmpty()) {
				Function.showToast(CinemaSeat.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String res = jsonObject.getString("res");
					// The response wraps its payload in "res", which is parsed a second time as
					// its own JSON object.
					jsonObject = new JSONObject(res);
					Status = jsonObject.getString("status");
					errorMessage = jsonObject.getString("errorMessage");
					data = jsonObject.getString("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// If parsing failed, Status stays empty and the else branch shows errorMessage,
				// which may also still be empty.
				if (Status.equals("1")) {
					try {
						JSONArray jsonArray = new JSONArray(data);
						// Each load rebuilds everything. Old SeatMo objects are dropped, so the
						// selection is cleared with them rather than pointing at seats no longer
						// drawn.
						seatMap.clear();
						selectedSeats.clear();
						maxRow = 0;
						maxColumn = 0;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String rowValue = jsonObject.getString("rowValue");
							String columnValue = jsonObject.getString("columnValue");
							SeatMo seatMo = new SeatMo();
							seatMo.row = Integer.parseInt(rowValue);
							seatMo.column = Integer.parseInt(columnValue);
							// 票务接口的座位号，锁座购票时传回
							seatMo.tag = Integer.parseInt(jsonObject.getString("seatNo"));
							// "1" 已售
							seatMo.status = jsonObject.getString("status").equals("1") ? 1 : 0;
							seatMo.rowName = rowValue + "排";
							seatMo.seatName = rowValue + "排" + columnValue + "座";
							seatMap.put(seatMo.row + "-" + seatMo.column, seatMo);
							// A row or column number is kept only if it is larger than any seen so
							// far, so the grid size matches the highest position in the data.
							if (seatMo.row > maxRow) {
								maxRow = seatMo.row;
							}
							if (seatMo.column > maxColumn) {
								maxColumn = seatMo.column;
							}
						}
						showSeats();
						showSelected();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(CinemaSeat.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
