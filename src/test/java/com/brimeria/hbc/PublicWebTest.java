/*
 * Tests the PublicWeb sub-page screen and WebActivity against the local park server. A sub-page is
 * opened by the name in its Url extra. Its title bar, actions and page template come from page
 * info that is fetched, cached in stored cookies and turned into views. Each page's WebView sits
 * in the static MainApplication.getweb() map under its name plus the current level. The helpers
 * read the loaded template and the last evaluated script from that map, and find pop-ups by
 * searching all windows. Static level and player flags and FileProvider's path cache are reset so
 * tests do not share them.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.CustomPopup;
import com.brimeria.hbc.tool.drawerUtils.DrawerLayout;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.web.PublicWeb;
import com.brimeria.hbc.web.WebActivity;
import com.brimeria.hbc.web.WebFunction;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PublicWeb sub-pages (page info, title bar and its actions, pop-ups, drawer, sensors, photos, Back) and WebActivity. */
@RunWith(RobolectricTestRunner.class)
public class PublicWebTest {

    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // The level is part of every page's key in getweb(), so a leftover value would make
        // page(url) look up the wrong entry.
        MainApplication.level = 0;
        // isPlayer changes what Back does, as the back test shows.
        MainApplication.isPlayer = false;
        // a phone's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the folders of the first test's device: this test's device has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Tests raise the level and start music; resetting afterwards leaves neither raised for
        // whatever runs next.
        MainApplication.level = 0;
        MainApplication.isPlayer = false;
    }

    private PublicWeb open(String url) throws Exception {
        // Launching with only the Url extra opens the sub-page at the current level, which is 0
        // unless a test raised it first.
        return (PublicWeb) host.launch(new Intent(app, PublicWeb.class).putExtra("Url", url));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The system WebView (inside X5's) that shows page url of this level. */
    private static WebView page(String url) {
        // The key is the page name plus the current level, for example guide0 at level 0 or
        // ticket1 at level 1; only the first system WebView inside is used.
        return Host.webViews((View) MainApplication.getweb().get(url + MainApplication.level), new ArrayList<>()).get(0);
    }

    private static String pageText(String url) {
        // Templates are loaded as data with a base URL rather than by URL, so their HTML is read
        // from that call.
        return shadowOf(page(url)).getLastLoadDataWithBaseURL().data;
    }

    private static String lastJs(String url) {
        return shadowOf(page(url)).getLastEvaluatedJavascript();
    }

    /** A shown view with this id in any window (pop-up windows included). */
    private static View shownView(int id) {
        // The windows include pop-ups and dialogs. A view that exists but is hidden is skipped,
        // and null means none is shown.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }

    @Test
    public void subPageFromTheServerShowsItsTitleBarAndTemplate() throws Exception {
        PublicWeb web = open("guide");
        // The title text and colours, and the two left and right texts, all come from the guide
        // page info.
        assertEquals("游玩指南", text(web, R.id.title));
        assertEquals(Color.parseColor("#0A7EC2"), ((ColorDrawable) web.findViewById(R.id.topLayout).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) web.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("返回", text(web, R.id.leftText1));
        assertEquals("官网", text(web, R.id.leftText2));
        assertEquals("刷新", text(web, R.id.rightText2));
        // an icon: the image button shows, its text does not
        assertEquals(View.GONE, web.findViewById(R.id.rightText1).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.RightBtn1).getVisibility());
        assertTrue(pageText("guide").contains("海豚表演"));
        // page info and template are kept for the next time
        assertTrue(((String) Utils.getCookieInfo(app, "海滨城", "pageguide", Utils.Type.String)).contains("游玩指南"));
        assertTrue(((String) Utils.getCookieInfo(app, "app_template", "htmlguide", Utils.Type.String)).contains("海豚表演"));
    }

    @Test
    public void urlActionsOpenAnotherSubPageOrAnHttpPage() throws Exception {
        PublicWeb web = open("guide");
        // The right icon's Url action opens another sub-page. The intent names ticket and carries
        // Jump 2, and the level is raised to 1 before the next screen starts.
        web.findViewById(R.id.RightBtn1).performClick();
        Intent next = nextStarted();
        assertEquals(PublicWeb.class.getName(), next.getComponent().getClassName());
        assertEquals("ticket", next.getStringExtra("Url"));
        assertEquals(2, next.getIntExtra("Jump", 0));
        assertEquals(1, MainApplication.level);
        // At level 1 the ticket page is registered as ticket1, which pageText finds because the
        // level is still 1.
        PublicWeb ticket = (PublicWeb) host.launch(next);
        assertEquals("购票须知", text(ticket, R.id.title));
        assertTrue(pageText("ticket").contains("成人票"));

        // An http address in an action opens WebActivity instead of another sub-page.
        web.findViewById(R.id.leftText2).performClick();
        next = nextStarted();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", next.getStringExtra("Url"));
    }

    @Test
    public void goBackActionClosesThatManyPages() throws Exception {
        PublicWeb guide = open("guide");
        // The left text's GoBack action finishes a single open page.
        host.step("click:leftText1");
        assertTrue(guide.isFinishing());

        PublicWeb detail = open("detail");
        // Raising the level by hand puts ticket one level above detail, as a Url action would.
        MainApplication.level++;
        PublicWeb ticket = open("ticket");
        // the home icon: GoBack#0 closes every page above the first
        ticket.findViewById(R.id.LeftBtn1).performClick();
        assertTrue(ticket.isFinishing());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void showMsgActionShowsTheMessageUntilConfirmed() throws Exception {
        open("detail");
        // The right text's ShowMsg action opens a pop-up with the title and message from page
        // info.
        host.step("click:rightText1");
        TextView message = (TextView) shownView(R.id.message);
        assertEquals("这是一个子页面", message.getText().toString());
        assertEquals("温馨提示", ((TextView) message.getRootView().findViewById(R.id.title)).getText().toString());
        // Confirming only closes the pop-up.
        shownView(R.id.sure).performClick();
        Host.settle(100);
        assertNull(shownView(R.id.sure));
    }

    @Test
    public void showDialogActionRunsItsConfirmActionInThePage() throws Exception {
        open("ticket");
        host.step("click:rightText2");
        assertEquals("购买成人票一张？", ((TextView) shownView(R.id.message)).getText().toString());
        assertEquals("取消", ((TextView) shownView(R.id.negative)).getText().toString());
        TextView confirm = (TextView) shownView(R.id.positive);
        assertEquals("确定", confirm.getText().toString());
        // Confirm runs the action's script, BuyTicket(), in the same page, and the pop-up then
        // closes.
        confirm.performClick();
        Host.settle(100);
        assertEquals("BuyTicket()", lastJs("ticket"));
        assertNull(shownView(R.id.positive));
    }

    @Test
    public void phoneCallActionOpensTheDialer() throws Exception {
        PublicWeb ticket = open("ticket");
        // On this page the first right action is an icon, so its text stays hidden.
        assertEquals(View.GONE, ticket.findViewById(R.id.rightText1).getVisibility());
        ticket.findViewById(R.id.RightBtn1).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The action dials rather than calls: the dialer opens with the number filled in.
        assertEquals("tel:0411-88888888", dial.getDataString());
    }

    @Test
    public void jsFunctionActionRunsInTheShownPage() throws Exception {
        open("guide");
        host.step("click:rightText2");
        // The guide's second right text runs its function in the shown page.
        assertEquals("Refresh()", lastJs("guide"));
    }

    @Test
    public void cameraPhotoIsHandedToThePage() throws Exception {
        PublicWeb upload = open("upload");
        host.step("click:rightText1");
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told where to write through EXTRA_OUTPUT, so the result carries no data.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera writes its photo where it was told to
        writePhoto(MainApplication.imageFile);
        // With null data, the photo is read from MainApplication.imageFile.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        Host.settle(300);
        String js = lastJs("upload");
        // The page receives a compressed copy under ckb/Compress, passed to AppUpload as a file
        // URL.
        assertTrue(js, js.startsWith("AppUpload('file://") && js.contains("/ckb/Compress/"));
        assertTrue(new File(js.substring("AppUpload('file://".length(), js.length() - 2)).isFile());
    }

    @Test
    public void albumPhotoIsHandedToThePage() throws Exception {
        PublicWeb upload = open("upload");
        host.step("click:leftText2");
        Intent album = nextStarted();
        assertNotNull(album);
        File picked = new File(app.getExternalFilesDir(null), "DCIM/sea.jpg");
        writePhoto(picked);
        // The picked media is given its real path and file name, as a picker result would carry
        // them.
        LocalMedia media = LocalMedia.generateLocalMedia(picked.getPath(), "image/jpeg");
        media.setRealPath(picked.getPath());
        media.setFileName("sea.jpg");
        ArrayList<LocalMedia> list = new ArrayList<>();
        list.add(media);
        shadowOf(upload).receiveResult(album, Activity.RESULT_OK, PictureSelector.putIntentResult(list));
        Host.settle(300);
        // The compressed copy keeps the picked file's name, sea.jpg.
        assertTrue(lastJs("upload"), lastJs("upload").matches("AppUpload\\('file://.*/ckb/Compress/sea\\.jpg'\\)"));
    }

    @Test
    public void uploadPhotoLetsTheUserChooseCameraOrAlbum() throws Exception {
        open("upload");
        host.step("click:rightText2");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("选取照片方式", shadowOf(dialog).getTitle().toString());
        // The positive button of the choice dialog starts the camera.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
    }

    private static void writePhoto(File file) throws Exception {
        // The folder must exist before the file can be written.
        file.getParentFile().mkdirs();
        // A small 40x30 JPEG at quality 90 is enough to be compressed and handed on.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void adPopupShowsAndItsImageOpensTheLink() throws Exception {
        open("guide");
        // AdAlert takes three unquoted, comma-separated arguments: the image URL, the link, and a
        // third value passed as given.
        host.js("AdAlert(http://127.0.0.1:8090/hybrid/static/img/start_ad.png,http://127.0.0.1:8090/hybrid/ad.html,1)");
        Host.settle(500);
        ImageView image = (ImageView) shownView(R.id.advert_img);
        assertNotNull(image);
        // An http link opens WebActivity at that address.
        image.performClick();
        Intent next = nextStarted();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", next.getStringExtra("Url"));
        // The close button removes the pop-up.
        shownView(R.id.close).performClick();
        Host.settle(100);
        assertNull(shownView(R.id.advert_img));
    }

    @Test
    public void adPopupWithAPageOfTheAppShowsThatPageHere() throws Exception {
        PublicWeb web = open("guide");
        // getweb() is static; removing any leftover ticket0 entry means the lookup below can only
        // find the view created here.
        MainApplication.getweb().remove("ticket0");
        // Here the link is a sub-page name, not a URL.
        host.js("AdAlert(http://127.0.0.1:8090/hybrid/static/img/start_ad.png,ticket,0)");
        Host.settle(300);
        shownView(R.id.advert_img).performClick();
        Host.settle(1500);
        // No new screen starts; this screen switches to the ticket page, with its title and
        // template.
        assertNull(nextStarted());
        assertEquals("购票须知", text(web, R.id.title));
        assertTrue(pageText("ticket").contains("成人票"));
    }

    @Test
    public void drawerShowsItsPageAndBackClosesIt() throws Exception {
        PublicWeb web = open("guide");
        // Drawer with a Url opens the side drawer and loads that sub-page into it.
        host.js("Drawer({\"Url\":\"menu\"})");
        DrawerLayout drawer = web.findViewById(R.id.publicweb_drawer);
        // The drawer slides only as frames are drawn, so 800 ms of frames run before it counts as
        // open.
        frames(web, 800);
        assertTrue(drawer.isOpen());
        Host.settle(1000);
        WebView menu = Host.webViews(web.findViewById(R.id.wv_public_drawer), new ArrayList<>()).get(0);
        assertTrue(shadowOf(menu).getLastLoadDataWithBaseURL().data.contains("场馆导航"));
        // Back closes the open drawer first and leaves the screen running.
        host.step("back");
        frames(web, 800);
        assertFalse(drawer.isOpen());
        assertFalse(web.isFinishing());
    }

    /** Lets the screen draw frames for a while, as a device does (the drawer slides on drawn frames). */
    private static void frames(Activity activity, long millis) {
        // Every 16 ms the window is drawn to an off-screen 480x800 bitmap and the main looper
        // advances 16 ms; 800 ms gives 51 frames, at 0, 16, and so on up to 800.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long time = 0; time <= millis; time += 16) {
            activity.getWindow().getDecorView().draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void popupShowsThePageOverTheScreen() throws Exception {
        PublicWeb web = open("guide");
        ((WebFunction) host.bridge()).PopupShow("{\"Url\":\"http://127.0.0.1:8090/hybrid/notice.html\",\"ClickClose\":\"1\",\"Width\":\"0.8\",\"Height\":\"0.5\"}");
        // PopupShow was given width 0.8 and height 0.5 as fractions of the screen, with ClickClose
        // set to 1.
        Host.settle(300);
        View popupWeb = shownView(R.id.popup_web);
        View popup = popupWeb;
        while (!(popup instanceof CustomPopup)) popup = (View) popup.getParent();
        // Starting from the popup's WebView, the code climbs to the CustomPopup, which must sit in
        // this activity's content view rather than a window of its own.
        assertEquals(web.findViewById(android.R.id.content), popup.getParent());
        // The width is the screen width times 0.8, cut to an int; a 1080 px screen would give 864.
        assertEquals((int) (web.getResources().getDisplayMetrics().widthPixels * 0.8f), popupWeb.getLayoutParams().width);
        assertEquals("http://127.0.0.1:8090/hybrid/notice.html",
                shadowOf(Host.webViews(popupWeb, new ArrayList<>()).get(0)).getLastLoadedUrl());
    }

    @Test
    public void locationIsHandedToThePage() throws Exception {
        open("guide");
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With the network provider on, a location is requested instead of the settings being
        // opened.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The argument names the script function that receives the place.
        host.js("GetLocation(ShowPlace)");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(121.6);
        here.setLatitude(38.9);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        Host.settle(200);
        // Longitude comes first, then latitude, each as a quoted string.
        assertEquals("ShowPlace('121.6','38.9')", lastJs("guide"));
    }

    @Test
    public void gyroHandsTheTiltToThePageUntilClosed() throws Exception {
        open("guide");
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        // MethodName names the script function that receives each reading.
        host.js("OpenGyro({\"MethodName\":\"Tilt\"})");
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, -2f, 9.80665f}).build());
        Host.settle(100);
        String js = lastJs("guide");
        // Tilt receives x and y as sent, and z with standard gravity 9.80665 taken off, which
        // gives 0.
        assertEquals("Tilt({\"x\":1.5,\"y\":-2,\"z\":0})", js);
        host.js("CloseGyro()");
        // CloseGyro removes every sensor listener it had registered.
        assertTrue(shadow.getListeners().isEmpty());
    }

    @Test
    public void backClosesThePageOnlyWhenItAllowsOrMusicPlays() throws Exception {
        PublicWeb ticket = open("ticket");
        // The ticket page does not let Back close it.
        host.step("back");
        assertFalse(ticket.isFinishing());
        host.js("PlayMusic()");
        host.step("back");
        // While music plays, Back closes the page anyway and turns isPlayer off.
        assertTrue(ticket.isFinishing());
        assertFalse(MainApplication.isPlayer);

        PublicWeb detail = open("detail");
        host.step("back");
        // The detail page lets Back close it.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void webActivityShowsTheHttpPageWithBackCloseAndProgress() throws Exception {
        Activity web = host.launch(new Intent(app, WebActivity.class).putExtra("Url", "http://127.0.0.1:8090/hybrid/ad.html"));
        WebView view = Host.webViews(web.findViewById(R.id.webView), new ArrayList<>()).get(0);
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", shadowOf(view).getLastLoadedUrl());
        // The progress bar starts at 0 and follows the chrome client's progress, here 40.
        assertEquals(0, ((ProgressBar) web.findViewById(R.id.progress)).getProgress());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, ((ProgressBar) web.findViewById(R.id.progress)).getProgress());
        shadowOf(view).setCanGoBack(true);
        // When the page has history, the back button goes back once and keeps the screen open.
        web.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // The quit button finishes the screen even when the page has history.
        web.findViewById(R.id.quit).performClick();
        assertTrue(web.isFinishing());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void pageInfoComesFromTheCacheBeforeTheBundledList() throws Exception {
        // On the first open, play's info comes from the bundled list and is then cached.
        PublicWeb play = open("play");
        assertEquals("游玩", text(play, R.id.title));
        Host.settle(500);
        assertTrue(pageText("play").contains("等你来玩"));

        // Changing the cached Title and reopening shows the new title, so cached info is used
        // before the bundled list.
        JSONObject cached = new JSONObject((String) Utils.getCookieInfo(app, "海滨城", "pageplay", Utils.Type.String));
        cached.put("Title", "游玩项目");
        Utils.putCookieInfo(app, "海滨城", "pageplay", cached.toString());
        assertEquals("游玩项目", text(open("play"), R.id.title));
    }

    @Test
    public void aPageNobodyKnowsLoadsNothing() throws Exception {
        PublicWeb web = open("nowhere");
        // With no info, the title stays empty, no template loads and nothing is cached; reading a
        // missing key gives an empty string.
        assertEquals("", text(web, R.id.title));
        assertNull(shadowOf(page("nowhere")).getLastLoadDataWithBaseURL());
        assertEquals("", Utils.getCookieInfo(app, "海滨城", "pagenowhere", Utils.Type.String));
    }

    @Test
    public void offlineShowsTheErrorPanelAndRefreshLoadsOnceOnline() throws Exception {
        // The device goes offline before the screen opens, so the first load fails into the error
        // panel.
        setOnline(false);
        PublicWeb web = open("detail");
        assertEquals(View.VISIBLE, web.findViewById(R.id.http_error).getVisibility());
        host.step("click:http_refresh");
        // Refresh while still offline only shows a toast and keeps the panel.
        assertEquals("网络尚未连接，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, web.findViewById(R.id.http_error).getVisibility());
        setOnline(true);
        host.step("click:http_refresh");
        // Once online, refresh loads the page and hides the panel.
        Host.settle(1000);
        assertEquals(View.GONE, web.findViewById(R.id.http_error).getVisibility());
        assertEquals("详情", text(web, R.id.title));
        assertTrue(pageText("detail").contains("子页面"));
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Wi-Fi and mobile are both set to the same state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, online, state);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, online, state);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Online makes mobile the active network; offline leaves no active network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? mobile : null);
    }

    @Test
    public void dialogCancelRunsNothingAndOffersLaterForMissingRealName() throws Exception {
        PublicWeb web = open("ticket");
        // For this title, the cancel button gets its own label instead of the negative text passed
        // in.
        web.showDialog("暂未实名认证", "请先完成实名认证", "去认证", "取消", "GoVerify()");
        Host.settle(100);
        TextView cancel = (TextView) shownView(R.id.negative);
        assertEquals("暂不实名", cancel.getText().toString());
        String before = lastJs("ticket");
        cancel.performClick();
        Host.settle(100);
        assertNull(shownView(R.id.negative));
        // Cancel closes the dialog without evaluating the confirm script, so the last script is
        // unchanged.
        assertEquals(before, lastJs("ticket"));
    }

    @Test
    public void locationWithTheProviderOffOpensTheLocationSettings() throws Exception {
        open("guide");
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.js("GetLocation(ShowPlace)");
        // With the provider off, the location source settings open instead.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void scanResultIsKeptForThePageAndACancelSaysSo() throws Exception {
        PublicWeb web = open("guide");
        host.js("ScanQRCode()");
        Intent scanner = nextStarted();
        // The scanned text comes back in the ZXing result extra and is stored in user_data under
        // ScanContent rather than passed to a script.
        shadowOf(web).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "HBC-TICKET-0001"));
        assertEquals("HBC-TICKET-0001", Utils.getCookieInfo(app, "user_data", "ScanContent", Utils.Type.String));
        host.js("ScanQRCode()");
        shadowOf(web).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        // A cancel with no data only shows a toast.
        assertEquals("取消扫描", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webActivityOpensAServerPathAndBackLeavesWithoutHistory() throws Exception {
        Activity web = host.launch(new Intent(app, WebActivity.class).putExtra("Url", "hybrid/notice.html"));
        WebView view = Host.webViews(web.findViewById(R.id.webView), new ArrayList<>()).get(0);
        assertEquals("http://127.0.0.1:8090/hybrid/notice.html", shadowOf(view).getLastLoadedUrl());
        // With no history, Back finishes the screen.
        host.step("back");
        assertTrue(web.isFinishing());
    }
}
