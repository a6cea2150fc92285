/*
 * Drives the ticket lists, checkout, payment and my-orders screens against ParkServer. Each
 * activity is built with Robolectric and the tests follow the intents it starts, as the system
 * would. Tests log in through Member.loggedIn, reach a screen with open or follow, work it with
 * click and type, and check both what is shown and the order lists fetched by orders(). orders()
 * and placeOrder() build the same encrypted requests the screens send. Alipay's outcome is
 * delivered by posting message 1 with a result string to the payment screen's mHandler, so paid
 * and unpaid cases run without the payment SDK. setUp resets the static login flag and order
 * number, which the screens share and which outlive a test.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tickets, checkout, Alipay payment, my orders against the park server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TicketPaymentTest {

    /** What Alipay hands back for a completed payment. */
    static final String PAID = "resultStatus={9000};result={partner=\"2088\"&success=\"true\"};memo={}";

    /**
     * Used by Member.loggedIn to sign the member in.
     */
    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // Statics carry over between tests, so each test starts logged out and with no current
        // order; tests that need a member call Member.loggedIn.
        UserData.isLogin = "false";
        OrderData.orderNumber = null;
    }

    // ------------------------------------------------------------------ helpers

    /** Starts an activity as the system would and lets its requests land. */
    private static Activity launch(Intent intent) throws Exception {
        // Permissions are granted before the activity is created, so permission checks made on
        // create pass.
        Host.grantPermissions();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume; the 500 ms settle then lets the requests made on
        // create return and fill the screen.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle(500);
        return activity;
    }

    private Activity open(Class<? extends Activity> type) throws Exception {
        return launch(new Intent(app, type));
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Goes on into the activity the current one started, as the system would. */
    private Activity follow(Class<? extends Activity> expected) throws Exception {
        // Takes one queued start and launches it only if it is the expected screen, so a wrong
        // navigation fails here and not later.
        Intent intent = next();
        assertNotNull("nothing was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    private static String screen(Activity activity) {
        return String.join(" | ", Host.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click waits 600 ms, so handlers and server answers triggered by it land before the
        // next step.
        Host.settle(600);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Alipay's answer reaching the screen's payment handler. */
    private static void alipayAnswers(Activity payScreen, String result) throws Exception {
        Handler handler = (Handler) field(payScreen, "mHandler");
        // Message what 1 with the result string as obj; the 1000 ms settle covers the server calls
        // the handler makes after a success.
        handler.sendMessage(handler.obtainMessage(1, result));
        Host.settle(1000);
    }

    /** The screen opens on its first payment choice, marked as that choice's click marks it. */
    private static void firstChoiceMarked(Activity pay) {
        // Two of the four marks are hidden: the first choice's unchosen mark and the second
        // choice's chosen mark.
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.choice_no1).getVisibility());
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.choice_yes2).getVisibility());
    }

    /** The colour of the view's picture at a point, as it draws itself. */
    private static int pixel(View view, int x, int y) {
        // The bitmap takes the view's laid-out size, so the view must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    /** One row of a list screen (laid out by the list itself). */
    private static View row(AdapterView<?> list, int position) {
        Host.settle(100);
        // getChildAt counts only the children on screen, so the first visible position is
        // subtracted; null means the row is not laid out.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** The member's orders of one tab ("0" to pay, "1" not used, "2" used), as the server lists them. */
    private static JSONArray orders(String tab) throws Exception {
        // PageSize 50 fits everything these tests create (at most 11 orders) into one page. "Obj"
        // holds the array as a string, so it is parsed a second time.
        String json = "{\"HbToken\":\"" + UserData.hbToken + "\",\"PageIndex\":\"1\",\"PageSize\":\"50\",\"UserId\":\""
                + UserData.id + "\",\"Type\":\"" + tab + "\"}";
        JSONObject answer = new JSONObject(Function.HttpGetFun(RuntimeEnvironment.getApplication().getString(R.string.service_url)
                + "api/Orders/GetOrderList?value=" + Function.encrypt(json), RuntimeEnvironment.getApplication()));
        return new JSONArray(answer.getString("Obj"));
    }

    /** Places an order for the logged-in member as the checkout screens do (api/Orders/CreateOrder). */
    private static String placeOrder(String products, String extra) throws Exception {
        // extra is spliced in between fields, so it must be bare fields with no leading or
        // trailing comma. TotalPrice is fixed at 0.01 whatever the products cost.
        String json = "{\"UserId\":\"" + UserData.id + "\",\"HbToken\":\"" + UserData.hbToken + "\",\"UName\":\"" + UserData.name
                + "\",\"UPhoneNo\":\"" + UserData.phone + "\",\"PayTypes\":\"1\",\"TotalPrice\":0.01,\"Remarks\":\"\"," + extra
                + ",\"ListProduct\":[" + products + "]}";
        JSONObject answer = new JSONObject(Function.postBody(RuntimeEnvironment.getApplication().getString(R.string.service_url)
                + "api/Orders/CreateOrder", "{\"JsonValue\":\"" + Function.encrypt(json) + "\"}", RuntimeEnvironment.getApplication()));
        // Status "1" is the only answer accepted; "Obj" then holds the new order's number, which
        // later tests compare with OrderNo.
        assertEquals(answer.toString(), "1", answer.getString("Status"));
        return answer.getString("Obj");
    }

    /**
     * Num 2, Price 120, IntegralPrice 100 and Integral 200 are the aquarium figures the checkout
     * tests show, for example 2 × 120 = 240. channel becomes ExpandId.
     */
    static String ticket(String name, int channel) {
        return "{\"ProName\":\"" + name + "\",\"Summary\":\"身高1.4米以上\",\"ProId\":0,\"ProCover\":\"/ticketPic@3x.png\",\"Num\":2,"
                + "\"Price\":120,\"IntegralPrice\":100,\"Integral\":200,\"ProType\":1,\"ExpandId\":" + channel + "}";
    }

    // ------------------------------------------------------------------ ticket lists

    /** The seven ticket lists: screen, list id, first ticket, its channel. */
    private static final Object[][] LISTS = {
            {BuyTicketOnline.class, R.id.admission_gv, "成人票", R.string.channelId1},
            {RinkTicketOnline.class, R.id.ticket_gv, "单次滑冰票", R.string.channelId3},
            {FlyingClubTicket1.class, R.id.ticket_gv, "海滨观光航线", R.string.channelId4},
            {FlyingClubTicket2.class, R.id.ticket_gv, "飞行体验课", R.string.channelId4},
            {DinosaurTicket.class, R.id.ticket_gv, "成人票", R.string.channelId5},
            {FasterCarTicket.class, R.id.ticket_gv, "单人卡丁车", R.string.channelId7},
            {MagicTicket.class, R.id.ticket_gv, "通票", R.string.channelId6},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void everyTicketListShowsItsTicketsWithFoldingRowsAndBuyingOpensTheCheckoutOfItsVenue() throws Exception {
        Member.loggedIn(host);
        // For each list: the first row expands (open icon gone) and collapses again, and its buy
        // button must open PointPayActivity carrying that ticket's name and its venue's channel.
        for (Object[] list : LISTS) {
            Activity screen = open((Class<? extends Activity>) list[0]);
            assertTrue(list[0] + ": " + screen(screen), screen(screen).contains((String) list[2]));
            View row = row((AdapterView<?>) screen.findViewById((Integer) list[1]), 0);
            View open = row.findViewById(R.id.img_content_open), close = row.findViewById(R.id.img_content_close);
            row.findViewById(R.id.content).performClick();
            assertEquals(list[0] + " expands", View.GONE, open.getVisibility());
            assertEquals(View.VISIBLE, close.getVisibility());
            row.findViewById(R.id.content).performClick();
            assertEquals(list[0] + " collapses", View.VISIBLE, open.getVisibility());
            assertEquals(View.GONE, close.getVisibility());
            row.findViewById(R.id.ticket_confirm).performClick();
            Activity checkout = follow(PointPayActivity.class);
            assertEquals(list[2], text(checkout, R.id.pont_pay_name));
            // field() returns a boxed Integer, so this compares Integer objects by equals.
            assertEquals(Integer.parseInt(app.getString((Integer) list[3])), field(checkout, "channelId"));
        }
    }

    @Test
    public void buyingWhenLoggedOutAsksToLogIn() throws Exception {
        // setUp left the member logged out, so buying raises a dialog instead of a checkout.
        Activity screen = open(MagicTicket.class);
        row((AdapterView<?>) screen.findViewById(R.id.ticket_gv), 0).findViewById(R.id.ticket_confirm).performClick();
        Host.settle(200);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Here the negative button is the one that leads to LoginActivity.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(200);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void rinkTicketsShowTheRinksPrompts() throws Exception {
        Activity screen = open(RinkTicketOnline.class);
        assertEquals("请穿着长袖长裤，自备手套；儿童须由成人陪同。", text(screen, R.id.tv_tishi));
        assertEquals("冰场每日12:00-13:00整冰，暂停滑行。", text(screen, R.id.tv_tebie));
    }

    // ------------------------------------------------------------------ checkout and payment

    private Activity checkoutOfFirstAquariumTicket() throws Exception {
        Activity list = open(BuyTicketOnline.class);
        row((AdapterView<?>) list.findViewById(R.id.admission_gv), 0).findViewById(R.id.ticket_confirm).performClick();
        return follow(PointPayActivity.class);
    }

    @Test
    public void ticketPaidWithAlipayEndsOnItsSummary() throws Exception {
        Member.loggedIn(host);
        // The checkout opens at quantity 1. One add_number gives 2 × 120 = 240, and that order is
        // later listed with Num 2.
        Activity checkout = checkoutOfFirstAquariumTicket();
        firstChoiceMarked(checkout);
        click(checkout, R.id.add_number);
        assertEquals("¥ 240.0", text(checkout, R.id.all_price));
        click(checkout, R.id.point_pay_confirm);
        Activity payWay = follow(PointPayWay.class);
        firstChoiceMarked(payWay);
        click(payWay, R.id.pay_confirm);
        Host.settle(1000);
        JSONArray unpaid = orders("0");
        assertEquals(1, unpaid.length());
        String orderNo = unpaid.getJSONObject(0).getString("OrderNo");
        JSONObject product = unpaid.getJSONObject(0).getJSONArray("ListHbcOrderProduct").getJSONObject(0);
        assertEquals("成人票", product.getString("ProName"));
        assertEquals(2, product.getInt("Num"));
        assertEquals(1, product.getInt("ExpandId"));
        // Paying only hands over to Alipay, so nothing is started and the order waits unpaid in
        // tab "0".
        assertNull("Alipay's own answer leaves it unpaid", next());

        // After the success answer the order moves from tab "0" to tab "1", and PaySuccess is
        // started.
        alipayAnswers(payWay, PAID);
        assertEquals(0, orders("0").length());
        assertEquals(orderNo, orders("1").getJSONObject(0).getString("OrderNo"));
        Activity success = follow(PaySuccess.class);
        assertEquals(orderNo, text(success, R.id.order_code));
        assertEquals(8, text(success, R.id.exchange_code).length());
        // The points earned equal the cash total, 240.
        assertEquals("240", text(success, R.id.get_point));
        assertTrue(screen(success), screen(success).contains("成人票") && screen(success).contains("x2"));
        click(success, R.id.pay_order);
        Activity consume = follow(UserMyConsume.class);
        View paid = row(consume.findViewById(R.id.consume_list), 0);
        assertEquals("成人票", ((TextView) paid.findViewById(R.id.consume_single_name)).getText().toString());
        // A paid order in the not-used list shows no bottom button, unlike an unpaid one.
        assertEquals(View.INVISIBLE, paid.findViewById(R.id.consum_buttom).getVisibility());
    }

    @Test
    public void checkoutTotalsFollowTheModeAndTheQuantityAndShowMyPoints() throws Exception {
        Member.loggedIn(host);
        Activity checkout = checkoutOfFirstAquariumTicket();
        // Points mode shows 200 points plus ¥100 per ticket; the total starts in cash mode at 1 ×
        // 120.
        assertEquals("¥ 120", text(checkout, R.id.cash_price));
        assertEquals("200积分 + ¥ 100", text(checkout, R.id.point_price));
        assertEquals(UserData.integral, text(checkout, R.id.my_point));
        assertEquals("¥ 120.0", text(checkout, R.id.all_price));
        click(checkout, R.id.reduce_number);
        // reduce_number at 1 stays at 1.
        assertEquals("1", text(checkout, R.id.product_number));
        click(checkout, R.id.add_number);
        click(checkout, R.id.add_number);
        click(checkout, R.id.point);
        // Quantity 3 in points mode: 3 × 200 = 600 points plus 3 × 100 = 300.0; back in cash mode
        // it is 3 × 120 = 360.0.
        assertEquals("600积分 + ¥ 300.0", text(checkout, R.id.all_price));
        click(checkout, R.id.cash);
        assertEquals("¥ 360.0", text(checkout, R.id.all_price));
    }

    @Test
    public void payingWithPointsOneHasNotIsRefusedAndNoOrderIsMade() throws Exception {
        Member.loggedIn(host);
        Activity checkout = checkoutOfFirstAquariumTicket();
        click(checkout, R.id.point);
        click(checkout, R.id.point_pay_confirm);
        Activity payWay = follow(PointPayWay.class);
        click(payWay, R.id.pay_confirm);
        Host.settle(600);
        // The refusal comes before any CreateOrder, which is why tab "0" stays empty.
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        assertEquals(0, orders("0").length());
    }

    @Test
    public void aPaymentAlipayDoesNotConfirmLeavesTheOrderUnpaid() throws Exception {
        Member.loggedIn(host);
        Activity checkout = checkoutOfFirstAquariumTicket();
        click(checkout, R.id.point_pay_confirm);
        Activity payWay = follow(PointPayWay.class);
        click(payWay, R.id.pay_confirm);
        Host.settle(600);
        // A non-success status leaves the handler starting nothing, and the order stays in tab
        // "0".
        alipayAnswers(payWay, "resultStatus={6001};result={};memo={用户取消}");
        assertNull(next());
        assertEquals(1, orders("0").length());
        assertEquals(0, orders("1").length());
    }

    @Test
    public void goodsArePaidThroughPayActivity() throws Exception {
        Member.loggedIn(host);
        // A static sets which product RinkDetailedSell shows. It is paid through PayActivity and
        // listed as an order of Type "2".
        com.brimeria.hbc.data.AquariumData.keepsakes_id = "1";
        Activity product = open(RinkDetailedSell.class);
        click(product, R.id.bt_buy);
        Activity pay = follow(PayActivity.class);
        firstChoiceMarked(pay);
        assertTrue(screen(pay), screen(pay).contains("花样冰鞋") && screen(pay).contains("¥560"));
        click(pay, R.id.pay_confirm);
        Host.settle(600);
        JSONObject order = orders("0").getJSONObject(0);
        assertEquals("2", order.getString("Type"));
        assertEquals("花样冰鞋", order.getJSONArray("ListHbcOrderProduct").getJSONObject(0).getString("ProName"));
        alipayAnswers(pay, PAID);
        assertEquals(order.getString("OrderNo"), orders("1").getJSONObject(0).getString("OrderNo"));
        Activity success = follow(PaySuccess.class);
        assertEquals(order.getString("OrderNo"), text(success, R.id.order_code));
        assertTrue(screen(success), screen(success).contains("花样冰鞋"));
    }

    // ------------------------------------------------------------------ skating courses

    @Test
    public void aRinkCourseIsBookedAndGoesToCheckout() throws Exception {
        Member.loggedIn(host);
        Activity courses = open(RinkCourseActivity.class);
        String kind1 = screen(courses);
        assertTrue(kind1, kind1.contains("花样滑冰入门班") && kind1.contains("速滑一对一"));
        // Each of the two course kinds lists two courses.
        assertEquals(2, ((AdapterView<?>) courses.findViewById(R.id.course_list)).getCount());
        assertEquals(2, ((AdapterView<?>) courses.findViewById(R.id.course_list2)).getCount());
        click(courses, R.id.appointment);
        Activity form = follow(RinkAppointment.class);
        click(form, R.id.choice_course);
        AdapterView<?> kind2 = form.findViewById(R.id.course_list2);
        // Picks the first course of the second kind and sets its name and price on the form.
        kind2.performItemClick(row(kind2, 0), 0, 0);
        assertEquals("速滑一对一", text(form, R.id.tv_course));
        assertEquals("300元", text(form, R.id.appointment_price));
        click(form, R.id.appointment_time);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(200);
        // Confirming the date dialog unchanged gives today's date, written in the same
        // year-month-day form as LocalDate.toString.
        assertEquals(java.time.LocalDate.now().toString(), text(form, R.id.tv_appointment_time));
        type(form, R.id.appointment_name, "王小明");
        type(form, R.id.appointment_num, "2");
        type(form, R.id.appointment_phone, UserData.phone);
        type(form, R.id.appointment_address, "海滨路1号");
        type(form, R.id.appointment_content, "初学");
        click(form, R.id.appointment_cobfirm);
        Activity checkout = follow(PointPayActivity.class);
        assertEquals("王小明", text(checkout, R.id.pont_pay_name));
        assertEquals("¥ 300", text(checkout, R.id.cash_price));
        // The booking reaches the checkout under the booker's name and the course price, with the
        // rink's channel 3.
        assertEquals(3, field(checkout, "channelId"));
    }

    @Test
    public void theBookingFormRefusesMissingFieldsInOrder() throws Exception {
        Member.loggedIn(host);
        Activity form = open(RinkAppointment.class);
        // Each press of confirm must refuse the first field still empty, in this order, before
        // that field is filled. Index 1 is the date and gets a date; the others get "1".
        int[] fields = {R.id.appointment_name, R.id.tv_appointment_time, R.id.appointment_num, R.id.appointment_phone,
                R.id.appointment_address};
        String[] refusals = {"请输入姓名", "请输入日期", "请输入人数", "请输入电话", "请输入住址"};
        for (int i = 0; i < fields.length; i++) {
            click(form, R.id.appointment_cobfirm);
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            ((TextView) form.findViewById(fields[i])).setText(i == 1 ? "2026-01-01" : "1");
        }
        click(form, R.id.appointment_cobfirm);
        // With every field filled but no course picked, the refusal comes from the server and
        // nothing is started.
        assertEquals("no course picked: the rink refuses the booking", "课程不存在", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    // ------------------------------------------------------------------ my orders

    private Activity myOrdersTab(int tab) throws Exception {
        // Opens My Orders and clicks the given tab.
        Activity consume = open(UserMyConsume.class);
        click(consume, tab);
        return consume;
    }

    @Test
    public void myOrdersListsEachTabPagesOnAndDeletes() throws Exception {
        Member.loggedIn(host);
        // Eleven unpaid orders: more than one page of 10, so the scroll test has a second page to
        // load.
        for (int i = 1; i <= 11; i++) placeOrder(ticket("票" + i, 1), "\"Type\":1,\"ExpandId\":1,\"UseIntegral\":0");
        Activity consume = open(UserMyConsume.class);
        assertEquals("not used: nothing paid yet", 0, ((AdapterView<?>) consume.findViewById(R.id.consume_list)).getCount());
        // opened on 未使用, its tab marked as its click marks it
        assertEquals(Color.WHITE, ((TextView) consume.findViewById(R.id.tv_not_use)).getCurrentTextColor());
        assertEquals(Color.parseColor("#A2A2A2"), ((TextView) consume.findViewById(R.id.tv_used)).getCurrentTextColor());
        View tabs = consume.findViewById(R.id.consum_ll);
        assertTrue(Color.luminance(pixel(tabs, 2, consume.findViewById(R.id.consum_not_use).getHeight() / 2)) < 0.3f);
        click(consume, R.id.consum_pay);
        // the chosen tab's white label stands out on its tab picture
        View tab = consume.findViewById(R.id.consum_pay);
        assertTrue(Color.luminance(pixel(tabs, tab.getRight() - 2, tab.getHeight() / 2)) < 0.3f);
        AdapterView<?> list = consume.findViewById(R.id.consume_list);
        // The first page holds 10 orders. Scrolling to the bottom loads the 11th, and a second
        // scroll to the bottom finds no more, which the loadmore label then reports.
        assertEquals(10, list.getCount());
        View scroll = consume.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 100000);
        Host.settle(800);
        assertEquals(11, list.getCount());
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        Host.settle(200);
        assertEquals("没有更多了...", text(consume, R.id.loadmore));
        View first = row(list, 0);
        // The newest order, 票11, is listed first, and unpaid rows show their bottom button.
        assertEquals("票11", ((TextView) first.findViewById(R.id.consume_single_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.consum_buttom).getVisibility());
        first.findViewById(R.id.consum_del).performClick();
        Host.settle(800);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting the first row leaves 10 on the server.
        assertEquals(10, orders("0").length());
        click(consume, R.id.consum_used);
        // The used tab is empty because nothing was paid.
        assertEquals(0, list.getCount());
    }

    @Test
    public void anUnpaidTicketOrderIsPaidAsItIsNotOrderedAgain() throws Exception {
        Member.loggedIn(host);
        String orderNo = placeOrder(ticket("成人票", 1), "\"Type\":1,\"ExpandId\":1,\"UseIntegral\":0");
        Activity consume = myOrdersTab(R.id.consum_pay);
        row(consume.findViewById(R.id.consume_list), 0).findViewById(R.id.consum_buttom).performClick();
        Intent started = next();
        // Paying an existing order hands its number to PointPayWay and sets OrderData.ExpandId
        // from it.
        assertEquals(orderNo, started.getStringExtra("orderNo"));
        assertEquals(1, OrderData.ExpandId);
        Activity payWay = launch(started);
        click(payWay, R.id.pay_confirm);
        alipayAnswers(payWay, PAID);
        assertEquals(0, orders("0").length());
        assertEquals(orderNo, orders("1").getJSONObject(0).getString("OrderNo"));
        // Exactly one paid order afterwards shows the payment reused the order instead of creating
        // a second one.
        assertEquals(1, orders("1").length());
        assertEquals(orderNo, text(follow(PaySuccess.class), R.id.order_code));
    }

    @Test
    public void anUnpaidGoodsOrderIsPaidThroughPayActivity() throws Exception {
        Member.loggedIn(host);
        String orderNo = placeOrder("{\"ProName\":\"花样冰鞋\",\"Summary\":\"入门款花样刀\",\"ProId\":1,"
                + "\"ProCover\":\"/upload/sk-product-1.png\",\"Num\":1,\"Price\":560,\"ProType\":3,\"ExpandId\":3}",
                "\"Type\":2,\"ExpandId\":0,\"UseIntegral\":0");
        Activity consume = myOrdersTab(R.id.consum_pay);
        row(consume.findViewById(R.id.consume_list), 0).findViewById(R.id.consum_single).performClick();
        // Tapping a goods order opens DetailedConsum, and its pay button starts PayActivity.
        assertEquals("a goods order's detail", DetailedConsum.class.getName(), next().getComponent().getClassName());
        row(consume.findViewById(R.id.consume_list), 0).findViewById(R.id.consum_buttom).performClick();
        Intent started = next();
        assertEquals(PayActivity.class.getName(), started.getComponent().getClassName());
        Activity pay = launch(started);
        assertTrue(screen(pay), screen(pay).contains("花样冰鞋"));
        click(pay, R.id.pay_confirm);
        alipayAnswers(pay, PAID);
        assertEquals(1, orders("1").length());
        assertEquals(orderNo, orders("1").getJSONObject(0).getString("OrderNo"));
    }

    @Test
    public void anUnpaidCinemaOrderGoesBackToTheCinemaCheckout() throws Exception {
        Member.loggedIn(host);
        String movie = "{\"Id\":\"p1\",\"startTime\":\"19:30\",\"endTime\":\"21:30\",\"hallName\":\"1号厅\","
                + "\"movieName\":\"海底世界\",\"movieDimensional\":\"3D\",\"movieSize\":\"IMAX\",\"movieFormat\":\"\","
                + "\"price\":\"45\",\"marketPrice\":\"80\",\"cinemaPrice\":\"60\",\"hallId\":\"h1\","
                + "\"cineMovieId\":\"m1\",\"allowBook\":\"1\",\"cineUpdateTime\":\"2026-12-01\"}";
        // Exproperty carries the seats and the showing as JSON, and is quoted so that it travels
        // as a string field.
        String exproperty = "{\"movieId\":\"1\",\"seatInfo\":[{\"tagNum\":\"12\",\"title\":\"5排6座\"}],"
                + "\"allShopList\":[],\"movieData\":" + movie + ",\"lockFlag\":\"L1\"}";
        String orderNo = placeOrder("{\"ProName\":\"电影票\",\"Summary\":\"5排6座\",\"ProId\":1,\"ProCover\":\"\","
                + "\"Num\":1,\"Price\":45,\"ProType\":2,\"ExpandId\":2}",
                "\"Type\":2,\"ExpandId\":2,\"UseIntegral\":0,\"CinemaName\":\"海滨影城\",\"Exproperty\":"
                        + JSONObject.quote(exproperty));
        Activity consume = myOrdersTab(R.id.consum_pay);
        View row = row(consume.findViewById(R.id.consume_list), 0);
        assertEquals("电影票", ((TextView) row.findViewById(R.id.consume_single_name)).getText().toString());
        row.findViewById(R.id.consum_single).performClick();
        assertEquals(CinemaDetailConsume.class.getName(), next().getComponent().getClassName());
        // The pay button rebuilds CinemaData's selected seats and showing from Exproperty, then
        // starts CinemaOrder with the order number.
        row.findViewById(R.id.consum_buttom).performClick();
        Intent started = next();
        assertEquals(CinemaOrder.class.getName(), started.getComponent().getClassName());
        assertEquals(orderNo, started.getStringExtra("orderNo"));
        assertEquals("5排6座", com.brimeria.hbc.data.CinemaData.selectedSeatsData.get(0).seatName);
        assertEquals("海底世界", com.brimeria.hbc.data.CinemaData.movieData.get("movieName"));
    }

    @Test
    public void anOrdersDetailShowsItAndItsBuyButtonPaysIt() throws Exception {
        Member.loggedIn(host);
        String orderNo = placeOrder(ticket("成人票", 1), "\"Type\":1,\"ExpandId\":1,\"UseIntegral\":0");
        Activity consume = myOrdersTab(R.id.consum_pay);
        row(consume.findViewById(R.id.consume_list), 0).findViewById(R.id.consum_single).performClick();
        Activity detail = follow(DetailedConsum.class);
        assertEquals(orderNo, text(detail, R.id.order_code));
        assertTrue(screen(detail), screen(detail).contains("成人票") && screen(detail).contains("x2"));
        // An unpaid order's detail shows its buy button, which starts PointPayWay for that order.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailed_consum_buy).getVisibility());
        click(detail, R.id.detailed_consum_buy);
        Intent started = next();
        assertEquals(PointPayWay.class.getName(), started.getComponent().getClassName());
        assertEquals(orderNo, started.getStringExtra("orderNo"));
    }

    @Test
    public void flyingClubOrderScreensShowTheirOrder() throws Exception {
        Member.loggedIn(host);
        String orderNo = placeOrder("{\"ProName\":\"海滨观光航线\",\"Summary\":\"约10分钟\",\"ProId\":0,"
                + "\"ProCover\":\"/ticketPic@3x.png\",\"Num\":1,\"Price\":980,\"IntegralPrice\":900,\"Integral\":1000,"
                + "\"ProType\":1,\"ExpandId\":4}", "\"Type\":1,\"ExpandId\":4,\"UseIntegral\":0");
        // paid from My Orders, it ends on the flying club's summary
        row(myOrdersTab(R.id.consum_pay).findViewById(R.id.consume_list), 0).findViewById(R.id.consum_buttom).performClick();
        Activity payWay = launch(next());
        click(payWay, R.id.pay_confirm);
        alipayAnswers(payWay, PAID);
        // FlyingDetailed is opened with a bare intent naming no order, yet it must show the same
        // order as the summary, name, time, count and price.
        for (Activity shown : java.util.Arrays.asList(follow(FlyingPaySuccess.class), open(FlyingDetailed.class))) {
            assertEquals(orderNo, text(shown, R.id.order_code));
            assertEquals("海滨观光航线", text(shown, R.id.detailed_consum_name));
            assertEquals("约10分钟", text(shown, R.id.detailed_consum_time));
            assertEquals("x1", text(shown, R.id.detailed_consum_num));
            assertEquals("¥ 980", text(shown, R.id.detailed_price));
        }
    }
}
