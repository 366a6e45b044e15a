package consent;

import android.app.Activity;

/**
 * STAND-IN for the consent (user messaging) service, which can't be had here (README). There is
 * no form to show: consent counts as gathered and onComplete runs at once.
 */
public final class ConsentForm {
    private ConsentForm() {
    }

    public static void show(Activity activity, boolean forceShow, Runnable onComplete) {
        onComplete.run();
    }
}
