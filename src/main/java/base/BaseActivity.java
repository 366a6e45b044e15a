/*
 * Routes every permission answer that reaches the app's activities on to PermissionRequester.
 */
package base;

import androidx.appcompat.app.AppCompatActivity;

import permissions.PermissionRequester;

/**
 * The app's activities; hands permission answers on to PermissionRequester.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass runs first so fragments still get their results; PermissionRequester then
        // ignores request codes other than its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
