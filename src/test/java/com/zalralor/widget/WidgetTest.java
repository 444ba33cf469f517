/*
 * Drives a home-screen widget under Robolectric through a WidgetHost, asserting on the views it
 * shows, the rows of its list, the Intents its clicks fire and what its update service logs. Each
 * test gets a host started in setUp, and tearDown leaves the player paused and destroys the
 * service. The host's server field is static and shared across hosts, and one test stops and nulls
 * it.
 */
package com.zalralor.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.app_2474.Main;
import com.zalralor.app_2474.RecentActivity;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.models.RecentActivityModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the widget does, from adding it to the home screen through clicks on its views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.HomeScreen.class, WidgetHost.System.class})
public class WidgetTest {
    // JUnit builds a new instance for each test, so each test gets its own host; only static
    // fields such as server carry over.
    private final WidgetHost host = new WidgetHost();

    @Before
    public void setUp() throws Exception {
        // false gives the layout with player controls; start(true) gives the feed-only layout,
        // which has no play button.
        host.start(false);
    }

    /** The player outlives the test, as it outlives a widget service: it is left paused, and the service ends. */
    @After
    public void tearDown() throws Exception {
        // The findViewById check runs first because a layout may lack a pause button; shown is
        // asked only about a view that exists, and pressing play while pause shows puts the player
        // back to paused.
        if (host.widget().findViewById(R.id.pause_button) != null && host.shown(R.id.pause_button)) {
            host.press("play", 0);
        }
        host.service.destroy();
    }

    /** What the service logged of feed errors (it logs the rest at error level). */
    private static long feedErrors() {
        return ShadowLog.getLogsForTag(MoroWidgetUpdateService.TAG).stream().filter(l -> l.type == Log.DEBUG).count();
    }

