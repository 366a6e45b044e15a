/*
 * Checks where ActivityHome's list comes from: the three bundled entries when nothing is stored,
 * and the server's list once fetchRemoteConfig delivers it. That list must also reach activities
 * built later. A failed fetch leaves the JSON stored under "ringtonesdata13" untouched, and Home
 * shows exactly that stored entry.
 */
package com.aldabex.christmasringtones;

import static com.aldabex.christmasringtones.TestSupport.await;
import static com.aldabex.christmasringtones.TestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ringtones.RingtonePrefs;

/**
 * Home's list comes from the stored remote list, else the bundled one, and reloads when
 * the remote list arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
    /**
     * Order of the bundled entries as the grid shows them.
     */
    private static final List<String> BUNDLED = Arrays.asList("Sleigh Bells", "Silent Night Chime", "Snow Flurry");
    /**
     * The server's list; it reuses the bundled Sleigh Bells, as third entry.
     */
    private static final List<String> REMOTE = Arrays.asList("Winter Carol", "Holly Bells", "Sleigh Bells");

    private final AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();

    @Test
    public void showsTheBundledListThenTheServersListAndStoresIt() throws Exception {
        HttpServer server = TestSupport.serveStubs();
        try {
            ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
            assertEquals(BUNDLED, names(home));

            app.fetchRemoteConfig();
            // The open activity updates itself when the fetch lands, with no rebuild.
            await(() -> REMOTE.equals(names(home)));

            // A fresh activity shows the remote list without a new fetch, so the list was stored.
            ActivityHome later = Robolectric.buildActivity(ActivityHome.class).setup().get();
            assertEquals(REMOTE, names(later));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedFetchKeepsTheStoredList() throws Exception {
        String stored = "[{\"id\":\"9\",\"name\":\"Stored Tone\",\"path\":\"assets://audio/1.mp3\",\"thumb\":\"assets://thumbs/1.png\"}]";
        RingtonePrefs prefs = new RingtonePrefs(app);
        prefs.putString("ringtonesdata13", stored);
        app.fetchRemoteConfig();
        // No server runs in this test, so the fetch fails; the sleep gives its background work
        // time to end, and idle() runs whatever it posted to the main looper before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored, prefs.getString("ringtonesdata13"));
        assertEquals(Arrays.asList("Stored Tone"), names(Robolectric.buildActivity(ActivityHome.class).setup().get()));
    }
}
