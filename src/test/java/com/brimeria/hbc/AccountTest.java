/*
 * Runs the account screens under Robolectric against a ParkServer that is started before each
 * test. Each test acts through the screens' views and then checks what the app recorded: the
 * static login and park fields (UserData, HBCData, MainPublicData), saved cookies, toasts, dialogs
 * and the next started intent. The expected values come from sending the same request to the
 * server directly, built with Function's md5 and encrypt. These static fields outlive a test, so
 * setUp resets the login flag and the ad switch, and tearDown undoes the choreographer pause and
 * any proxy set by serverDown. Screen timers move only when pass advances the main looper, and
 * waitFor polls for results that are not ready right after a click.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.HBCData;
import com.brimeria.hbc.data.MainPublicData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import parkserver.NativeApi;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens' jobs, run as a user would against the park server stand-in: the splash
 * (LogoActivity), the start-page ad (AdvertActivity), the welcome screen (LogoActivity2), login,
 * registration, password reset, the agreement, the login prompt and logout; then the rules they
 * rest on (the request cipher, failed requests).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The toast a screen shows when its request fails; the failed-request test waits for exactly
     * this text.
     */
    private static final String FAILED = "网络请求失败，请稍后再试";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before every test so each screen's requests get an answer. Tests also query it
        // directly to learn the values a screen should show.
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // UserData.isLogin is a String compared with equals against "true" or "false", not a
        // boolean. It is static, so a login in an earlier test would otherwise still be in effect
        // here.
        UserData.isLogin = "false";
        // Most splash and ad tests expect the server to offer a start-page ad; only the no-ad test
        // turns this off.
        NativeApi.startPageAd = true;
    }

    @After
    public void tearDown() {
        // realTimeAnimations pauses the choreographer globally, so it must be unpaused or later
        // tests would get frames only as the clock moves.
        ShadowChoreographer.setPaused(false);
        NativeApi.startPageAd = true;
        // Restores the selector captured when the class loaded, in case serverDown replaced it;
        // otherwise every later connection would go to the dead proxy.
        ProxySelector.setDefault(DIRECT);
    }

    // ------------------------------------------------------------------ helpers

    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    private Activity open(Class<? extends Activity> type) {
        return open(new Intent(app, type));
    }

    private Activity open(Intent intent) {
        // Permissions are granted before the activity is built, so its permission checks during
        // setup find them granted.
        Host.grantPermissions();
        // setup() takes the activity through create, start, resume and visible. The class comes
        // from the intent so that extras set by the caller reach the screen.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // Gives work posted during startup 300 ms of settled time to run before the test looks at
        // the screen.
        Host.settle(300);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Needs an explicit component; an implicit intent has no component and getComponent()
            // would return null here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so successive calls walk through the starts
        // in order, and null means nothing more was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(Class<?> type) {
        Intent next = nextStarted();
        // The message names the expected screen, which a bare null check would not.
        assertTrue("nothing was started, expected " + type.getSimpleName(), next != null);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls at most 100 times with 50 ms settles each, giving a result up to 5 s of settled
        // time before the final check fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.settle(50);
        }
        // Checked once more after the loop so that running out of rounds fails with "timed out"
        // rather than passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The splash runs a 10 s animation; Robolectric's choreographer would move the clock through
     * it at once (past the 9 s timer). Paused, frames come only as time passes, as on a device.
     */
    private static void realTimeAnimations() {
        ShadowChoreographer.setPaused(true);
    }

    /** Lets the screen's clock run on (its timers), as time passing on the device would. */
    private static void pass(int seconds) {
        // idleFor advances the main looper's clock and runs every task that falls due, so pass(9)
        // fires a 9 s timer and pass(3) a 3 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // The click handler may post work, so 100 ms of settling lets it start its activity or
        // change state before the test checks.
        dialog.getButton(button).performClick();
        Host.settle(100);
    }

    /** The server's answer to a login as LoginActivity sends it. */
    private JSONObject login(String phone, String password) throws Exception {
        // The JSON is built by concatenation with no escaping, so phone and password must not
        // contain quotes. The password is md5-hashed, and the encrypted parameter is wrapped in a
        // JsonValue field, matching the body the login screen posts.
        String parameter = "{\"Phone\":\"" + phone + "\",\"Password\":\"" + Function.md5(password) + "\"}";
        return new JSONObject(Function.postBody(app.getString(R.string.service_url) + "api/Member/Login",
                "{\"JsonValue\":\"" + Function.encrypt(parameter) + "\"}", app));
    }

    /** The Obj of a platform GET. */
    private JSONObject platform(String path) throws Exception {
        // Path must begin with "/" because it is appended straight to the platform base URL. The
        // caller picks Obj out of the answer.
        return new JSONObject(Function.HttpGetFun(app.getString(R.string.service_platform_url) + path, app));
    }

    private String registered() throws Exception {
        // A fresh phone each time keeps registrations from colliding with members created by
        // earlier tests on the same server.
        String phone = Member.freshPhone();
        assertEquals("1", Member.register(phone).getString("Status"));
        return phone;
    }

    private void saveCredentials(String phone, String password) {
        // Saves the phone and the md5 of the password under the cookie keys that the splash and
        // ad-skip paths use to log in without the login form.
        Function.WriteCookie("username", phone, app);
        Function.WriteCookie("psd", Function.md5(password), app);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void splashLoadsTheParksLocationHotlineAndAdThenShowsTheAd() throws Exception {
        // Cleared first so the wait below can only succeed once the splash has filled these fields
        // in this run.
        HBCData.Latitude = HBCData.Longitude = HBCData.Address = HBCData.phone = MainPublicData.imageUrl = null;
        // Must come before open: otherwise the splash animation would complete at once and its
        // timer could fire before the checks.
        realTimeAnimations();
        open(LogoActivity.class);
        // Waits for all three loads to land, because they need not finish together.
        waitFor(() -> HBCData.phone != null && HBCData.Latitude != null && MainPublicData.imageUrl != null);
        JSONObject location = platform("/api/HbcApp/GetLocation").getJSONObject("Obj");
        assertEquals(location.getString("Latitude"), HBCData.Latitude);
        assertEquals(location.getString("Longitude"), HBCData.Longitude);
        assertEquals(location.getString("Address"), HBCData.Address);
        assertEquals(platform("/api/HbcApp/GetHotline").getJSONObject("Obj").getString("SettingValue"), HBCData.phone);
        // The splash keeps only the first entry of the ad list, so the expected path and Id come
        // from index 0.
        JSONObject ad = platform("/api/HbcArticle/GetStartPageActivity").getJSONArray("Obj").getJSONObject(0);
        assertEquals(ad.getString("ImagePath"), MainPublicData.imageUrl);
        assertEquals(ad.getString("Id"), MainPublicData.imageId);
        // Nothing may be started before the 9 s timer; this guards against the splash moving on as
        // soon as its data arrives.
        assertNull(nextStarted());
        pass(9);
        assertStarted(AdvertActivity.class);
    }

    @Test
    public void splashWithoutAnAdGoesToWelcomeOrLogsInWithSavedCredentials() throws Exception {
        // With no ad the splash sets imageUrl to "1", which the wait looks for; after 9 s it goes
        // to the welcome screen instead of the ad.
        NativeApi.startPageAd = false;
        realTimeAnimations();
        open(LogoActivity.class);
        waitFor(() -> "1".equals(MainPublicData.imageUrl));
        pass(9);
        assertStarted(LogoActivity2.class);

        // Second half: the same splash run again with saved credentials must log in and go
        // straight to the main screen.
        String phone = registered();
        saveCredentials(phone, Member.PASSWORD);
        open(LogoActivity.class);
        pass(9);
        waitFor(() -> "true".equals(UserData.isLogin));
        assertEquals(phone, UserData.phone);
        assertStarted(MainActivity.class);
    }

    @Test
    public void adCountsDownThenOpensWelcome() throws Exception {
        // The ad screen is opened directly rather than from the splash, so the image and id the
        // splash would have stored are seeded here.
        JSONObject ad = platform("/api/HbcArticle/GetStartPageActivity").getJSONArray("Obj").getJSONObject(0);
        MainPublicData.imageUrl = ad.getString("ImagePath");
        MainPublicData.imageId = ad.getString("Id");
        Activity advert = open(AdvertActivity.class);
        // The skip label counts seconds down from 3; passing the text as the message shows what
        // was actually there on failure.
        assertTrue(text(advert, R.id.next), text(advert, R.id.next).matches("[0-3]秒跳过广告"));
        assertNull(nextStarted());
        // Three seconds end the countdown, which opens the welcome screen.
        pass(3);
        assertStarted(LogoActivity2.class);
    }

    @Test
    public void leavingTheSplashOrTheAdStopsItsCountdown() throws Exception {
        realTimeAnimations();
        Host.grantPermissions();
        for (Class<? extends Activity> type : Arrays.asList(LogoActivity.class, AdvertActivity.class)) {
            // Destroying the screen before its timer fires must cancel it; otherwise pass(9) would
            // find a started intent.
            Robolectric.buildActivity(type).setup().pause().stop().destroy(); // Back before the countdown ends
            pass(9);
            // The simple name in the message tells which of the two screens kept its countdown
            // running.
            assertNull(type.getSimpleName(), nextStarted());
        }
    }

    @Test
    public void adSkipWithSavedCredentialsLogsIn() throws Exception {
        String phone = registered();
        saveCredentials(phone, Member.PASSWORD);
        Activity advert = open(AdvertActivity.class);
        // The skip control with saved credentials logs in through the server instead of waiting
        // for the countdown.
        advert.findViewById(R.id.next).performClick();
        waitFor(() -> "true".equals(UserData.isLogin));
        assertEquals(phone, UserData.phone);
        assertStarted(MainActivity.class);
        // Three more seconds would have ended the countdown; no second start proves the skip
        // stopped it.
        pass(3);
        assertNull("the countdown was stopped", nextStarted());
    }

    @Test
    public void adClickOpensTheAdsPage() throws Exception {
        JSONObject ad = platform("/api/HbcArticle/GetStartPageActivity").getJSONArray("Obj").getJSONObject(0);
        MainPublicData.imageUrl = ad.getString("ImagePath");
        MainPublicData.imageId = ad.getString("Id");
        Activity advert = open(AdvertActivity.class);
        advert.findViewById(R.id.advert).performClick();
        // The ad opens DetailedActivityWeb with service "main" and leaves the ad's id in
        // AquariumData for that page to read.
        Intent page = nextStarted();
        assertEquals(DetailedActivityWeb.class.getName(), page.getComponent().getClassName());
        assertEquals("main", page.getStringExtra("service"));
        assertEquals(ad.getString("Id"), AquariumData.detailed_activity_id);
        Activity web = open(page);
        // The first WebView found under the page's decor view is the one holding the article.
        String url = shadowOf((WebView) Host.webViews(web.getWindow().getDecorView(), new ArrayList<>()).get(0)).getLastLoadedUrl();
        assertEquals(app.getString(R.string.service_platform_url) + "/Articles/Activity/" + ad.getString("Id"), url);
        // Fetching the same URL from the server must return a page that carries the ad's title.
        assertTrue(Function.HttpGetFun(url, app).contains(ad.getString("Title")));
    }

    @Test
    public void welcomeShowsTheDistanceToTheParkAndLeadsToLoginOrGuest() throws Exception {
        JSONObject park = platform("/api/HbcApp/GetLocation").getJSONObject("Obj");
        HBCData.Latitude = park.getString("Latitude");
        HBCData.Longitude = park.getString("Longitude");
        // the device is 0.1 degree of latitude north of the park (about 11 km)
        Host.locate((Double.parseDouble(HBCData.Latitude) + 0.1) + "," + HBCData.Longitude + ",河北省,秦皇岛市");
        LogoActivity2 welcome = (LogoActivity2) open(LogoActivity2.class);
        // Locating the device and computing the distance take longer than open's 300 ms, so 1.5 s
        // more is given.
        Host.settle(1500);
        // 0.1 degree of latitude times about 111 km per degree gives about 11.1 km, so the text
        // must read 11, one decimal and the unit.
        assertTrue(text(welcome, R.id.tv_position), text(welcome, R.id.tv_position).matches("11\\.\\d公里"));

        assertEquals("登录/注册", text(welcome, R.id.login_register));
        welcome.findViewById(R.id.login_register).performClick();
        assertStarted(LoginActivity.class);
        // Set to "true" first, so the "false" checked below proves that the guest path clears the
        // flag rather than leaving it as it was.
        UserData.isLogin = "true";
        welcome.findViewById(R.id.experience).performClick();
        assertStarted(MainActivity.class);
        assertEquals("false", UserData.isLogin);
    }

    @Test
    public void loginStoresTheMemberSavesTheCredentialsAndOpensMain() throws Exception {
        String phone = registered();
        Activity login = open(LoginActivity.class);
        type(login, R.id.et_account, phone);
        type(login, R.id.et_psd, Member.PASSWORD);
        login.findViewById(R.id.login_login).performClick();
        waitFor(() -> "true".equals(UserData.isLogin));
        assertEquals("登录成功", toast());
        assertEquals(phone, UserData.phone);
        // The Id the server returns for this member must be the one the screen stored in
        // UserData.id.
        assertEquals(login(phone, Member.PASSWORD).getJSONObject("Obj").getString("Id"), UserData.id);
        assertEquals(phone, Function.GetCookie("username", app));
        assertEquals(Function.md5(Member.PASSWORD), Function.GetCookie("psd", app));
        assertStarted(MainActivity.class);
    }

    @Test
    public void loginWithAWrongPasswordShowsTheServersInfo() throws Exception {
        String phone = registered();
        Activity login = open(LoginActivity.class);
        // An empty account is refused with a toast before any request is sent.
        login.findViewById(R.id.login_login).performClick();
        assertEquals("请输入账号", toast());
        type(login, R.id.et_account, phone);
        type(login, R.id.et_psd, "wrong" + Member.PASSWORD);
        login.findViewById(R.id.login_login).performClick();
        // The request's answer arrives later; waiting for the toast to change avoids reading the
        // earlier validation toast.
        waitFor(() -> !"请输入账号".equals(toast()));
        // The server's Info text is shown as it stands, so the expected toast is whatever the
        // server answers to the same wrong login.
        assertEquals(login(phone, "wrong" + Member.PASSWORD).getString("Info"), toast());
        assertEquals("false", UserData.isLogin);
        assertNull(nextStarted());
        // GetCookie returns "" for a key that was never written, so a failed login saved nothing.
        assertEquals("", Function.GetCookie("username", app));
    }

    @Test
    public void loginHotlineDialogCalls() {
        Activity login = open(LoginActivity.class);
        login.findViewById(R.id.login_modify_phone).performClick();
        AlertDialog hotline = dialog();
        assertEquals("客服热线", shadowOf(hotline).getTitle().toString());
        assertEquals("000-55500100", shadowOf(hotline).getMessage().toString());
        // The negative button of the hotline dialog is the one that places the call.
        press(hotline, AlertDialog.BUTTON_NEGATIVE);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:000-55500100", call.getDataString());
    }

    @Test
    public void registerSendsACodeAndRegistersWithIt() throws Exception {
        String phone = Member.freshPhone();
        RegisterActivity register = (RegisterActivity) open(RegisterActivity.class);
        type(register, R.id.et_phone1, phone);
        register.findViewById(R.id.regitser_getcode).performClick();
        // getCode holds the code the server sent; the test reads it as the user would from the
        // SMS.
        waitFor(() -> !register.getCode.isEmpty());
        assertEquals("验证码已发送", toast());
        // After sending, the code button turns into a countdown before it can be pressed again.
        assertTrue(text(register, R.id.regitser_getcode).endsWith("秒重新获取"));
        // the user types the code the SMS brought
        type(register, R.id.et_code, register.getCode);
        type(register, R.id.et_name, "王小明");
        type(register, R.id.et_new_psd, "pass1234");
        type(register, R.id.et_new_psd2, "pass1234");
        register.findViewById(R.id.register_confirm).performClick();
        waitFor(() -> "注册成功".equals(toast()));
        assertStarted(LoginActivity.class);
        // Logging in with the new password proves the account exists and carries the typed name.
        JSONObject member = login(phone, "pass1234").getJSONObject("Obj");
        assertEquals("王小明", member.getString("Name"));

        register.findViewById(R.id.rl_agreement).performClick();
        // The agreement row on the registration screen opens the agreement screen.
        assertStarted(AgreementActivity.class);
    }

    @Test
    public void registerRefusesAWrongCodeDifferingPasswordsAndATakenPhone() throws Exception {
        String phone = registered();
        RegisterActivity register = (RegisterActivity) open(RegisterActivity.class);
        type(register, R.id.et_phone1, phone);
        register.findViewById(R.id.regitser_getcode).performClick();
        waitFor(() -> !register.getCode.isEmpty());
        type(register, R.id.et_name, "李四");
        type(register, R.id.et_new_psd, "pass1234");
        type(register, R.id.et_new_psd2, "pass12345");
        type(register, R.id.et_code, register.getCode);
        register.findViewById(R.id.register_confirm).performClick();
        // Differing passwords are refused before the code is looked at.
        assertEquals("两次输入密码不一致", toast());
        type(register, R.id.et_new_psd2, "pass1234");
        // Picks a code sure to differ from the real one: if the server sent 000000 it types
        // 111111, otherwise 000000.
        type(register, R.id.et_code, register.getCode.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.register_confirm).performClick();
        // The code is compared on the screen itself, so this toast is there right after the click.
        assertEquals("验证码错误", toast());
        type(register, R.id.et_code, register.getCode);
        register.findViewById(R.id.register_confirm).performClick();
        // A correct code sends the request, and the server's refusal of a registered phone comes
        // back later.
        waitFor(() -> !"验证码错误".equals(toast()));
        assertEquals("该手机号已注册", toast());
        assertNull(nextStarted());
    }

    @Test
    public void agreementShowsTheParksProtocolPage() {
        Activity agreement = open(AgreementActivity.class);
        WebView page = agreement.findViewById(R.id.agreement_web);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(app.getString(R.string.service_platform_url) + "/about/protocol", url);
        // The page the screen loads must be a real HTML page served by the platform.
        assertTrue(Function.HttpGetFun(url, app).contains("<title>"));
        // The agreement page gets the same "Func" script interface the other pages use.
        assertTrue(shadowOf(page).getJavascriptInterface("Func") != null);
    }

    @Test
    public void findPasswordResetsItWithTheSmsCode() throws Exception {
        String phone = registered();
        FindPSDActivity find = (FindPSDActivity) open(FindPSDActivity.class);
        type(find, R.id.et_phone1, phone);
        find.findViewById(R.id.regitser_getcode).performClick();
        waitFor(() -> !find.getCode.isEmpty());
        type(find, R.id.et_code, find.getCode);
        type(find, R.id.et_new_psd, "newpass99");
        type(find, R.id.et_new_psd2, "newpass9");
        find.findViewById(R.id.register_confirm).performClick();
        // This screen checks that the two passwords match before sending anything.
        assertEquals("两次密码输入不一致", toast());
        type(find, R.id.et_new_psd2, "newpass99");
        find.findViewById(R.id.register_confirm).performClick();
        waitFor(() -> "密码已重置，请重新登录".equals(toast()));
        assertStarted(LoginActivity.class);
        // After the reset the new password logs in (Status "1") and the old one is refused (Status
        // "0").
        assertEquals("1", login(phone, "newpass99").getString("Status"));
        assertEquals("0", login(phone, Member.PASSWORD).getString("Status"));
    }

    @Test
    public void guestTappingTheUserTabIsAskedToLogIn() {
        UserData.isLogin = "false";
        Activity mall = open(MallActivity.class);
        // bottom_rl3 is the user tab in the mall screen's bottom bar; as a guest it asks for a
        // login instead of opening.
        mall.findViewById(R.id.bottom_rl3).performClick();
        AlertDialog ask = dialog();
        assertTrue(ask.isShowing());
        assertEquals("您还未登录，是否现在登录？", shadowOf(ask).getTitle().toString());
        // On this prompt the negative button is the one that leads to the login screen.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertStarted(LoginActivity.class);
    }

    @Test
    public void logoutClearsTheCredentialsAndShowsWelcome() throws Exception {
        // Puts the app into a logged-in state with saved cookies, as the check on username below
        // confirms.
        Member.loggedIn(new Host());
        assertNotEquals("", Function.GetCookie("username", app));
        Activity set = open(UserSet.class);
        set.findViewById(R.id.rl_outlogin).performClick();
        AlertDialog sure = dialog();
        assertEquals("确定要注销此账号？", shadowOf(sure).getTitle().toString());
        // Confirming must clear the flag and both cookies and show the welcome screen.
        press(sure, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("false", UserData.isLogin);
        assertEquals("", Function.GetCookie("username", app));
        assertEquals("", Function.GetCookie("psd", app));
        assertStarted(LogoActivity2.class);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void theServerReadsWhatEncryptMade() throws Exception {
        // The input mixes Chinese characters, a space and escaped quotes; the cipher must be
        // upper-case hex in whole blocks of 16 digits, that is 8 bytes each.
        String cipher = Function.encrypt("{\"Phone\":\"1\",\"Name\":\"海滨城 \\\"q\\\"\"}");
        assertTrue(cipher, cipher.matches("([0-9A-F]{16})+"));
        // Register (JSON POST) with a Chinese name, Login answers it: the server decrypted both
        String phone = registered();
        JSONObject member = login(phone, Member.PASSWORD).getJSONObject("Obj");
        // The register helper names the member with this prefix plus the phone from its eighth
        // character on, so a correct name shows the server decrypted the registration.
        assertEquals("会员" + phone.substring(7), member.getString("Name"));
        // a GET whose ?value= carries the id
        JSONObject product = new JSONObject(Function.HttpGetFun(app.getString(R.string.service_aquarium_url)
                + "/api/HbcProduct/GetProductById?value=" + Function.encrypt("{\"id\":\"2\"}"), app)).getJSONObject("Obj");
        assertEquals("2", product.getString("Id"));
    }

    @Test
    public void aFailedRequestGivesNothingAndTheScreenShowsTheFailureToast() throws Exception {
        // An unknown path and a closed port both come back as an empty string rather than an
        // exception.
        assertEquals("", Function.HttpGetFun(app.getString(R.string.service_platform_url) + "/api/NoSuchThing", app));
        assertEquals("", Function.postBody("http://127.0.0.1:1/api/Member/Login", "{}", app));
        String phone = registered();
        Activity login = open(LoginActivity.class);
        type(login, R.id.et_account, phone);
        type(login, R.id.et_psd, Member.PASSWORD);
        // The proxy is switched only after the screen is open, so only the login request meets the
        // dead server.
        serverDown();
        login.findViewById(R.id.login_login).performClick();
        waitFor(() -> FAILED.equals(toast()));
        assertEquals("false", UserData.isLogin);
        assertNull(nextStarted());
    }

    /** Every connection goes through a proxy nobody listens at: as if the server were down. */
    private static void serverDown() {
        // Returned for every URI, so no connection reaches a real host; port 1 on loopback has no
        // listener and each connection fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
