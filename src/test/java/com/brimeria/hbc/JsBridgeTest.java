/*
 * Drives the page-script bridge under Robolectric. Each test opens a PublicWeb page on "detail"
 * through Host, takes the WebFunction registered as "Func", and calls it as a page script would.
 * It then checks the result: started intents, dialog and toast text, files on disk,
 * MainApplication statics and window flags. setUp starts ParkServer and resets state Robolectric
 * carries between tests. The helpers find the shown web view, collect the text of every window,
 * and let posted or background work run so asynchronous results exist before the asserts.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;


import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.miniApp.MiniAppMainActivity;
import com.brimeria.hbc.tool.ActivityCollector;
import com.brimeria.hbc.tool.CustomCaptureActivity;
import com.brimeria.hbc.tool.QRCodeDecoder;
import com.brimeria.hbc.tool.WebUtils;
import com.brimeria.hbc.web.PublicMapWeb;
import com.brimeria.hbc.web.PublicVideoWeb;
import com.brimeria.hbc.web.PublicWeb;
import com.brimeria.hbc.web.WebActivity;
import com.brimeria.hbc.web.WebFunction;
import com.google.zxing.client.android.Intents;

import com.luck.picture.lib.utils.DoubleUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridge of the sub-pages (PublicWeb's "Func", WebFunction), called as the page's script would. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /**
     * Host launches the activities and runs posted work; JUnit builds a new test instance per
     * test, so each test gets its own.
     */
    private final Host host = new Host();
    private Application app;
    private PublicWeb page;
    private WebFunction func;

    @Before
    public void setUp() throws Exception {
        // Started before every test so the downloads and registrations the bridge makes have a
        // local server to answer them.
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // the open pages of earlier tests (Robolectric keeps statics, never destroys them)
        Field open = ActivityCollector.class.getDeclaredField("activities");
        // setAccessible lets reflection read and write these static fields even where they are not
        // public.
        open.setAccessible(true);
        ((List<?>) open.get(null)).clear();
        // PictureSelector ignores a call within 600 ms of the last (its clock restarts with each test)
        Field lastClick = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // Moving the last click a minute into the past means the first picker call of a test is
        // always more than 600 ms after it and is not dropped, which cameraAlbumAndUploadPhoto
        // relies on.
        lastClick.setLong(null, -60_000L);
        // host.bridge() returns the bridge of the page launched last, so it must be read right
        // after this launch.
        page = (PublicWeb) host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "detail"));
        func = (WebFunction) host.bridge();
        // Launching the page may itself queue starts; clearing the queue means nextStarted() later
        // sees only what the bridge call started. Resetting toasts keeps another test's toast from
        // being read as this one's.
        shadowOf(app).clearNextStartedActivities();
        ShadowToast.reset();
    }

    private Intent nextStarted() {
        // Removes and returns the oldest queued start, or null when nothing was started, which
        // several tests assert.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The system web view of the shown page (the X5 view falls back to it). */
    private WebView pageView() {
        // Matching on the registered "Func" object picks the page's own web view, not a drawer's
        // or pop-up's, since those carry their own bridge.
        for (WebView web : Host.webViews(page.getWindow().getDecorView(), new ArrayList<>())) {
            if (web.isShown() && shadowOf(web).getJavascriptInterface("Func") == func) return web;
        }
        throw new AssertionError("no shown page");
    }

    /** Texts of every window on screen (activity, pop-up windows, dialogs). */
    private static String screen() {
        List<String> texts = new ArrayList<>();
        // WindowManagerGlobal lists the root view of every window, so dialog and pop-up text is
        // included, not just the activity's.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Host.texts(root, texts);
        }
        // Joined into one string so a failed assert prints everything on screen.
        return String.join(" | ", texts);
    }

    private static View findText(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText also matches when the text merely contains the search, so the
            // exact equals check below keeps "删除" from matching "删除这条评论吗？".
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
            }
        }
        throw new AssertionError("no view shows " + text + ": " + screen());
    }

    @Test
    public void cookiesAreKeptInTheUserStore() {
        // A nanoTime suffix gives a key never set before, so the first read shows the answer for a
        // missing key: an empty string.
        String key = "nick" + System.nanoTime();
        assertEquals("", func.getCookieInfo(key));
        func.putCookieInfo(key, "海豚");
        assertEquals("海豚", func.getCookieInfo(key));
    }

    @Test
    public void gotoUrlOpensLocalPagesInPublicWebAndLinksInWebActivity() {
        // A local page name raises MainApplication.level by one; the web address below leaves it
        // at level + 1.
        int level = MainApplication.level;
        func.GotoUrl("detail", 2);
        Intent next = nextStarted();
        assertEquals(PublicWeb.class.getName(), next.getComponent().getClassName());
        assertEquals("detail", next.getStringExtra("Url"));
        assertEquals(2, next.getIntExtra("Jump", 0));
        assertEquals(level + 1, MainApplication.level);

        func.GotoUrl("http://127.0.0.1:8090/hybrid/ad.html", 0);
        next = nextStarted();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", next.getStringExtra("Url"));
        assertEquals(level + 1, MainApplication.level);

        // Hands the address to any viewer through ACTION_VIEW instead of opening a page of the
        // app.
        func.GotoUrlByBrowse("http://127.0.0.1:8090/hybrid/ad.html");
        next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", next.getDataString());

        func.GotoMain();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void goBackAndDestroyActivityCloseThePage() throws Exception {
        // Bridge arguments here come as the method name, '#', and a value; with 1, only the
        // current page is finished.
        func.GoBack("GoBack#1");
        assertTrue(page.isFinishing());

        // A second page is opened so DestroyActivity is called through that page's own bridge.
        PublicWeb second = (PublicWeb) host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "detail"));
        ((WebFunction) host.bridge()).DestroyActivity();
        assertTrue(second.isFinishing());
    }

    @Test
    public void showMsgAndShowDialogPopUpAndTheConfirmRunsThePagesAction() {
        func.ShowMsg("温馨提示", "门票已售完");
        // The bridge shows its pop-up through posted work, so the looper must run before the
        // screen is read.
        Host.settle(100);
        assertTrue(screen(), screen().contains("温馨提示") && screen().contains("门票已售完"));
        // findText throws unless the title is on a shown TextView, so this checks the pop-up is
        // actually visible.
        findText("温馨提示");

        func.ShowDialog("确认删除", "删除这条评论吗？", "删除", "再想想", "onDeleted()");
        Host.settle(100);
        assertTrue(screen(), screen().contains("删除这条评论吗？") && screen().contains("再想想"));
        // Confirming makes the page evaluate the fifth ShowDialog argument as script; the shadow
        // records the last evaluated string.
        findText("删除").performClick();
        Host.settle(100);
        assertEquals("onDeleted()", shadowOf(pageView()).getLastEvaluatedJavascript());
        assertFalse(screen(), screen().contains("删除这条评论吗？"));
    }

    @Test
    public void loadingDialogShowsAndHides() {
        func.ShowLoading();
        Host.settle(100);
        // The same Dialog object is checked again after HideLoading, so hiding must dismiss this
        // instance, not just a newer one.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        assertTrue(loading.isShowing());
        func.HideLoading();
        Host.settle(100);
        assertFalse(loading.isShowing());
    }

    @Test
    public void setTitleChangesTheTitleBar() {
        func.SetTitle("海洋馆");
        assertEquals("海洋馆", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    /** Lets the screen draw for a while, as a device does (the drawer slides on drawn frames). */
    static void frames(Activity activity, long millis) {
        // The bitmap canvas stands in for the display. The loop is bounded by wall-clock time, not
        // by a draw count, so the number of frames drawn depends on how long each draw and settle
        // take.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            activity.getWindow().getDecorView().draw(canvas);
            Host.settle(50);
        }
    }

    @Test
    public void theDrawersPageClosesItWithDrawerBack() {
        // Drawer takes a JSON object whose Url names the page loaded inside the drawer.
        func.Drawer("{\"Url\":\"detail\"}");
        frames(page, 800);
        com.brimeria.hbc.tool.drawerUtils.DrawerLayout drawer = page.findViewById(R.id.publicweb_drawer);
        assertTrue(drawer.isOpen());
        // The drawer's web view has its own WebFunction; DrawerBack through it closes the drawer
        // while the page itself stays open.
        WebView drawerPage = Host.webViews(page.findViewById(R.id.wv_public_drawer), new ArrayList<>()).get(0);
        ((WebFunction) shadowOf(drawerPage).getJavascriptInterface("Func")).DrawerBack();
        frames(page, 800);
        assertFalse(drawer.isOpen());
        assertFalse(page.isFinishing());
    }

    @Test
    public void clipboardIsReadAndCleared() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "HBC-2046"));
        // The bridge reads the primary clip's text; after clearClipboard the read gives an empty
        // string, not null.
        assertEquals("HBC-2046", func.getClipboardContent());
        func.clearClipboard();
        assertEquals("", func.getClipboardContent());
    }

    @Test
    public void qrCodeMadeFromTextReadsBack() {
        // QRCodeBase64 returns bare base64, so the data-URL prefix is added before decoding. The
        // ZXing decoder must read back the exact text encoded.
        String base64 = func.QRCodeBase64("https://park.example/ticket?no=20461");
        Bitmap image = WebUtils.stringToBitmap("data:image/png;base64," + base64);
        assertNotNull(image);
        assertEquals("https://park.example/ticket?no=20461", QRCodeDecoder.syncDecodeQRCode(image));
    }

    @Test
    public void cacheSizeMeasuresRealFilesAndClearEmptiesThem() throws Exception {
        // Clearing first makes the size start from zero whatever earlier tests left.
        func.ClearAppCache();
        assertEquals("0.00MB", func.CacheSize());
        File pictures = new File(app.getExternalFilesDir(null), "ckb/Cache");
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "a.png"))) {
            out.write(new byte[1024 * 1024]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "b.tmp"))) {
            out.write(new byte[512 * 1024]);
        }
        // 1024 KiB in ckb/Cache plus 512 KiB in the cache dir is 1.5 × 1024 × 1024 bytes, shown as
        // "1.50MB". Both directories count, and MB here means 1024 × 1024 bytes.
        assertEquals("1.50MB", func.CacheSize());
        func.ClearAppCache();
        assertEquals("0.00MB", func.CacheSize());
        assertFalse(new File(pictures, "a.png").exists());
    }

    @Test
    public void imagesAreSavedToTheAlbum() {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "海滨城");
        // Counting files already in the album lets the test pass when earlier runs left images
        // there.
        int before = album.exists() ? album.list().length : 0;
        func.SaveBase64ImageToSd("data:image/png;base64," + func.QRCodeBase64("海滨城"));
        File[] saved = album.listFiles();
        assertEquals(before + 1, saved.length);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The download runs off the main thread; waiting up to 5 s for the toast is less brittle
        // than a fixed sleep.
        func.SaveToSd("http://127.0.0.1:8090/hybrid/static/img/start_ad.png");
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) Host.settle(100);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appVersionNetworkAndDevice() {
        assertEquals("4.2.0", func.GetAppVersion());
        assertEquals("1", func.IsNet());
        assertEquals(MainApplication.DeveiceID, func.GetAliyunDeviceId());
        assertTrue(func.getStatusBarHeight() >= 0);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and marking both Wi-Fi and mobile disconnected covers either
        // way the check may read connectivity, so IsNet answers "0".
        shadowOf(manager).setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertEquals("0", func.IsNet());
    }

    @Test
    public void cachePictureDownloadsOnceThenGivesTheLocalFile() {
        String url = "http://127.0.0.1:8090/hybrid/static/img/guide1.png";
        // Deleting any earlier copy makes the first call a miss. A miss returns the address
        // unchanged and downloads in the background; once the file exists, a hit returns the local
        // path plus a "?r=" query.
        new File(app.getExternalFilesDir(null), "ckb/Cache/guide1.png").delete();
        assertEquals(url, func.CachePicture(url));
        File local = new File(app.getExternalFilesDir(null), "ckb/Cache/guide1.png");
        long end = System.currentTimeMillis() + 5000;
        while (!local.exists() && System.currentTimeMillis() < end) Host.settle(100);
        assertTrue(func.CachePicture(url).startsWith(local.getAbsolutePath() + "?r="));
    }

    @Test
    public void statusBarColourAndStyle() {
        // The colour comes as six hex digits without '#' and is applied opaque: "FF3366" becomes
        // 0xFFFF3366.
        func.SetStatusBarBgColor("FF3366");
        Host.settle(100);
        assertEquals(0xFFFF3366, page.getWindow().getStatusBarColor());
        // "lightContent" clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and "default" sets it; the asserts
        // check each way.
        func.SetStatusBarStyle("lightContent", 1);
        Host.settle(100);
        assertEquals(0, page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        func.SetStatusBarStyle("default", 1);
        Host.settle(100);
        assertTrue((page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void phoneCallOpensTheDialler() {
        func.PhoneCall("0411-88888888");
        Intent dial = nextStarted();
        // ACTION_DIAL only opens the dialler with the number filled in; no call is placed.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0411-88888888", dial.getDataString());
    }

    @Test
    public void scanQrCodeOpensTheScannerAndKeepsItsResultForThePage() {
        func.ScanQRCode();
        Intent scan = nextStarted();
        assertEquals(CustomCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's answer is built with ZXing's result extras and delivered to the page as if
        // the scanner had returned. The page stores the text under "ScanContent" for the script to
        // read.
        Intent result = new Intent().putExtra(Intents.Scan.RESULT, "HBC-T-7788")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("HBC-T-7788", func.getCookieInfo("ScanContent"));
    }

    @Test
    public void cameraAlbumAndUploadPhoto() {
        // Mounted external storage is needed for the camera path to create the file passed as
        // EXTRA_OUTPUT.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        func.CanemaPhoto("CanemaPhoto#{\"Width\":\"800\",\"Height\":\"600\",\"Quality\":\"0.7\"}");
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Width and Quality arrive as JSON strings and land in MainApplication statics as the int
        // 800 and the float 0.7.
        assertEquals(800, MainApplication.photoWidth);
        assertEquals(0.7f, MainApplication.photoQuality, 0.001);

        func.LibraryPhoto("LibraryPhoto#{\"Width\":\"400\",\"Height\":\"300\",\"Quality\":\"0.5\",\"PhotoCount\":\"1\"}");
        // The picker opens through posted work, so the looper runs before the queue is read.
        Host.settle(100);
        assertNotNull(nextStarted());
        assertEquals(400, MainApplication.photoWidth);

        func.UploadPhoto("UploadPhoto#{\"Width\":\"400\",\"Height\":\"300\",\"Quality\":\"0.5\"}");
        // UploadPhoto first asks for a source; the positive button picks the camera, as the next
        // start shows.
        android.app.AlertDialog choose = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        choose.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
    }

    @Test
    public void shareToWechatWithoutWechatSendsNothing() {
        String qr = func.QRCodeBase64("share");
        func.Base64ImageShareWechatSession(qr);
        func.Base64ImageShareWechatTimeline(qr);
        func.ShareAppMessageImage("http://127.0.0.1:8090/hybrid/static/img/start_ad.png");
        // With no messaging client installed, all three shares end without starting anything, even
        // after a second for the remote image.
        Host.settle(1000);
        assertNull(nextStarted());
    }

    @Test
    public void alipayAndWechatPayEndUnpaid() {
        func.Alipay("partner=\"2088\"&out_trade_no=\"HBC1\"&total_fee=\"0.01\"&sign=\"x\"");
        Host.settle(3000);
        Intent next = nextStarted();
        // Some start is allowed here, but not one opening page "29".
        assertTrue(next == null || !"29".equals(next.getStringExtra("Url")));
        func.WechatPay("{\"partnerId\":\"1\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}");
        Host.settle(200);
        assertNull(nextStarted());
    }

    @Test
    public void ocrOfIdAndBankCardEndsCancelled() {
        // With no recognizer result available, both calls end in the cancel toast.
        func.OCRIdCard("1");
        Host.settle(100);
        assertEquals("扫描取消", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        func.OCRBankCard();
        Host.settle(100);
        assertEquals("扫描取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miniAppsOpenAreListedAndDeleted() {
        // MiniAppLocalList is static and outlives a test, so it is emptied first.
        MainApplication.MiniAppLocalList.clear();
        func.JumpMiniApp("\"demo2\"");
        Intent open = nextStarted();
        assertEquals(MiniAppMainActivity.class.getName(), open.getComponent().getClassName());
        // The quoted argument is stored without its JSON quotes.
        assertEquals("demo2", MainApplication.MiniAppId);
        func.JumpMiniApp("demo3");
        func.JumpMiniApp("demo2");
        // Opening demo2 a second time adds no duplicate entry.
        assertEquals("demo2,demo3", func.MiniAppLocalList());

        File folder = new File(app.getExternalFilesDir(null), "MiniApp/demo2");
        folder.mkdirs();
        // With demo2 the current mini app, its folder under MiniApp is removed and the list comes
        // back empty.
        func.MiniAppDelete();
        assertFalse(folder.exists());
        assertEquals("", func.MiniAppLocalList());
    }

    @Test
    public void videoMapServiceAndOtherApps() {
        func.GoToVideo("detail", "http://127.0.0.1:8090/hybrid/v.mp4");
        Intent video = nextStarted();
        assertEquals(PublicVideoWeb.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8090/hybrid/v.mp4", video.getStringExtra("VdieoUrl"));
        func.GoToMap("detail");
        assertEquals(PublicMapWeb.class.getName(), nextStarted().getComponent().getClassName());
        func.OnlineService();
        assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The index and a JSON array of addresses; the viewer starts through posted work.
        func.PhotoBrowser("1", "[\"http://127.0.0.1:8090/hybrid/static/img/guide1.png\",\"http://127.0.0.1:8090/hybrid/static/img/guide2.png\"]");
        Host.settle(100);
        assertNotNull(nextStarted());
        func.OpenOtherApp("com.example.none");
        // A package that is not installed gives a toast instead of a start.
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
        func.gotoWeChatMini("gh_123", "pages/index");
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void goBackZeroClosesEveryPageAboveTheFirst() throws Exception {
        PublicWeb second = (PublicWeb) host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "detail"));
        PublicWeb third = (PublicWeb) host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "detail"));
        ((WebFunction) host.bridge()).GoBack("GoBack#0");
        assertTrue(third.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(page.isFinishing());
    }

    @Test
    public void showDialogsCancelClosesItWithoutTheAction() {
        func.ShowDialog("提示", "退出登录吗？", "退出", "取消", "logout()");
        Host.settle(100);
        findText("取消").performClick();
        Host.settle(100);
        assertFalse(screen(), screen().contains("退出登录吗？"));
        // The last evaluated script may be null, and this negated equals still holds in that case.
        assertTrue(!"logout()".equals(shadowOf(pageView()).getLastEvaluatedJavascript()));
    }

    @Test
    public void badArgumentsAndFailedDownloadsEndQuietlyOrSaySo() {
        // The web-view count is taken before the calls. A pop-up with only a width, and a payment
        // with text that is not JSON, must add no web view, start nothing and not throw.
        int views = Host.webViews(page.getWindow().getDecorView(), new ArrayList<>()).size();
        func.PopupShow("{\"Width\":\"0.5\"}");
        func.WechatPay("not json");
        Host.settle(100);
        assertEquals(views, Host.webViews(page.getWindow().getDecorView(), new ArrayList<>()).size());
        assertNull(nextStarted());

        // A missing image on the server ends in the failure toast rather than silence.
        func.SaveToSd("http://127.0.0.1:8090/hybrid/static/img/none.png");
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) Host.settle(100);
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ocrWithoutCameraPermissionPointsToTheSettings() {
        // With CAMERA denied, recognition points to the settings with a toast instead of starting.
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        func.OCRIdCard("2");
        Host.settle(100);
        assertEquals("请前往设置打开相机权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachePictureOfflineGivesTheAddressBack() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same offline setup as appVersionNetworkAndDevice.
        shadowOf(manager).setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        String url = "http://127.0.0.1:8090/hybrid/static/img/tab_play.png";
        File local = new File(app.getExternalFilesDir(null), "ckb/Cache/tab_play.png");
        local.delete();
        assertEquals(url, func.CachePicture(url));
        // Offline, the address comes back unchanged and no download starts, so the file is still
        // absent after half a second.
        Host.settle(500);
        assertFalse(local.exists());
    }
}
