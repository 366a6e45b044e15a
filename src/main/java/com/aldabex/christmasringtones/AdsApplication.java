/*
 * Loads four remote JSON files with Retrofit and keeps them in fields that the ad, more-apps and
 * Instagram methods read later. Every response is delivered on the main thread, so those fields,
 * the banner and the interstitial timer are only touched there. Until a response has arrived its
 * field is null: no screen gets ads, more apps lists nothing and the Instagram link is null. A
 * screen's banner appears only on a call that comes after the banner load has finished.
 */
package com.aldabex.christmasringtones;

import adnetwork.AdNetwork;

import ads.AdsData;
import ads.CustomAdsData;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.aldabex.christmasringtones.entity.AppLiveData;
import com.aldabex.christmasringtones.entity.Ringtone;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import helpers.ScreenSize;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ringtones.RingtoneApi;
import ringtones.RingtonePrefs;

import java.util.List;

/**
 * Fetches the remote data (ringtone list, live settings, ads settings, more apps) and runs the ads
 * by the remote AdsData.
 */
public class AdsApplication extends Application {
    /**
     * Minimum gap between two interstitials: 30000 ms, that is 30 seconds.
     */
    private static final long INTERSTITIAL_INTERVAL_MS = 30000;

    /**
     * Bound to the main looper, so the timer reset runs on the same thread that reads
     * timerCompleted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppLiveData appLiveData;
    private List<AdsData> adsData;
    private List<CustomAdsData> customAdsData;
    private BannerListener bannerListener;
    private RingtonesLoadedListener ringtonesListener;
    /**
     * The single loaded banner View, shared by every screen and moved between containers; null
     * until the first load finishes.
     */
    private View banner;
    /**
     * Starts true, so the first screen that enables an interstitial shows one at once.
     */
    private boolean timerCompleted = true;

    public interface BannerListener {
        void onBannerLoaded(boolean isLoaded);
    }

    public interface RingtonesLoadedListener {
        void onRingtonesLoaded();
    }

    /**
     * One-method receiver that fetch hands a successful, non-null response body to.
     */
    private interface Received<T> {
        void on(T body);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The image loader's global instance is set up here, before any activity can ask it to
        // load images.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Asks the remote data host (string base_url) for its four files. The ringtone list is stored
     * under "ringtonesdata13" and the ringtones listener told, on the main thread. A failed request
     * leaves what is stored as it was.
     */
    public void fetchRemoteConfig() {
        // The main-thread callback executor makes every Received callback below run on the main
        // thread; the Retrofit client is built anew on each call.
        RingtoneApi api = new Retrofit.Builder()
                .baseUrl(getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build()
                .create(RingtoneApi.class);
        // The list is written before the listener is called, and apply updates the in-memory
        // preferences at once, so a listener reading the key sees the new list.
        fetch(api.getRingtones(), ringtones -> {
            new RingtonePrefs(this).putString("ringtonesdata13", new Gson().toJson(ringtones));
            if (ringtonesListener != null) {
                ringtonesListener.onRingtonesLoaded();
            }
        });
        // The four requests run independently and may complete in any order; each one only
        // replaces its own field.
        fetch(api.getAppLiveData(), data -> appLiveData = data);
        fetch(api.getAdsData(), data -> adsData = data);
        fetch(api.getCustomAdsData(), data -> customAdsData = data);
    }

    /**
     * Every request is handled alike: an unsuccessful status or a null body is dropped without a
     * log, and only transport failures reach onFailure.
     */
    private <T> void fetch(Call<T> call, Received<T> received) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    received.on(response.body());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.e("AdsApplication", "fetch failed: " + t);
            }
        });
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public String getInstagramLink() {
        // Null until AppLiveData.json has been received.
        return appLiveData != null ? appLiveData.getInstagramLink() : null;
    }

    public void setRingtonesListener(RingtonesLoadedListener listener) {
        ringtonesListener = listener;
    }

    public void setBannerListener(BannerListener listener) {
        bannerListener = listener;
    }

    public void initAds() {
        AdNetwork.initialize(this);
    }

    /**
     * Linear search in which the first entry with a matching screen wins when keys repeat; null
     * when the list hasn't arrived or nothing matches. screen must not be null, since equals is
     * called on it.
     */
    private AdsData adsFor(String screen) {
        if (adsData != null) {
            for (AdsData data : adsData) {
                if (screen.equals(data.getScreen())) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Puts the banner into container when AdsData enables one for screen. Until a banner has
     * loaded, this starts the load, which is reported to the banner listener.
     */
    public void showAdsForScreen(Activity activity, ViewGroup container, String screen) {
        AdsData data = adsFor(screen);
        if (data == null || !data.isBanner()) {
            return;
        }
        // No banner yet: start a load and return, so the container stays empty on this call even
        // after the load completes.
        if (banner == null) {
            AdNetwork.loadBanner(this, view -> {
                // A second banner is ignored when two loads were started before the first one
                // finished, so the first banner is kept.
                if (banner == null) {
                    banner = view;
                    if (bannerListener != null) {
                        bannerListener.onBannerLoaded(true);
                    }
                }
            });
            return;
        }
        // A View can have only one parent, so the banner is detached from the previous screen's
        // container before it is added; adding it to the same container again is skipped.
        if (banner.getParent() != container) {
            if (banner.getParent() != null) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            container.addView(banner);
        }
    }

    /**
     * Shows an interstitial when AdsData enables one for screen and the timer has completed, then
     * starts the timer again.
     */
    public void showInterstitialForScreen(Activity activity, String screen) {
        AdsData data = adsFor(screen);
        // Example: an interstitial shown at 0 s blocks calls at 10 s and 29 s, and a call after 30
        // s shows the next one.
        if (data == null || !data.isInterstitial() || !timerCompleted) {
            return;
        }
        AdNetwork.showInterstitial(activity);
        timerCompleted = false;
        // setTimerCompleted can reopen the gate early, but this posted reset still runs when its
        // 30 seconds end.
        handler.postDelayed(() -> timerCompleted = true, INTERSTITIAL_INTERVAL_MS);
    }

    public void setTimerCompleted(boolean completed) {
        timerCompleted = completed;
    }

    /**
     * Lists the maker's other apps (a tap opens its link) with a choice that exits the activity.
     */
    public void showMoreApps(Activity activity) {
        // There are zero names when the list hasn't arrived, so the dialog then offers only the
        // exit button.
        String[] names = new String[customAdsData != null ? customAdsData.size() : 0];
        for (int i = 0; i < names.length; i++) {
            names[i] = customAdsData.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.more_apps)
                .setItems(names, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(customAdsData.get(which).getLink()))))
                .setPositiveButton(R.string.exit, (dialog, which) -> activity.finish())
                .show();
    }

    public void showAppRater(Activity activity, SharedPreferences.Editor editor) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_app, (dialog, which) -> new ScreenSize(activity).rateApp())
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
