/*
 * Lists purchasable tickets from the magic service and sends a chosen ticket to PointPayActivity
 * for payment by price or by points plus cash. Each onStart cancels any running ticketAsync,
 * clears ticket_lstImageItem and starts a new fetch. The fetch's onPostExecute fills the list and
 * redraws ticketAdapter. Each row cycles through seven colour themes by position, can expand or
 * collapse its description, and has a buy button. That button first checks the login state. When
 * the user is logged in, it copies the ticket fields into both the static PayData fields and the
 * Intent extras.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicTicket extends Activity {

    ListView ticket_gv;
    ticketAdapter adapter;
    RelativeLayout buy_ticket_back;
    HashMap<String, Object> ticket_map;
    /**
     * One map per ticket, holding the String keys Name, OldPrice, Price, IntegralPrice, Integral,
     * Description and Id.
     */
    ArrayList<HashMap<String, Object>> ticket_lstImageItem = new ArrayList<HashMap<String, Object>>();
    private CustomProgressDialog progressDialog = null;
    /**
     * The fetch most recently started, kept so that onStart can cancel it before starting another.
     */
    private ticketAsync ta = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the application-wide MyApplication instance.
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.magic_ticket);

        ticket_gv = (ListView) findViewById(R.id.ticket_gv);
        buy_ticket_back = (RelativeLayout) findViewById(R.id.buy_ticket_back);
        adapter = new ticketAdapter(this);        // 创建adapter实例对象
        ticket_gv.setAdapter(adapter);        //为ListView设置数据源

        buy_ticket_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        startProgressDialog();
        // A cancelled AsyncTask does not run onPostExecute, so a response to an older request
        // cannot append its rows to the freshly cleared list.
        if (ta != null) {
            ta.cancel(true);
        }
        ticket_lstImageItem.clear();
        adapter.notifyDataSetChanged();
        ta = new ticketAsync();
        ta.executeOnExecutor(Executors.newCachedThreadPool());
    }
    class ticketAdapter extends BaseAdapter {
        private Context context;        //运行上下文
        private LayoutInflater inflater;    //视图容器
        public ticketAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return ticket_lstImageItem.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Binds one ticket row: theme by position, price texts, a description toggle and a buy
         * button. The listeners capture the final position and holder, so each bind replaces the
         * previous row's listeners.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.buy_ticket_item, null);
                holder.ticket_type = (TextView) convertView.findViewById(R.id.ticket_type);
                holder.ticket_time = (TextView) convertView.findViewById(R.id.ticket_time);
                holder.ticket_old_price = (TextView) convertView.findViewById(R.id.ticket_old_price);
                holder.ticket_price = (TextView) convertView.findViewById(R.id.ticket_price);
                holder.ticket_point = (TextView) convertView.findViewById(R.id.ticket_point);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.ticket_confirm = (Button) convertView.findViewById(R.id.ticket_confirm);
                holder.rl_ticket_content = (RelativeLayout) convertView.findViewById(R.id.rl_ticket_content);

                holder.title = (RelativeLayout) convertView.findViewById(R.id.title);
                holder.img_content_open = (ImageView) convertView.findViewById(R.id.img_content_open);
                holder.img_content_close = (ImageView) convertView.findViewById(R.id.img_content_close);
                holder.content = (RelativeLayout) convertView.findViewById(R.id.content);
                holder.content_name = (TextView) convertView.findViewById(R.id.content_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // (position + 1) % 7 gives remainders 0 to 6, and each one matches exactly one branch,
            // so every row gets a theme. Position 0 gives 1 and theme 1, position 6 gives 0 and
            // theme 7, and position 7 gives 1 again, starting the cycle over.
            if((position + 1) % 7 == 0){
                holder.title.setBackgroundResource(R.drawable.ticketbg7);
                holder.img_content_open.setBackgroundResource(R.drawable.ticket_arrow7_down);
                holder.img_content_close.setBackgroundResource(R.drawable.ticket_arrow7);
                holder.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt7);
            } else if((position + 1) % 7 == 1){
                holder.title.setBackgroundResource(R.drawable.ticketbg1);
                holder.img_content_open.setBackgroundResource(R.drawable.ticket_arrow1_down);
                holder.img_content_close.setBackgroundResource(R.drawable.ticket_arrow1);
                holder.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt1);
            }
            if((position + 1) % 7 == 2){
                holder.title.setBackgroundResource(R.drawable.ticketbg2);
                holder.img_content_open.setBackgroundResource(R.drawable.ticket_arrow2_down);
                holder.img_content_close.setBackgroundResource(R.drawable.ticket_arrow2);
                holder.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt2);
            }
            if((position + 1) % 7 == 3){
                holder.title.setBackgroundResource(R.drawable.ticketbg3);
                holder.img_content_open.setBackgroundResource(R.drawable.ticket_arrow3_down);
                holder.img_content_close.setBackgroundResource(R.drawable.ticket_arrow3);
                holder.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt3);
            }
            if((position + 1) % 7 == 4){
                holder.title.setBackgroundResource(R.drawable.ticketbg4);
                holder.img_content_open.setBackgroundResource(R.drawable.ticket_arrow4_down);
                holder.img_content_close.setBackgroundResource(R.drawable.ticket_arrow4);
                holder.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt4);
            }
            if((position + 1) % 7 == 5){
                holder.title.setBackgroundResource(R.drawable.ticketbg5);
                holder.img_content_open.setBackgroundResource(R.drawable.ticket_arrow5_down);
                holder.img_content_close.setBackgroundResource(R.drawable.ticket_arrow5);
                holder.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt5);
            }
            if((position + 1) % 7 == 6){
                holder.title.setBackgroundResource(R.drawable.ticketbg6);
                holder.img_content_open.setBackgroundResource(R.drawable.ticket_arrow6_down);
                holder.img_content_close.setBackgroundResource(R.drawable.ticket_arrow6);
                holder.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt6);
            }

            // Sets strike-through on the old price, applied on every bind because views are
            // recycled.
            holder.ticket_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            // Every bind starts the description collapsed to a single line.
            holder.tv_content.setSingleLine(true);
            holder.content_name.setText("【使用说明】");

            holder.ticket_type.setText(ticket_lstImageItem.get(position).get("Name").toString());
            holder.ticket_old_price.setText("原价￥" + ticket_lstImageItem.get(position).get("OldPrice").toString());
            holder.ticket_price.setText(ticket_lstImageItem.get(position).get("Price").toString());
            // Shows the points alternative, for example Integral 100 and IntegralPrice 5 give
            // "或100积分+5元".
            holder.ticket_point.setText("或" + ticket_lstImageItem.get(position).get("Integral").toString() + "积分+" + ticket_lstImageItem.get(position).get("IntegralPrice").toString() + "元");
            holder.tv_content.setText(ticket_lstImageItem.get(position).get("Description").toString());
            // Tapping the content area toggles between a single-line and a full description,
            // swapping which arrow image is visible.
            holder.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The state is read from the open arrow's visibility; a visibility other than
                    // VISIBLE or GONE matches neither branch and nothing changes.
                    if(holder.img_content_open.getVisibility() == View.VISIBLE){
                        holder.img_content_open.setVisibility(View.GONE);
                        holder.img_content_close.setVisibility(View.VISIBLE);
                        holder.tv_content.setSingleLine(false);
                    } else if(holder.img_content_open.getVisibility() == View.GONE){
                        holder.img_content_open.setVisibility(View.VISIBLE);
                        holder.img_content_close.setVisibility(View.GONE);
                        holder.tv_content.setSingleLine(true);
                    }
                }
            });
            holder.ticket_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Login state is compared as the string "false"; in that case a login prompt
                    // is shown instead of starting payment.
                    if(UserData.isLogin.equals("false")){
                        Function.toLoginDialog(MagicTicket.this);
                    } else {
                        // The same ticket fields are written to the static PayData and, below, to
                        // Intent extras, so PointPayActivity can read either.
                        PayData.Name = ticket_lstImageItem.get(position).get("Name").toString();
                        PayData.LimitCondition = ticket_lstImageItem.get(position).get("Description").toString();
                        PayData.Price = ticket_lstImageItem.get(position).get("Price").toString();
                        PayData.IntegralPrice = ticket_lstImageItem.get(position).get("IntegralPrice").toString();
                        PayData.Integral = ticket_lstImageItem.get(position).get("Integral").toString();

                        Intent intent = new Intent(MagicTicket.this, PointPayActivity.class);
                        // The ticket id extra is the literal "0", not the Id stored in the row
                        // map.
                        intent.putExtra("ticketId","0");
                        intent.putExtra("nameStr", ticket_lstImageItem.get(position).get("Name").toString());
                        intent.putExtra("limitConditionStr", ticket_lstImageItem.get(position).get("Description").toString());
                        intent.putExtra("integralStr", ticket_lstImageItem.get(position).get("Integral").toString());
                        intent.putExtra("integralPriceStr", ticket_lstImageItem.get(position).get("IntegralPrice").toString());
                        intent.putExtra("priceStr", ticket_lstImageItem.get(position).get("Price").toString());
                        // Passes the int resource id of channelId6, not the string it names.
                        intent.putExtra("channelId", R.string.channelId6);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }
        class ViewHolder {
            TextView ticket_type, ticket_time;
            TextView ticket_old_price, ticket_price;
            TextView ticket_point, tv_content;
            Button ticket_confirm;
            RelativeLayout rl_ticket_content;

            RelativeLayout title, content;
            ImageView img_content_open, img_content_close;
            TextView content_name;
        }
    }
    class ticketAsync extends AsyncTask<String, Integer, String>{

        @Override
        protected String doInBackground(String... params) {
            // Requests the whole ticket list in a single unpaged call with no parameters.
            String url = getString(R.string.service_magic_url) + "/api/HbcTicket/GetTicketList";
            String result = Function.HttpGetFun(url, MagicTicket.this);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgressDialog();
            String Status = "";
            String Info="";
            String Obj="";
            // An empty result is treated as no network and only a toast is shown; the list stays
            // empty.
            if(result.isEmpty()){    //无网络
                Function.showToast(MagicTicket.this);
            } else {    //有网络
                JSONObject jsonObject;
                // A parse failure or missing key leaves Status empty, so the else branch shows a
                // toast with the Info read so far.
                try {
                    jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(Status.equals("1")){    //获取信息成功
                    try {
                        JSONArray jsonArray = new JSONArray(Obj);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject employee = jsonArray.getJSONObject(i);
                            ticket_map = new HashMap<String, Object>();
                            ticket_map.put("Name",employee.getString("Name"));
                            ticket_map.put("OldPrice", employee.getString("OldPrice"));
                            ticket_map.put("Price", employee.getString("Price"));
                            ticket_map.put("IntegralPrice", employee.getString("IntegralPrice"));
                            ticket_map.put("Integral", employee.getString("Integral"));
                            ticket_map.put("Description", employee.getString("Description"));
                            ticket_map.put("Id", employee.getString("Id"));

                            // Appended to the list that onStart cleared, so one successful
                            // response fills the list once.
                            ticket_lstImageItem.add(ticket_map);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(MagicTicket.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Reuses the current dialog if one exists, otherwise creates one with the loading message.
     */
    private void startProgressDialog(){
        if (progressDialog == null){
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }

    private void stopProgressDialog(){
        // The reference is dropped after dismissal, so the next onStart creates a fresh dialog.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
