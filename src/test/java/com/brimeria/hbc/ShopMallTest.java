/*
 * Robolectric tests that drive the points mall, merchant search, merchant detail, souvenir and
 * cart screens through their views, as a logged-in member would. Each test opens activities with
 * open, waits with until for their asynchronous loads, and reads the results from view text,
 * adapter counts and started Intents. It also reads the statics the screens share: PayData,
 * ShopData and AquariumData. Cart rows and comments are put on the server ahead of time with post,
 * which sends the same encrypted JsonValue body the app sends. nextStarted removes each started
 * Intent as it reads it, so every navigation step must be read once, in order, before the next is
 * checked.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.PayData;
import com.brimeria.hbc.data.ShopData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop, the points mall and the souvenir shops, run as a member would against the park server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopMallTest {

    /**
     * The Robolectric application, set afresh in setUp. It builds Intents, resolves resource
     * strings and holds the queue of started activities.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started before any screen opens, so the requests a screen sends while
        // loading get an answer.
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts as a logged-in member. The guest and expired-login tests overwrite
        // UserData fields after this point.
        Member.loggedIn(new Host());
        // Cleared so that getTextOfLatestToast only ever returns a toast raised by the current
        // test.
        ShadowToast.reset();
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        Host.grantPermissions();
        // setup() drives the activity through create, start and resume, so its loading code has
        // already run when the activity is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** Opens the activity the last step started, as the system would. */
    private <T extends Activity> T follow(Intent started, Class<T> type) {
        // open builds whatever class it is given. Checking the Intent's component first makes a
        // wrong navigation fail here, instead of silently opening the expected screen.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started);
    }

    /**
     * Polls the condition, calling Host.settle(50) between checks, at most 100 times. If the
     * condition still fails after that, the final assert fails with "timed out".
     */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Host.settle(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Removes and returns the oldest started Intent not yet read, or null when none is left. Two
     * calls therefore never return the same start.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins every text Host.texts collects from the window with " | ". Tests can then match
     * neighbouring values as one substring, such as a product name followed by its price.
     */
    private static String screen(Activity activity) {
        return String.join(" | ", Host.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    /**
     * Reads the adapter's count, not the number of child views. It counts every loaded row,
     * including rows not laid out on screen.
     */
    private static int count(Activity activity, int id) {
        return ((AdapterView<?>) activity.findViewById(id)).getAdapter().getCount();
    }

    private static void clickItem(Activity activity, int id, int position) {
        AdapterView<?> list = activity.findViewById(id);
        // The position is also used as a child index, which matches only while the first visible
        // row is position 0.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    /** Scrolls a screen's PullableScrollView to its end, as a finger would, so it loads the next page. */
    private static void scrollToBottom(Activity activity) {
        ScrollView scroll = activity.findViewById(R.id.scrollview);
        // Scrolling to the top first guarantees a real change of position. A scrollTo onto the
        // position the view already holds reports no scroll, so a screen already at its bottom
        // would not load another page.
        scroll.scrollTo(0, 0);
        Host.settle(50);
        // The content child's height is the bottom edge. Landing there is what the pulling view is
        // expected to treat as a request for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Host.settle(50);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settling after the click lets work the click posted run before the caller asserts on it.
        Host.settle(50);
    }

    /** A row of the cart, put there as the souvenir screens put it (api/ShopCart/AddShopCart). */
    private JSONObject addToCart(String productId, String name, String price, String channelId) throws Exception {
        // Each call adds quantity 1 of one product with a fixed image path. The price and channel
        // come from the caller, so tests can make totals and channels that differ per row.
        String parameter = new JSONObject().put("UserId", UserData.id).put("ProductName", name).put("Num", "1")
                .put("Moneys", price).put("ChannelId", channelId).put("HbToken", UserData.hbToken)
                .put("ProductImg", "/upload/x.png").put("ProductId", productId).put("Remarks", name).toString();
        return post("api/ShopCart/AddShopCart", parameter);
    }

    private JSONObject post(String path, String parameter) throws Exception {
        // The request body is a JSON object whose only field, JsonValue, holds Function.encrypt of
        // the parameter JSON.
        String body = "{\"JsonValue\":\"" + Function.encrypt(parameter) + "\"}";
        // The reply is parsed as a JSON object; a reply that is not JSON makes the test throw
        // here.
        return new JSONObject(Function.postBody(app.getString(R.string.service_url) + path, body, app));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void mallShowsMyPointsTicketsAndPagedGiftsAndRedeemingATicketOpensPay() {
        // A new member has 0 points. The first load shows 3 tickets and the first 10 gifts.
        Activity mall = open(MallActivity.class);
        until(() -> count(mall, R.id.ticket_gv) == 3 && count(mall, R.id.gift_gv) == 10);
        assertEquals("0", text(mall, R.id.mall_my_point));
        assertTrue(screen(mall), screen(mall).contains("恐龙园儿童票 | 500 积分+10¥"));
        // Scrolling loads the second gift page, which brings the count to 12, so that page holds 2
        // gifts.
        scrollToBottom(mall);
        until(() -> count(mall, R.id.gift_gv) == 12);

        // The third ticket, whose product id is "3", opens its detail screen.
        clickItem(mall, R.id.ticket_gv, 2);
        Activity detail = follow(nextStarted(), DetailedMall.class);
        until(() -> text(detail, R.id.detailed_mall_name).equals("恐龙园儿童票"));
        assertEquals("门票详情", text(detail, R.id.detailed_mall_title));
        assertEquals("500 积分+10¥", text(detail, R.id.detailed_mall_price));
        assertTrue(text(detail, R.id.detailed_mall_content).startsWith("恐龙园儿童票一张"));
        click(detail, R.id.detailed_mall_buy);
        // The buy is checked through what it left in PayData: one entry per list for the one
        // product. The price 10 and the 500 points are the two parts of the shown "500 积分+10¥".
        assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("恐龙园儿童票"), PayData.payName);
        assertEquals(Arrays.asList("3"), PayData.payProId);
        assertEquals(Arrays.asList("1"), PayData.payNumber);
        assertEquals(Arrays.asList("10"), PayData.payPrice);
        assertEquals(Arrays.asList("500"), PayData.payIntegral);
        assertEquals(Arrays.asList("/upload/pf-mall-ticket-3.png"), PayData.payImage);
        assertEquals(Arrays.asList("0"), PayData.payChannelId);
    }

    @Test
    public void findShopSearchesOpensACategoryAndARecommendedMerchant() {
        Activity find = open(FindShopActivity.class);
        // Both the last category title and the six-merchant gallery must have loaded before
        // anything is clicked.
        until(() -> text(find, R.id.shop_title8).equals("超市便利") && count(find, R.id.index_shop_gallery) == 6);
        assertEquals("餐饮美食", text(find, R.id.shop_title1));

        ((EditText) find.findViewById(R.id.et_search)).setText("咖啡");
        assertTrue(screen(find), screen(find).contains("搜索"));
        click(find, R.id.rl_main_msg);
        // Only the keyword extra of the search Intent is checked here, not its target screen.
        assertEquals("咖啡", nextStarted().getStringExtra("keyword"));

        click(find, R.id.shop_type3);
        Intent category = nextStarted();
        assertEquals(ShopListActivity.class.getName(), category.getComponent().getClassName());
        // The third category button passes its own title to the list screen as type_name3.
        assertEquals("服饰鞋包", category.getStringExtra("type_name3"));

        clickItem(find, R.id.index_shop_gallery, 1);
        assertEquals(ShopDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The merchant detail screen reads the chosen merchant from ShopData.shop_id, not from the
        // Intent.
        assertEquals("2", ShopData.shop_id);
    }

    @Test
    public void shopListFindsByKeywordOrCategoryFiltersByFloorCategoryAndRankAndPages() {
        Activity byKeyword = open(ShopListActivity.class, new Intent(app, ShopListActivity.class).putExtra("keyword", "海"));
        until(() -> count(byKeyword, R.id.shop_list) == 2);
        assertTrue(screen(byKeyword).contains("海鲜大排档") && screen(byKeyword).contains("海景餐厅"));
        // The filter bar starts on its "all" labels for floor and category and on the default
        // order.
        assertTrue(screen(byKeyword), screen(byKeyword).contains("搜索 | 全部楼层 | 全部分类 | 默认排序"));

        Activity list = open(ShopListActivity.class, new Intent(app, ShopListActivity.class).putExtra("type_name3", "服饰鞋包"));
        until(() -> count(list, R.id.shop_list) == 2);
        assertTrue(screen(list), screen(list).contains("潮流服饰 | 3F-12") && screen(list).contains("运动鞋馆 | 2F-19"));

        // Category item 0 clears the category the screen was opened with. That gives 14 merchants:
        // 10 on the first page and 4 more after scrolling.
        click(list, R.id.category);
        clickItem(list, R.id.select_item, 0); // 全部分类
        until(() -> count(list, R.id.shop_list) == 10);
        scrollToBottom(list);
        until(() -> count(list, R.id.shop_list) == 14);

        // Floor item 2 is 1F, because item 0 is all floors. Four merchants are on 1F.
        click(list, R.id.floor);
        clickItem(list, R.id.select_item, 2); // 1F
        until(() -> count(list, R.id.shop_list) == 4);
        assertEquals("1F", text(list, R.id.spin_floor));

        click(list, R.id.rank);
        clickItem(list, R.id.select_item, 1); // 评分最高
        // Sorting by score orders the four 1F merchants from highest to lowest. The whole order is
        // matched as one substring.
        until(() -> screen(list).contains("海鲜大排档 | 1F-10 | 甜品工坊 | 1F-18 | 海景餐厅 | 1F-22 | 数码之家 | 1F-14"));
        assertEquals("评分最高", text(list, R.id.spin_rank));
        View last = ((ViewGroup) list.findViewById(R.id.shop_list)).getChildAt(3);
        // The fourth row's bar shows 4.0 for the score given in the note (3.9). It is compared
        // with zero tolerance, so the value the bar displays is what is checked.
        assertEquals(4.0f, ((RatingBar) last.findViewById(R.id.tv_shop_grade)).getRating(), 0); // 数码之家, 3.9

        click(list, R.id.category);
        // Choosing a category keeps the floor and the order already chosen, which leaves 3
        // restaurants on 1F.
        clickItem(list, R.id.select_item, 1); // 餐饮美食, on 1F, by score
        until(() -> count(list, R.id.shop_list) == 3);
        assertEquals("餐饮美食", text(list, R.id.spin_category));

        clickItem(list, R.id.shop_list, 1);
        assertEquals(ShopDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The second row in score order is merchant 9.
        assertEquals("9", ShopData.shop_id);

        EditText search = list.findViewById(R.id.et_search);
        shadowOf(list).setCurrentFocus(search); // the user taps the field to type
        search.setText("咖啡");
        // The keyword search also keeps the floor and category filters, so it finds nothing until
        // the floor is reset.
        click(list, R.id.rl_main_msg); // still on 1F and 餐饮美食: 星空咖啡 is on 2F
        until(() -> count(list, R.id.shop_list) == 0);
        click(list, R.id.floor);
        clickItem(list, R.id.select_item, 0); // 全部楼层
        until(() -> screen(list).contains("星空咖啡 | 2F-11") && count(list, R.id.shop_list) == 1);
    }

    @Test
    public void shopDetailShowsTheMerchantOpensItsAlbumCallsSubscribesAndTakesComments() {
        ShopData.shop_id = "4";
        Activity shop = open(ShopDetailActivity.class);
        // The comment count fills in separately from the title, so the test waits for both before
        // reading it.
        until(() -> text(shop, R.id.shop_title).equals("亲子乐园") && !text(shop, R.id.comment_num).isEmpty());
        assertEquals("4F-13", text(shop, R.id.shop_address));
        assertEquals("0411-86660004", text(shop, R.id.tv_phone_num));
        assertEquals("亲子乐园位于购物中心4楼，儿童亲子。", text(shop, R.id.tv_shop_introduce));
        assertEquals("本周会员到店消费享九折。", text(shop, R.id.tv_message_content));
        // The count before commenting is saved, so the later check does not depend on how many
        // comments the merchant started with.
        int before = Integer.parseInt(text(shop, R.id.comment_num));

        ((ViewGroup) shop.findViewById(R.id.vp)).getChildAt(0).performClick();
        Activity album = follow(nextStarted(), PhotoListActivity.class);
        until(() -> count(album, R.id.photo_list_gv) == 3);
        assertEquals("亲子乐园", text(album, R.id.photo_list_name));

        click(shop, R.id.telphone_bt);
        Intent call = nextStarted();
        // The phone button dials directly with ACTION_CALL, using a tel: URI built from the shown
        // number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0411-86660004", call.getDataString());

        click(shop, R.id.subscribe);
        until(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));

        ((RatingBar) shop.findViewById(R.id.food_rating_bar)).setRating(4);
        ((EditText) shop.findViewById(R.id.et_comment)).setText("孩子玩得很开心");
        click(shop, R.id.add_comment);
        // A successful comment raises the shown count by exactly one. It also clears the input
        // field and adds the text to the list.
        until(() -> text(shop, R.id.comment_num).equals(String.valueOf(before + 1)));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(shop, R.id.et_comment));
        assertTrue(screen(shop), screen(shop).contains("孩子玩得很开心"));
    }

    @Test
    public void keepsakesListOpensAProductToBuyInAQuantityAddToTheCartAndOpenTheCart() throws Exception {
        Activity list = open(KeepsakesActivity.class);
        // The list shows 5 products. Position 1 is the key ring, used below.
        until(() -> count(list, R.id.keepsakes_gv) == 5);
        assertTrue(screen(list), screen(list).contains("白鲸公仔 | ¥ 98"));
        clickItem(list, R.id.keepsakes_gv, 1);
        Activity detail = follow(nextStarted(), DetailedKeepsakes.class);
        until(() -> text(detail, R.id.detailed_keepsakes_name).equals("海豚钥匙扣"));
        assertEquals("¥ 25", text(detail, R.id.tv_detailed_keepsakes_price));
        assertEquals("¥ 30", text(detail, R.id.tv_detailed_keepsakes_old));
        // The detail carousel has one page per product image, 2 here.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.vp)).getChildCount());

        click(detail, R.id.add_number);
        click(detail, R.id.add_number);
        click(detail, R.id.reduce_number);
        // The quantity starts at 1, so 1 + 2 − 1 = 2.
        assertEquals("2", text(detail, R.id.product_number));
        click(detail, R.id.bt_buy);
        assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("海豚钥匙扣"), PayData.payName);
        assertEquals(Arrays.asList("2"), PayData.payNumber);
        // payPrice holds the unit price, 25, not 2 × 25. The quantity travels separately in
        // payNumber.
        assertEquals(Arrays.asList("25"), PayData.payPrice);
        assertEquals(Arrays.asList("0"), PayData.payIntegral);
        assertEquals(Arrays.asList("2"), PayData.payProId);
        assertEquals(Arrays.asList("1"), PayData.payChannelId);

        click(detail, R.id.bt_car);
        until(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
        click(detail, R.id.detailed_keepsakes_car);
        Activity cart = follow(nextStarted(), UserShoppingCar.class);
        until(() -> count(cart, R.id.shopping_car_list) == 1);
        // The cart row shows the quantity as "X2" and the unit price.
        assertTrue(screen(cart), screen(cart).contains("海豚钥匙扣") && screen(cart).contains("X2") && screen(cart).contains("¥25"));
    }

    @Test
    public void rinkSouvenirsShowTheCarouselAndCategoriesToBuyAddToCartOrOpen() {
        Activity sell = open(RinkSellActivity.class);
        // The waits cover the 3 category rows and at least one carousel page.
        until(() -> count(sell, R.id.rink_sell_list) == 3 && ((ViewGroup) sell.findViewById(R.id.vp)).getChildCount() > 0);
        assertTrue(screen(sell), screen(sell).contains("冰鞋护具 | 花样冰鞋 | 入门款花样刀 | 680 | 560"));

        ((ViewGroup) sell.findViewById(R.id.vp)).getChildAt(0).performClick();
        Activity banner = follow(nextStarted(), KeepsakesBanner.class);
        assertEquals("3", AquariumData.keepsakes_banner_id);
        assertEquals(app.getString(R.string.service_skatingrink_url) + "/Articles/Activity/3",
                shadowOf((WebView) banner.findViewById(R.id.keepsakes_banner_web)).getLastLoadedUrl());

        ViewGroup firstCategory = (ViewGroup) ((ViewGroup) sell.findViewById(R.id.rink_sell_list)).getChildAt(0);
        // Each category row holds its own product list. This takes the second product of the first
        // category.
        View product = ((ViewGroup) firstCategory.findViewById(R.id.rink_sell_item_list)).getChildAt(1);
        product.findViewById(R.id.rl_buy).performClick();
        assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("护膝护肘"), PayData.payName);
        assertEquals(Arrays.asList("99"), PayData.payPrice);
        assertEquals(Arrays.asList("2"), PayData.payProId);
        // Products bought from this screen carry channel "3", while the other souvenir list uses
        // "1".
        assertEquals(Arrays.asList("3"), PayData.payChannelId);

        product.findViewById(R.id.rl_car).performClick();
        until(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));

        // Tapping the row itself, not its buy or cart buttons, opens the product's detail screen.
        product.findViewById(R.id.rl_rink_sell_ietm).performClick();
        Activity detail = follow(nextStarted(), RinkDetailedSell.class);
        until(() -> text(detail, R.id.detailed_rinkcell_name).equals("护膝护肘"));
        assertEquals("¥ 99", text(detail, R.id.tv_detailed_rinkcell_price));
        click(detail, R.id.add_number);
        click(detail, R.id.bt_buy);
        assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("2"), PayData.payNumber);
        assertEquals(Arrays.asList("3"), PayData.payChannelId);
        click(detail, R.id.bt_car);
        until(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cartPagesSelectsTotalsDeletesAndPaysTheSelectedProducts() throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Product i costs i × 10, so product 10 costs 100. Even-numbered products use channel
            // "3" and odd-numbered ones use "1".
            addToCart(String.valueOf(i), "商品" + i, String.valueOf(i * 10), i % 2 == 0 ? "3" : "1");
        }
        Activity cart = open(UserShoppingCar.class);
        until(() -> count(cart, R.id.shopping_car_list) == 10);
        // Nothing is selected yet, so the total uses the "0.00" form.
        assertEquals("¥ 0.00", text(cart, R.id.all_price));
        scrollToBottom(cart);
        until(() -> count(cart, R.id.shopping_car_list) == 11);

        ViewGroup rows = cart.findViewById(R.id.shopping_car_list);
        // Rows come newest first, so child 0 is product 11 (110) and child 2 is product 9 (90).
        // Together they make 200.
        rows.getChildAt(0).findViewById(R.id.rl_shopping_car).performClick(); // 商品11, newest first
        rows.getChildAt(2).findViewById(R.id.rl_shopping_car).performClick(); // 商品9
        assertEquals("¥ 200", text(cart, R.id.all_price));
        click(cart, R.id.car_to_pay);
        assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The pay lists follow the rows' order on screen, not the order they were selected in.
        assertEquals(Arrays.asList("商品11", "商品9"), PayData.payName);
        assertEquals(Arrays.asList("11", "9"), PayData.payProId);
        assertEquals(Arrays.asList("110", "90"), PayData.payPrice);
        assertEquals(Arrays.asList("1", "1"), PayData.payNumber);

        click(cart, R.id.car_choice);
        // Select-all covers all 11 loaded rows: 10 × (1 + … + 11) = 10 × 66 = 660. A second tap
        // clears every row.
        assertEquals("¥ 660", text(cart, R.id.all_price));
        click(cart, R.id.car_choice);
        assertEquals("¥ 0.00", text(cart, R.id.all_price));

        rows.getChildAt(1).findViewById(R.id.rl_shopping_car).performClick(); // 商品10
        click(cart, R.id.car_del);
        // Deleting the one selected row, product 10, leaves 10 rows. It also resets the total.
        until(() -> count(cart, R.id.shopping_car_list) == 10);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(screen(cart).contains("商品10"));
        assertEquals("¥ 0.00", text(cart, R.id.all_price));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aSelectionKeepsItsIconsThroughALoadAndADeleteClearsSelectAll() throws Exception {
        for (int i = 1; i <= 11; i++) {
            addToCart(String.valueOf(i), "商品" + i, String.valueOf(i * 10), "1");
        }
        Activity cart = open(UserShoppingCar.class);
        until(() -> count(cart, R.id.shopping_car_list) == 10);
        ViewGroup rows = cart.findViewById(R.id.shopping_car_list);
        rows.getChildAt(0).findViewById(R.id.rl_shopping_car).performClick(); // 商品11
        scrollToBottom(cart);
        // A row selected before the next page loads must still show its selected icon once the
        // list is rebuilt.
        until(() -> count(cart, R.id.shopping_car_list) == 11);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.choice_yes).getVisibility());
        rows.getChildAt(0).findViewById(R.id.rl_shopping_car).performClick(); // unselected again
        assertEquals("¥ 0.00", text(cart, R.id.all_price));

        click(cart, R.id.car_choice);
        // Added on the server only, so the screen does not know about it. The delete below removes
        // the 11 loaded rows and leaves this one.
        addToCart("12", "商品12", "120", "1"); // not shown yet: not selected
        click(cart, R.id.car_del);
        until(() -> count(cart, R.id.shopping_car_list) == 1);
        // After the delete, both the select-all icon and the remaining row are cleared. Select-all
        // then totals just 120.
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.choice_yes).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.choice_yes).getVisibility());
        click(cart, R.id.car_choice);
        assertEquals("¥ 120", text(cart, R.id.all_price));
    }

    @Test
    public void aGuestIsAskedToLogInBeforeRedeemingBuyingAddingToTheCartOrSubscribing() {
        // Turning the member into a guest makes every button below ask for a login instead of
        // acting.
        UserData.isLogin = "false";
        Intent mallTicket = new Intent(app, DetailedMall.class).putExtra("tag", "gift").putExtra("proId", "2")
                .putExtra("coverPath", "/upload/pf-gift-2.png");
        Activity mall = open(DetailedMall.class, mallTicket);
        // The buy button is enabled only after the gift has loaded, so the click below reaches the
        // login check.
        until(() -> ((Button) mall.findViewById(R.id.detailed_mall_buy)).isEnabled());
        AquariumData.keepsakes_id = "1";
        Activity keepsake = open(DetailedKeepsakes.class);
        until(() -> text(keepsake, R.id.detailed_keepsakes_name).equals("白鲸公仔"));
        ShopData.shop_id = "1";
        Activity shop = open(ShopDetailActivity.class);
        Activity sell = open(RinkSellActivity.class);

        View[] asks = {mall.findViewById(R.id.detailed_mall_buy), keepsake.findViewById(R.id.bt_buy),
                keepsake.findViewById(R.id.bt_car), keepsake.findViewById(R.id.detailed_keepsakes_car),
                shop.findViewById(R.id.subscribe), sell.findViewById(R.id.rink_sell_car)};
        // In each of the six screens the negative button is the one that leads to login. Each pass
        // reads its own started Intent.
        for (View ask : asks) {
            ask.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("您还未登录，是否现在登录？", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.settle(50);
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void aProductOffTheShelfSaysSoAndClosesItsScreen() {
        Activity list = open(KeepsakesActivity.class);
        until(() -> count(list, R.id.keepsakes_gv) == 5);
        // The fifth product is off the shelf. Its detail screen shows a dialog as soon as it
        // loads.
        clickItem(list, R.id.keepsakes_gv, 4);
        Activity detail = follow(nextStarted(), DetailedKeepsakes.class);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("很抱歉，本商品已下架", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(50);
        // Dismissing the dialog finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void quantityNeverDropsBelowOneAndTheCartGetsTheQuantityShown() throws Exception {
        AquariumData.keepsakes_id = "3";
        Activity detail = open(DetailedKeepsakes.class);
        until(() -> text(detail, R.id.detailed_keepsakes_name).equals("企鹅帽子"));
        click(detail, R.id.reduce_number);
        // Reduce at quantity 1 leaves it at 1, and two adds then give 3.
        assertEquals("1", text(detail, R.id.product_number));
        click(detail, R.id.add_number);
        click(detail, R.id.add_number);
        click(detail, R.id.bt_car);
        until(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
        Activity cart = open(UserShoppingCar.class);
        until(() -> count(cart, R.id.shopping_car_list) == 1);
        assertTrue(screen(cart), screen(cart).contains("企鹅帽子") && screen(cart).contains("X3"));
        ((ViewGroup) cart.findViewById(R.id.shopping_car_list)).getChildAt(0).findViewById(R.id.rl_shopping_car).performClick();
        // Three of a product at 68 each gives 204. The cart total multiplies the unit price by the
        // quantity.
        assertEquals("¥ 204", text(cart, R.id.all_price));
    }

    @Test
    public void anEmptyCartSelectionIsRefusedForPayAndDelete() throws Exception {
        addToCart("4", "海底明信片", "30", "1");
        Activity cart = open(UserShoppingCar.class);
        until(() -> count(cart, R.id.shopping_car_list) == 1);
        // With no row selected, pay and delete both refuse with the same toast. Nothing is started
        // and nothing is removed.
        click(cart, R.id.car_to_pay);
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(cart, R.id.car_del);
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals(1, count(cart, R.id.shopping_car_list));
    }

    @Test
    public void aCommentNeedsStarsAndTextAndASecondSubscriptionIsRefused() {
        ShopData.shop_id = "6";
        Activity shop = open(ShopDetailActivity.class);
        until(() -> text(shop, R.id.shop_title).equals("美妆小屋"));
        ((EditText) shop.findViewById(R.id.et_comment)).setText("不错");
        click(shop, R.id.add_comment);
        // The star rating is checked before the text, so a missing rating is reported even when
        // text is present.
        assertEquals("请选择评论星级", ShadowToast.getTextOfLatestToast());
        ((RatingBar) shop.findViewById(R.id.food_rating_bar)).setRating(5);
        ((EditText) shop.findViewById(R.id.et_comment)).setText("");
        click(shop, R.id.add_comment);
        assertEquals("请填写评论", ShadowToast.getTextOfLatestToast());

        click(shop, R.id.subscribe);
        until(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        click(shop, R.id.subscribe);
        // The server refuses a second subscription to the same merchant, and the screen shows its
        // message.
        until(() -> "您已经订阅过了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMerchantWithoutOffersHidesTheOffersRow() {
        ShopData.shop_id = "10";
        Activity shop = open(ShopDetailActivity.class);
        until(() -> text(shop, R.id.shop_title).equals("运动鞋馆"));
        // Merchant 10 has no offer text, so its whole offers row is GONE, not just empty.
        assertEquals(View.GONE, shop.findViewById(R.id.tv_message).getVisibility());
    }

    @Test
    public void shopCommentsComePagedTenAtATime() throws Exception {
        ShopData.shop_id = "12";
        // Comments of type "1" are added for merchant 12, the one the screen will show.
        for (int i = 0; i < 11; i++) {
            post("api/Comment/AddComment", new JSONObject().put("UserId", UserData.id).put("StarLevel", "3")
                    .put("Contents", "评论" + i).put("ChannelId", "12").put("HbToken", UserData.hbToken)
                    .put("UName", UserData.name).put("UPhoto", UserData.headPhoto).put("Type", "1").toString());
        }
        Activity shop = open(ShopDetailActivity.class);
        until(() -> count(shop, R.id.magic_list) == 10);
        int total = Integer.parseInt(text(shop, R.id.comment_num));
        // The merchant may already have comments, so the total is only known to be at least 11.
        assertTrue(total >= 11);
        scrollToBottom(shop);
        // Scrolling adds at most one page of 10. A total of 11 gives 11, and a total of 25 gives
        // 20.
        until(() -> count(shop, R.id.magic_list) == Math.min(total, 20));
    }

    @Test
    public void aRedeemOfAProductTheMallNoLongerHasStaysDisabled() {
        // The product id is sent as an extra. The server knows no product "99", so the screen
        // reports it and keeps buy disabled.
        Intent intent = new Intent(app, DetailedMall.class).putExtra("tag", "ticket").putExtra("proId", "99")
                .putExtra("coverPath", "");
        Activity detail = open(DetailedMall.class, intent);
        until(() -> "该商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.findViewById(R.id.detailed_mall_buy).isEnabled());
    }

    @Test
    public void anExpiredLoginIsToldWhenAddingToTheCart() {
        // A token the server rejects. Loading the detail still works with it; only adding to the
        // cart reports the expired login.
        UserData.hbToken = "EXPIRED";
        AquariumData.keepsakes_id = "2";
        Activity detail = open(DetailedKeepsakes.class);
        until(() -> text(detail, R.id.detailed_keepsakes_name).equals("海豚钥匙扣"));
        click(detail, R.id.bt_car);
        until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
