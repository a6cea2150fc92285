/*
 * Drives the deep-link entry and the guide pages through Robolectric, with the local park server
 * started before each test. A link reaches SchemeActivity. On the first run it goes straight to
 * MainActivity; once a run has happened it shows the start ad and its countdown first.
 * MainActivity then takes the saved link parameters from MainApplication's scheme map and opens
 * the linked page once. The guide tests steer Start with preset preference values (the installed
 * flag, the Retry flag and the stored SystemSet) and read where it goes from the next started
 * intent.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brimeria.hbc.actitivy.SchemeActivity;
import com.brimeria.hbc.actitivy.WaitActivity;
import com.brimeria.hbc.main.MainApplication;
import com.brimeria.hbc.main.Start;
import com.brimeria.hbc.tool.Function;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.web.PublicWeb;
import com.brimeria.hbc.web.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deep link (SchemeActivity → tabs → the linked page, its start ad) and the guide pages (main.Start). */
@RunWith(RobolectricTestRunner.class)
public class SchemeAndGuideTest {

    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before anything is launched, so every screen a test opens can reach it.
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // These are static, so without resetting them a link, guide photos or a level would carry
        // over from one test into the next.
        MainApplication.getscheme().clear();
        MainApplication.afterStartPhotos = new JSONArray();
        MainApplication.level = 0;
    }

    /**
     * Pops the oldest started intent not yet read and returns null when none is left; tests also
     * call it only to drain the first run's start.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Activity link(String uri) throws Exception {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, SchemeActivity.class));
    }

    /**
     * Reads from the user_data preferences, where the link's query parameters end up.
     */
    private String userData(String key) {
        return (String) Utils.getCookieInfo(app, "user_data", key, Utils.Type.String);
    }

    @Test
    public void linkOpensTheTabsThenItsPageAndKeepsItsParameters() throws Exception {
        // Nothing has run before, so the link goes straight on: from and seat are stored, id is
        // stored empty, and id travels in the scheme map instead, becoming PublicWeb's Url extra
        // with Jump 1.
        Activity scheme = link("hbc://open?id=detail&from=poster&seat=A12");
        assertTrue(scheme.isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("poster", userData("from"));
        assertEquals("A12", userData("seat"));
        assertEquals("", userData("id"));

        host.launch(main);
        Intent page = nextStarted();
        assertEquals(PublicWeb.class.getName(), page.getComponent().getClassName());
        assertEquals("detail", page.getStringExtra("Url"));
        assertEquals(1, page.getIntExtra("Jump", 0));
        // the link is used once
        assertTrue(MainApplication.getscheme().isEmpty());
        Activity detail = host.launch(page);
        assertEquals("详情", ((TextView) detail.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void laterLinkShowsTheStartAdWhoseClickOpensItsPage() throws Exception {
        // The first link only marks that a run has happened; the second one is the later link that
        // gets the ad screen.
        link("hbc://open?id=detail");
        nextStarted();
        Host.grantPermissions();
        // Built through a controller rather than host.launch so the test can later pause, stop and
        // restart it, as when the user comes back from the ad page.
        ActivityController<SchemeActivity> controller = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hbc://open?id=detail&from=ad"))).setup();
        // Gives the ad image time to load before it is checked; nothing is started yet because the
        // ad screen is still waiting.
        Host.settle(1500);
        Activity scheme = controller.get();
        ImageView ad = scheme.findViewById(R.id.waitImg);
        assertNotNull(ad.getDrawable());
        assertEquals("跳过", ((TextView) scheme.findViewById(R.id.wait_text2)).getText().toString());
        assertNull(nextStarted());
        ad.performClick();
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8090/hybrid/ad.html", web.getStringExtra("Url"));
        // back from the ad page, the tabs open with the linked page
        controller.pause().stop().restart();
        // Restarting is what sends it on to MainActivity, and the scheme map still holds id detail
        // for MainActivity to use.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("detail", MainApplication.getscheme().get("id"));
    }

    @Test
    public void laterLinkCountsDownThenOpensTheTabs() throws Exception {
        link("hbc://open?id=ticket");
        nextStarted();
        // This is the second link of the test, so the wait screen appears instead of the tabs.
        Activity scheme = link("hbc://open?id=ticket");
        Host.settle(1500);
        assertEquals(View.VISIBLE, scheme.findViewById(R.id.wait).getVisibility());
        assertNull(nextStarted());
        // Together with the earlier 1500 ms this lets 5000 ms pass with no tap, after which it
        // starts MainActivity and finishes on its own.
        Host.settle(3500);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(scheme.isFinishing());
    }

    @Test
    public void adWithoutLinkStaysOnClick() throws Exception {
        link("hbc://open?id=detail");
        nextStarted();
        // Reads the SystemSet stored during the first link, blanks StartAdUrl and writes it back,
        // so the next link's ad has no page to open.
        JSONObject set = new JSONObject((String) Utils.getCookieInfo(app, "海滨城", "SystemSet", Utils.Type.String));
        set.put("StartAdUrl", "");
        Utils.putCookieInfo(app, "海滨城", "SystemSet", set.toString());
        Activity scheme = link("hbc://open?id=detail");
        scheme.findViewById(R.id.waitImg).performClick();
        assertNull(nextStarted());
        // The skip view still leads to the tabs when the ad has no page.
        scheme.findViewById(R.id.wait).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void guidePagesOnAFirstRunAndTheLastOneOpensTheTabs() throws Exception {
        Activity start = host.launch(new Intent(app, Start.class));
        // it unpacked the web files its photos are read from, recorded as WaitActivity records it
        assertEquals(MainApplication.IsCopyCheck, Utils.getCookieInfo(app, "海滨城", MainApplication.copyKey, Utils.Type.String));
        // Two guide photos are read from the unpacked files, and each has one indicator dot.
        ViewPager pager = start.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable());
        assertEquals(2, ((LinearLayout) start.findViewById(R.id.indexLayout)).getChildCount());
        // The unpacking dialog has been closed and the installed flag is set, so a later start
        // takes the wait-screen path checked in the tests below.
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertTrue((Boolean) Utils.getCookieInfo(app, "海滨城", "isInStalled", Utils.Type.Boolean));
        assertNull(nextStarted());
        // the first photo does nothing, the last one opens the tabs
        pager.getChildAt(0).findViewById(R.id.image).performClick();
        assertNull(nextStarted());
        ((LinearLayout) start.findViewById(R.id.indexLayout)).getChildAt(1).performClick();
        // The page change is animated, so the test waits 300 ms before checking that dot 1 moved
        // the pager to the last page.
        Host.settle(300);
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(1).findViewById(R.id.image).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
        // Opening the tabs has loaded three bottom tabs into MainApplication.bottomData.
        assertEquals(3, MainApplication.bottomData.length());
    }

    @Test
    public void guideOnALaterRunGoesToTheAdScreen() throws Exception {
        // With the installed flag already true, Start skips the guide photos and goes to
        // WaitActivity while the stored settings carry a start-ad photo.
        Utils.putCookieInfo(app, "海滨城", "isInStalled", true);
        Activity start = host.launch(new Intent(app, Start.class));
        assertEquals(WaitActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void guideOnALaterRunWithoutAdGoesToTheTabs() throws Exception {
        Utils.putCookieInfo(app, "海滨城", "isInStalled", true);
        // SystemSet is taken from the data field of the bundled text, changed, and stored where
        // Start reads it, so the override is in place before Start runs.
        JSONObject set = new JSONObject(new JSONObject(Function.GetTxtContent(app, "SystemSet")).getString("data"));
        set.put("StartAdPhoto", "");
        Utils.putCookieInfo(app, "海滨城", "SystemSet", set.toString());
        host.launch(new Intent(app, Start.class));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void guideWithTheRetryFlagGoesStraightToTheTabsOnce() throws Exception {
        // Retry 1 wins over the installed flag: Start goes to MainActivity and writes Retry back
        // as 0, so the shortcut happens once.
        Utils.putCookieInfo(app, "user_data", "Retry", "1");
        Utils.putCookieInfo(app, "海滨城", "isInStalled", true);
        host.launch(new Intent(app, Start.class));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("0", userData("Retry"));
    }

    @Test
    public void guideWithoutPhotosOpensTheTabsOnAFirstRun() throws Exception {
        // An empty AfterStartPhotos array leaves no guide page to show, so even a first run goes
        // straight to the tabs.
        JSONObject set = new JSONObject(new JSONObject(Function.GetTxtContent(app, "SystemSet")).getString("data"));
        set.put("AfterStartPhotos", new JSONArray());
        Utils.putCookieInfo(app, "海滨城", "SystemSet", set.toString());
        host.launch(new Intent(app, Start.class));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
