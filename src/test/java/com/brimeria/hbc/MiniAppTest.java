/*
 * Opens mini-apps the way a page does: a PublicWeb page's script calls JumpMiniApp, the
 * MiniAppMainActivity intent it starts is launched, and that screen fetches, unpacks and shows the
 * mini-app from the app's external files folder. Tests then call the page's Func bridge
 * (MiniAppFunction) directly as a page script would. They check WebView URLs, the tab bar, the
 * level, tab and open-count statics on MainApplication, started intents and the JavaScript handed
 * back to the page. Those statics and the picker's click guard outlive a test, so setUp resets
 * them before each run.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.miniApp.MiniAppFunction;
import com.brimeria.hbc.miniApp.MiniAppMainActivity;
import com.brimeria.hbc.tool.CustomCaptureActivity;
import com.brimeria.hbc.web.PublicWeb;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mini-apps, opened from a page (Func.JumpMiniApp): token, version check, zip download and unpack
 * from the mini-app server stand-in, tabs from MiniAppInfo.json, a page per tab, page jump, go back
 * and close, scan, album, shake, open count.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniAppTest {

    /**
     * A mini-app the server can deliver; "no-such-app" is used where an unknown id is wanted.
     */
    private static final String ID = "miniapp-demo2";

    /**
     * One Host per test launches screens, runs page scripts and sends steps such as back.
     */
    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // miniAppLevel counts open mini-app screens, and open count and tab index are kept in
        // statics; zeroing them lets tests expect 1 on the first open and level 2 on the first
        // sub-page.
        MainApplication.miniAppLevel = 0;
        MainApplication.miniAppOpenCount = 0;
        MainApplication.tabIndex = 0;
        // The list of mini-app URLs and the cached mini-app WebViews are static too, so pages from
        // an earlier test are dropped.
        MainApplication.MiniUrl.clear();
        MainApplication.getMiniAppWeb().clear();
        forgetLastPick();
    }

    @After
    public void tearDown() throws Exception {
        forgetLastPick();
    }

    /**
     * PictureSelector ignores a call that comes within 600 ms of its last one, by the clock that
     * each test starts again: forget the last one, so no test's pick blocks another's.
     */
    static void forgetLastPick() throws Exception {
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Half of Long.MIN_VALUE keeps a difference of now minus last inside long range: for now =
        // 1000 it is about 4.6e18, below Long.MAX_VALUE, whereas subtracting Long.MIN_VALUE itself
        // would overflow to a negative number.
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    private String screen(Activity activity) {
        // Joins every text on screen so a contains check can find a page's content and the failure
        // message shows all of it.
        return String.join(" | ", Host.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    /** A page's script opens the mini-app; the mini-app screen starts as the system would. */
    private MiniAppMainActivity openFromPage(String id) throws Exception {
        host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "home"));
        // The page's script asks to open the mini-app, which must start MiniAppMainActivity;
        // launching that intent runs the download and unpack.
        host.js("JumpMiniApp(\"" + id + "\")");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MiniAppMainActivity.class.getName(), next.getComponent().getClassName());
        return (MiniAppMainActivity) host.launch(next);
    }

    /** The system WebView of the page shown in a container of the mini-app screen. */
    private static WebView page(Activity activity, int container) {
        // Searches only inside the given container, because each tab keeps its page in a container
        // of its own.
        return Host.webViews(activity.findViewById(container), new ArrayList<>()).get(0);
    }

    private static MiniAppFunction func(Activity activity, int container) {
        // The bridge object is the one registered on the page under the name "Func".
        return (MiniAppFunction) shadowOf(page(activity, container)).getJavascriptInterface("Func");
    }

    @Test
    public void pageOpensMiniAppThatDownloadsUnpacksAndShowsATabPerPage() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        File folder = new File(app.getExternalFilesDir(null), "MiniApp/" + ID);
        // The unpacked folder must hold MiniAppInfo.json, and the downloaded zip must be gone
        // after unpacking.
        assertTrue(new File(folder, "MiniAppInfo.json").exists());
        assertFalse(new File(app.getExternalFilesDir(null), "MiniApp/" + ID + ".zip").exists());

        LinearLayout tabs = mini.findViewById(R.id.bottom_nl);
        // One tab per page listed in MiniAppInfo.json; this app lists two.
        assertEquals(2, tabs.getChildCount());
        TextView first = tabs.getChildAt(0).findViewById(R.id.tabText);
        assertEquals("首页", first.getText().toString());
        // The first tab starts selected, shown in this colour.
        assertEquals(Color.parseColor("#FF7043"), first.getCurrentTextColor());
        String shown = screen(mini);
        assertTrue(shown, shown.contains("小程序首页"));
        // Each tab's page is loaded up front in its own container, from the unpacked files by file
        // URL.
        assertEquals("file://" + folder.getPath() + "/index.html", shadowOf(page(mini, R.id.content)).getLastLoadedUrl());
        assertEquals("file://" + folder.getPath() + "/mine.html", shadowOf(page(mini, R.id.content2)).getLastLoadedUrl());
        // The open count comes back as a string; the first open of this test gives "1".
        assertEquals("1", func(mini, R.id.content).MiniAppOpenTimes());

        tabs.getChildAt(1).performClick();
        Host.settle(300);
        // Tapping the second tab hides the first container and shows the second, and stores the
        // index in MainApplication.
        assertEquals(View.GONE, mini.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, mini.findViewById(R.id.content2).getVisibility());
        assertEquals(1, MainApplication.tabIndex);
        assertTrue(screen(mini).contains("小程序我的"));
    }

    @Test
    public void laterOpenUsesTheUnpackedCopyWhileItsVersionIsCurrent() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        func(mini, R.id.content).MiniAppClose();
        assertTrue(mini.isFinishing());
        // Closing only marks the screen finishing; the destroy callback is what brings the level
        // back to 0.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(mini);
        assertEquals(0, MainApplication.miniAppLevel);
        // the local copy is changed: a new download would overwrite it
        File info = new File(app.getExternalFilesDir(null), "MiniApp/" + ID + "/MiniAppInfo.json");
        String json = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
        // The local copy is edited; if the reopen downloaded again the edit would be overwritten,
        // so seeing it proves the copy was reused.
        Files.write(info.toPath(), json.replace("\"TextInfo\": \"我的\"", "\"TextInfo\": \"本机我的\"").getBytes(StandardCharsets.UTF_8));

        MiniAppMainActivity again = openFromPage(ID);
        LinearLayout tabs = again.findViewById(R.id.bottom_nl);
        assertEquals("本机我的", ((TextView) tabs.getChildAt(1).findViewById(R.id.tabText)).getText().toString());
        // The count carries over between opens, so the second open reads "2".
        assertEquals("2", func(again, R.id.content).MiniAppOpenTimes());
    }

    @Test
    public void aBarThatColoursAsThePageScrollsNeedsNoColourToOpen() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        func(mini, R.id.content).MiniAppClose();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(mini);
        File info = new File(app.getExternalFilesDir(null), "MiniApp/" + ID + "/MiniAppInfo.json");
        String json = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
        // Bar style 2 with an empty colour string must still open the mini-app and show its first
        // page.
        Files.write(info.toPath(), json.replace("\"navBarStype\": \"1\"", "\"navBarStype\": \"2\"")
                .replace("\"navBackColor\": \"FFFFFF,FFFFFF\"", "\"navBackColor\": \"\"").getBytes(StandardCharsets.UTF_8));

        MiniAppMainActivity again = openFromPage(ID);
        assertTrue(screen(again), screen(again).contains("小程序首页"));
    }

    @Test
    public void unknownMiniAppShowsNoTabs() throws Exception {
        MiniAppMainActivity mini = openFromPage("no-such-app");
        assertEquals(0, ((LinearLayout) mini.findViewById(R.id.bottom_nl)).getChildCount());
        // An id the server does not know leaves no folder behind and builds no tabs.
        assertFalse(new File(app.getExternalFilesDir(null), "MiniApp/no-such-app").exists());
    }

    @Test
    public void pageJumpOpensASubPageThatGoBackAndCloseEnd() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        // The page name is passed with quotes here and without them in the next test; both forms
        // open the same page.
        func(mini, R.id.content).MiniAppPageJump("\"mine\"");
        Intent next = shadowOf(app).getNextStartedActivity();
        MiniAppMainActivity sub = (MiniAppMainActivity) host.launch(next);
        // The sub-page is the second mini-app screen open, and it hides the tab bar.
        assertEquals(2, MainApplication.miniAppLevel);
        assertEquals(View.GONE, sub.findViewById(R.id.bottom_nl).getVisibility());
        File folder = new File(app.getExternalFilesDir(null), "MiniApp/" + ID);
        assertEquals("file://" + folder.getPath() + "/mine.html", shadowOf(page(sub, R.id.content)).getLastLoadedUrl());
        assertTrue(screen(sub), screen(sub).contains("小程序我的"));
        assertEquals("2", func(sub, R.id.content).MiniAppOpenTimes());

        // Going back one level finishes only the sub-page; the mini-app underneath stays until it
        // is closed itself.
        func(sub, R.id.content).MiniAppGoBack("1");
        assertTrue(sub.isFinishing());
        assertFalse(mini.isFinishing());
        func(mini, R.id.content).MiniAppClose();
        assertTrue(mini.isFinishing());
    }

    @Test
    public void backOnASubPageClosesOnlyIt() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        func(mini, R.id.content).MiniAppPageJump("mine");
        MiniAppMainActivity sub = (MiniAppMainActivity) host.launch(shadowOf(app).getNextStartedActivity());
        // The system back key on a sub-page behaves like the bridge's go-back.
        host.step("back");
        assertTrue(sub.isFinishing());
        assertFalse(mini.isFinishing());
    }

    @Test
    public void scanResultIsHandedToThePageAndACancelSaysSo() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        func(mini, R.id.content).MiniAppScanQR();
        ShadowActivity.IntentForResult scan = shadowOf(mini).getNextStartedActivityForResult();
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Activity capture = host.launch(scan.intent);
        capture.findViewById(R.id.manual_input).performClick();
        ((EditText) VideoMapScanTest.popupView(R.id.et_input)).setText("seat \"A-12\"");
        VideoMapScanTest.popupView(R.id.positive).performClick();
        assertTrue(capture.isFinishing());
        // Robolectric does not deliver results on its own, so the capture screen's result is
        // handed to the mini-app screen here.
        shadowOf(mini).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // Quotes in the scanned text are escaped before it goes into the script: seat "A-12"
        // arrives as GetScanQR("seat \"A-12\"").
        assertEquals("GetScanQR(\"seat \\\"A-12\\\"\")", shadowOf(page(mini, R.id.content)).getLastEvaluatedJavascript());

        func(mini, R.id.content).MiniAppScanQR();
        scan = shadowOf(mini).getNextStartedActivityForResult();
        // A cancelled scan passes no data, and the screen shows a toast instead of calling the
        // page.
        shadowOf(mini).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消扫描", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureFromTheAlbumIsHandedToThePage() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        func(mini, R.id.content).MiniAppAlbum();
        assertTrue(shadowOf(app).getNextStartedActivity() != null);
        // the gallery picker hands back the picture the user chose
        File picture = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 8 by 8 PNG is written so the screen has an actual file to read and encode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(LocalMedia.generateLocalMedia(app, picture.getAbsolutePath()));
        // Calls the picker's result listener directly, as the gallery would after a pick.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(picked);
        String js = shadowOf(page(mini, R.id.content)).getLastEvaluatedJavascript();
        // The picture reaches the page as a base64 PNG data URL; more than 60 characters means
        // image data follows the prefix.
        assertTrue(js, js.startsWith("GetImgPath('data:image/png;base64,") && js.length() > 60);
    }

    @Test
    public void shakingThePhoneVibratesAndAGentleMoveDoesNot() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no accelerometer by default, so one is added before the
        // screen registers for shake events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MiniAppMainActivity mini = openFromPage(ID);
        // "1" turns shake detection on for the page.
        func(mini, R.id.content).MiniAppShake("1");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // x of 1 and y of 2 with z near gravity is a gentle move and must not vibrate.
        shadowOf(sensors).sendSensorEventToListeners(event(1f, 2f, 10f));
        assertFalse(shadowOf(vibrator).isVibrating());
        // x of 18 is a shake, which vibrates the phone for 500 ms.
        shadowOf(sensors).sendSensorEventToListeners(event(18f, 3f, 9.8f));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void moreButtonOpensTheShareSheet() throws Exception {
        MiniAppMainActivity mini = openFromPage(ID);
        mini.findViewById(R.id.bt_more_miniapp).performClick();
        Host.settle(300);
        View item = null;
        // The share sheet is a window of its own, so every window root is searched; only a shown
        // root counts, and the last match wins.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, "分享到微信", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty() && root.isShown()) item = found.get(0);
        }
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        Host.settle(300);
        // Picking the share item shows that item's text as a toast.
        assertEquals("分享到微信", ShadowToast.getTextOfLatestToast());
    }

    private static SensorEvent event(float x, float y, float z) {
        // Each event gets its own accelerometer; the values are x, y and z in that order.
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, z}).build();
    }
}
