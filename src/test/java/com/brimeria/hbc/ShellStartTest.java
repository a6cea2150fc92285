/*
 * Starts the hybrid shell as a user does, from WaitActivity to MainActivity, and checks the
 * unpacked web files, the tab bar, the switch between the two content areas, the forced-update
 * dialog and the double back press to exit. Every test needs the local park server started in
 * setUp. The forced-update test sets HybridApi.appStatus to "1" so the server's answer triggers
 * the dialog, and tearDown clears it.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brimeria.hbc.actitivy.WaitActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import parkserver.HybridApi;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hybrid shell's start: WaitActivity → MainActivity, tabs, update dialog, exit. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The value is static, so without clearing it the forced update would also appear in the
        // tests that follow.
        HybridApi.appStatus = null;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * On a first start WaitActivity hands over to MainActivity at once; the helper checks that,
     * then launches the started intent so MainActivity gets the same extras.
     */
    private Activity startToMain() throws Exception {
        host.launch(new Intent(app, WaitActivity.class));
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return host.launch(next);
    }

    private String screen(Activity activity) {
        // Collects every text under the window's root view joined with " | ", so one string can be
        // checked for what is on screen.
        return String.join(" | ", Host.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    @Test
    public void firstStartUnpacksWebFilesAndShowsTabsWithTheServersFirstPage() throws Exception {
        Activity main = startToMain();
        assertTrue(new File(app.getExternalFilesDir(null), "Web/home.html").exists());
        // Two seconds lets the tab pages load from the server before their text is read.
        Host.settle(2000);
        String shown = screen(main);
        assertTrue(shown, shown.contains("首页") && shown.contains("游玩") && shown.contains("我的"));
        // the bundled page is replaced by the newer template the park server serves
        assertTrue(shown, shown.contains("今日开放"));
    }

    @Test
    public void laterStartCountsDownAndSkipOpensTheTabs() throws Exception {
        // The first launch is the first start and its MainActivity intent is drained, so the
        // second launch counts as a later start with the countdown.
        host.launch(new Intent(app, WaitActivity.class));
        nextStarted();
        Activity wait = host.launch(new Intent(app, WaitActivity.class));
        assertEquals("跳过", ((TextView) wait.findViewById(R.id.wait_text2)).getText().toString());
        assertTrue(nextStarted() == null);
        Host.settle(1500);
        // After 1500 ms the skip view is visible, yet nothing has started until it is tapped.
        assertEquals(View.VISIBLE, wait.findViewById(R.id.wait).getVisibility());
        wait.findViewById(R.id.wait).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(wait.isFinishing());
    }

    @Test
    public void tappingATabShowsItsPage() throws Exception {
        Activity main = startToMain();
        LinearLayout tabs = main.findViewById(R.id.bottom_nl);
        tabs.getChildAt(1).performClick();
        Host.settle(500);
        // Tab 1 shows the second content area and hides the first, rather than swapping the page
        // inside one area.
        assertEquals(View.GONE, main.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.content2).getVisibility());
        String shown = screen(main);
        assertTrue(shown, shown.contains("游玩"));
    }

    @Test
    public void forcedUpdateDialogWhenTheServerSaysSo() throws Exception {
        HybridApi.appStatus = "1";
        Activity main = startToMain();
        Host.settle(2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The positive button starts an ACTION_VIEW intent and finishes MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(200);
        Intent update = nextStarted();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceExits() throws Exception {
        Activity main = startToMain();
        // The first back press only shows the exit toast; the second one finishes the activity.
        host.step("back");
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        host.step("back");
        assertTrue(main.isFinishing());
    }
}
