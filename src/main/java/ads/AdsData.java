/*
 * Holds one screen's ad switches as Gson fills them from JSON keys of the same names; a flag
 * missing from the JSON stays false.
 */
package ads;

/**
 * One entry of AdsData.json: which ads a screen key ("home", "contacts", "app_backpress", ...)
 * shows.
 */
public class AdsData {
    private String screen;
    private boolean banner;
    private boolean interstitial;

    public String getScreen() {
        return screen;
    }

    public boolean isBanner() {
        return banner;
    }

    public boolean isInterstitial() {
        return interstitial;
    }
}
