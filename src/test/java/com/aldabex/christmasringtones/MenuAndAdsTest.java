/*
 * Builds ActivityHome with a stub data server up for every test and checks several things: the
 * options menu's targets and visibility, the more-apps and exit dialogs that Back shows, and where
 * banners are placed. setUp starts the server. tearDown stops it and clears Billing's test
 * purchase flag, so a purchase set in one test does not leak into the next. select() runs one menu
 * item and returns the intent it started, or null if it started none.
 */
package com.aldabex.christmasringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import billing.Billing;

/**
 * Home's menu, more apps on Back, and the banners.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndAdsTest {
    /**
     * Prefix of every store link the menu builds, for both the details and developer forms.
     */
    private static final String STORE = "https://play.google.com/store/apps/";

    private final AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveStubs();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Billing.setPurchasedForTest(false);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only what this item
     * started.
     */
    private static Intent select(ActivityHome home, int item) {
        home.onOptionsItemSelected(TestSupport.menu(home).findItem(item));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirPages() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals(STORE + "details?id=" + app.getPackageName(), select(home, R.id.action_apps).getDataString());
        assertEquals(STORE + "developer?id=Example%20Studio", select(home, R.id.action_developer).getDataString());
        assertEquals("https://www.facebook.com/ExampleStudio-000000000000000", select(home, R.id.action_facebook).getDataString());
        assertEquals(app.getString(R.string.privacy_policy_url), select(home, R.id.action_privacy).getDataString());
        assertEquals("https://www.instagram.com/example_studio", select(home, R.id.action_instagram).getDataString());
        // Share starts a chooser; the wrapped intent sits in EXTRA_INTENT, and its text is the
        // share message, a newline, then the app's store details link.
        Intent share = select(home, R.id.action_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_app_message) + "\n" + STORE + "details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Once remote data is fetched, this item takes its link from that data instead of the
        // built-in one.
        TestSupport.fetchRemoteData(app);
        assertEquals("https://www.instagram.com/example_studio_live", select(home, R.id.action_instagram).getDataString());
    }

    @Test
    public void premiumShowsOnlyWhenPurchasedAndShareOnlyOnline() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Premium is hidden until a purchase is recorded.
        assertFalse(TestSupport.menu(home).findItem(R.id.action_premium).isVisible());
        Billing.setPurchasedForTest(true);
        // The menu is fetched again after the flag changes, so visibility is read afresh.
        Menu menu = TestSupport.menu(home);
        assertTrue(menu.findItem(R.id.action_premium).isVisible());
        assertTrue(menu.findItem(R.id.action_share).isVisible());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline; then both items hide, even though the purchase
        // flag is still set.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu = TestSupport.menu(home);
        assertFalse(menu.findItem(R.id.action_premium).isVisible());
        assertFalse(menu.findItem(R.id.action_share).isVisible());
    }

    @Test
    public void backListsMoreAppsAndItsExitFinishesHome() throws Exception {
        // Remote data is fetched first, so the more-apps dialog has entries to list.
        TestSupport.fetchRemoteData(app);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        home.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog moreApps = null;
        // Scans every dialog shown so far and keeps the last one whose title is the more_apps
        // string.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (app.getString(R.string.more_apps).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                moreApps = (AlertDialog) dialog;
            }
        }
        // Item 1 is the second app in the remote data; clicking it opens that app's store page.
        assertEquals("Advent Calendar", shadowOf(moreApps).getItems()[1].toString());
        shadowOf(moreApps).clickOnItem(1);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.advent", shadowOf(home).getNextStartedActivity().getDataString());

        // A second Back shows another dialog, taken as the latest shown; its positive button
        // exits, and the looper has to run before the activity reports finishing.
        home.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void bannersShowWhereAdsDataEnablesThem() throws Exception {
        // Ads are initialised and ads data fetched before the activity is built, so its setup
        // already finds both.
        app.initAds();
        TestSupport.fetchRemoteData(app);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One child in ads_view means exactly one banner was added, on Home and on Contacts alike.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.ads_view)).getChildCount());

        ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) contacts.findViewById(R.id.ads_view)).getChildCount());

        FrameLayout elsewhere = new FrameLayout(home);
        // For the "app_backpress" key the ads data enables no banner, so the container stays
        // empty.
        app.showAdsForScreen(home, elsewhere, "app_backpress");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, elsewhere.getChildCount());
    }
}
