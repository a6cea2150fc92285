/*
 * Drives the cinema screens end to end under Robolectric: each test launches an activity from an
 * intent, reads or clicks its views, then takes the next started activity the application recorded
 * and launches it as the following screen. The helpers chain into one purchase path: cinema()
 * opens the first cinema from the list, choose() picks a movie and a day, order() walks seats,
 * snacks and the order screen up to the pay click, and alipayAnswers() posts a payment result into
 * the order screen's handler. The screens share state through static fields in UserData, OrderData
 * and CinemaData, so setUp clears them before every test. orders() asks the server for the order
 * list directly, to check what the screens left behind.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.RatingBar;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.brimeria.hbc.data.CinemaData;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cinema against the park server stand-in and the ticket partner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CinemaTest {

    /** What Alipay hands back for a completed payment. */
    static final String PAID = "resultStatus={9000};result={partner=\"2088\"&success=\"true\"};memo={}";

    /**
     * Only passed to Member.loggedIn, in the tests that need a signed-in user.
     */
    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test. Every test therefore starts with the server started, the login
        // flag off, and no order number, cinema id or buy limit set.
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // The login flag is a string, so it is reset to the text "false" rather than to a boolean.
        UserData.isLogin = "false";
        OrderData.orderNumber = null;
        CinemaData.cinemaId = null;
        CinemaData.BuyNumLimit = null;
    }

    // ------------------------------------------------------------------ helpers

    private static Activity launch(Intent intent) throws Exception {
        // Permissions are granted before the activity is built. The class is resolved from the
        // intent's component name, so any intent taken from next() can be launched. setup() drives
        // the activity to resumed before the wait.
        Host.grantPermissions();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle(500);
        return activity;
    }

    /**
     * Robolectric removes the intent from its queue when it returns it, so each call consumes one
     * start. It returns null when nothing was started, which several tests assert.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Checks the class of the next started activity before launching it, so a wrong navigation
     * fails here rather than later on a missing view.
     */
    private Activity follow(Class<? extends Activity> expected) throws Exception {
        Intent intent = next();
        assertNotNull("nothing was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    /**
     * Joins every text on the window with " | ". The result serves both for contains checks and as
     * the failure message that shows the whole screen.
     */
    private static String screen(Activity activity) {
        return String.join(" | ", Host.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    /**
     * Waits longer than tap, for clicks that make the screen send requests or start another
     * activity.
     */
    private static void click(View view) {
        view.performClick();
        Host.settle(400);
    }

    /** A click the screen answers by itself, without the network. */
    private static void tap(View view) {
        view.performClick();
        Host.settle(60);
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Hands the result string to the screen's mHandler as a message with what 1, the way a payment
     * answer reaches it. The long wait lets the follow-up server calls and the next screen's start
     * finish before the assertions.
     */
    private static void alipayAnswers(Activity payScreen, String result) throws Exception {
        Handler handler = (Handler) field(payScreen, "mHandler");
        handler.sendMessage(handler.obtainMessage(1, result));
        Host.settle(1500);
    }

    /**
     * Waits first so the list has laid out. getChildAt indexes visible children, not adapter
     * positions, so position only matches while the list is scrolled to its top.
     */
    private static View row(ViewGroup list, int position) {
        Host.settle(100);
        View row = list.getChildAt(position);
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /**
     * plus 0 gives today and plus 3 gives three days later, in the yyyy-MM-dd form the date strip
     * and postData use.
     */
    private static String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plus);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** CinemaList → the first cinema (CinemaActivity). */
    private Activity cinema() throws Exception {
        // Always opens the cinema at position 0 of the list.
        Activity list = launch(new Intent(app, CinemaList.class));
        AdapterView<?> lv = list.findViewById(R.id.cinema_lv);
        lv.performItemClick(row(lv, 0), 0, 0);
        return follow(CinemaActivity.class);
    }

    /** Chooses a movie in the gallery and a day in the date strip. */
    private static void choose(Activity cinema, int movie, int dayRow) {
        ((Gallery) cinema.findViewById(R.id.gallery)).setSelection(movie);
        // The wait lets the gallery selection take effect before the day row is clicked.
        Host.settle(900);
        // dayRow counts from 0 for today. Row 3 is day(3), as the first test checks through
        // postData.
        click(row(cinema.findViewById(R.id.cinema_date_list), dayRow));
    }

    @SuppressWarnings("unchecked")
    private static int showings(Activity cinema, String part) throws Exception {
        // Builds the field name from the part of day; "evening" reads evening_lstImageItem, the
        // list behind that part's grid.
        return ((List<Object>) field(cinema, part + "_lstImageItem")).size();
    }

    /** The seat view of seat number n (rows of ten; each row starts with its row name). */
    private static View seat(Activity seats, int n) {
        ViewGroup rows = seats.findViewById(R.id.cinema_seat_rows);
        // Row views hold a name label at child 0, hence the +1. For example, seat 41 gives row
        // index (40)/10 = 4 and child 40%10+1 = 1, the first seat of the fifth row. Seat 80 gives
        // row index 7 and child 10.
        return ((ViewGroup) rows.getChildAt((n - 1) / 10)).getChildAt((n - 1) % 10 + 1);
    }

    /**
     * From a cinema screen: buys the evening showing of the chosen movie and day with the given
     * seats and snacks (quantity of the first snack), up to the order screen's pay click.
     */
    private Activity order(Activity cinema, int[] seatNos, int popcorn) throws Exception {
        // Always buys the first evening showing, so the chosen movie and day must have one. Movie
        // 2 on day 3 has none.
        click(row(cinema.findViewById(R.id.evening_gv), 0).findViewById(R.id.buy_ticket));
        Activity seats = follow(CinemaSeat.class);
        // Seat taps use the short wait because selecting a seat is local to the screen.
        for (int n : seatNos) tap(seat(seats, n));
        click(seats.findViewById(R.id.cinema_seat_confirm));
        Activity food = follow(CinemaFood.class);
        // Taps add_number on the first snack row popcorn times; 0 leaves every snack at zero.
        for (int i = 0; i < popcorn; i++) tap(row(food.findViewById(R.id.food_list), 0).findViewById(R.id.add_number));
        click(food.findViewById(R.id.next_bt));
        Activity order = follow(CinemaOrder.class);
        // Returns right after the pay click, before any payment answer, so the order stays unpaid
        // until alipayAnswers is called on the returned screen.
        click(order.findViewById(R.id.confirm_pay));
        return order;
    }

    private static JSONArray orders(String tab) throws Exception {
        // Order numbers, login token and user id are sent as JSON encrypted by Function.encrypt in
        // the query string. The tests use tab "0" as the unpaid list.
        String json = "{\"HbToken\":\"" + UserData.hbToken + "\",\"PageIndex\":\"1\",\"PageSize\":\"50\",\"UserId\":\""
                + UserData.id + "\",\"Type\":\"" + tab + "\"}";
        JSONObject answer = new JSONObject(Function.HttpGetFun(RuntimeEnvironment.getApplication().getString(R.string.service_url)
                + "api/Orders/GetOrderList?value=" + Function.encrypt(json), RuntimeEnvironment.getApplication()));
        // Obj holds the array as a JSON string, so it is read as a string and parsed a second
        // time.
        return new JSONArray(answer.getString("Obj"));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void aCinemaShowsItsMoviesSevenDaysAndTheChosenMoviesShowtimesByPartOfDay() throws Exception {
        Activity cinema = cinema();
        assertEquals("海滨城欢乐影城", text(cinema, R.id.cinema_name));
        assertEquals("海滨城购物中心4楼", text(cinema, R.id.cinema_list_address));
        Gallery gallery = cinema.findViewById(R.id.gallery);
        assertEquals(4, gallery.getAdapter().getCount());
        // The selected gallery item is drawn at 1.2 times its size, so this checks that the
        // selection is marked.
        assertEquals(1.2f, gallery.getSelectedView().getScaleX(), 0.01f); // the selected movie is enlarged
        assertEquals("深海奇缘", text(cinema, R.id.cinema_movie_name));
        assertEquals("片长：98分钟", text(cinema, R.id.cinema_movie_long));
        AdapterView<?> days = cinema.findViewById(R.id.cinema_date_list);
        assertEquals(7, days.getAdapter().getCount());
        assertTrue(screen(cinema), screen(cinema).contains("今天 " + day(0)));
        assertEquals(1, showings(cinema, "morning"));
        assertEquals(1, showings(cinema, "afternoon"));
        assertEquals(1, showings(cinema, "evening"));
        // Third movie, fourth day.
        choose(cinema, 2, 3);
        assertEquals(1.2f, gallery.getSelectedView().getScaleX(), 0.01f);
        assertEquals("冰上追梦", text(cinema, R.id.cinema_movie_name));
        // postData keeps the chosen day in the same format as day().
        assertEquals(day(3), field(cinema, "postData"));
        assertEquals(1, showings(cinema, "morning"));
        assertEquals(1, showings(cinema, "afternoon"));
        assertEquals(0, showings(cinema, "evening"));
        // A part of the day with no showings hides its whole section.
        assertEquals(View.GONE, cinema.findViewById(R.id.rl_evening).getVisibility());
        View morning = row(cinema.findViewById(R.id.morning_gv), 0);
        assertEquals("11:40:00", ((TextView) morning.findViewById(R.id.start_time)).getText().toString());
        assertEquals("13:30:00散场", ((TextView) morning.findViewById(R.id.end_time)).getText().toString());
        assertEquals("¥35", ((TextView) morning.findViewById(R.id.price)).getText().toString());
        click(cinema.findViewById(R.id.cinema_movie_info));
        // The info click stores the movie id before starting DetailMovie; the intent is only
        // checked, not launched.
        assertEquals("3", CinemaData.movieId);
        assertEquals(DetailMovie.class.getName(), next().getComponent().getClassName());
        click(cinema.findViewById(R.id.cinema_title2));
        Activity web = follow(DetailCinemaWeb.class);
        android.webkit.WebView page = web.findViewById(R.id.detailed_cinema_web);
        // The cinema page URL is service_platform_url plus the article path ending in the cinema
        // id, 1.
        assertEquals(app.getString(R.string.service_platform_url) + "/Articles/Cinema/1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aMovieShowsItsDetailsStillsActorsAndCommentsAndTakesANewComment() throws Exception {
        Member.loggedIn(host);
        CinemaData.movieId = "2";
        // DetailMovie takes the movie from CinemaData.movieId instead of from the intent.
        Activity movie = launch(new Intent(app, DetailMovie.class));
        assertEquals("侏罗纪归来", text(movie, R.id.movie_name));
        assertEquals("Jurassic Returns", text(movie, R.id.movie_english_name));
        assertEquals("美国/126分钟", text(movie, R.id.movie_long));
        assertEquals(3f, ((RatingBar) movie.findViewById(R.id.movie_star)).getRating(), 0f);
        AdapterView<?> stills = movie.findViewById(R.id.cinema_date_list);
        assertEquals(3, stills.getAdapter().getCount());
        assertEquals(3, ((AdapterView<?>) movie.findViewById(R.id.cinema_actor_list)).getAdapter().getCount());
        // Calls the listener directly instead of performItemClick, with the second still at
        // position 1.
        stills.getOnItemClickListener().onItemClick(stills, row(stills, 1), 1, 0);
        Host.settle(200);
        // Clicking a still opens the full-screen frame, with the pager on the same index.
        assertEquals(View.VISIBLE, movie.findViewById(R.id.main_frame).getVisibility());
        assertEquals(1, ((ViewPager) movie.findViewById(R.id.vp)).getCurrentItem());
        ((View) ((List<?>) field(movie, "imageViews")).get(1)).performClick();
        // Clicking the pager image closes the frame again.
        assertEquals(View.GONE, movie.findViewById(R.id.main_frame).getVisibility());
        tap(movie.findViewById(R.id.introduce_other));
        // introduce_other toggles the introduction between 50 lines and 2 lines.
        assertEquals(50, ((TextView) movie.findViewById(R.id.tv_movie_introduce)).getMaxLines());
        tap(movie.findViewById(R.id.introduce_other));
        assertEquals(2, ((TextView) movie.findViewById(R.id.tv_movie_introduce)).getMaxLines());
        ((RatingBar) movie.findViewById(R.id.food_rating_bar)).setRating(4);
        ((EditText) movie.findViewById(R.id.et_comment)).setText("恐龙好逼真");
        // The click starts the request and the extra wait lets the list reload. The new text on
        // screen and the emptied input show that the comment went through.
        click(movie.findViewById(R.id.add_comment));
        Host.settle(500);
        assertTrue(screen(movie), screen(movie).contains("恐龙好逼真"));
        assertEquals("", text(movie, R.id.et_comment));
    }

    @Test
    public void aShowtimeIsBoughtSeatsSnacksOrderAlipayLockBuyAndTheTicketCodes() throws Exception {
        Member.loggedIn(host);
        Activity cinema = cinema();
        choose(cinema, 1, 1);
        Activity order = order(cinema, new int[] {1, 2}, 2);
        assertEquals("海滨城欢乐影城", text(order, R.id.cinema_name));
        assertEquals("1排1座,1排2座", text(order, R.id.order_seat));
        // Two seats at 100 plus two popcorn at 18 give 2*100 + 2*18 = 236. The screen shows it as
        // a double, "￥236.0".
        assertEquals(2 * 100 + 2 * 18, (double) field(order, "price"), 0.001);
        assertEquals("￥236.0", text(order, R.id.order_allprice));
        // The pay click alone has already created one unpaid order on the server.
        assertEquals("payment ends unpaid", 1, orders("0").length());
        String orderNo = (String) field(order, "orderNo");
        alipayAnswers(order, PAID);
        // After the PAID answer, no order is left unpaid.
        assertEquals(0, orders("0").length());
        Intent paid = next();
        assertEquals(CinemaPaySuccess.class.getName(), paid.getComponent().getClassName());
        Activity success = launch(paid);
        // The success screen receives the paid order's number in the "orderNo" extra.
        assertEquals(orderNo, paid.getStringExtra("orderNo"));
        // The success screen shows an 8-character pickup code and a 6-character check code.
        assertEquals(8, text(success, R.id.pay_code).length());
        assertEquals(6, text(success, R.id.pay_verify_code).length());
        assertTrue(screen(success), screen(success).contains("爆米花（中）X2"));
        assertTrue(screen(success), screen(success).contains("1排1座,1排2座"));
        assertTrue(screen(success), screen(success).contains("查看订单"));
    }

    @Test
    public void anUnpaidCinemaOrderIsShownAndPaidThroughTheOrderScreen() throws Exception {
        Member.loggedIn(host);
        Activity cinema = cinema();
        choose(cinema, 3, 2);
        Activity order = order(cinema, new int[] {5}, 0);
        // Closes the order screen unpaid. The order number for the detail screen is then read back
        // from the unpaid list.
        order.finish();
        OrderData.orderNumber = orders("0").getJSONObject(0).getString("OrderNo");
        Activity detail = launch(new Intent(app, CinemaDetailConsume.class));
        assertEquals("去付款", text(detail, R.id.confirm_pay_text));
        assertEquals("1排5座", text(detail, R.id.order_seat));
        click(detail.findViewById(R.id.confirm_pay));
        Activity pay = follow(CinemaOrder.class);
        // opened on 支付宝, marked as its click marks it
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.choice_no1).getVisibility());
        // With Alipay chosen, the unchosen mark beside it is hidden, and so is the chosen mark
        // beside the other method.
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.choice_yes2).getVisibility());
        click(pay.findViewById(R.id.confirm_pay));
        // The pay click alone leaves the order unpaid.
        assertEquals(1, orders("0").length());
        alipayAnswers(pay, PAID);
        assertEquals(0, orders("0").length());
        Activity success = follow(CinemaPaySuccess.class);
        assertEquals(8, text(success, R.id.pay_code).length());
        Activity again = launch(new Intent(app, CinemaDetailConsume.class));
        // Once paid, the detail screen hides its pay button and shows the same pickup code as the
        // success screen.
        assertEquals(View.GONE, again.findViewById(R.id.confirm_pay).getVisibility());
        assertEquals(text(success, R.id.pay_code), text(again, R.id.cinema_detailed_code));
    }

    @Test
    public void anOrderTheServerDoesNotKnowIsToldAndPayDoesNothing() throws Exception {
        Member.loggedIn(host);
        // An order number the server does not know makes the detail screen show a toast. Its pay
        // button then starts nothing.
        OrderData.orderNumber = "0";
        Activity detail = launch(new Intent(app, CinemaDetailConsume.class));
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        click(detail.findViewById(R.id.confirm_pay));
        assertEquals(null, next());
    }

    @Test
    public void anUnpaidTicketOrderWithoutSnacksIsPaidFromMyOrdersKeepingTheChosenCinema() throws Exception {
        Member.loggedIn(host);
        Activity cinema = cinema();
        choose(cinema, 3, 4);
        // Closes the unpaid order at once; the cinema picked in the list must remain the chosen
        // one.
        order(cinema, new int[] {7}, 0).finish();
        assertEquals("1", CinemaData.cinemaId);
        Activity consume = launch(new Intent(app, UserMyConsume.class));
        // Switches My Orders to the tab of unpaid orders before the list is read.
        click(consume.findViewById(R.id.consum_pay));
        AdapterView<?> list = consume.findViewById(R.id.consume_list);
        assertEquals("电影票", ((TextView) row(list, 0).findViewById(R.id.consume_single_name)).getText().toString());
        click(row(list, 0).findViewById(R.id.consum_buttom));
        // Paying from My Orders sets the movie from the order, here 4, without replacing the
        // cinema id.
        assertEquals("the order's movie", "4", CinemaData.movieId);
        assertEquals("the chosen cinema stays", "1", CinemaData.cinemaId);
        Activity pay = follow(CinemaOrder.class);
        assertEquals("1排7座", text(pay, R.id.order_seat));
        click(pay.findViewById(R.id.confirm_pay));
        alipayAnswers(pay, PAID);
        assertEquals(0, orders("0").length());
        assertEquals(CinemaPaySuccess.class.getName(), next().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aSeatSoldOnceIsNotSoldAgainAndShowsAsSold() throws Exception {
        Member.loggedIn(host);
        Activity cinema = cinema();
        choose(cinema, 0, 5);
        // The first order holds seats 41 and 42 (row 5, seats 1 and 2) and stays unpaid. The
        // second buys seat 41 and is paid.
        order(cinema, new int[] {41, 42}, 0).finish();
        String older = orders("0").getJSONObject(0).getString("OrderNo");
        alipayAnswers(order(cinema, new int[] {41}, 0), PAID);
        assertEquals(CinemaPaySuccess.class.getName(), next().getComponent().getClassName());
        OrderData.orderNumber = older;
        Activity detail = launch(new Intent(app, CinemaDetailConsume.class));
        click(detail.findViewById(R.id.confirm_pay));
        Activity pay = follow(CinemaOrder.class);
        click(pay.findViewById(R.id.confirm_pay));
        alipayAnswers(pay, PAID);
        // Paying the older order now fails because seat 41 is sold. Nothing is started and that
        // order stays in the unpaid list.
        assertEquals("the partner refuses a sold seat", null, next());
        assertEquals(1, orders("0").length());
        assertEquals(older, orders("0").getJSONObject(0).getString("OrderNo"));
        click(row(cinema.findViewById(R.id.evening_gv), 0).findViewById(R.id.buy_ticket));
        Activity seats = follow(CinemaSeat.class);
        tap(seat(seats, 41));
        tap(seat(seats, 42));
        // The tap on sold seat 41 selects nothing, so only 42 is listed, as "5排2座", with the
        // trailing space the screen adds after each seat.
        assertEquals("已选：5排2座 ", text(seats, R.id.cinema_seat_selected));
    }

    @Test
    public void theSeatScreenAsksForASeatKeepsTheLimitAndAsksToLogIn() throws Exception {
        // No user is signed in here, so confirming seats ends at a login dialog.
        Activity cinema = cinema();
        choose(cinema, 1, 6);
        click(row(cinema.findViewById(R.id.evening_gv), 0).findViewById(R.id.buy_ticket));
        Activity seats = follow(CinemaSeat.class);
        assertEquals("侏罗纪归来", text(seats, R.id.cinema_seat_title));
        // Twelve rows of ten seats, so seat numbers up to 120 exist.
        assertEquals(12, ((ViewGroup) seats.findViewById(R.id.cinema_seat_rows)).getChildCount());
        click(seats.findViewById(R.id.cinema_seat_confirm));
        assertEquals("请选择座位", ShadowToast.getTextOfLatestToast());
        // The fifth tap is refused with a toast, leaving seats 1 to 4 chosen.
        for (int n = 1; n <= 5; n++) tap(seat(seats, n));
        assertEquals("每次最多选择4个座位", ShadowToast.getTextOfLatestToast());
        // Tapping a chosen seat again releases it, so seat 2 drops out of the list.
        tap(seat(seats, 2));
        assertEquals("已选：1排1座 1排3座 1排4座 ", text(seats, R.id.cinema_seat_selected));
        click(seats.findViewById(R.id.cinema_seat_confirm));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The dialog takes the place of the next screen; no activity is started.
        assertEquals(null, next());
    }

    @Test
    public void snackCountsStopAtZero() throws Exception {
        Member.loggedIn(host);
        Activity cinema = cinema();
        choose(cinema, 1, 6);
        click(row(cinema.findViewById(R.id.evening_gv), 0).findViewById(R.id.buy_ticket));
        Activity seats = follow(CinemaSeat.class);
        // Seat 80 is row 8, seat 10.
        tap(seat(seats, 80));
        click(seats.findViewById(R.id.cinema_seat_confirm));
        Activity food = follow(CinemaFood.class);
        ViewGroup list = food.findViewById(R.id.food_list);
        // The third snack row is used. One add and two reduces must end at 0, not -1.
        assertEquals(5, ((AdapterView<?>) list).getAdapter().getCount());
        View cola = row(list, 2);
        tap(cola.findViewById(R.id.add_number));
        tap(cola.findViewById(R.id.reduce_number));
        tap(cola.findViewById(R.id.reduce_number));
        assertEquals("0", ((TextView) cola.findViewById(R.id.product_number)).getText().toString());
        // The view and the shared snack list agree; the list keeps the count as the string "0".
        assertEquals("0", CinemaData.DataList.get(2).get("Num"));
    }

    @Test
    public void thePartnerRefusesAWrongSignature() throws Exception {
        String code = com.brimeria.hbc.data.HBCData.testCode;
        // Swaps the signing code and restores it in finally, so the following tests sign correctly
        // even if an assertion here fails.
        com.brimeria.hbc.data.HBCData.testCode = "not-the-code";
        try {
            Activity cinema = cinema();
            assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
            // With the signature refused, no part of the day gets any showing.
            assertEquals(0, showings(cinema, "morning") + showings(cinema, "afternoon") + showings(cinema, "evening"));
        } finally {
            com.brimeria.hbc.data.HBCData.testCode = code;
        }
    }

    @Test
    public void commentsArePagedAndACommentNeedsStarsAndText() throws Exception {
        Member.loggedIn(host);
        for (int i = 1; i <= 12; i++) {
            // Posts twelve comments for movie 4 (ChannelId 4) with five stars, straight to the
            // server without the screen.
            String json = "{\"UserId\":\"" + UserData.id + "\",\"StarLevel\":\"5\",\"Contents\":\"第" + i + "条\",\"ChannelId\":\"4\","
                    + "\"HbToken\":\"" + UserData.hbToken + "\",\"UName\":\"" + UserData.name + "\",\"UPhoto\":\"\",\"Type\":\"2\"}";
            Function.postBody(app.getString(R.string.service_url) + "api/Comment/AddComment",
                    "{\"JsonValue\":\"" + Function.encrypt(json) + "\"}", app);
        }
        CinemaData.movieId = "4";
        Activity movie = launch(new Intent(app, DetailMovie.class));
        AdapterView<?> comments = movie.findViewById(R.id.rink_list);
        // The first page shows 10 comments.
        assertEquals(10, comments.getAdapter().getCount());
        int total = Integer.parseInt(text(movie, R.id.comment_num));
        // The range allows for comments already on the server for this movie.
        assertTrue(total >= 12 && total <= 20);
        View scroll = movie.findViewById(R.id.scrollview);
        // Scrolling to the bottom loads the next page, after which every comment is shown.
        scroll.scrollTo(0, 100000);
        Host.settle(800);
        assertEquals(total, comments.getAdapter().getCount());
        scroll.scrollTo(0, 0);
        // Scrolling away and back to the bottom with nothing left changes the footer to its
        // no-more text.
        scroll.scrollTo(0, 100000);
        Host.settle(200);
        assertEquals("没有更多了...", text(movie, R.id.loadmore));
        click(movie.findViewById(R.id.add_comment));
        // Without stars the screen asks for a star level first and does not look at the text.
        assertEquals("请选择评论星级", ShadowToast.getTextOfLatestToast());
        ((RatingBar) movie.findViewById(R.id.food_rating_bar)).setRating(3);
        click(movie.findViewById(R.id.add_comment));
        // With stars set but the text empty, it asks for the comment text.
        assertEquals("请填写评论", ShadowToast.getTextOfLatestToast());
    }
}