    // Renders each child as nickname, colon, content, or content alone when the nickname is
    // hidden: a visible "ann" with "Great show!" gives "ann: Great show!", and a loading row gives
    // "Loading…".
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < host.rows().getChildCount(); i++) {
            TextView nickname = host.rows().getChildAt(i).findViewById(R.id.nickname);
            TextView content = host.rows().getChildAt(i).findViewById(R.id.activity_content);
            // 0 is View.VISIBLE, so both INVISIBLE and GONE drop the prefix.
            rows.add((nickname.getVisibility() == 0 ? nickname.getText() + ": " : "") + content.getText());
        }
        return rows;
    }

    // Compared with List.equals, so both the order and the count of rows must match.
    private static final List<String> USER_ROWS = Arrays.asList("ann: Great show!", "bob: bob commented",
            "cat: New mix is up", "dan: Tour dates", "eve: eve liked a track", "fay: fay shared");

    @Test
    public void addingTheWidgetShowsEachLayoutWithItsRows() throws Exception {
        assertEquals("Track A", host.text(R.id.track_title));
        assertEquals("Artist A", host.text(R.id.artist_name));
        assertEquals(USER_ROWS, rows());
        // The first service is destroyed before a second host starts, so only one service is live
        // at a time.
        host.service.destroy();
        WidgetHost feedOnly = new WidgetHost().start(true);
        assertNull(feedOnly.widget().findViewById(R.id.play_button));
        assertEquals("Moro Widget", feedOnly.text(R.id.artist_name));
        assertEquals(USER_ROWS, rows());
    }

    @Test
    public void tabsSwitchBetweenUserAndAtMostEightOfficialRows() throws Exception {
        host.press("official", 0);
        // The saved copy holds nine official entries, yet the tab shows eight rows.
        assertEquals(8, host.rows().getChildCount());
        assertEquals("News item 1", rows().get(0));
        host.press("user", 0);
        assertEquals(USER_ROWS, rows());
    }

    @Test
    public void refreshShowsLoadingThenTheRows() throws Exception {
        host.widget().findViewById(R.id.refresh_button).performClick();
        // After deliver, only the Loading… row is present; settle lets the refresh finish and the
        // user rows return.
        host.deliver();
        assertEquals(Arrays.asList("Loading…"), rows());
        host.settle();
        assertEquals(USER_ROWS, rows());
    }

    @Test
    public void aFeedThatFailsIsLoggedOnceTheCopyIsOld() throws Exception {
        // With the static server stopped and nulled, every later feed request in this run fails.
        WidgetHost.server.stop(0);
        WidgetHost.server = null;
        // The first failed refresh keeps the old rows and logs nothing, since the saved copy is
        // still recent.
        host.press("refresh", 0);
        assertEquals(USER_ROWS, rows());
        assertEquals(0, feedErrors());
        // Advancing the main looper 61 seconds ages the saved copy, so the next failure is logged
        // once at debug level and the list falls back to Loading… with refresh still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.press("refresh", 0);
        assertEquals(1, feedErrors());
        assertEquals(Arrays.asList("Loading…"), rows());
        assertTrue(host.shown(R.id.refresh_button));
    }

    @Test
    public void rowsAndLogoOpenTheirActivities() throws Exception {
        // press returns the Intent the click fired; rows 1 and 3 open RecentActivity with guids u1
        // and u3, while row 6 and the logo open Main.
        Intent row1 = host.press("row", 1);
        assertEquals(RecentActivity.class.getName(), row1.getComponent().getClassName());
        assertEquals("u1", row1.getStringExtra(IntentExtras.get("guid")));
        assertEquals("u3", host.press("row", 3).getStringExtra(IntentExtras.get("guid")));
        assertEquals(Main.class.getName(), host.press("row", 6).getComponent().getClassName());
        assertEquals(Main.class.getName(), host.press("logo", 0).getComponent().getClassName());
    }

    @Test
    public void launchActionHelperMapsControllersAndFallsBack() {
        MoroWidgetUpdateService service = host.service.get();
        // Links split into a controller and a guid: post opens RecentActivity with the guid, an
        // empty guid adds no extras, home opens Main without extras, and an unknown controller or
        // a null link falls back to a bare RecentActivity.
        Intent detail = service.LaunchActionHelper("moro://post?guid=X");
        assertEquals(RecentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("X", detail.getStringExtra(IntentExtras.get("guid")));
        assertNull(service.LaunchActionHelper("moro://post?guid=").getExtras());
        Intent section = service.LaunchActionHelper("moro://home?guid=X");
        assertEquals(Main.class.getName(), section.getComponent().getClassName());
        assertNull(section.getExtras());
        for (String link : new String[] {"moro://nowhere?guid=X", null}) {
            Intent fallback = service.LaunchActionHelper(link);
            assertEquals(RecentActivity.class.getName(), fallback.getComponent().getClassName());
            assertNull(fallback.getExtras());
        }
    }

    @Test
    public void recentActivityShowsTheSavedEntries() {
        // Reads the model the service saved to the app's files under recent_activity.
        RecentActivityModel saved = (RecentActivityModel) FileSystemAccessor.getInstance()
                .getObjectFromFile(host.app, "recent_activity");
        assertEquals(9, saved.getRecentActivity("official").size());
        // With no guid extra the activity lists every saved entry, one per line, fifteen lines in
        // all; with guid o2 it shows only that entry and a newline.
        Activity all = Robolectric.buildActivity(RecentActivity.class).setup().get();
        Intent one = new Intent(host.app, RecentActivity.class).putExtra(IntentExtras.get("guid"), "o2");
        // The content frame's first child is the TextView the activity set as its view.
        TextView shown = (TextView) ((android.view.ViewGroup) Robolectric.buildActivity(RecentActivity.class, one)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Official news 2\n", shown.getText().toString());
        TextView every = (TextView) ((android.view.ViewGroup) all.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(15, every.getText().toString().split("\n").length);
    }

    @Test
    public void playShowsPauseAndTheTrackAndPressingAgainPauses() throws Exception {
        // play toggles: the first press shows pause and the album name, and the second brings play
        // back.
        host.press("play", 0);
        assertTrue(host.shown(R.id.pause_button));
        assertFalse(host.shown(R.id.play_button));
        assertEquals("Album A", host.text(R.id.album_name));
        host.press("play", 0);
        assertTrue(host.shown(R.id.play_button));
        assertFalse(host.shown(R.id.pause_button));
    }

    @Test
    public void nextAndPrevShowLoadingThenTheirTrack() throws Exception {
        host.widget().findViewById(R.id.next_button).performClick();
        // As with refresh, the title reads Loading… with the progress container shown until settle
        // loads Track B.
        host.deliver();
        assertEquals("Loading…", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.progress_container));
        host.settle();
        assertEquals("Track B", host.text(R.id.track_title));
        // The tracks run A, B, C: from B, prev goes to A and then wraps to C, and next from C
        // wraps back to A, checked by its artist.
        host.press("prev", 0);
        host.press("prev", 0);
        assertEquals("Track C", host.text(R.id.track_title));
        host.press("next", 0);
        assertEquals("Artist A", host.text(R.id.artist_name));
    }

    @Test
    public void airplaneModeBlocksTheButtonsAndPausesPlay() throws Exception {
        host.press("play", 0);
        // Both the global setting and the broadcast are set, so code that reads either one sees
        // airplane mode on; settle lets the pause take effect.
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        host.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        host.settle();
        assertTrue(host.shown(R.id.play_button));
        // With airplane mode on, play and next do nothing: play stays shown and the title stays
        // Track A.
        host.press("play", 0);
        host.press("next", 0);
        assertTrue(host.shown(R.id.play_button));
        assertEquals("Track A", host.text(R.id.track_title));
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }
}
