/*
 * Splash screen that starts the remote config fetch and opens ActivityHome after a 2000 ms delay.
 * With network, the consent form is shown first, and ads are initialized in its callback before
 * the delay is posted. Offline, the delay starts at once. A launcher start into an existing task
 * closes immediately, and leaving the splash cancels the pending launch.
 */
package com.aldabex.christmasringtones;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ringtones.AppUtils;

public class ActivitySplash extends BaseActivity {
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(getApplicationContext(), ActivityHome.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final AdsApplication adsApplication = ((AdsApplication) getApplication());
        adsApplication.fetchRemoteConfig();
        // Started from the launcher while the app's task already exists, so the splash closes and
        // the existing task shows instead.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        if (adsApplication.isNetworkAvailable()) {

            AppUtils.showConsentForm(this, false, () -> {
                adsApplication.initAds();
                // The splash may have been left, and so finished, while the form was up.
                if (isFinishing()) return;
                // The field is replaced before posting, so onPause's removeCallbacks targets the
                // runnable actually queued.
                launchRunnable = () -> {
                    startActivity(new Intent(getApplicationContext(), ActivityHome.class));
                    finish();
                };
                handler.postDelayed(launchRunnable, 2000);
            });


        } else {
            handler.postDelayed(launchRunnable, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending start of ActivityHome and closes the splash.
        handler.removeCallbacks(launchRunnable);
        finish();
    }
}
