/*
 * Gives activities single static calls for purchase state, the purchase flow and the consent form,
 * each passed on unchanged to Billing or ConsentForm.
 */
package ringtones;

import android.app.Activity;

import billing.Billing;

import consent.ConsentForm;

/**
 * Purchase and consent, through the billing and consent services (stand-ins in stubs/).
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isPurchased(Activity activity) {
        return Billing.isPurchased(activity);
    }

    public static void openPurchase(Activity activity) {
        Billing.launchPurchaseFlow(activity);
    }

    /**
     * Gathers consent (again when forceShow), then runs onComplete.
     */
    public static void showConsentForm(Activity activity, boolean forceShow, Runnable onComplete) {
        ConsentForm.show(activity, forceShow, onComplete);
    }
}
