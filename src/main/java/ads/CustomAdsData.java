/*
 * Gson fills in the name shown in the list and the link that a tap opens.
 */
package ads;

/**
 * One of the maker's other apps from CustomAdsData.json, listed by "more apps".
 */
public class CustomAdsData {
    private String name;
    private String link;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
