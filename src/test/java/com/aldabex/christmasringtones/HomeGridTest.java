/*
 * Drives ActivityHome under Robolectric to check three things: the search filter, the popup that a
 * grid tap opens with its audio preview, and the download a remote entry needs before it opens.
 * The create listener records every MediaPlayer that Robolectric makes, in order, so player()
 * reaches the one built by the latest tap. Tests read that player's playing state, and its
 * shadow's state and data source. The remote test starts a local stub HTTP server and stops it in
 * finally, so a failed assertion still frees it for later tests.
 */
package com.aldabex.christmasringtones;

import static com.aldabex.christmasringtones.TestSupport.await;
import static com.aldabex.christmasringtones.TestSupport.grid;
import static com.aldabex.christmasringtones.TestSupport.names;
import static com.aldabex.christmasringtones.TestSupport.search;
import static com.aldabex.christmasringtones.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ringtones.RingtonePrefs;

/**
 * Search, the popup with its preview, downloads, and the preview pausing with
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {
    /**
     * Filled in creation order by the listener from setUp; JUnit builds a new test instance per
     * test, so each test starts with an empty list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Has to run before any activity is built, because the listener only sees players created
        // after it is installed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Returns the most recently created player; if no player exists yet, for example before the
     * first tap, get(-1) throws IndexOutOfBoundsException.
     */
    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /**
     * Looked up on every call, so each visibility check reads the card's state after the latest
     * tap or touch.
     */
    private static View popup(ActivityHome home) {
        return home.findViewById(R.id.ringtone_card_view);
    }

    @Test
    public void searchNarrowsByNameAndNoMatchKeepsTheList() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Menu menu = TestSupport.menu(home);
        // The upper-case query still finds "Snow Flurry", so the match ignores case.
        search(menu, "SNOW");
        assertEquals(Arrays.asList("Snow Flurry"), names(home));
        // A query with no match keeps the previous result instead of emptying the grid.
        search(menu, "no such ringtone");
        assertEquals(Arrays.asList("Snow Flurry"), names(home));
        // An empty query brings back all three bundled entries.
        search(menu, "");
        assertEquals(3, names(home).size());
    }

    @Test
    public void aBundledRingtoneOpensThePopupAndPlaysUntilTheGridIsTouched() {
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        ActivityHome home = controller.get();
        // Position 1 is the second bundled entry, Silent Night Chime.
        tap(home, 1);
        assertEquals(View.VISIBLE, popup(home).getVisibility());
        assertEquals("Silent Night Chime", ((TextView) popup(home).findViewById(R.id.txt_name)).getText().toString());
        assertTrue(player().isPlaying());

        // The row toggles the same player rather than creating a new one, so player() still points
        // at the preview's player.
        home.findViewById(R.id.play_pause_layout).performClick();
        assertFalse(player().isPlaying());
        home.findViewById(R.id.play_pause_layout).performClick();
        assertTrue(player().isPlaying());

        // The preview pauses and resumes with the screen.
        controller.pause();
        assertFalse(player().isPlaying());
        controller.resume();
        assertTrue(player().isPlaying());

        // A touch on the grid's empty space below the cells.
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent, with no ACTION_UP, so the down event alone must hide the
        // popup and stop the preview; y is 10 px above the grid's bottom edge.
        grid(home).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, grid(home).getHeight() - 10, 0));
        assertEquals(View.INVISIBLE, popup(home).getVisibility());
        assertFalse(player().isPlaying());
    }

    @Test
    public void aRingtoneThatCantBePreparedLeavesNoPlayerBehind() {
        // The stored list under the key that Home reads holds one entry whose audio the preview
        // fails to prepare.
        new RingtonePrefs(RuntimeEnvironment.getApplication()).putString("ringtonesdata13",
                "[{\"id\": \"9\", \"name\": \"Gone\", \"path\": \"assets://audio/9.mp3\", \"thumb\": \"assets://thumbs/1.png\"}]");
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        tap(home, 0);
        assertEquals(View.VISIBLE, popup(home).getVisibility());
        // END means the failed player was released, not kept; the popup still opens, but the
        // button shows the play icon instead of pause.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertEquals(R.drawable.ic_play_button, shadowOf(((ImageView) home.findViewById(R.id.play_pause_btn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRemoteRingtoneDownloadsFirstThenOpensOnTheNextTap() throws Exception {
        AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();
        // The stored remote list puts entry 4 at position 0, and its audio is served by the stub
        // server.
        TestSupport.storeRemoteList(app);
        HttpServer server = TestSupport.serveStubs();
        try {
            ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
            // The first cell's status view is visible while that entry's audio is not cached.
            View status = grid(home).getChildAt(0).findViewById(R.id.txt_status);
            assertEquals(View.VISIBLE, status.getVisibility());
            tap(home, 0);
            // The first tap only starts the download; the popup stays hidden.
            assertEquals(View.INVISIBLE, popup(home).getVisibility());
            // Polls until the status view is gone, which the cell does once the download has
            // finished.
            await(() -> status.getVisibility() == View.GONE);
            File cached = new File(app.getExternalCacheDir(), "ringtones/4");
            // Equal lengths show that the whole stub file landed in the external cache under
            // ringtones/ plus the entry's id.
            assertEquals(new File("stubs/server/audio/4.mp3").length(), cached.length());

            tap(home, 0);
            assertEquals(View.VISIBLE, popup(home).getVisibility());
            // The second tap plays from the cached file's absolute path, not from the server.
            assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(player()).getDataSource());
        } finally {
            server.stop(0);
        }
    }
}
