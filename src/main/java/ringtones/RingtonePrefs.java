/*
 * Wraps the private "ringtones" preferences file as a string store; every instance reads and
 * writes the same file.
 */
package ringtones;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored strings, such as the remote ringtone list under "ringtonesdata13".
 */
public class RingtonePrefs {
    private final SharedPreferences preferences;

    public RingtonePrefs(Context context) {
        preferences = context.getSharedPreferences("ringtones", Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when there is none.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
