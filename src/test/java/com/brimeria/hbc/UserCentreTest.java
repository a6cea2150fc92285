/*
 * Robolectric tests for the user-centre screens: profile and avatar, name, sex and area, account
 * and sharing, settings, help, sign-in and points, feedback, messages and the member's circle.
 * setUp starts ParkServer and logs a member in through the shared host, which also launches every
 * screen. Server state is arranged and read back with the same encrypted requests the app sends:
 * service and post for JsonValue bodies, get for ?value= queries, and platform for the Obj array
 * of the platform URL. stored logs in again to read the member's record. Because it also replaces
 * UserData.hbToken, it is used to make an older token stale, too.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimeria.hbc.data.CinemaData;
import com.brimeria.hbc.data.CityData;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.data.OrderData;
import com.brimeria.hbc.data.ShopData;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user centre's jobs, run as a logged-in member against the park server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCentreTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own Host. That Host is used
     * both for the login and for every open.
     */
    private final Host host = new Host();
    private Application app;
    /**
     * The logged-in member's phone number, returned by Member.loggedIn. It is the account shown on
     * screen and the login name stored uses.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        phone = Member.loggedIn(host);
        ShadowToast.reset();
    }

    // ------------------------------------------------------------------ helpers

    private Activity open(Class<? extends Activity> type) throws Exception {
        // Screens opened this way come from host.launch, unlike the controllers built directly
        // with Robolectric where a test needs lifecycle control.
        return host.launch(new Intent(app, type));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(Class<?> type) {
        // Consumes the next started Intent. If nothing was started, the failure message names the
        // expected screen.
        Intent next = nextStarted();
        assertNotNull("nothing started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String screen(Activity activity) {
        return String.join(" | ", Host.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settles for 600 here, longer than the shop tests, before the caller asserts.
        Host.settle(600);
    }

    private static void item(AdapterView<?> list, int position) {
        // The adapter position is turned into a child index by subtracting the first visible
        // position. With position 12 and first visible 10, child 2 is clicked. The adapter's item
        // id is passed along as the real click would.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        Host.settle(600);
    }

    private static Dialog dialog() {
        // The latest dialog must exist and still be showing; otherwise the test fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A native API call as another part of the app would make it (ENC{json} in JsonValue / ?value=). */
    private JSONObject post(String base, String path, JSONObject in) throws Exception {
        // The body is a JSON object whose only field, JsonValue, holds Function.encrypt of the
        // input JSON.
        String body = "{\"JsonValue\":\"" + Function.encrypt(in.toString()) + "\"}";
        return new JSONObject(Function.postBody(base + path, body, app));
    }

    private JSONObject get(String path, JSONObject in) throws Exception {
        // The GET form carries the same encrypted JSON in the value query parameter instead of a
        // body.
        return new JSONObject(Function.HttpGetFun(app.getString(R.string.service_url) + path + "?value="
                + Function.encrypt(in.toString()), app));
    }

    private JSONArray platform(String pathAndQuery) throws Exception {
        // Returns only the reply's Obj array; a reply without one throws.
        return new JSONObject(Function.HttpGetFun(app.getString(R.string.service_platform_url) + pathAndQuery, app)).getJSONArray("Obj");
    }

    private JSONObject member() throws Exception {
        // A fresh object on each call, so the fields a caller adds never leak into the next
        // request.
        return new JSONObject().put("UserId", UserData.id).put("HbToken", UserData.hbToken);
    }

    private JSONObject service(String path, JSONObject in) throws Exception {
        return post(app.getString(R.string.service_url), path, in);
    }

    /** What the server holds for the member: a fresh login answer (the app's own login, LoginActivity). */
    private JSONObject stored() throws Exception {
        // Logs in with the MD5 of the password, the form the app's own login sends.
        JSONObject login = service("api/Member/Login",
                new JSONObject().put("Phone", phone).put("Password", Function.md5(Member.PASSWORD)));
        JSONObject obj = login.getJSONObject("Obj");
        // The new token replaces UserData.hbToken, so later requests use it. The token held before
        // may then be refused by the server.
        UserData.hbToken = obj.getString("HbToken");
        return obj;
    }

    /** A paid order of the member: as a ticket screen orders and Alipay's success confirms it. */
    private String paidOrder(String channelId) throws Exception {
        JSONObject product = new JSONObject().put("ProName", "门票").put("ProId", "1").put("Num", "1").put("Price", "2");
        // One order of one ticket for the given channel. The server's answer puts the order number
        // in Obj.
        JSONObject order = service("api/Orders/CreateOrder", member().put("UName", UserData.name).put("UPhoneNo", phone)
                .put("PayTypes", "1").put("TotalPrice", "0.01").put("Type", "1").put("ExpandId", channelId)
                .put("UseIntegral", "0").put("Remarks", "").put("ListProduct", new JSONArray().put(product)));
        String orderNo = order.getString("Obj");
        // Changing the status with a trade number marks the order paid. That payment is what gives
        // the paid-order message and points record the tests read.
        service("api/Orders/ChangeStatus", new JSONObject().put("OrderNo", orderNo).put("HbToken", UserData.hbToken)
                .put("TotalPrice", "0.01").put("TradeNo", "T" + orderNo));
        return orderNo;
    }

    private static File image(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        // The parent folders are created first, because a file in a new folder such as album/
        // cannot be written otherwise.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The image is one solid colour written as JPEG at quality 90. Any crop or scale of it
            // keeps that colour.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The colour in the middle of the image an ImageView shows (pure colours, rounded). */
    private static int shownColour(ImageView view) {
        assertNotNull(view.getDrawable());
        // The drawable is drawn into a 64×64 bitmap whatever its own size, so the centre pixel
        // (32, 32) always lies inside it.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 64, 64);
        view.getDrawable().draw(new Canvas(bitmap));
        int c = bitmap.getPixel(32, 32);
        // Each channel is snapped to 0 or 255 at 127, so JPEG noise cannot change the result. For
        // example, (10, 5, 250) becomes pure blue.
        return Color.rgb(Color.red(c) > 127 ? 255 : 0, Color.green(c) > 127 ? 255 : 0, Color.blue(c) > 127 ? 255 : 0);
    }

    private static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Returns null when the bytes are not an image BitmapFactory can decode.
            return BitmapFactory.decodeStream(new ByteArrayInputStream(in.readAllBytes()));
        }
    }

    /** The screen comes back to the front (the one on top finished): onRestart/onStart/onResume. */
    private static void comeBack(ActivityController<?> controller) {
        // Drives the lifecycle a screen goes through when the one above it finishes. Values a
        // screen loads in onRestart, onStart or onResume are then refreshed.
        controller.pause().stop().restart().start().resume();
        Host.settle(600);
    }

    private static void scrollToBottom(ScrollView scroll) {
        scroll.scrollTo(0, 0);
        Host.settle(100);
        // ScrollView clamps scrollTo to its content, so 100000 always lands on the bottom. The
        // scroll from 0 first makes sure the position really changes.
        scroll.scrollTo(0, 100000);
        // The longer settle leaves time for the next page's request and the rebuilt list.
        Host.settle(800);
    }

    // ------------------------------------------------------------------ 1. UserActivity

    @Test
    public void userCentreShowsTheMemberAndEachRowOpensItsScreen() throws Exception {
        Activity user = open(UserActivity.class);
        assertEquals(UserData.name, text(user, R.id.user_name));
        assertEquals(phone, text(user, R.id.tv_phone));
        Object[][] rows = {{R.id.user_information, UserInformation.class}, {R.id.rl_user_safe, AccountSafe.class},
                {R.id.user_set, UserSet.class}, {R.id.rl_user_help, UserHelp.class}, {R.id.rl_user_sign, UserSign.class},
                {R.id.rl_user_integral, UserMyPoints.class}, {R.id.rl_user_car, UserShoppingCar.class},
                {R.id.rl_user_record, UserMyConsume.class}, {R.id.rl_user_opinion, UserOpinion.class},
                {R.id.rl_user_share, UserShareActivity.class}};
        // Each row is checked against the one Intent it started, because assertStarted removes it
        // from the queue.
        for (Object[] row : rows) {
            user.findViewById((Integer) row[0]).performClick();
            assertStarted((Class<?>) row[1]);
        }
    }

    @Test
    public void venueBadgesAndSexFollowTheMembersData() throws Exception {
        // Two venue subscriptions and a female sex are put on the server. The user screen only
        // learns of them through the next login.
        service("api/Subscription/AddSubscription", member().put("ChannelId", "1"));
        service("api/Subscription/AddSubscription", member().put("ChannelId", "6"));
        service("api/Member/PerfectInformation", new JSONObject().put("Id", UserData.id).put("HbToken", UserData.hbToken).put("Sex", "false"));
        // a new login (LogoActivity's auto-login does the same) brings the flags
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_psd)).setText(Member.PASSWORD);
        // Cleared so that the loop below waits until the new login's answer sets it again, for at
        // most 60 settles of 50.
        UserData.isAquarium = null;
        login.findViewById(R.id.login_login).performClick();
        for (int i = 0; i < 60 && UserData.isAquarium == null; i++) Host.settle(50);
        Activity user = open(UserActivity.class);
        // The two subscribed venues show their select drawables, and the other four show plain
        // ones.
        assertEquals(R.drawable.userjoin6select, badge(user, R.id.user_ocean));
        assertEquals(R.drawable.userjoin3select, badge(user, R.id.user_magic));
        assertEquals(R.drawable.userjoin1, badge(user, R.id.user_cinema));
        assertEquals(R.drawable.userjoin5, badge(user, R.id.user_ice));
        assertEquals(R.drawable.userjoin7, badge(user, R.id.user_helicopter));
        assertEquals(R.drawable.userjoin4, badge(user, R.id.user_jurassic));
        assertEquals(R.drawable.women, badge(user, R.id.user_sex));
    }

    private static int badge(Activity activity, int id) {
        // Reads the resource id the background drawable was created from, so drawables can be
        // compared by resource.
        return shadowOf(((ImageView) activity.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void bottomTabsOpenMainAndMallAndTheUserTabAsksGuestsToLogIn() throws Exception {
        Activity user = open(UserActivity.class);
        user.findViewById(R.id.bottom_rl1).performClick();
        assertStarted(MainActivity.class);
        user.findViewById(R.id.bottom_rl2).performClick();
        assertStarted(MallActivity.class);
        user.findViewById(R.id.bottom_rl3).performClick();
        // The user tab on the user screen itself starts nothing.
        assertNull(nextStarted());
        Activity help = open(UserHelp.class);
        help.findViewById(R.id.bottom_rl3).performClick();
        assertStarted(UserActivity.class);
        UserData.isLogin = "false";
        // With the member now a guest, the same tab asks for a login. Nothing starts until the
        // dialog is answered.
        help.findViewById(R.id.bottom_rl3).performClick();
        Host.settle(200);
        AlertDialog ask = (AlertDialog) dialog();
        assertTrue(screen(help) + Host.texts(ask.getWindow().getDecorView(), new ArrayList<>()),
                Host.texts(ask.getWindow().getDecorView(), new ArrayList<>()).contains("您还未登录，是否现在登录？"));
        assertNull(nextStarted());
        // The negative button is the one that opens the login screen.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(100);
        assertStarted(LoginActivity.class);
    }

    // ------------------------------------------------------------------ 2. UserInformation

    @Test
    public void avatarFromTheAlbumIsCutUploadedAndShown() throws Exception {
        ActivityController<UserInformation> controller = Robolectric.buildActivity(UserInformation.class).setup();
        UserInformation info = controller.get();
        String before = UserData.headPhoto;
        click(info, R.id.rl_head);
        AlertDialog choose = (AlertDialog) dialog();
        // Item 1 of the chooser is the album, which asks for content with ACTION_GET_CONTENT.
        item(choose.getListView(), 1);
        Intent album = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picked = image(new File(app.getFilesDir(), "album/photo.jpg"), 800, 600);
        // The album result carries the picked file as its data URI.
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload finishes asynchronously, so the test waits up to 40 settles of 100 for
        // headPhoto to change.
        for (int i = 0; i < 40 && UserData.headPhoto.equals(before); i++) Host.settle(100);
        assertTrue(UserData.headPhoto, UserData.headPhoto.startsWith("/upload/avatar/" + UserData.id + "-"));
        assertEquals(UserData.headPhoto, stored().getString("HeadPhoto"));
        Bitmap uploaded = fetch(app.getString(R.string.service_url) + UserData.headPhoto);
        // An 800×600 pick comes back from the server as 300×300, so the image is cut to a square
        // and scaled before upload.
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        Host.settle(1000);
        // Both the information screen and the user screen then show the new blue picture.
        assertEquals(Color.BLUE, shownColour(info.findViewById(R.id.information_head)));
        Activity user = open(UserActivity.class);
        Host.settle(1000);
        assertEquals(Color.BLUE, shownColour(user.findViewById(R.id.user_head)));
    }

    @Test
    public void avatarFromTheCameraIsCutAndUploaded() throws Exception {
        // The camera path is only taken when external storage reports itself mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage
        UserInformation info = Robolectric.buildActivity(UserInformation.class).setup().get();
        String before = UserData.headPhoto;
        click(info, R.id.rl_head);
        item(((AlertDialog) dialog()).getListView(), 0);
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera Intent names the file the photo is to be written to. The screen later reads
        // the photo from that file, not from the result data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A cancelled capture changes nothing.
        shadowOf(info).receiveResult(camera, Activity.RESULT_CANCELED, null); // no photo taken: nothing sent
        Host.settle(300);
        assertEquals(before, UserData.headPhoto);
        // The 1200×900 photo is written only now, so the OK result below is the first time the
        // file exists.
        image(new File(output.getPath()), 1200, 900); // the camera writes its photo there
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        for (int i = 0; i < 40 && UserData.headPhoto.equals(before); i++) Host.settle(100);
        assertEquals(UserData.headPhoto, stored().getString("HeadPhoto"));
        Bitmap uploaded = fetch(app.getString(R.string.service_url) + UserData.headPhoto);
        // The camera photo is cut to the same 300-pixel width as the album one.
        assertEquals(300, uploaded.getWidth());
    }

    @Test
    public void nameIsSavedAndShownOnReturnAndAnEmptyNameIsRefused() throws Exception {
        ActivityController<UserInformation> controller = Robolectric.buildActivity(UserInformation.class).setup();
        UserInformation info = controller.get();
        assertEquals(phone, text(info, R.id.information_account));
        info.findViewById(R.id.rl_name).performClick();
        assertStarted(UserModifyName.class);
        Activity modify = open(UserModifyName.class);
        ((EditText) modify.findViewById(R.id.et_name)).setText("");
        // An empty name is refused and the screen stays open.
        click(modify, R.id.modify_name_confirm);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        ((EditText) modify.findViewById(R.id.et_name)).setText("海边的\"小王\"");
        click(modify, R.id.modify_name_confirm);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(modify.isFinishing());
        // The information screen shows the new name only after coming back to the front.
        comeBack(controller);
        assertEquals("海边的\"小王\"", text(info, R.id.information_name));
        assertEquals("海边的\"小王\"", stored().getString("Name"));
    }

    @Test
    public void sexIsSavedAndShownOnReturn() throws Exception {
        ActivityController<UserInformation> controller = Robolectric.buildActivity(UserInformation.class).setup();
        UserInformation info = controller.get();
        // A member who has not chosen a sex is shown as male.
        assertEquals("男", text(info, R.id.information_sex));
        info.findViewById(R.id.rl_sex).performClick();
        assertStarted(UserModifySex.class);
        Activity modify = open(UserModifySex.class);
        click(modify, R.id.sex_woman);
        assertTrue(modify.isFinishing());
        comeBack(controller);
        assertEquals("女", text(info, R.id.information_sex));
        // The server keeps the sex as a boolean, and false means female.
        assertFalse(stored().getBoolean("Sex"));
    }

    @Test
    public void areaFromAProvinceAndItsCityIsSavedAndShown() throws Exception {
        UserInformation info = Robolectric.buildActivity(UserInformation.class).setup().get();
        info.findViewById(R.id.rl_address).performClick();
        assertStarted(UserModifyArea.class);
        Activity area = open(UserModifyArea.class);
        ListView provinces = area.findViewById(R.id.area_list);
        // The province's text is read before the click, to match it against the saved area
        // afterwards.
        String province = ((TextView) provinces.getChildAt(1).findViewById(R.id.tv_area)).getText().toString();
        item(provinces, 1);
        assertStarted(UserModifyCity.class);
        Activity city = open(UserModifyCity.class);
        ListView cities = city.findViewById(R.id.city_list);
        assertTrue(cities.getCount() > 0);
        item(cities, 0);
        String chosen = UserData.area;
        // The saved area is the province and the city joined by one space.
        assertTrue(chosen, chosen.startsWith(province + " "));
        assertEquals(chosen, stored().getString("Area"));
        // Choosing the city returns to the information screen. That screen and the user screen
        // both show the saved area.
        assertStarted(UserInformation.class);
        Activity shown = open(UserInformation.class);
        assertEquals(chosen, text(shown, R.id.information_address));
        assertEquals(chosen, text(open(UserActivity.class), R.id.tv_address));
    }

    @Test
    public void areaFromTheCurrentLocationIsSaved() throws Exception {
        // LogoActivity keeps the located province and city (AMap) here
        UserData.locationArea = "广东";
        UserData.locationCity = "深圳";
        Activity area = open(UserModifyArea.class);
        // The located province and city are offered in the same space-joined form.
        assertEquals("广东 深圳", text(area, R.id.tv_location));
        click(area, R.id.tv_location);
        assertEquals("广东 深圳", UserData.area);
        assertEquals("广东 深圳", stored().getString("Area"));
        assertStarted(UserInformation.class);
    }

    @Test
    public void withNoAreaSavedTheLocatedProvinceOffersItsCities() throws Exception {
        UserData.locationArea = "河北";
        UserData.locationCity = "秦皇岛";
        // Opening the information screen with no saved area leaves nothing to split into a current
        // province.
        open(UserInformation.class); // no area saved yet
        Activity area = open(UserModifyArea.class);
        // The current-province row therefore falls back to the located province.
        assertEquals("河北", text(area, R.id.tv_current_location));
        click(area, R.id.current_location);
        assertStarted(UserModifyCity.class);
        Activity city = open(UserModifyCity.class);
        // With no saved area, the city screen has no current city to offer and hides that row.
        assertEquals(View.GONE, city.findViewById(R.id.current_city).getVisibility());
        item(city.findViewById(R.id.city_list), 2);
        assertEquals("河北 秦皇岛", stored().getString("Area"));
        assertStarted(UserInformation.class);
        assertEquals("河北 秦皇岛", text(open(UserInformation.class), R.id.information_address));
    }

    // ------------------------------------------------------------------ 3. AccountSafe, UserShareActivity

    @Test
    public void accountSafeShowsThePhoneAndOpensThePasswordReset() throws Exception {
        Activity safe = open(AccountSafe.class);
        assertEquals(phone, text(safe, R.id.account_safe_phone));
        safe.findViewById(R.id.account_safe_psd).performClick();
        assertStarted(FindPSDActivity.class);
        safe.findViewById(R.id.account_safe_back).performClick();
        // The back button finishes the screen.
        assertTrue(safe.isFinishing());
    }

    @Test
    public void shareShowsTheInviteCodeAndOpensTheSharePanel() throws Exception {
        Activity share = open(UserShareActivity.class);
        String code = stored().getString("InviteCode");
        // The invite code shown must be the one the server holds for the member, and the share
        // text must contain it.
        assertEquals(code, text(share, R.id.user_share_code));
        assertTrue(text(share, R.id.user_share_text).contains(code));
        click(share, R.id.user_share_bt);
        Dialog panel = dialog();
        // The share panel is a dialog; its cancel button dismisses it.
        panel.findViewById(R.id.cancel).performClick();
        assertFalse(panel.isShowing());
    }

    // ------------------------------------------------------------------ 4. UserSet

    @Test
    public void pushSwitchTogglesAndLogoutAsksFirst() throws Exception {
        Activity set = open(UserSet.class);
        assertTrue(screen(set), screen(set).contains("消息推送"));
        View close = set.findViewById(R.id.set_push_close);
        View open = set.findViewById(R.id.set_push_open);
        boolean wasOpen = open.getVisibility() == View.VISIBLE;
        (wasOpen ? open : close).performClick();
        assertEquals(wasOpen ? View.VISIBLE : View.GONE, close.getVisibility());
        assertEquals(wasOpen ? View.GONE : View.VISIBLE, open.getVisibility());

        click(set, R.id.rl_outlogin);
        AlertDialog confirm = (AlertDialog) dialog();
        // The neutral button cancels: the member stays logged in and nothing starts.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("true", UserData.isLogin);
        assertNull(nextStarted());
        click(set, R.id.rl_outlogin);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(100);
        // Logging out clears the login flag and both saved cookies, so no automatic login can
        // follow. It then opens LogoActivity2.
        assertEquals("false", UserData.isLogin);
        assertEquals("", Function.GetCookie("username", app));
        assertEquals("", Function.GetCookie("psd", app));
        assertStarted(LogoActivity2.class);
    }

    // ------------------------------------------------------------------ 5. UserHelp, HelpDetailed

    @Test
    public void helpListFromTheServerOpensADetailWithPreviousAndNext() throws Exception {
        // The hotline is read from HBCData when the screen opens, so it is set first.
        HBCData.phone = "400-800-1234"; // LogoActivity fetched the hotline at the start
        Activity help = open(UserHelp.class);
        assertEquals("400-800-1234", text(help, R.id.help_phone));
        ListView list = help.findViewById(R.id.help_list);
        // The list must hold exactly the first server page of up to 60 entries.
        JSONArray helps = platform("/api/HbcHelp/GetPagedList?value=" + Function.encrypt("{\"pageIndex\":\"1\",\"pageSize\":\"60\"}"));
        int last = helps.length() - 1;
        assertEquals(helps.length(), list.getCount());
        assertTrue(screen(help), screen(help).contains(helps.getJSONObject(1).getString("Title")));
        item(list, 1);
        assertStarted(HelpDetailed.class);
        Activity detail = open(HelpDetailed.class);
        assertEquals(helps.getJSONObject(1).getString("Title"), text(detail, R.id.help_detailed_heading));
        assertEquals("400-800-1234", text(detail, R.id.help_detailed_phone));
        // Going back from the second entry reaches the first, where the previous button is hidden.
        click(detail, R.id.last_one);
        assertEquals(helps.getJSONObject(0).getString("Title"), text(detail, R.id.help_detailed_heading));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.last_one).getVisibility());
        // From the first entry, last clicks on next reach the final entry. There the next button
        // is hidden and the previous one shows.
        for (int i = 0; i < last; i++) click(detail, R.id.next_one);
        assertEquals(helps.getJSONObject(last).getString("Title"), text(detail, R.id.help_detailed_heading));
        assertEquals(helps.getJSONObject(last).getString("Info"), text(detail, R.id.content));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.next_one).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.last_one).getVisibility());
    }

    // ------------------------------------------------------------------ 6. UserSign, UserMyPoints, DetailedRules

    @Test
    public void signInOnceAddsPointsShowsThemAndRecordsIt() throws Exception {
        Activity sign = open(UserSign.class);
        assertEquals("签到", text(sign, R.id.sign_status));
        assertEquals("0", text(sign, R.id.integral));
        // Signing in grants 5 points. The status text, the shown points, the server's total and
        // the record list all follow.
        click(sign, R.id.bt_sign);
        assertEquals("签到成功，获得5积分", ShadowToast.getTextOfLatestToast());
        assertEquals("已签到", text(sign, R.id.sign_status));
        assertEquals("5", text(sign, R.id.integral));
        assertEquals(5, stored().getInt("Integral"));
        ListView records = sign.findViewById(R.id.sign_list);
        assertEquals(1, records.getCount());
        assertTrue(screen(sign), screen(sign).contains("+5"));
    }

    @Test
    public void aSecondSignInTheSameDayIsRefused() throws Exception {
        Activity sign = open(UserSign.class);
        click(sign, R.id.bt_sign);
        click(sign, R.id.bt_sign);
        // The second attempt on the same day is refused and grants nothing. A newly opened sign
        // screen also shows the signed state.
        assertEquals("今天已经签到过了，明天再来吧", ShadowToast.getTextOfLatestToast());
        assertEquals("5", text(sign, R.id.integral));
        Activity again = open(UserSign.class);
        assertEquals("已签到", text(again, R.id.sign_status));
        assertEquals(5, stored().getInt("Integral"));
    }

    @Test
    public void pointsShowRecordsAndRulesAndARuleLeadsToSignIn() throws Exception {
        service("api/CreditsLog/SignIn", member());
        // A sign-in and a paid order give two point records, +5 and +2.
        paidOrder("1");
        Activity points = open(UserMyPoints.class);
        ListView records = points.findViewById(R.id.sign_list);
        assertEquals(2, records.getCount());
        String shown = screen(points);
        assertTrue(shown, shown.contains("每日签到") && shown.contains("+5") && shown.contains("+2"));
        // The points button swaps the records panel for the rules panel.
        click(points, R.id.get_points);
        assertEquals(View.VISIBLE, points.findViewById(R.id.rl_get_points).getVisibility());
        assertEquals(View.GONE, points.findViewById(R.id.rl_points_list).getVisibility());
        ListView rules = points.findViewById(R.id.rules_list);
        JSONArray rulesShown = platform("/api/HbcArticle/GetIntegralRule");
        // The rules shown match the platform's list one to one, so rule 1's detail shows rule 1's
        // Info.
        assertEquals(rulesShown.length(), rules.getCount());
        rules.getChildAt(1).findViewById(R.id.rl_detailed).performClick();
        assertStarted(DetailedRules.class);
        Activity detail = open(DetailedRules.class);
        assertEquals(rulesShown.getJSONObject(1).getString("Info"), text(detail, R.id.tv_rules));
        // Confirming the rule leads to the sign-in screen.
        detail.findViewById(R.id.rules_confirm).performClick();
        assertStarted(UserSign.class);
    }

    // ------------------------------------------------------------------ 7. UserOpinion

    @Test
    public void feedbackIsSentAndEmptyFeedbackRefused() throws Exception {
        Activity opinion = open(UserOpinion.class);
        // Empty feedback is refused and the screen stays. Text with a line break is accepted, and
        // the screen closes.
        click(opinion, R.id.opinion_confirm);
        assertEquals("请输入需要反馈的内容哦", ShadowToast.getTextOfLatestToast());
        assertFalse(opinion.isFinishing());
        ((EditText) opinion.findViewById(R.id.et_opinion)).setText("停车场的指示牌\n不够清楚");
        click(opinion, R.id.opinion_confirm);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(opinion.isFinishing());
    }

    // ------------------------------------------------------------------ 8. SystemMessage, MyCircleActivity

    @Test
    public void messagesInTwoTabsATapMarksReadAndOpensTheOrder() throws Exception {
        String orderNo = paidOrder("1");
        Activity messages = open(SystemMessage.class);
        AdapterView<?> list = messages.findViewById(R.id.sys_list);
        // A new member has only the welcome message in the first tab.
        assertEquals(1, list.getCount());
        assertTrue(screen(messages), screen(messages).contains("欢迎加入海滨城"));
        // The consumption tab lists the order's payment message.
        click(messages, R.id.my_consume);
        assertEquals(1, list.getCount());
        assertTrue(screen(messages), screen(messages).contains("订单支付成功"));
        item(list, 0);
        // Tapping it opens the order detail with OrderData.orderNumber set to that order.
        assertStarted(DetailedConsum.class);
        assertEquals(orderNo, OrderData.orderNumber);
        // Type "2" asks for the consumption messages. The tapped one must now be marked read on
        // the server.
        JSONObject row = get("api/SysMsg/GetPageList", new JSONObject().put("Type", "2").put("UserId", UserData.id)
                .put("PageIndex", "1").put("PageSize", "10").put("HBToken", UserData.hbToken)).getJSONArray("Obj").getJSONObject(0);
        assertTrue(row.getBoolean("IsRead"));
    }

    @Test
    public void messagesNamingAVenueOrAShopOpenIt() throws Exception {
        service("api/Subscription/AddSubscription", member().put("ChannelId", "3"));
        // Type "1" makes this a merchant subscription. Without a type, channel 3 is a venue.
        service("api/Subscription/AddSubscription", member().put("ChannelId", "2").put("Type", "1"));
        Activity messages = open(SystemMessage.class);
        AdapterView<?> list = messages.findViewById(R.id.sys_list);
        // The welcome message plus one message per subscription gives 3, newest first.
        assertEquals(3, list.getCount());
        item(list, 0); // newest: the shop subscription
        assertStarted(ShopDetailActivity.class);
        assertEquals("2", ShopData.shop_id);
        item(list, 1);
        // The venue message for channel 3 opens the skating rink screen.
        assertStarted(SkatingRinkActivity.class);
    }

    @Test
    public void consumptionMessagesArePagedByTen() throws Exception {
        for (int i = 0; i < 11; i++) paidOrder("1");
        Activity messages = open(SystemMessage.class);
        click(messages, R.id.my_consume);
        AdapterView<?> list = messages.findViewById(R.id.sys_list);
        // Eleven paid orders give 10 messages on the first page and 11 after one scroll.
        assertEquals(10, list.getCount());
        scrollToBottom(messages.findViewById(R.id.scrollview));
        assertEquals(11, list.getCount());
        scrollToBottom(messages.findViewById(R.id.scrollview));
        // A second scroll finds nothing more and says so in the load-more text.
        assertEquals("没有更多了...", text(messages, R.id.loadmore));
    }

    @Test
    public void circleListsSubscriptionsAndCommentsATapOpensAndEachCanBeRemoved() throws Exception {
        service("api/Subscription/AddSubscription", member().put("ChannelId", "1"));
        service("api/Subscription/AddSubscription", member().put("ChannelId", "2").put("Type", "1"));
        service("api/Comment/AddComment", member().put("StarLevel", "5").put("Contents", "企鹅很可爱")
                .put("ChannelId", "1").put("UName", UserData.name).put("UPhoto", UserData.headPhoto));
        Activity circle = open(MyCircleActivity.class);
        AdapterView<?> subscriptions = circle.findViewById(R.id.circle_list);
        assertEquals(2, subscriptions.getCount());
        // The merchant's name comes from the platform's merchant detail, so the check does not
        // depend on a fixed name.
        String shop = new JSONObject(Function.HttpGetFun(app.getString(R.string.service_platform_url) + "/api/hbcmerchant/GetDetail?value="
                + Function.encrypt("{\"id\":\"2\"}"), app)).getJSONObject("Obj").getString("Name");
        assertTrue(screen(circle), screen(circle).contains("海洋水族馆") && screen(circle).contains(shop));
        // The newest subscription, the merchant, is first. A tap opens it by setting
        // ShopData.shop_id.
        item(subscriptions, 0);
        assertStarted(ShopDetailActivity.class);
        assertEquals("2", ShopData.shop_id);
        item(subscriptions, 1);
        assertStarted(AquariumActivity.class);
        // Removing a subscription from its row drops it from the list on the spot.
        subscriptions.getChildAt(0).findViewById(R.id.circle_cancel).performClick();
        Host.settle(800);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, subscriptions.getCount());

        click(circle, R.id.my_comment);
        AdapterView<?> comments = circle.findViewById(R.id.circle_comment_list);
        assertEquals(1, comments.getCount());
        assertTrue(screen(circle), screen(circle).contains("企鹅很可爱"));
        // A comment on channel 1 without a type opens the same venue screen as the subscription.
        item(comments, 0);
        assertStarted(AquariumActivity.class);
        comments.getChildAt(0).findViewById(R.id.circle_comment_del).performClick();
        Host.settle(800);
        assertEquals(0, comments.getCount());
        // Deleting a comment removes it on the server too, where the member's comment total
        // reaches 0.
        assertEquals(0, get("api/Comment/MyComment", member().put("pageIndex", "1").put("PageSize", "10")).getInt("TotalCount"));
    }

    @Test
    public void aMovieCommentInTheCircleOpensItsMovie() throws Exception {
        // A type "2" comment belongs to a movie. Its channel id becomes CinemaData.movieId when it
        // is tapped.
        service("api/Comment/AddComment", member().put("StarLevel", "4").put("Contents", "好看")
                .put("ChannelId", "3").put("Type", "2").put("UName", UserData.name).put("UPhoto", UserData.headPhoto));
        Activity circle = open(MyCircleActivity.class);
        click(circle, R.id.my_comment);
        item(circle.findViewById(R.id.circle_comment_list), 0);
        assertStarted(DetailMovie.class);
        assertEquals("3", CinemaData.movieId);
    }

    @Test
    public void circleCommentsArePagedByTen() throws Exception {
        for (int i = 0; i < 11; i++) {
            service("api/Comment/AddComment", member().put("StarLevel", "4").put("Contents", "第" + i + "条")
                    .put("ChannelId", "5").put("UName", UserData.name).put("UPhoto", UserData.headPhoto));
        }
        Activity circle = open(MyCircleActivity.class);
        click(circle, R.id.my_comment);
        AdapterView<?> comments = circle.findViewById(R.id.circle_comment_list);
        // Comments page by 10 like the messages, but scroll inside their own scrollview2.
        assertEquals(10, comments.getCount());
        scrollToBottom(circle.findViewById(R.id.scrollview2));
        assertEquals(11, comments.getCount());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aChangeIsRefusedWhenTheLoginHasExpired() throws Exception {
        String name = UserData.name;
        // The current token is kept, a new login makes it stale, and it is then put back. The
        // screens below send a token the server no longer accepts.
        String token = UserData.hbToken;
        stored(); // the member logs in on another phone: this login's token is no longer valid
        UserData.hbToken = token;
        Activity modify = open(UserModifyName.class);
        ((EditText) modify.findViewById(R.id.et_name)).setText("别人");
        click(modify, R.id.modify_name_confirm);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The refused change keeps the screen open and leaves UserData.name as it was.
        assertFalse(modify.isFinishing());
        assertEquals(name, UserData.name);
        Activity sign = open(UserSign.class);
        click(sign, R.id.bt_sign);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The refused sign-in grants no points.
        assertEquals("0", text(sign, R.id.integral));
        // the member's lists are refused too, and their loading dialog closes
        for (Class<? extends Activity> type : Arrays.asList(SystemMessage.class, UserMyConsume.class, UserShoppingCar.class)) {
            // Each list screen must show the expired-login toast itself. The reset keeps an
            // earlier toast from passing the check.
            ShadowToast.reset();
            open(type);
            assertEquals(type.getSimpleName(), "登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
            // The loading dialog each screen shows must also have closed after the refusal.
            assertFalse(type.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theSavedProvinceOffersItsCityAsTheCurrentOne() throws Exception {
        UserData.area = "浙江 杭州";
        Activity info = open(UserInformation.class); // splits the saved area into province and city
        assertEquals("浙江 杭州", text(info, R.id.information_address));
        Activity area = open(UserModifyArea.class);
        // A saved area's province takes the place of the located one in the current-province row.
        assertEquals("浙江", text(area, R.id.tv_current_location));
        click(area, R.id.current_location);
        assertStarted(UserModifyCity.class);
        // The chosen province is handed to the city screen through CityData.province.
        assertEquals("浙江", CityData.province);
        Activity city = open(UserModifyCity.class);
        assertEquals(View.VISIBLE, city.findViewById(R.id.current_city).getVisibility());
        // Because that province is also the saved one, its saved city is offered as the current
        // city.
        assertEquals("杭州", text(city, R.id.tv_current_city));
        click(city, R.id.current_city);
        assertEquals("浙江 杭州", stored().getString("Area"));
        // With any other province selected, the current-city row is hidden.
        CityData.province = "广东";
        Activity other = open(UserModifyCity.class);
        assertEquals(View.GONE, other.findViewById(R.id.current_city).getVisibility());
    }

    @Test
    public void aMessageNamingNothingIsOnlyMarkedRead() throws Exception {
        Activity messages = open(SystemMessage.class);
        AdapterView<?> list = messages.findViewById(R.id.sys_list);
        item(list, 0);
        // The welcome message leads nowhere, so tapping it starts nothing. It is still marked read
        // on the server.
        assertNull(nextStarted());
        JSONObject row = get("api/SysMsg/GetPageList", new JSONObject().put("Type", "1").put("UserId", UserData.id)
                .put("PageIndex", "1").put("PageSize", "10").put("HBToken", UserData.hbToken)).getJSONArray("Obj").getJSONObject(0);
        assertTrue(row.getBoolean("IsRead"));
    }

    @Test
    public void anEmptyCircleHidesItsList() throws Exception {
        Activity circle = open(MyCircleActivity.class);
        // With no subscriptions the list view is hidden, and the load-more text already says there
        // is nothing more.
        assertEquals(View.GONE, circle.findViewById(R.id.circle_list).getVisibility());
        assertEquals("没有更多了...", text(circle, R.id.loadmore1));
    }
}
