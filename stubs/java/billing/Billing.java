package billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * STAND-IN for the app store's billing service, which can't be had here (README). It always
 * answers unpaid; only a test's own call to setPurchasedForTest changes that, and its purchase
 * flow sells nothing.
 */
public final class Billing {
    private static boolean purchased;

    private Billing() {
    }

    public static boolean isPurchased(Context context) {
        return purchased;
    }

    public static void launchPurchaseFlow(Activity activity) {
        Toast.makeText(activity, "Purchases are not available (billing stand-in)", Toast.LENGTH_SHORT).show();
    }

    /**
     * For tests only.
     */
    public static void setPurchasedForTest(boolean isPurchased) {
        purchased = isPurchased;
    }
}
