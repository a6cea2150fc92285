/*
 * Lists the rink's tickets in a grid with a warm prompt and a special prompt above it, and opens
 * the payment screen for the ticket the user picks. Each onStart shows a progress dialog, cancels
 * any running list task, empties the shared list and starts two AsyncTasks: one loads the prompt
 * texts into the two TextViews, the other fills ticket_lstImageItem from the server and refreshes
 * the adapter. The adapter draws each row straight from that list by position, cycling through
 * seven colour themes and letting the detail area collapse and expand. Buying needs a login;
 * otherwise the ticket's fields go both into PayData's static fields and into the Intent extras
 * for PointPayActivity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.CustomProgressDialog;
import com.brimeria.hbc.tools.Function;
import com.brimeria.hbc.tools.MyApplication;
import com.brimeria.hbc.tools.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RinkTicketOnline extends Activity {
    MyGridView ticket_gv;
    RelativeLayout buy_ticket_back;
    /**
     * Holds only the row being built in ticketAsync; a new map is made for each array element, so
     * rows already added are not overwritten.
     */
    HashMap<String, Object> ticket_map;
    /**
     * Backing store shared by the list task (which writes it), the adapter's getCount and getView,
     * and the buy button (which all read it by position); it is only touched on the main thread,
     * in onStart and onPostExecute.
     */
    ArrayList<HashMap<String, Object>> ticket_lstImageItem = new ArrayList<HashMap<String, Object>>();
    ticketAdapter adapter;
    /**
     * Created lazily and set back to null when dismissed, so each onStart after a completed load
     * builds a fresh dialog.
     */
    private CustomProgressDialog progressDialog = null;
    /**
     * Kept so a later onStart can cancel the previous list load before starting another.
     */
    private ticketAsync ta = null;
    TextView tv_tebie;
    TextView tv_tishi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the application object, which keeps its own collection of
        // activities.
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.rink_ticket_online);
        ticket_gv = (MyGridView) findViewById(R.id.ticket_gv);
        buy_ticket_back = (RelativeLayout) findViewById(R.id.buy_ticket_back);

        tv_tebie = (TextView) findViewById(R.id.tv_tebie);
        tv_tishi = (TextView) findViewById(R.id.tv_tishi);
        adapter = new ticketAdapter(this);
        // The adapter is attached while the list is still empty; rows appear only when ticketAsync
        // calls notifyDataSetChanged.
        ticket_gv.setAdapter(adapter);
        buy_ticket_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RinkTicketOnline.this.finish();
            }
        });

    }

    @Override
    protected void onStart() {

        super.onStart();
        // Only the ticket list task dismisses this dialog, as soon as its request returns.
        startProgressDialog();
        if (ta != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task
            // cannot append a second copy of the tickets to the list cleared below.
            ta.cancel(true);
        }
        // Clearing and notifying first empties the grid when the user returns to the screen, so
        // the reload starts from nothing rather than adding to the old rows.
        ticket_lstImageItem.clear();
        adapter.notifyDataSetChanged();
        ta = new ticketAsync();
        // Each call makes its own cached thread pool, so the list and prompt requests run in
        // parallel instead of queuing on the default serial executor.
        ta.executeOnExecutor(Executors.newCachedThreadPool());
        // The prompt task is not stored, so unlike the list task it is never cancelled on a later
        // onStart.
        promptAsync pa=new promptAsync();
        pa.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void startProgressDialog() {
        // Reuses the current dialog if one is already showing, so repeated starts before a load
        // finishes do not stack dialogs.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("努力加载中...");
        }
        progressDialog.show();
    }

    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Loads the two prompt texts; it never touches the progress dialog or the ticket list.
     */
    class promptAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = getString(R.string.service_skatingrink_url) + "/api/HbcTicket/GetTicketPrompt";
            return Function.HttpGetFun(url, RinkTicketOnline.this);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String Status = "";
            String Info = "";
            String Obj="";
            // An empty response means the request produced nothing, and only a generic toast is
            // shown.
            if (result.isEmpty()) {
                Function.showToast(RinkTicketOnline.this);
            } else {

                // If parsing fails here, Status stays empty, so control falls to the else branch
                // and toasts whatever Info held, an empty string when the failure came before it.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj=jsonObject.getString("Obj");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (Status.equals("1")) {
                    try {
                        // For the prompt call, Obj holds a JSON object with the two prompt
                        // strings, not an array.
                        JSONObject jsonObject=new JSONObject(Obj);
                        String tv1=jsonObject.getString("WarmPrompt");
                        String tv2=jsonObject.getString("SpecialPrompt");
                        tv_tishi.setText(tv1);
                        tv_tebie.setText(tv2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(RinkTicketOnline.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }



    /**
     * Loads the ticket array and turns each element into a string map for the adapter.
     */
    class ticketAsync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = getString(R.string.service_skatingrink_url) + "/api/HbcTicket/GetTicketList";
            return Function.HttpGetFun(url,RinkTicketOnline.this);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String Status = "";
            String Info = "";
            String Obj="";
            // The dialog is dismissed before any check, so it closes on empty, malformed or failed
            // responses alike.
            stopProgressDialog();
            if (result.isEmpty()) {
                Function.showToast(RinkTicketOnline.this);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Status = jsonObject.getString("Status");
                    Info = jsonObject.getString("Info");
                    Obj=jsonObject.getString("Obj");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (Status.equals("1")) {
                    try {
                        // For the list call, Obj must parse as a JSON array; anything else throws
                        // and the grid stays empty.
                        JSONArray jsonArray = new JSONArray(Obj);
                        // A missing key in any element throws and stops the loop. Tickets added
                        // before it stay in the list, but the grid is not refreshed.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ticket_map = new HashMap<String, Object>();
                            ticket_map.put("Type", jsonObject.getString("Type"));
                            ticket_map.put("Name", jsonObject.getString("Name"));
                            ticket_map.put("LimitCondition", jsonObject.getString("LimitCondition"));
                            ticket_map.put("OldPrice", jsonObject.getString("OldPrice"));
                            ticket_map.put("Price", jsonObject.getString("Price"));
                            ticket_map.put("IntegralPrice", jsonObject.getString("IntegralPrice"));
                            ticket_map.put("Integral", jsonObject.getString("Integral"));
                            ticket_map.put("Description", jsonObject.getString("Description"));
                            ticket_lstImageItem.add(ticket_map);

                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(RinkTicketOnline.this, Info, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Reads the activity's ticket_lstImageItem directly instead of holding its own copy, so the
     * activity's notifyDataSetChanged calls are what keep the grid in step with the list.
     */
    class ticketAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public ticketAdapter(Context context) {
            this.context = context;
            // Uses the enclosing activity's getSystemService to get the inflater.
            inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return ticket_lstImageItem.size();
        }

        /**
         * Rows are read from the list by position in getView and in the click handlers, so this
         * and getItemId return placeholders.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView ticket_old_price;
            TextView ticket_price;
            TextView ticket_point;
            TextView rink_ticket_time;
            TextView rink_ticket_min;
            RelativeLayout content;
            RelativeLayout ticket_content;
            RelativeLayout title;
            ImageView img_content_open;
            ImageView img_content_close;
            Button ticket_confirm;
            TextView shijian;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder vh;
            if (view == null) {
                vh = new ViewHolder();
                view = inflater.inflate(R.layout.rink_ticket_item, null);
                vh.ticket_old_price = (TextView) view.findViewById(R.id.ticket_old_price);
                vh.ticket_price = (TextView) view.findViewById(R.id.ticket_price);
                vh.ticket_point = (TextView) view.findViewById(R.id.ticket_point);
                vh.rink_ticket_time = (TextView) view.findViewById(R.id.rink_ticket_time);
                vh.rink_ticket_min = (TextView) view.findViewById(R.id.rink_ticket_min);
                vh.content = (RelativeLayout) view.findViewById(R.id.content);
                vh.ticket_content = (RelativeLayout) view.findViewById(R.id.ticket_content);
                vh.title = (RelativeLayout) view.findViewById(R.id.title);
                vh.img_content_open = (ImageView) view.findViewById(R.id.img_content_open);
                vh.img_content_close = (ImageView) view.findViewById(R.id.img_content_close);
                vh.ticket_confirm = (Button) view.findViewById(R.id.ticket_confirm);
                vh.shijian = (TextView) view.findViewById(R.id.shijian);

                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            // The theme is chosen from the one-based position modulo 7, so position 0 gives 1
            // (theme 1), position 5 gives 6 (theme 6), position 6 gives 0 (theme 7) and position 7
            // wraps back to theme 1. Every remainder from 0 to 6 matches one branch, so a recycled
            // row is always repainted.
            if ((position+1)%7 == 0) {
                vh.title.setBackgroundResource(R.drawable.ticketbg7);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow7_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow7);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt7);
            }

            else if ((position+1)%7 == 1) {
                vh.title.setBackgroundResource(R.drawable.ticketbg1);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow1_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow1);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt1);
            }

            if ((position+1)%7 == 2) {
                vh.title.setBackgroundResource(R.drawable.ticketbg2);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow2_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow2);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt2);
            }
            if ((position+1)%7 == 3) {
                vh.title.setBackgroundResource(R.drawable.ticketbg3);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow3_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow3);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt3);
            }

            if ((position+1)%7 == 4) {
                vh.title.setBackgroundResource(R.drawable.ticketbg4);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow4_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow4);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt4);
            }

            if ((position+1)%7 == 5) {
                vh.title.setBackgroundResource(R.drawable.ticketbg5);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow5_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow5);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt5);
            }

            if ((position+1)%7 == 6) {
                vh.title.setBackgroundResource(R.drawable.ticketbg6);
                vh.img_content_open.setBackgroundResource(R.drawable.ticket_arrow6_down);
                vh.img_content_close.setBackgroundResource(R.drawable.ticket_arrow6);
                vh.ticket_confirm.setBackgroundResource(R.drawable.ticket_bt6);
            }


            // Each bind resets the detail area to a fixed 57 pixel height, so a recycled row that
            // was expanded starts collapsed.
            ViewGroup.LayoutParams pp = vh.ticket_content.getLayoutParams();
            ViewGroup.LayoutParams p1 = vh.ticket_content.getLayoutParams();
            pp.height = 57;
            vh.ticket_content.setLayoutParams(pp);
            // setFlags replaces the paint's flags with strike-through only, which crosses out the
            // old price.
            vh.ticket_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            vh.ticket_old_price.setText("原价￥" + ticket_lstImageItem.get(position).get("OldPrice").toString());
            vh.ticket_price.setText(ticket_lstImageItem.get(position).get("Price").toString());
            // Builds the points option text; with Integral "100" and IntegralPrice "5" the row
            // reads 或100积分+5元, meaning "or 100 points plus 5 yuan".
            vh.ticket_point.setText("或" + ticket_lstImageItem.get(position).get("Integral").toString() + "积分+" + ticket_lstImageItem.get(position).get("IntegralPrice").toString() + "元");
            vh.rink_ticket_time.setText(ticket_lstImageItem.get(position).get("LimitCondition").toString());
            vh.rink_ticket_min.setText(ticket_lstImageItem.get(position).get("Description").toString());

            // Listeners are set again on every bind, replacing those of the row's previous
            // position, so clicks act on the row's current holder and position.
            final ViewHolder holder = vh;
            // Tapping the row toggles it: a visible open arrow means collapsed, so the row
            // expands; otherwise it collapses.
            vh.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (holder.img_content_open.getVisibility() == View.VISIBLE) {
                        holder.img_content_open.setVisibility(View.GONE);
                        holder.img_content_close.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams pp = holder.ticket_content.getLayoutParams();
                        ViewGroup.LayoutParams p1 = holder.ticket_content.getLayoutParams();
                        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the detail area grows to
                        // fit all its text.
                        pp.height = -2;
                        holder.ticket_content.setLayoutParams(pp);
                    } else if (holder.img_content_open.getVisibility() == View.GONE) {
                        holder.img_content_open.setVisibility(View.VISIBLE);
                        holder.img_content_close.setVisibility(View.GONE);
                        ViewGroup.LayoutParams pp = holder.ticket_content.getLayoutParams();
                        ViewGroup.LayoutParams p1 = holder.ticket_content.getLayoutParams();
                        // Collapsing uses the measured height of the shijian view rather than 57,
                        // so a row collapsed by a tap can differ in height from a freshly bound
                        // one.
                        int h = holder.shijian.getHeight();
                        pp.height = h;
                        holder.ticket_content.setLayoutParams(pp);
                    }
                }
            });


            // The arrows act one way only: this one always expands, and the close arrow below
            // always collapses.
            vh.img_content_open.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    holder.img_content_open.setVisibility(View.GONE);
                    holder.img_content_close.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams pp = holder.ticket_content.getLayoutParams();
                    ViewGroup.LayoutParams p1 = holder.ticket_content.getLayoutParams();
                    pp.height = -2;
                    holder.ticket_content.setLayoutParams(pp);
                }
            });

            vh.img_content_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    holder.img_content_open.setVisibility(View.VISIBLE);
                    holder.img_content_close.setVisibility(View.GONE);
                    ViewGroup.LayoutParams pp = holder.ticket_content.getLayoutParams();
                    ViewGroup.LayoutParams p1 = holder.ticket_content.getLayoutParams();
                    int h = holder.shijian.getHeight();
                    pp.height = h;
                    holder.ticket_content.setLayoutParams(pp);
                }
            });

            vh.ticket_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The login flag is compared as a string; only the exact value "false" leads
                    // to the login dialog instead of payment.
                    if (UserData.isLogin.equals("false")) {
                        Function.toLoginDialog(RinkTicketOnline.this);
                    } else {
                        // The ticket's fields are written to PayData's static fields and also sent
                        // as extras below, so the payment screen can read either.
                        PayData.Name = ticket_lstImageItem.get(position).get("Name").toString();
                        PayData.LimitCondition = ticket_lstImageItem.get(position).get("LimitCondition").toString();
                        PayData.Price = ticket_lstImageItem.get(position).get("Price").toString();
                        PayData.IntegralPrice = ticket_lstImageItem.get(position).get("IntegralPrice").toString();
                        PayData.Integral = ticket_lstImageItem.get(position).get("Integral").toString();

                        Intent intent = new Intent(RinkTicketOnline.this, PointPayActivity.class);
                        // The ticket id is always sent as the string "0", whatever row was tapped.
                        intent.putExtra("ticketId", "0");
                        intent.putExtra("nameStr", ticket_lstImageItem.get(position).get("Name").toString());
                        intent.putExtra("limitConditionStr", ticket_lstImageItem.get(position).get("LimitCondition").toString());
                        intent.putExtra("integralStr", ticket_lstImageItem.get(position).get("Integral").toString());
                        intent.putExtra("integralPriceStr", ticket_lstImageItem.get(position).get("IntegralPrice").toString());
                        intent.putExtra("priceStr", ticket_lstImageItem.get(position).get("Price").toString());
                        // This passes the int resource id of channelId3, not the text it names, so
                        // the receiver must read it as an int.
                        intent.putExtra("channelId", R.string.channelId3);
                        RinkTicketOnline.this.startActivity(intent);
                    }

                }
            });


            // The row view, new or recycled, goes back to the grid with its content and listeners
            // bound to this position.
            return view;
        }
    }
}
