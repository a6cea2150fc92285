/*
 * Calls the tab page's JavaScript bridge object directly, as the page's script would, and checks
 * what each call starts, shows, stores or deletes. setUp starts the park server, launches
 * WaitActivity, and then launches the activity that it starts, which must be MainActivity. It then
 * takes the object registered as "Func" on the first tab's WebView, and every test calls that
 * object. Started activities are read from the application shadow's queue, which setUp empties so
 * that each test sees only its own launches. Texts and views are searched across every window
 * root, so dialogs, popups and the ad count as well as the activity.
 */
package com.brimeria.hbc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brimeria.hbc.actitivy.WaitActivity;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.tool.CustomCaptureActivity;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.web.PublicWeb;
import com.brimeria.hbc.web.WebActivity;
import com.brimeria.hbc.web.WebFragmentFunction;
import com.google.zxing.client.android.Intents;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridge of the tab pages (MainActivity's "Func", WebFragmentFunction), called as the page's script would. */
@RunWith(RobolectricTestRunner.class)
public class TabJsBridgeTest {

    /**
     * One Host per test instance: setUp launches through it, and the album test runs script on the
     * page through it.
     */
    private final Host host = new Host();
    private Application app;
    private MainActivity main;
    private WebFragmentFunction func;

    @Before
    public void setUp() throws Exception {
        // Started before any screen is launched, so the requests the main screen makes on launch
        // find the server.
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // PictureSelector ignores a call within 600 ms of the last (its clock restarts with each test)
        Field lastClick = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // With the last click at -60000, even a call at clock 0 is 60000 ms after it, far past the
        // 600 ms window, so the first picture call in a test is never dropped.
        lastClick.setLong(null, -60_000L);
        host.launch(new Intent(app, WaitActivity.class));
        // The cast fails if WaitActivity starts anything other than MainActivity.
        main = (MainActivity) host.launch(shadowOf(app).getNextStartedActivity());
        func = (WebFragmentFunction) shadowOf(tabPage()).getJavascriptInterface("Func");
        // Drops the launches made while starting up, so nextStarted only returns what the test's
        // own calls start.
        shadowOf(app).clearNextStartedActivities();
        ShadowToast.reset();
    }

    /** The first tab's page. */
    private WebView tabPage() {
        // Takes the first WebView that Host.webViews collects under the content view; the tests
        // treat it as the page that owns "Func".
        return Host.webViews(main.findViewById(R.id.content), new ArrayList<>()).get(0);
    }

    private Intent nextStarted() {
        // Removes and returns one queued start each time it is called, and returns null once the
        // queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Joins the texts of every window with " | ", so failure messages show dialogs and popups as
     * well as the activity.
     */
    private static String screen() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Host.texts(root, texts);
        }
        return String.join(" | ", texts);
    }

    /**
     * findViewsWithText matches loosely, so the equals check below keeps only a shown view whose
     * whole text is the wanted one. Throws with the full screen text when nothing matches.
     */
    private static View findText(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // Assumes every match is a TextView, which holds for the labels and buttons
                // searched here.
                if (view.isShown() && ((android.widget.TextView) view).getText().toString().equals(text)) return view;
            }
        }
        throw new AssertionError("no view shows " + text + ": " + screen());
    }

    @Test
    public void cookiesAreSharedWithTheSubPages() {
        // The nanoTime suffix keeps the key unique, so a value left behind by an earlier run
        // cannot pass the check.
        String key = "ticket" + System.nanoTime();
        func.putCookieInfo(key, "A-1");
        assertEquals("A-1", func.getCookieInfo(key));
        // The same value is read back through Utils from the "user_data" store, which shows that
        // the bridge writes where the native screens read.
        assertEquals("A-1", Utils.getCookieInfo(app, "user_data", key, Utils.Type.String));
    }

    @Test
    public void gotoUrlOpensSubPagesAndLinks() {
        // A bare page name opens PublicWeb and passes the second argument as "Jump". A full URL
        // opens WebActivity instead, and GotoUrlByBrowse hands the URL over as the intent's data.
        func.GotoUrl("detail", 1);
        Intent next = nextStarted();
        assertEquals(PublicWeb.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("Jump", 0));
        func.GotoUrl("http://127.0.0.1:8090/hybrid/ad.html", 0);
        assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());
        func.GotoUrlByBrowse("http://127.0.0.1:8090/hybrid/ad.html");
        assertEquals(Uri.parse("http://127.0.0.1:8090/hybrid/ad.html"), nextStarted().getData());
    }

    @Test
    public void showMsgAndShowDialogPopUpAndTheConfirmRunsThePagesAction() {
        func.ShowMsg("公告", "今日闭馆");
        Host.settle(100);
        assertTrue(screen(), screen().contains("今日闭馆"));
        findText("公告");

        func.ShowDialog("暂未实名认证", "请先实名认证", "去认证", "取消", "goVerify()");
        Host.settle(100);
        // The check looks for the dialog's own label 暂不实名 rather than the cancel text passed in.
        assertTrue(screen(), screen().contains("请先实名认证") && screen().contains("暂不实名"));
        findText("去认证").performClick();
        Host.settle(100);
        // The confirm button runs the fifth argument verbatim as script on the tab page.
        assertEquals("goVerify()", shadowOf(tabPage()).getLastEvaluatedJavascript());
    }

    @Test
    public void phoneCallCallsWhenAllowed() {
        func.PhoneCall("0411-88888888");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0411-88888888", call.getDataString());
    }

    @Test
    public void qrCodeImageFromThePageIsRead() {
        // Round trip: Utils draws the text as a QR image in base64, and the bridge decodes it
        // after the data-URL prefix.
        String image = Utils.QRCodeBase64("HBC-VIP-0001");
        assertEquals("HBC-VIP-0001", func.QRCodeBase64("data:image/png;base64," + image));
    }

    @Test
    public void statusBarColourIsKeptPerPageAndShownWithItsTab() {
        // Index 1 of mainUrlList is the second tab's page. The colour and style are stored under
        // that URL and applied only when child 1 of bottom_nl is clicked. "112233" carries no
        // alpha and comes out opaque as 0xFF112233.
        String play = MainApplication.mainUrlList.get(1);
        func.SetStatusBarBgColor("112233", play);
        func.SetStatusBarStyle("lightContent", 0, play);
        assertEquals("lightContent", MainApplication.mainStatusStyle.get(play));
        LinearLayout tabs = main.findViewById(R.id.bottom_nl);
        tabs.getChildAt(1).performClick();
        Host.settle(100);
        assertEquals(0xFF112233, main.getWindow().getStatusBarColor());
    }

    @Test
    public void clearAppCacheRemovesTheWebCache() throws Exception {
        File cache = new File(app.getExternalFilesDir(null), "ckb/Web/Cache");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "page.bin"))) {
            // The 100 bytes make the folder non-empty, so its absence afterwards shows the removal
            // took the contents as well.
            out.write(new byte[100]);
        }
        func.ClearAppCache();
        assertFalse(cache.exists());
    }

    @Test
    public void imagesAreSavedToTheAlbum() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "海滨城");
        // Counting what is already there lets earlier runs leave files behind; list() is only
        // called once the folder exists.
        int before = album.exists() ? album.list().length : 0;
        // the page's script reaches it (it is exposed to the page)
        host.js("SaveBase64ImageToSd(" + Utils.QRCodeBase64("tab") + ")");
        assertEquals(before + 1, album.list().length);
    }

    @Test
    public void drawerOpensWithItsPage() {
        func.Drawer("{\"Url\":\"mine\"}");
        JsBridgeTest.frames(main, 800);
        assertTrue(((com.brimeria.hbc.tool.drawerUtils.DrawerLayout) main.findViewById(R.id.drawerLayout)).isOpen());
        // The drawer has its own WebView under wv_main_drawer, and its page is loaded as data with
        // a base URL; non-empty data means the "mine" page was found.
        WebView drawer = Host.webViews(main.findViewById(R.id.wv_main_drawer), new ArrayList<>()).get(0);
        assertTrue(shadowOf(drawer).getLastLoadDataWithBaseURL().data.length() > 0);
        // The back press closes the open drawer.
        main.onBackPressed();
        JsBridgeTest.frames(main, 800);
        assertFalse(((com.brimeria.hbc.tool.drawerUtils.DrawerLayout) main.findViewById(R.id.drawerLayout)).isOpen());
        // the drawer's page closes it with its own bridge
        func.Drawer("{\"Url\":\"mine\"}");
        JsBridgeTest.frames(main, 800);
        assertTrue(((com.brimeria.hbc.tool.drawerUtils.DrawerLayout) main.findViewById(R.id.drawerLayout)).isOpen());
        ((WebFragmentFunction) shadowOf(drawer).getJavascriptInterface("Func")).DrawerBack();
        JsBridgeTest.frames(main, 800);
        assertFalse(((com.brimeria.hbc.tool.drawerUtils.DrawerLayout) main.findViewById(R.id.drawerLayout)).isOpen());
    }

    @Test
    public void appInfoAndCachePicture() {
        assertEquals("4.2.0", func.GetAppVersion());
        // "1" is the answer while the device reports a connection.
        assertEquals("1", func.IsNet());
        String url = "http://127.0.0.1:8090/hybrid/static/img/guide2.png";
        File local = new File(app.getExternalFilesDir(null), "ckb/Cache/guide2.png");
        local.delete();
        // The first call returns the remote URL unchanged and starts a download into ckb/Cache.
        // The loop waits up to 5 s for the file, and after that the call returns the local path
        // with a "?r=" query.
        assertEquals(url, func.CachePicture(url));
        long end = System.currentTimeMillis() + 5000;
        while (!local.exists() && System.currentTimeMillis() < end) Host.settle(100);
        assertTrue(func.CachePicture(url).startsWith(local.getAbsolutePath() + "?r="));
    }

    /**
     * Returns the first shown view with the id in any window, because the ad and the popup do not
     * live in the activity's own view tree.
     */
    private static View findView(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        throw new AssertionError("no shown view " + id);
    }

    @Test
    public void adOpensItsExternalLinkAndCloses() throws Exception {
        // called as the page's script calls it, on the web view's bridge thread
        Thread script = new Thread(() -> func.AdAlert("http://127.0.0.1:8090/hybrid/static/img/start_ad.png", "http://127.0.0.1:8090/hybrid/ad.html", "1"));
        script.start();
        script.join();
        Host.settle(300);
        findView(R.id.advert_img).performClick();
        Intent link = nextStarted();
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        // Clicking the image opens the second argument in WebActivity under the "Url" extra.
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", link.getStringExtra("Url"));
        findView(R.id.close).performClick();
        Host.settle(300);
        // After close, no window may still show the ad image; null is allowed because its window
        // may be gone.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View ad = root.findViewById(R.id.advert_img);
            assertTrue(ad == null || !ad.isShown());
        }
    }

    @Test
    public void popupShowsAPageWithItsOwnBridge() {
        // Width and Height are fractions of the screen, passed as strings.
        func.PopupShow("{\"Url\":\"http://127.0.0.1:8090/hybrid/ad.html\",\"Width\":\"0.8\",\"Height\":\"0.5\"}");
        Host.settle(300);
        WebView popup = Host.webViews(findView(R.id.popup_web), new ArrayList<>()).get(0);
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", shadowOf(popup).getLastLoadedUrl());
        // The popup page gets its own bridge object, so its script can call the same methods.
        assertTrue(shadowOf(popup).getJavascriptInterface("Func") instanceof WebFragmentFunction);
    }

    @Test
    public void popupOfAPageNotCachedYetLoadsItFromTheServer() {
        // "menu" is a page name with nothing cached yet. The 1000 ms settle gives the fetch from
        // the server time to finish before its text is checked.
        func.PopupShow("{\"Url\":\"menu\",\"ClickClose\":\"1\",\"Width\":\"0.8\",\"Height\":\"0.6\"}");
        Host.settle(1000);
        WebView popup = Host.webViews(findView(R.id.popup_web), new ArrayList<>()).get(0);
        assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().data.contains("场馆导航"));
    }

    @Test
    public void loadingDialogShowsAndHides() {
        func.ShowLoading();
        Host.settle(100);
        // The dialog just shown is kept, so that after HideLoading the same object is checked and
        // not a newer one.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        func.HideLoading();
        Host.settle(100);
        assertFalse(loading.isShowing());
    }

    @Test
    public void scanResultIsKeptForThePagesAndACancelSaysSo() {
        func.ScanQRCode();
        Intent scan = nextStarted();
        assertEquals(CustomCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's answer arrives with the ZXing result and format extras, and the text is
        // then readable by pages under the "ScanContent" key.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(Intents.Scan.RESULT, "HBC-T-9001").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        assertEquals("HBC-T-9001", func.getCookieInfo("ScanContent"));
        func.ScanQRCode();
        // A cancel comes back with null data, and the only sign of it is the toast.
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals("取消扫描", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceAlbumAndOtherAppsFromTheTab() {
        func.OnlineService();
        assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());
        func.PhotoBrowser("http://127.0.0.1:8090/hybrid/static/img/guide1.png,http://127.0.0.1:8090/hybrid/static/img/guide2.png",
                "http://127.0.0.1:8090/hybrid/static/img/guide2.png");
        Host.settle(100);
        // Only checks that something was started for the photo browser, not which screen.
        assertTrue(nextStarted() != null);
        // Neither the package nor WeChat is installed under Robolectric, so both calls end in
        // their "not installed" toasts.
        func.OpenOtherApp("com.example.none");
        Host.settle(100);
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
        func.gotoWeChatMini("gh_123", "pages/index");
        Host.settle(100);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void phoneCallWithoutPermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        func.PhoneCall("0411-88888888");
        // Drains every queued start so that no ACTION_CALL can hide behind another launch.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            assertFalse(Intent.ACTION_CALL.equals(started.getAction()));
        }
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The asked permission goes out with request code 4.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void anImageWithoutACodeReadsAsNothing() {
        Bitmap blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A plain white image with no code in it gives null. The string here carries no data-URL
        // prefix, unlike the earlier QR test.
        assertEquals(null, func.QRCodeBase64(Utils.bitmapToBase64(blank)));
    }
}
