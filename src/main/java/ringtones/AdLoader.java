/*
 * The listener is static so that the static showAd reaches whatever load stored last; load must be
 * called before showAd.
 */
package ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app rater's gate: load(listener) then showAd(activity) calls onSuccess with the rater's
 * preferences while the rater has not been put away for good ("dontshowagain"), else onFailure.
 */
public class AdLoader {
    private static AdListener listener;

    public interface AdListener {
        void onSuccess(SharedPreferences.Editor editor);

        void onFailure();
    }

    public void load(AdListener adListener) {
        listener = adListener;
    }

    public static void showAd(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // A missing flag reads as false, so the rater path runs until something stores true.
        if (preferences.getBoolean("dontshowagain", false)) {
            listener.onFailure();
        } else {
            listener.onSuccess(preferences.edit());
        }
    }
}
