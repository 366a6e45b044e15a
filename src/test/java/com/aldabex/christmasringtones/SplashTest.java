/*
 * Launches ActivitySplash with a launcher intent and checks its timer: Home must not start at 1900
 * ms but must start at 2000 ms, with the splash finishing, whether online or offline. Pausing
 * before the timer fires, or being created when not the task root, finishes the splash without
 * ever starting Home.
 */
package com.aldabex.christmasringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The launcher splash opens Home after 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Builds the controller without creating the activity, so a test can change the shadow before
     * the lifecycle runs.
     */
    private static ActivityController<ActivitySplash> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivitySplash.class);
        return Robolectric.buildActivity(ActivitySplash.class, intent);
    }

    private static void assertOpensHomeAfterTwoSeconds(ActivitySplash splash) {
        // 1900 ms and then 100 ms more bring the clock to exactly 2000 ms: nothing starts before
        // that point, Home starts at it.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(ActivityHome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineOpensHomeAfterConsentAndTwoSeconds() {
        assertOpensHomeAfterTwoSeconds(launch().setup().get());
    }

    @Test
    public void offlineOpensHomeAfterTwoSeconds() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline; the two-second timing must not change.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertOpensHomeAfterTwoSeconds(launch().setup().get());
    }

    @Test
    public void leavingTheSplashCancelsHome() {
        // Paused right after setup; 3 s is well past the 2 s timer, which must already be
        // cancelled.
        ActivitySplash splash = launch().setup().pause().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSecondLauncherCopyFinishes() {
        ActivityController<ActivitySplash> controller = launch();
        // Has to be set before create(), because the task-root check runs during creation and
        // finishes the copy at once.
        shadowOf(controller.get()).setIsTaskRoot(false);
        ActivitySplash splash = controller.create().get();
        assertTrue(splash.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
