/*
 * Home screen showing ringtones in a three-column searchable grid. The list is parsed with Gson
 * from the JSON stored under the preference key "ringtonesdata13". It falls back to the bundled
 * Ringtones.json asset when that gives a null or empty list. When the application signals that
 * ringtones were loaded, it re-reads the preference and rebuilds the grid through
 * setupRecyclerView. Adapter playback pauses and resumes with the activity, and the menu routes to
 * rating, social pages, privacy, sharing and purchase.
 */
package com.aldabex.christmasringtones;

import base.BaseActivity;

import adapters.RingtoneAdapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldabex.christmasringtones.customview.CTextView;
import com.aldabex.christmasringtones.entity.Ringtone;

import decoration.SpacingItemDecoration;

import helpers.ScreenSize;

import ringtones.AppUtils;
import ringtones.RingtonePrefs;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ActivityHome extends BaseActivity {
    /**
     * Set to this in onCreate and used as the context for the adapter, preferences and ad calls.
     */
    protected ActivityHome homeActivity;
    private ScreenSize appActions;
    private RingtonePrefs preferences;
    private Gson gson;
    /**
     * Raw list holding Ringtone objects; it is replaced by Gson output in onCreate and
     * onRingtonesLoaded, and filterRingtones casts each element.
     */
    private ArrayList ringtones = new ArrayList<>();
    private RingtoneAdapter ringtoneAdapter;
    private AdsApplication adsApplication;

    /**
     * Gson is created here so it exists before onCreate parses the stored list.
     */
    public ActivityHome() {
        gson = new Gson();
    }

    /**
     * Matches case-insensitively on substrings, so "bell" keeps "Jingle Bells"; an empty query
     * matches every name and restores the full list.
     */
    private void filterRingtones(String newText) {
        ArrayList filteredList = new ArrayList<>();
        for (Object obj : ringtones) {
            Ringtone ringtone = (Ringtone) obj;
            if (ringtone.getName().toLowerCase().contains(newText.toLowerCase())) {
                filteredList.add(ringtone);
            }
        }
        // With no match, the adapter keeps what it last showed instead of an empty grid.
        if (filteredList.isEmpty()) {
            return;
        }
        ringtoneAdapter.setRingtones(filteredList);
    }

    @SuppressLint("WrongConstant")
    private void setupRecyclerView() {
        CardView ringtoneCardView = findViewById(R.id.ringtone_card_view);
        // Each call builds a new adapter over the current ringtones list, so a reload replaces the
        // whole adapter.
        ringtoneAdapter = new RingtoneAdapter(homeActivity, ringtones, ringtoneCardView);

        RecyclerView ringtoneRecyclerView = findViewById(R.id.recycler_view);
        // Three spans in a vertical grid.
        LinearLayoutManager linearLayoutManager = new GridLayoutManager(homeActivity, 3);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        ringtoneRecyclerView.setLayoutManager(linearLayoutManager);

        // The column count 3 matches the grid's span count.
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(3, getResources().getDimensionPixelSize(R.dimen.item_spacing), true);
        // setupRecyclerView runs again when the remote list arrives; the spacing is added once.
        if (ringtoneRecyclerView.getItemDecorationCount() == 0)
            ringtoneRecyclerView.addItemDecoration(spacingItemDecoration);
        ringtoneRecyclerView.setAdapter(ringtoneAdapter);
    }

    void loadBannerAd() {
        adsApplication.showAdsForScreen(ActivityHome.this, findViewById(R.id.ads_view),"home");
        adsApplication.setBannerListener(new AdsApplication.BannerListener() {
            @Override
            public void onBannerLoaded(boolean isLoaded) {
                adsApplication.showAdsForScreen(ActivityHome.this, findViewById(R.id.ads_view),"home");
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeActivity = this;
        appActions = new ScreenSize(this);
        preferences = new RingtonePrefs(homeActivity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView actionBarTextView = new CTextView(this);
            actionBarTextView.setText(getString(R.string.app_name));
            actionBarTextView.setTextSize(20);
            actionBarTextView.setTextColor(ContextCompat.getColor(homeActivity, R.color.text_color));
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START
            );
            actionBar.setCustomView(actionBarTextView, layoutParams);
        }

        final Type listType = new TypeToken<ArrayList<Ringtone>>() {
        }.getType();
        // The same key is read again in onRingtonesLoaded.
        String ringtonesData = preferences.getString("ringtonesdata13");
        ringtones = gson.fromJson(ringtonesData, listType);
        // A null result (no stored JSON) or an empty list falls back to the bundled asset.
        if (ringtones == null || ringtones.isEmpty() || ringtones.equals("")) {
            String jsonFileString = appActions.loadAssetJson("Ringtones.json");
            ringtones = gson.fromJson(jsonFileString, listType);
        }
        setupRecyclerView();

        adsApplication = (AdsApplication) getApplication();
        // Shows the "home" interstitial when the screen is created.
        adsApplication.showInterstitialForScreen(homeActivity, "home");


        // Unlike onCreate, this reload has no asset fallback; it takes whatever the preference now
        // holds.
        adsApplication.setRingtonesListener(new AdsApplication.RingtonesLoadedListener() {
            @Override
            public void onRingtonesLoaded() {
                ringtones = gson.fromJson(preferences.getString("ringtonesdata13"), listType);
                setupRecyclerView();
            }
        });

        // The enabled callback takes over Back: it shows more-apps and the "app_backpress"
        // interstitial, and this code does not finish the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                adsApplication.showMoreApps(homeActivity);
                adsApplication.showInterstitialForScreen(homeActivity, "app_backpress");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);

        // The premium item stays visible only when isPurchased returns true and the network is
        // available.
        if (!AppUtils.isPurchased(homeActivity)) {
            menu.findItem(R.id.action_premium).setVisible(false);
        }
        // Without network, share is hidden as well.
        if (!adsApplication.isNetworkAvailable()) {
            menu.findItem(R.id.action_premium).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);

        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filtering is skipped while the list is null, since filterRingtones
                        // iterates it.
                        if (ringtones != null) {
                            filterRingtones(newText);
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item is tested on its own, and the method returns false for every item without
        // calling super.
        if (item.getItemId() == R.id.action_apps) {
            appActions.rateApp();
        }

        if (item.getItemId() == R.id.action_developer) {
            appActions.openDeveloperPage("Example Studio");
        }

        if (item.getItemId() == R.id.action_facebook) {
            appActions.openFacebookPage("ExampleStudio-000000000000000");
        }

        if (item.getItemId() == R.id.action_instagram) {
            // Uses the application's Instagram link when it has one, and a fixed handle otherwise.
            if (adsApplication.getInstagramLink() != null) {
                appActions.openPage(adsApplication.getInstagramLink());
            } else {
                appActions.openPage("example_studio");
            }

        }
        if (item.getItemId() == R.id.action_privacy) {
            appActions.openPrivacyPolicy();
        }
        if (item.getItemId() == R.id.action_share) {
            appActions.shareApp(getString(R.string.share_app_message));
        }
        if (item.getItemId() == R.id.action_premium) {
            AppUtils.openPurchase(homeActivity);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground and resumes in onResume.
        if (ringtoneAdapter != null) {
            ringtoneAdapter.pausePlayback();
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // The banner is requested again on every resume.
        loadBannerAd();
        if (ringtoneAdapter != null) {
            ringtoneAdapter.resumePlayback();
        }
    }

}
