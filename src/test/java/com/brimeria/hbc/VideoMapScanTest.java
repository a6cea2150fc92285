package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.brimeria.hbc.tool.CustomCaptureActivity;
import com.brimeria.hbc.tool.Utils;
import com.brimeria.hbc.tool.WebUtils;
import com.brimeria.hbc.web.PublicMapWeb;
import com.brimeria.hbc.web.PublicVideoWeb;
import com.brimeria.hbc.web.PublicWeb;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hjq.bar.TitleBar;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import host.Host;
import parkserver.ParkServer;
import xyz.doikki.videoplayer.player.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video above a page (PublicVideoWeb), map above a page (PublicMapWeb), both opened by a page's
 * script; the scanner screen (CustomCaptureActivity) asked for by a page: the device here has no
 * camera, so the screen stays up (zxing shows its camera notice) and the user types a code, picks
 * a picture or uses the torch button.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMapScanTest {

    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        // the device's media player can open any stream (Robolectric's player needs to be told)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        forgetLastPick();
    }

    @After
    public void tearDown() throws Exception {
        forgetLastPick();
    }

    private static void forgetLastPick() throws Exception {
        MiniAppTest.forgetLastPick();
    }

    private String screen(Activity activity) {
        return String.join(" | ", Host.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    /** The title of a title bar (its first child). */
    private static TextView title(Activity activity, int bar) {
        return (TextView) ((TitleBar) activity.findViewById(bar)).getChildAt(0);
    }

    /** Opens a page, then what its script asks for through Func; returns the screen started. */
    private Activity fromPage(String js, Class<?> expected) throws Exception {
        host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "home"));
        host.js(js);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return host.launch(next);
    }

    @Test
    public void pageOpensVideoPlayingAboveItsPage() throws Exception {
        Activity video = fromPage("GoToVideo(home,http://127.0.0.1:8090/video/park.mp4)", PublicVideoWeb.class);
        VideoView player = video.findViewById(R.id.vv_api_video);
        assertEquals(VideoView.STATE_PLAYING, player.getCurrentPlayState());
        String shown = screen(video);
        assertTrue(shown, shown.contains("首页") && shown.contains("[page file://"));
        assertEquals("首页", title(video, R.id.video_title_bar).getText().toString());
        host.step("back");
        assertTrue(video.isFinishing());
    }

    @Test
    public void pageOpensMapAboveItsPage() throws Exception {
        Activity map = fromPage("GoToMap(play)", PublicMapWeb.class);
        assertEquals(View.VISIBLE, map.findViewById(R.id.mv_map).getVisibility());
        String shown = screen(map);
        assertTrue(shown, shown.contains("[page file://") && shown.contains("海洋馆"));
        assertEquals("游玩", title(map, R.id.map_title_bar).getText().toString());
        ((TitleBar) map.findViewById(R.id.map_title_bar)).getChildAt(1).performClick();
        assertTrue(map.isFinishing());
    }

    /** A view of a pop-up window (the pop-up has its own window). */
    static View popupView(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        throw new AssertionError("no shown view " + id);
    }

    private Intent scan;

    /** A scan asked for by a page: the scanner screen started for a result. */
    private Activity[] scanFromPage() throws Exception {
        Activity page = host.launch(new Intent(app, PublicWeb.class).putExtra("Url", "home"));
        host.js("ScanQRCode()");
        scan = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CustomCaptureActivity.class.getName(), scan.getComponent().getClassName());
        return new Activity[]{page, host.launch(scan)};
    }

    private static IntentResult resultOf(Activity capture) {
        ShadowActivity shadow = shadowOf(capture);
        assertTrue(capture.isFinishing());
        return IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void typedCodeIsReturnedToThePageThatAskedForAScan() throws Exception {
        Activity[] screens = scanFromPage();
        Activity page = screens[0], capture = screens[1];
        assertFalse(capture.isFinishing());
        capture.findViewById(R.id.manual_input).performClick();
        ((EditText) popupView(R.id.et_input)).setText("HBC-TICKET-0042");
        popupView(R.id.positive).performClick();
        assertEquals("HBC-TICKET-0042", resultOf(capture).getContents());
        shadowOf(page).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("HBC-TICKET-0042", Utils.getCookieInfo(page, "user_data", "ScanContent", Utils.Type.String));
    }

    /** The user taps the gallery icon and picks a picture; the gallery hands it back. */
    private void pickFromGallery(Activity capture, Bitmap bitmap) throws Exception {
        capture.findViewById(R.id.iv_qr_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(PictureConfig.CHOOSE_REQUEST, gallery.requestCode);
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(LocalMedia.generateLocalMedia(app, picture.getAbsolutePath()));
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
        Host.settle(1000);
    }

    @Test
    public void qrImagePickedFromTheGalleryIsDecoded() throws Exception {
        Activity capture = scanFromPage()[1];
        // a QR image made by the app's own encoder
        pickFromGallery(capture, WebUtils.stringToBitmap(Utils.QRCodeBase64("https://park.example/ticket?id=7")));
        assertEquals("https://park.example/ticket?id=7", resultOf(capture).getContents());
    }

    @Test
    public void pictureWithoutACodeEndsTheScanCancelled() throws Exception {
        Activity[] screens = scanFromPage();
        Activity page = screens[0], capture = screens[1];
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pickFromGallery(capture, blank);
        assertNull(resultOf(capture).getContents());
        shadowOf(page).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("取消扫描", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torchTurnsOnAndOffWithoutACamera() throws Exception {
        Activity capture = scanFromPage()[1];
        ImageView flash = capture.findViewById(R.id.iv_qr_flash);
        flash.performClick();
        assertEquals(R.drawable.qrcode_flash_open, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.qrcode_falsh, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertFalse(capture.isFinishing());
        capture.findViewById(R.id.back).performClick();
        assertTrue(capture.isFinishing());
    }
}
