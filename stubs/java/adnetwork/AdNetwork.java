package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * STAND-IN for the ad network's SDK, which can't be had here (README). It serves no real ads and
 * none before initialize: a banner is a plain labelled strip, ready on the main thread's next
 * turn, and an interstitial is a dialog that the user closes.
 */
public final class AdNetwork {
    private static boolean initialized;

    public interface BannerCallback {
        void onBannerLoaded(View banner);
    }

    private AdNetwork() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void loadBanner(Context context, BannerCallback callback) {
        if (!initialized) {
            return;
        }
        TextView banner = new TextView(context);
        banner.setText("Ad banner (stand-in)");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.rgb(255, 213, 79));
        banner.setTextColor(Color.BLACK);
        banner.setPadding(0, 24, 0, 24);
        new Handler(Looper.getMainLooper()).post(() -> callback.onBannerLoaded(banner));
    }

    public static void showInterstitial(Activity activity) {
        if (!initialized) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("Interstitial ad (stand-in)")
                .setPositiveButton("Close", null)
                .show();
    }
}
