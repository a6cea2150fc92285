/*
 * Lists the ticket offers from the dinosaur service and opens the points-payment screen for the
 * one the user picks. onStart cancels any earlier ticketAsync, clears ticket_lstImageItem and
 * starts a fresh fetch behind a progress dialog. onPostExecute parses the reply into maps in that
 * list and notifies ticketAdapter, which reads the list directly. Each row is coloured by its
 * position in a cycle of seven themes and shows a struck-through old price and a collapsible
 * description. Its buy button either asks for login or fills PayData and the Intent extras before
 * opening PointPayActivity.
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

public class DinosaurTicket extends Activity
{
    ListView ticket_gv;
    RelativeLayout buy_ticket_back;
    ticketAdapter adapter;
    /**
     * Rows read by the adapter and the buy handler; every value is a string keyed Name, OldPrice,
     * Price, IntegralPrice, Integral, Description or Id.
     */
    ArrayList<HashMap<String, Object>> ticket_lstImageItem = new ArrayList<HashMap<String, Object>>();
    HashMap<String, Object> ticket_map;
    
    private CustomProgressDialog progressDialog = null;
    /**
     * The running fetch, kept so onStart can cancel it before starting another.
     */
    private ticketAsync ta = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.magic_ticket);
        
        ticket_gv = (ListView) findViewById(R.id.ticket_gv);
        buy_ticket_back = (RelativeLayout) findViewById(R.id.buy_ticket_back);
        
        adapter = new ticketAdapter(this);
        ticket_gv.setAdapter(adapter);
        
        buy_ticket_back.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
        
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        startProgressDialog();
        // Once the earlier task is cancelled, AsyncTask calls onCancelled instead of its
        // onPostExecute, so it cannot append a second copy of the list after the clear below.
        if (ta != null)
        {
            ta.cancel(true);
        }
        // onStart runs again on return from the payment screen, so the list is emptied and
        // reloaded each time.
        ticket_lstImageItem.clear();
        adapter.notifyDataSetChanged();
        
        ta = new ticketAsync();
        // Runs on a newly created cached thread pool rather than the default serial AsyncTask
        // executor.
        ta.executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    private void startProgressDialog()
    {
        // Created on demand and recreated after each stop, because stopProgressDialog drops the
        // reference.
        if (progressDialog == null)
        {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("努力加载中...");
            
        }
        progressDialog.show();
    }
    
    private void stopProgressDialog()
    {
        // Does nothing if no dialog exists, so each of the several dismiss points in onPostExecute
        // can call it.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    class ticketAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        
        public ticketAdapter(Context context)
        {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount()
        {
            // The row count comes straight from the activity's list, so notifyDataSetChanged is
            // needed after each change to it.
            return ticket_lstImageItem.size();
        }
        
        @Override
        public Object getItem(int arg0)
        {
            
            // The row handlers read ticket_lstImageItem by position themselves, so these return
            // placeholders.
            return null;
        }
        
        @Override
        public long getItemId(int arg0)
        {
            
            return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder vh = null;
            // Views are looked up once per inflated row and cached in the tag; recycled rows skip
            // the lookups but are fully rebound below.
            if (convertView == null)
            {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.buy_ticket_item, null);
                vh.ticket_type = (TextView) convertView.findViewById(R.id.ticket_type);
                vh.ticket_time = (TextView) convertView.findViewById(R.id.ticket_time);
                vh.ticket_old_price = (TextView) convertView.findViewById(R.id.ticket_old_price);
                vh.ticket_price = (TextView) convertView.findViewById(R.id.ticket_price);
                vh.ticket_point = (TextView) convertView.findViewById(R.id.ticket_point);
                vh.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                vh.ticket_confirm = (Button) convertView.findViewById(R.id.ticket_confirm);
                vh.rl_ticket_content = (RelativeLayout) convertView.findViewById(R.id.rl_ticket_content);
                vh.title = (RelativeLayout) convertView.findViewById(R.id.title);
                vh.img_content_open = (ImageView) convertView.findViewById(R.id.img_content_open);
                vh.img_content_close = (ImageView) convertView.findViewById(R.id.img_content_close);
                vh.content = (RelativeLayout) convertView.findViewById(R.id.content);
                vh.content_name = (TextView) convertView.findViewById(R.id.content_name);
                convertView.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) convertView.getTag();
            }
            // Picks one of seven colour themes for the header, both arrows and the button from
            // (position + 1) % 7. Positions 0 to 5 get themes 1 to 6, position 6 gives 7 % 7 = 0
            // and theme 7, and position 7 wraps to 8 % 7 = 1 and theme 1. Each remainder matches
            // exactly one branch, so every row, recycled or not, gets all four backgrounds
            // replaced.
            if ((position + 1) % 7 == 0)
            {
                vh.title.setBackgroundResource(R.drawable.ticketbg7);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow7_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow7);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt7);
            }
            else if ((position + 1) % 7 == 1)
            {
                vh.title.setBackgroundResource(R.drawable.ticketbg1);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow1_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow1);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt1);
            }
            // These are separate ifs rather than else-ifs, but the remainders differ, so no two
            // blocks fire for the same row.
            if ((position + 1) % 7 == 2)
            {
                vh.title.setBackgroundResource(R.drawable.ticketbg2);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow2_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow2);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt2);
            }
            if ((position + 1) % 7 == 3)
            {
                vh.title.setBackgroundResource(R.drawable.ticketbg3);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow3_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow3);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt3);
            }
            if ((position + 1) % 7 == 4)
            {
                vh.title.setBackgroundResource(R.drawable.ticketbg4);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow4_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow4);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt4);
            }
            
            if ((position + 1) % 7 == 5)
            {
                vh.title.setBackgroundResource(R.drawable.ticketbg5);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow5_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow5);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt5);
            }
            
            if ((position + 1) % 7 == 6)
            {
                vh.title.setBackgroundResource(R.drawable.ticketbg6);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow6_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow6);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt6);
            }
            
            // Sets the paint flags to the strike-through flag so the old price appears crossed
            // out.
            vh.ticket_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // The description starts as one line on every bind; tapping the content bar expands
            // it.
            vh.tv_content.setSingleLine(true);
            
            vh.content_name.setText("【使用说明】");
            
            // Each value is already a String from the parser, so toString returns it as is. The
            // points line offers Integral points plus IntegralPrice yuan as an alternative to
            // Price.
            vh.ticket_type.setText(ticket_lstImageItem.get(position).get("Name").toString());
            vh.ticket_old_price.setText("原价￥" + ticket_lstImageItem.get(position).get("OldPrice").toString());
            vh.ticket_price.setText(ticket_lstImageItem.get(position).get("Price").toString());
            vh.ticket_point.setText("或" + ticket_lstImageItem.get(position).get("Integral").toString() + "积分+"
                + ticket_lstImageItem.get(position).get("IntegralPrice").toString() + "元");
            vh.tv_content.setText(ticket_lstImageItem.get(position).get("Description").toString());
            vh.ticket_confirm.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View arg0)
                {
                    // Login state is a string flag: only the exact text "false" sends the user to
                    // the login dialog, and any other value proceeds to payment.
                    if (UserData.isLogin.equals("false"))
                    {
                        Function.toLoginDialog(DinosaurTicket.this);
                    }
                    else
                    {
                        // The chosen ticket is passed twice, in the static PayData fields and as
                        // Intent extras, with ticketId fixed at "0". The position is final, so
                        // each listener reads its own row as of its last bind.
                        PayData.Name = ticket_lstImageItem.get(position).get("Name").toString();
                        PayData.LimitCondition = ticket_lstImageItem.get(position).get("Description").toString();
                        PayData.Price = ticket_lstImageItem.get(position).get("Price").toString();
                        PayData.IntegralPrice = ticket_lstImageItem.get(position).get("IntegralPrice").toString();
                        PayData.Integral = ticket_lstImageItem.get(position).get("Integral").toString();
                        Intent intent = new Intent(DinosaurTicket.this, PointPayActivity.class);
                        intent.putExtra("ticketId", "0");
                        intent.putExtra("nameStr", ticket_lstImageItem.get(position).get("Name").toString());
                        intent.putExtra("limitConditionStr", ticket_lstImageItem.get(position).get("Description")
                            .toString());
                        intent.putExtra("integralStr", ticket_lstImageItem.get(position).get("Integral").toString());
                        intent.putExtra("integralPriceStr", ticket_lstImageItem.get(position).get("IntegralPrice")
                            .toString());
                        intent.putExtra("priceStr", ticket_lstImageItem.get(position).get("Price").toString());
                        // The channel extra is put as the int resource id of channelId5.
                        intent.putExtra("channelId", R.string.channelId5);
                        startActivity(intent);
                    }
                    
                }
            });
            
            // A final copy of the holder lets the toggle listener reach this row's views.
            final ViewHolder holder = vh;
            vh.content.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View arg0)
                {
                    // A visible open arrow means the row is collapsed, so the open arrow is
                    // hidden, the close arrow shown and the text allowed to wrap; a GONE open
                    // arrow reverses this. Any other visibility leaves the row unchanged.
                    if (holder.img_content_open.getVisibility() == View.VISIBLE)
                    {
                        holder.img_content_open.setVisibility(View.GONE);
                        holder.img_content_close.setVisibility(View.VISIBLE);
                        holder.tv_content.setSingleLine(false);
                    }
                    else if (holder.img_content_open.getVisibility() == View.GONE)
                    {
                        holder.img_content_open.setVisibility(View.VISIBLE);
                        holder.img_content_close.setVisibility(View.GONE);
                        holder.tv_content.setSingleLine(true);
                    }
                    
                }
            });
            
            return convertView;
        }
        
        class ViewHolder
        {
            RelativeLayout content;
            TextView content_name;
            TextView ticket_type;
            TextView ticket_time;
            TextView ticket_old_price;
            TextView ticket_price;
            TextView ticket_point;
            TextView tv_content;
            RelativeLayout title;
            RelativeLayout rl_ticket_content;
            ImageView img_content_open;
            ImageView img_content_close;
            Button ticket_confirm;
        }
    }
    
    class ticketAsync extends AsyncTask<String, Integer, String>
    {
        
        @Override
        protected String doInBackground(String... arg0)
        {
            // Fetches the whole ticket list in one GET with no query parameters.
            String actionUrl = getString(R.string.service_dinosaur_url) + "/" + "api/HbcTicket/GetTicketList";
            return Function.HttpGetFun(actionUrl, DinosaurTicket.this);
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            String Status = "";
            String Info = "";
            String Obj = "";
            // An empty result is reported as a network error with Function.showToast after the
            // dialog is dismissed.
            if (result.isEmpty())
            {
                stopProgressDialog();
                Function.showToast(DinosaurTicket.this);
            }
            else
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj = jsonObject.getString("Obj");
                }
                catch (JSONException e)
                {
                    // On a parse failure Status stays empty, so control falls to the else branch,
                    // which dismisses the dialog and toasts Info, possibly empty.
                    e.printStackTrace();
                }
                // Status "1" marks success; Obj then holds JSON array text, which is parsed again
                // into rows.
                if (Status.equals("1"))
                {
                    try
                    {
                        JSONArray jsonArray = new JSONArray(Obj);
                        JSONObject jsonObject;
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            jsonObject = jsonArray.getJSONObject(i);
                            ticket_map = new HashMap<String, Object>();
                            ticket_map.put("Name", jsonObject.getString("Name"));
                            ticket_map.put("OldPrice", jsonObject.getString("OldPrice"));
                            ticket_map.put("Price", jsonObject.getString("Price"));
                            ticket_map.put("IntegralPrice", jsonObject.getString("IntegralPrice"));
                            ticket_map.put("Integral", jsonObject.getString("Integral"));
                            ticket_map.put("Description", jsonObject.getString("Description"));
                            ticket_map.put("Id", jsonObject.getString("Id"));
                            // Rows are appended in server order, which also fixes each row's
                            // colour theme through its position.
                            ticket_lstImageItem.add(ticket_map);
                        }
                        // Dismissing only after the loop keeps the dialog up while the rows are
                        // parsed.
                        stopProgressDialog();
                        adapter.notifyDataSetChanged();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    stopProgressDialog();
                    // A rejected request shows the server's Info text and leaves the list empty,
                    // as cleared in onStart.
                    Toast.makeText(DinosaurTicket.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
