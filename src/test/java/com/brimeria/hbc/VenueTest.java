/*
 * Robolectric tests drive each venue screen against a locally started ParkServer and check what
 * the screens show and which screens they start. The VENUES table gives one row per venue: its
 * screen class, the name used for both its seed JSON file and its base-URL string resource, the
 * view-id names for its comment list, advert and article tile, its article list screen, and its
 * entry buttons with their target screens. Every screen is opened through launch or open, which
 * set the screen up, record it for tearDown and wait so that server answers reach the views.
 * Expected values are read from the seed JSON files. Started intents are taken one at a time from
 * the application shadow, so each click is followed by started() before the next click. Comments
 * added by one test stay counted by the server, so tests that count comments and tests that add
 * them use different venues.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.brimeria.hbc.data.AquariumData;
import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.refresh.PullToRefreshLayout;
import com.brimeria.hbc.refresh.PullableScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The venue pages' jobs against the park server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VenueTest {

    /** A venue page: its screen, seed/base name, comment list, advert, article tile, entries (view id, screen). */
    private static final Object[][] VENUES = {
            {AquariumActivity.class, "aquarium", "aquarium_list", "aquarium_advert", "science_img1", ScienceActivity.class,
                    new Object[][]{{"aquarium_buy", BuyTicketOnline.class}, {"aquarium_keepsakes", KeepsakesActivity.class},
                            {"aquarium_make", PrivateOrdering.class}}},
            {SkatingRinkActivity.class, "skatingrink", "rink_list", "rink_advert", "rink_science", RinkScience.class,
                    new Object[][]{{"rink_buy", RinkTicketOnline.class}, {"rink_keepsakes", RinkSellActivity.class},
                            {"rink_make", RinkCourseActivity.class}}},
            {FlyingClubActivity.class, "flyingclub", "aquarium_list", "aquarium_advert", "science_img1", FlyingClubScience.class,
                    new Object[][]{{"flyingclub_helicopter", FlyingClubTicket1.class}, {"flyingclub_boeing", FlyingClubTicket2.class}}},
            {DinosaurActivity.class, "dinosaur", "dinosaur_list", "aquarium_advert", "science_img1", DinosaurScience.class,
                    new Object[][]{{"dinosaur_buy_bt", DinosaurTicket.class}}},
            {FasterCarActivity.class, "fastercar", "fastercar_list", "aquarium_advert", "science_img1", FasterCarScience.class,
                    new Object[][]{{"fastercar_buy_bt", FasterCarTicket.class}}},
            {ThreeDMagicActivity.class, "magic", "magic_list", "aquarium_advert", "science_img1", MagicScience.class,
                    new Object[][]{{"magic_buy_bt", MagicTicket.class}}},
    };

    /**
     * Instance handed to Member.loggedIn; the other helpers call Host's static methods.
     */
    private final Host host = new Host();
    /**
     * Every controller opened during the test, so tearDown can take each one through pause, stop
     * and destroy in opening order.
     */
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must be up before any screen is set up, because screens ask it for data while
        // they are created and resumed.
        ParkServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowToast.reset();
        // Every test starts logged out; tests that need a member call Member.loggedIn themselves.
        loggedOut();
        // Drains the queue of started intents so that started() later returns only intents this
        // test caused.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // forget what earlier tests started
        }
    }

    /** Leaves the screens as the user would (their banner timers stop in onStop). */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : shown) {
            // The calls follow Android's lifecycle order; destroy is not valid before stop.
            screen.pause().stop().destroy();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void loggedOut() {
        // The login flag is held as the string "false", not a boolean, and the id and token are
        // cleared with it.
        UserData.isLogin = "false";
        UserData.id = null;
        UserData.hbToken = null;
    }

    /**
     * Reads a whole seed file by venue name, so "aquarium" reads
     * stubs/server/data/native/aquarium.json relative to the test's working directory; a missing
     * file throws.
     */
    private static JSONObject seed(String venue) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/native/" + venue + ".json")),
                StandardCharsets.UTF_8));
    }

    /**
     * Returns the first row whose Rec flag is true; optBoolean gives false when the flag is
     * absent, so unflagged rows are skipped. With no flagged row it returns null, and the caller's
     * getString then throws.
     */
    private static JSONObject rec(JSONArray rows) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optBoolean("Rec")) return rows.getJSONObject(i);
        }
        return null;
    }

    private Activity launch(Class<?> screen, String... extras) {
        Intent intent = new Intent(app, screen);
        // Extras come in key/value pairs, so launch(PhotoListActivity.class, "service",
        // "aquarium") puts service=aquarium; a trailing key without a value is dropped by the i +
        // 1 bound.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return open(intent);
    }

    /** Starts a screen as the system would and lets the park server's answers land. */
    private Activity open(Intent intent) {
        // Permissions are granted before setup so screens that check them while being created go
        // on without a prompt.
        Host.grantPermissions();
        // The cast is unchecked because the class is only known from the intent's component name.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> screen =
                Robolectric.buildActivity((Class<? extends Activity>) classOf(intent), intent).setup();
        shown.add(screen);
        // Waits 700 ms so the screen's answers from the server land; assertions made right after
        // launch rely on this wait.
        Host.settle(700);
        return screen.get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Resolves the screen from the intent's explicit component; an implicit intent has no
            // component and fails here with a NullPointerException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wrapped unchecked so callers need not declare ClassNotFoundException.
            throw new IllegalStateException(e);
        }
    }

    /** The venue's base address (string service_<venue>_url). */
    private String base(String venue) {
        // Builds the resource name from the venue, so "skatingrink" reads service_skatingrink_url;
        // an unknown name resolves to id 0 and getString throws Resources.NotFoundException.
        return app.getString(app.getResources().getIdentifier("service_" + venue + "_url", "string", app.getPackageName()));
    }

    private Intent started() {
        // Pops the oldest started intent not yet read, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private View view(Activity a, String idName) {
        // Ids are looked up by name at run time because VENUES holds names; an unknown name gives
        // 0 and findViewById returns null.
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String screen(Activity a) {
        // Joins every text found under the window's root with " | " so a test can search the whole
        // screen and print it on failure.
        return String.join(" | ", Host.texts(a.getWindow().getDecorView(), new ArrayList<>()));
    }

    private static String toast() {
        // Null when no toast has been shown since setUp reset them.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    private static void toBottom(Activity a) {
        PullableScrollView scroll = a.findViewById(R.id.scrollview);
        // Scrolling to the top first makes the move to the bottom a real change even if the view
        // already sat at the bottom, since scrollTo to the same position does nothing.
        scroll.scrollTo(0, 0);
        // The bottom is the height of the scroll view's single child.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // Gives the next page of rows time to arrive and be added.
        Host.settle(800);
    }

    /** A row's text (the child with that id) from an adapter view's adapter. */
    private static String row(AdapterView<?> list, int position, int textId) {
        // Builds a fresh row from the adapter instead of reading laid-out children, so any
        // position can be read, such as row 11 after paging.
        View row = list.getAdapter().getView(position, null, (ViewGroup) list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private static String fetch(String url) throws Exception {
        // A plain GET on the address; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The address a web screen loaded, and the page the park server serves there. */
    private static String loaded(Activity a, int webId) throws Exception {
        // The web view is not rendered here; the shadow only records the last address passed to
        // loadUrl, and the page is fetched separately.
        String url = shadowOf((WebView) a.findViewById(webId)).getLastLoadedUrl();
        assertNotNull(url);
        // Returns the address, one space, then the page, so callers can check startsWith(expected
        // + " ") and pin the address exactly: a check for Knowledge/7 then does not also match
        // Knowledge/71.
        return url + " " + fetch(url);
    }

    // ------------------------------------------------------------------ venue pages

    @Test
    public void eachVenueShowsItsOwnBannerArticlesAdvertAndComments() throws Exception {
        for (Object[] v : VENUES) {
            String name = (String) v[1];
            JSONObject seed = seed(name);
            Activity page = launch((Class<?>) v[0]);
            ViewPager banner = page.findViewById(R.id.vp);
            // The banner has one page per entry in the seed's ads array.
            assertEquals(name, seed.getJSONArray("ads").length(), banner.getAdapter().getCount());
            // Fixed checks: every venue's banner is expected to use dots 0 to 2 and hide dot 3.
            assertEquals(name, View.VISIBLE, page.findViewById(R.id.v_dot2).getVisibility());
            assertEquals(name, View.GONE, page.findViewById(R.id.v_dot3).getVisibility());
            // recommended articles: titles shown; a tile opens its knowledge page on the venue's base
            JSONObject article = rec(seed.getJSONArray("articles"));
            assertTrue(name + ": " + screen(page), screen(page).contains(article.getString("Title")));
            // A nonzero height shows the article area was filled and laid out, not merely present.
            assertTrue(name, page.findViewById(R.id.science_content).getHeight() > 0);
            view(page, (String) v[4]).performClick();
            // The tile click must be read from the queue before the advert click below, or
            // started() would return the wrong intent.
            Intent science = started();
            assertEquals(DetailedScience.class.getName(), science.getComponent().getClassName());
            // Opens the started intent as its own screen to see which address its web view loads.
            String knowledge = loaded(open(science), R.id.science_web);
            assertTrue(knowledge, knowledge.startsWith(base(name) + "/Articles/Knowledge/" + article.getString("Id") + " ")
                    && knowledge.contains(article.getString("Title")));
            // recommended activity advert opens that activity's page on the venue's base
            JSONObject activity = rec(seed.getJSONArray("activities"));
            view(page, (String) v[3]).performClick();
            String advert = loaded(open(started()), R.id.science_web);
            assertTrue(name + ": " + advert, advert.startsWith(base(name) + "/Articles/Activity/" + activity.getString("Id") + " ")
                    && advert.contains(activity.getString("Title")));
            // its own comments (12 seeded, more if a test added one), a page of 10
            AdapterView<?> comments = (AdapterView<?>) view(page, (String) v[2]);
            // At least 12 because the server keeps comments other tests add.
            assertTrue(name, Integer.parseInt(text(page, R.id.comment_num)) >= 12);
            // The list holds only the first page of 10 rows until the user scrolls.
            assertEquals(name, 10, comments.getAdapter().getCount());
            for (int i = 0; i < 10; i++) {
                // Every row starting with the venue's seed Name shows the list holds this venue's
                // comments and not another's.
                assertTrue(name, row(comments, i, R.id.comment_content).startsWith(seed.getString("Name")));
            }
        }
    }

    @Test
    public void bannerTurnsByItselfAndItsDotFollows() throws Exception {
        Activity page = launch(DinosaurActivity.class);
        ViewPager banner = page.findViewById(R.id.vp);
        // The local name shadows the field of the same name; it holds the banner page before
        // waiting.
        int shown = banner.getCurrentItem();
        // it turns every 3 s by the real clock: wait for the next turn
        for (long end = System.currentTimeMillis() + 8000; banner.getCurrentItem() == shown && System.currentTimeMillis() < end; ) {
            Host.settle(250);
        }
        assertTrue(banner.getCurrentItem() != shown);
        View[] dots = {page.findViewById(R.id.v_dot0), page.findViewById(R.id.v_dot1), page.findViewById(R.id.v_dot2)};
        for (int i = 0; i < dots.length; i++) {
            // The dot whose index equals the current page must carry the focused drawable and the
            // others the normal one; the drawable's source resource shows which was set.
            assertEquals(i == banner.getCurrentItem() ? R.drawable.dot_focused : R.drawable.dot_normal,
                    shadowOf(dots[i].getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void eachEntryButtonOpensItsScreen() throws Exception {
        for (Object[] v : VENUES) {
            Activity page = launch((Class<?>) v[0]);
            for (Object[] entry : (Object[][]) v[6]) {
                view(page, (String) entry[0]).performClick();
                // Each click is read from the queue at once so the next check sees only its own
                // intent.
                assertEquals((String) entry[0], ((Class<?>) entry[1]).getName(), started().getComponent().getClassName());
            }
            page.findViewById(R.id.bt_science_more).performClick();
            assertEquals(((Class<?>) v[5]).getName(), started().getComponent().getClassName());
            // photos: a banner picture opens the venue's album
            ViewPager banner = page.findViewById(R.id.vp);
            // Child 0 is a banner page's view, and clicking a picture starts the album.
            banner.getChildAt(0).performClick();
            Intent photos = started();
            assertEquals(PhotoListActivity.class.getName(), photos.getComponent().getClassName());
            // The album is told which venue to show through the service extra.
            assertEquals(v[1], photos.getStringExtra("service"));
        }
    }

    @Test
    public void commentsPageAsTheListScrollsToItsBottom() throws Exception {
        Activity page = launch(AquariumActivity.class);
        AdapterView<?> comments = page.findViewById(R.id.aquarium_list);
        assertEquals(10, comments.getAdapter().getCount());
        toBottom(page);
        // Reaching the bottom loads the rest: 10 seeded rows plus the remaining 2 gives 12.
        assertEquals(12, comments.getAdapter().getCount());
        // Row 11, the twelfth, is the last seeded aquarium comment.
        assertEquals("海洋水族馆环境很好", row(comments, 11, R.id.comment_content));
        toBottom(page);
        // A second bottom reach finds no more rows, shows the end-of-list text and leaves the
        // count at 12; aquarium is skipped by the test that adds comments so this count holds.
        assertEquals("没有更多了...", text(page, R.id.loadmore));
        assertEquals(12, comments.getAdapter().getCount());
    }

    @Test
    public void addCommentRefusesNoStarsOrNoTextAndAsksLoggedOutMembersToLogIn() throws Exception {
        Activity page = launch(SkatingRinkActivity.class);
        RatingBar stars = page.findViewById(R.id.food_rating_bar);
        EditText text = page.findViewById(R.id.et_comment);
        // Text without stars is refused first with the star prompt.
        text.setText("冰面很平");
        page.findViewById(R.id.add_comment).performClick();
        assertEquals("请选择评论星级", toast());
        // Stars without text are refused with the text prompt.
        stars.setRating(4);
        text.setText("");
        page.findViewById(R.id.add_comment).performClick();
        assertEquals("请填写评论", toast());
        text.setText("冰面很平");
        // With both filled but no member, the request goes out and the server's refusal is shown
        // as the login-expired message.
        page.findViewById(R.id.add_comment).performClick();
        Host.settle(800);
        assertEquals("登录已失效，请重新登录", toast());
        // The count stays at the 12 seeded comments since nothing was added.
        assertEquals("12", text(page, R.id.comment_num));
    }

    @Test
    public void aMemberAddsACommentAndItShowsFirst() throws Exception {
        // Logs in before launch so the screen starts with a member.
        Member.loggedIn(host);
        Activity page = launch(FlyingClubActivity.class);
        String before = text(page, R.id.comment_num);
        ((RatingBar) page.findViewById(R.id.food_rating_bar)).setRating(5);
        ((EditText) page.findViewById(R.id.et_comment)).setText("欢乐飞行俱乐部：直升机很稳 \"推荐\"");
        page.findViewById(R.id.add_comment).performClick();
        Host.settle(1000);
        assertEquals("评论成功", toast());
        // A successful post clears the input box.
        assertEquals("", text(page, R.id.et_comment));
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), text(page, R.id.comment_num));
        AdapterView<?> comments = page.findViewById(R.id.aquarium_list);
        assertEquals("欢乐飞行俱乐部：直升机很稳 \"推荐\"", row(comments, 0, R.id.comment_content));
        // The new row carries the name the login stored in UserData.
        assertEquals(UserData.name, row(comments, 0, R.id.comment_name));
    }

    @Test
    public void aCommentAddedAfterPagingShowsFirstOnTheFirstPage() throws Exception {
        Member.loggedIn(host);
        for (Object[] v : VENUES) {
            // These venues are skipped because other tests expect their seeded comment counts.
            if (Arrays.asList("aquarium", "skatingrink", "magic").contains(v[1])) continue; // other tests count their comments
            Activity page = launch((Class<?>) v[0]);
            AdapterView<?> comments = (AdapterView<?>) view(page, (String) v[2]);
            toBottom(page);
            // More than 10 rows shows a second page was loaded before posting.
            assertTrue(v[1] + " pages", comments.getAdapter().getCount() > 10);
            String comment = seed((String) v[1]).getString("Name") + "：翻页后的新评论";
            ((RatingBar) page.findViewById(R.id.food_rating_bar)).setRating(4);
            ((EditText) page.findViewById(R.id.et_comment)).setText(comment);
            page.findViewById(R.id.add_comment).performClick();
            Host.settle(1000);
            // After posting, the list is reloaded from page 1, back to 10 rows, rather than the
            // new comment being appended to the paged list.
            assertEquals(v[1] + " reloads page 1", 10, comments.getAdapter().getCount());
            assertEquals(comment, row(comments, 0, R.id.comment_content));
        }
    }

    @Test
    public void subscribeNeedsAMemberAndOnlyOnce() throws Exception {
        Activity page = launch(FasterCarActivity.class);
        page.findViewById(R.id.subscribe).performClick();
        Host.settle(800);
        // Logged out, the server refuses the subscription.
        assertEquals("登录已失效，请重新登录", toast());
        Member.loggedIn(host);
        page.findViewById(R.id.subscribe).performClick();
        Host.settle(800);
        // The first subscription as a member succeeds.
        assertEquals("订阅成功", toast());
        page.findViewById(R.id.subscribe).performClick();
        Host.settle(800);
        // A repeat subscription is refused, so the server remembers it per member.
        assertEquals("您已经订阅过了", toast());
    }

    @Test
    public void pullToRefreshReloadsFromTheFirstPage() throws Exception {
        Activity page = launch(ThreeDMagicActivity.class);
        AdapterView<?> comments = page.findViewById(R.id.magic_list);
        toBottom(page);
        assertEquals(12, comments.getAdapter().getCount());
        // The scroll view is put back at the top so the pull layout accepts a downward drag.
        page.findViewById(R.id.scrollview).scrollTo(0, 0);
        PullToRefreshLayout refresh = page.findViewById(R.id.refresh_view);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag: down at y 10, moves in 20 px steps to 410, then up, 400 px in all, all
        // at one timestamp.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
        Host.settle(800);
        // The refresh reloads comments from page 1, so the 12 rows drop back to 10.
        assertEquals(10, comments.getAdapter().getCount());
        // The banner is reloaded too and keeps its three pages.
        assertEquals(3, ((ViewPager) page.findViewById(R.id.vp)).getAdapter().getCount());
    }

    // ------------------------------------------------------------------ articles, pages, album

    @Test
    public void eachVenuesArticlesArePagedAndOpenItsKnowledgePage() throws Exception {
        for (Object[] v : VENUES) {
            String name = (String) v[1];
            // Opens the venue's own article list screen, v[5], directly.
            Activity list = launch((Class<?>) v[5]);
            AdapterView<?> articles = list.findViewById(R.id.science_list);
            assertEquals(name, 10, articles.getAdapter().getCount());
            toBottom(list);
            assertEquals(name, 12, articles.getAdapter().getCount());
            // Index 11 is the twelfth and last seeded article, only reachable after paging.
            JSONObject last = seed(name).getJSONArray("articles").getJSONObject(11);
            assertEquals(name, last.getString("Title"), row(articles, 11, R.id.science_item_name));
            // A click with a null view only needs the position.
            articles.performItemClick(null, 11, 0);
            Intent detail = started();
            // The detail intent names its venue so the detail screen picks that venue's base
            // address.
            assertEquals(name, detail.getStringExtra("service"));
            String knowledge = loaded(open(detail), R.id.science_web);
            assertTrue(knowledge, knowledge.startsWith(base(name) + "/Articles/Knowledge/" + last.getString("Id") + " ")
                    && knowledge.contains(last.getString("Title")));
        }
    }

    @Test
    public void photoListShowsEachVenuesAlbumGridPagerAndCount() throws Exception {
        for (Object[] v : VENUES) {
            String name = (String) v[1];
            JSONArray album = seed(name).getJSONArray("adsAblum");
            Activity photos = launch(PhotoListActivity.class, "service", name);
            // The count label wraps the album size in the screen's own fixed text.
            assertEquals(name, "共（" + album.length() + "）张", text(photos, R.id.list_num));
            AdapterView<?> grid = photos.findViewById(R.id.photo_list_gv);
            assertEquals(name, album.length(), grid.getAdapter().getCount());
            // Clicking position 2 opens the full-screen pager on that same picture.
            grid.performItemClick(null, 2, 0);
            assertEquals(View.VISIBLE, photos.findViewById(R.id.main_frame).getVisibility());
            ViewPager pager = photos.findViewById(R.id.vp);
            assertEquals(album.length(), pager.getAdapter().getCount());
            assertEquals(2, pager.getCurrentItem());
        }
    }

    @Test
    public void wifiShowsTheParksWifiPage() throws Exception {
        // The wifi page comes from the platform's base address, not a venue's.
        String page = loaded(launch(WifiActivity.class), R.id.wifi_web);
        assertTrue(page, page.startsWith(app.getString(R.string.service_platform_url) + "/about/wifi ") && page.contains("HBC-Free"));
    }

    @Test
    public void playSeasideOpensItsThreeVenues() throws Exception {
        Activity play = launch(PlaySeasideActivity.class);
        play.findViewById(R.id.threed_magic).performClick();
        assertEquals(ThreeDMagicActivity.class.getName(), started().getComponent().getClassName());
        play.findViewById(R.id.dinosaur).performClick();
        assertEquals(DinosaurActivity.class.getName(), started().getComponent().getClassName());
        play.findViewById(R.id.fastercar).performClick();
        assertEquals(FasterCarActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void privateOrderingListsServicesCallsAndOpensTheDetail() throws Exception {
        // Expected offers come from the platform seed's customized array.
        JSONArray offers = seed("platform").getJSONArray("customized");
        Activity list = launch(PrivateOrdering.class);
        AdapterView<?> rows = list.findViewById(R.id.private_ordering_list);
        assertEquals(offers.length(), rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, (ViewGroup) rows);
        assertEquals(offers.getJSONObject(0).getString("Title"), ((TextView) first.findViewById(R.id.ordering_name)).getText().toString());
        // The call button inside row 0 works on its own, apart from the row click.
        first.findViewById(R.id.call_phone).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent dials the offer's Tel through a tel: URI.
        assertEquals("tel:" + offers.getJSONObject(0).getString("Tel"), call.getDataString());
        // Clicking row 1, not row 0, shows the detail follows the clicked row.
        rows.performItemClick(null, 1, 0);
        Activity detail = open(started());
        assertEquals(offers.getJSONObject(1).getString("Title"), text(detail, R.id.detailed_ordering_name));
        assertEquals(offers.getJSONObject(1).getString("Info"), text(detail, R.id.detailed_ordering_content));
        assertEquals(offers.getJSONObject(1).getString("Tel"), text(detail, R.id.detailed_ordering_phone));
        // The detail banner has one page per entry in the offer's ListAblum array.
        assertEquals(offers.getJSONObject(1).getJSONArray("ListAblum").length(),
                ((ViewPager) detail.findViewById(R.id.vp)).getAdapter().getCount());
        detail.findViewById(R.id.detailed_call_phone).performClick();
        assertEquals("tel:" + offers.getJSONObject(1).getString("Tel"), started().getDataString());
    }

    @Test
    public void discountShowsPromotionsCarouselAndPagedListThatOpenTheirPages() throws Exception {
        Activity discount = launch(DiscountActivity.class);
        ViewPager banner = discount.findViewById(R.id.vp);
        // Two promotions fill the carousel.
        assertEquals(2, banner.getAdapter().getCount());
        AdapterView<?> list = discount.findViewById(R.id.discount_list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("2026-07-01 至 2026-08-31", row(list, 0, R.id.discount_list_time));
        toBottom(discount);
        // Paging adds the last 2 of 12 rows, as on the venue pages.
        assertEquals(12, list.getAdapter().getCount());
        list.performItemClick(null, 11, 0);
        Intent web = started();
        assertEquals("discount", web.getStringExtra("service"));
        String page = loaded(open(web), R.id.science_web);
        assertTrue(page, page.startsWith(app.getString(R.string.service_platform_url) + "/Articles/Activity/"
                + AquariumData.detailed_activity_id + " "));
        banner.getChildAt(0).performClick();
        // A carousel picture opens the same web screen with the discount service.
        assertEquals("discount", started().getStringExtra("service"));
    }
}
