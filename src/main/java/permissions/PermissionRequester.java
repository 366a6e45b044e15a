/*
 * Turns app codes into Android permissions and checks them. It then either answers at once, or
 * asks Android and parks the codes and callback in static fields until BaseActivity forwards the
 * result. Only one request is parked at a time, so a second request made before the answer
 * replaces the first one's callback. requestPermission adapts the single-code form onto the list
 * form.
 */
package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Asks for the app's permissions by its own codes: 9 storage, 11 reading and 3 writing contacts.
 * The callback hears at once when all are granted; otherwise Android is asked and BaseActivity
 * hands the answer back through onRequestPermissionsResult.
 */
public final class PermissionRequester {
    /**
     * The one Android request code used for every request; onRequestPermissionsResult ignores any
     * other.
     */
    private static final int REQUEST_CODE = 100;
    private static ArrayList<Integer> pendingCodes;
    private static PermissionCallback pendingCallback;

    private PermissionRequester() {
    }

    /**
     * Each caller overrides the form that it asks with.
     */
    public interface PermissionCallback {
        default void onResult(int requestCode, boolean granted) {
        }

        default void onResult(ArrayList<Integer> requestCodes, ArrayList<Boolean> granted) {
        }
    }

    static String permissionFor(int code) {
        switch (code) {
            case 9:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case 11:
                return Manifest.permission.READ_CONTACTS;
            case 3:
                return Manifest.permission.WRITE_CONTACTS;
            default:
                // An unknown code throws before anything is checked or asked.
                throw new IllegalArgumentException("unknown permission code " + code);
        }
    }

    public static void requestPermission(Activity activity, int code, PermissionCallback callback) {
        // The single code is wrapped in a list, and the list answer is unwrapped back to its first
        // entry for the caller.
        requestPermissions(activity, new ArrayList<>(Collections.singletonList(code)), new PermissionCallback() {
            @Override
            public void onResult(ArrayList<Integer> requestCodes, ArrayList<Boolean> granted) {
                callback.onResult(requestCodes.get(0), granted.get(0));
            }
        });
    }

    public static void requestPermissions(Activity activity, ArrayList<Integer> codes, PermissionCallback callback) {
        String[] permissions = new String[codes.size()];
        ArrayList<Boolean> granted = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            permissions[i] = permissionFor(codes.get(i));
            granted.add(ContextCompat.checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_GRANTED);
        }
        // An empty code list counts as all granted and is answered at once with empty lists.
        if (!granted.contains(false)) {
            callback.onResult(new ArrayList<>(codes), granted);
            return;
        }
        // A copy is kept, so later changes to the caller's list don't shift the codes in the
        // answer.
        pendingCodes = new ArrayList<>(codes);
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * Reports Android's answer with the codes in the order asked and whether each was granted.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        ArrayList<Boolean> granted = new ArrayList<>();
        for (int i = 0; i < pendingCodes.size(); i++) {
            // Answers are matched to codes by position. When grantResults is short or empty, as
            // for a cancelled request, the missing entries count as denied.
            granted.add(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        PermissionCallback callback = pendingCallback;
        // Clearing the callback before calling it lets the callback start a new request, and keeps
        // a repeated result from being delivered twice.
        pendingCallback = null;
        callback.onResult(pendingCodes, granted);
    }
}
