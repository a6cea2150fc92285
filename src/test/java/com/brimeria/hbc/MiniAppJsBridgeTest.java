/*
 * Drives the mini-app JS bridge from Java the way the mini-app's script would. Before each test,
 * setUp resets shared statics, opens a park page, has that page's bridge jump to miniapp-demo2,
 * and launches the mini-app screen the jump started. The helpers reach the bridge through the
 * first page's WebView, where it is registered as Func, so every call goes to the same object the
 * page's script would see.
 */
package com.brimeria.hbc;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.miniApp.MiniActivityCollector;
import com.brimeria.hbc.miniApp.MiniAppFunction;
import com.brimeria.hbc.miniApp.MiniAppMainActivity;
import com.brimeria.hbc.web.PublicWeb;
import com.brimeria.hbc.web.WebFunction;

import com.luck.picture.lib.utils.DoubleUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridge of the mini-app pages (MiniAppFunction), called as the mini-app's script would. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppJsBridgeTest {

    private final Host host = new Host();
    private Application app;
    private WebFunction parkPage;
    private MiniAppMainActivity mini;

    @Before
    public void setUp() throws Exception {
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // The level, tab index, URL list and web list are statics shared across tests; they are
        // reset so no screen count or tab from an earlier test leaks in.
        MainApplication.miniAppLevel = 0;
        MainApplication.tabIndex = 0;
        MainApplication.MiniUrl.clear();
        MainApplication.getMiniAppWeb().clear();
        // the open mini-app pages of earlier tests (Robolectric keeps statics, never destroys them)
        Field open = MiniActivityCollector.class.getDeclaredField("activities");
        open.setAccessible(true);
        ((List<?>) open.get(null)).clear();
        // PictureSelector ignores a call within 600 ms of the last (its clock restarts with each test)
        Field lastClick = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // Sixty seconds before the test clock starts is far more than 600 ms, so the first pick in
        // this test is never taken as a repeat.
        lastClick.setLong(null, -60_000L);
        host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "detail"));
        // This is the park page's bridge; its cookie store is compared with the mini-app's below.
        parkPage = (WebFunction) host.bridge();
        parkPage.JumpMiniApp("miniapp-demo2");
        // JumpMiniApp only records a start intent, so the intent is launched here to create the
        // mini-app screen.
        mini = (MiniAppMainActivity) host.launch(shadowOf(app).getNextStartedActivity());
        Host.settle(1500);
    }

    private static WebView page(MiniAppMainActivity activity) {
        // Only the first system WebView in the content container is used, which is the page of the
        // first tab.
        return Host.webViews(activity.findViewById(R.id.content), new ArrayList<>()).get(0);
    }

    private static MiniAppFunction func(MiniAppMainActivity activity) {
        return (MiniAppFunction) shadowOf(page(activity)).getJavascriptInterface("Func");
    }

    @Test
    public void miniAppKeepsItsOwnCookiesAndReadsTheParkUser() {
        // The key is unique per run, so an empty answer can only mean the park store never
        // received it.
        String key = "score" + System.nanoTime();
        func(mini).MiniAppPutCookieInfo(key, "42");
        assertEquals("42", func(mini).MiniAppGetCookieInfo(key));
        // The park page does not see the mini-app's write, so the two stores are separate.
        assertEquals("", parkPage.getCookieInfo(key));

        parkPage.putCookieInfo(key, "会员");
        // MiniAppGetUserInfo reads the park page's store, and the park write leaves the mini-app's
        // own value for the same key at 42.
        assertEquals("会员", func(mini).MiniAppGetUserInfo(key));
        assertEquals("42", func(mini).MiniAppGetCookieInfo(key));
    }

    @Test
    public void statusBarAndContentHeightOfTheShownPage() throws Exception {
        // The expected value comes from the system status_bar_height dimension.
        int statusBar = Resources.getSystem().getDimensionPixelSize(
                Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(String.valueOf(statusBar), func(mini).MiniAppStatusBarHeight());
        assertEquals(String.valueOf(page(mini).getContentHeight()), func(mini).MiniAppContentHeight());

        // a sub-page answers with its own page's height
        func(mini).MiniAppPageJump("mine");
        // The jump starts a new mini-app screen, whose own Func must report its own page's height,
        // not the first page's.
        MiniAppMainActivity sub = (MiniAppMainActivity) host.launch(shadowOf(app).getNextStartedActivity());
        assertEquals(String.valueOf(page(sub).getContentHeight()), func(sub).MiniAppContentHeight());
    }

    @Test
    public void cameraOpensAndGoBackZeroReturnsToTheFirstPage() throws Exception {
        // the phone's camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // This registers an activity that resolves the image-capture action, so the camera intent
        // has a handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        func(mini).MiniAppCamera();
        Host.settle(300);
        Intent shot = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());

        // This builds a stack of three screens: the first, then mine, then index.
        func(mini).MiniAppPageJump("mine");
        MiniAppMainActivity second = (MiniAppMainActivity) host.launch(shadowOf(app).getNextStartedActivity());
        func(second).MiniAppPageJump("index");
        MiniAppMainActivity third = (MiniAppMainActivity) host.launch(shadowOf(app).getNextStartedActivity());
        // GoBack with 0 finishes every screen above the first (here third and second) and leaves
        // the first open.
        func(third).MiniAppGoBack("0");
        assertTrue(third.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(mini.isFinishing());
    }
}
