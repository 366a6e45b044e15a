/*
 * Turns a Ringtone into a file on disk, then does one of three things with it: saves it to the
 * public Ringtones folder, registers it in MediaStore as the default ringtone, notification or
 * alarm sound, or shares it. The public entry points first handle the storage permission, which is
 * only checked on API 23 to 32, and then call saveRingtone or applyRingtone. Both resolve the
 * source the same way. A path containing "http" maps to a file already in the ringtones cache
 * folder named by id, an asset path is copied out by prepareRingtoneFile, and anything else is
 * read in place. The ad calls go through the Application, which must be an AdsApplication for the
 * casts to succeed.
 */
package ringtones;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.aldabex.christmasringtones.AdsApplication;
import com.aldabex.christmasringtones.R;
import com.aldabex.christmasringtones.entity.Ringtone;

import helpers.ScreenSize;
import permissions.PermissionRequester;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class RingtoneHelper {

    /**
     * Set from the calling Activity's application right before each ad call; the RINGTONE listener
     * in applyRingtone reads this static field when its callback fires, not a captured copy.
     */
    private static AdsApplication adsApplication;

    public static String getCachePath(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache dir is the fallback; both come from the same Context.
        File cache = context.getExternalCacheDir();
        return (cache != null) ? cache.getPath() : context.getCacheDir().getPath();
    }

    // ------------------------------
    // Save ringtone to Ringtones directory
    // ------------------------------
    private static void saveRingtone(Activity context, Ringtone ringtone) {
        try {
            File sourceFile;

            // A remote ringtone is not downloaded here: it must already sit at
            // <cache>/ringtones/<id>, with no extension, or the exists() check below reports it
            // missing.
            if (ringtone.getPath().contains("http")) {
                File cacheDir = new File(getCachePath(context) + File.separator + "ringtones");
                sourceFile = new File(cacheDir.getAbsolutePath(), ringtone.getId());
                Log.e("TAG", "ringtone path: " + sourceFile.getAbsolutePath());
            } else {
                // Asset ringtones are copied out fresh on every save; a local file is used as it is.
                sourceFile = (ringtone.getPath().contains("assets")) ? prepareRingtoneFile(context, ringtone) : new File(ringtone.getPath());
            }
            Log.e("TAG", "ringtone path: " + ringtone.getPath());
            // Returns before the interstitial at the end, so a missing source shows no ad, while a
            // caught exception still falls through to it.
            if (!sourceFile.exists()) {
                Toast.makeText(context, "Ringtone file missing", Toast.LENGTH_SHORT).show();
                return;
            }
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

            if (!musicDir.exists()) musicDir.mkdirs();

            File destFile = new File(musicDir, ringtone.getName() + ".mp3");

            // Copy file
            FileCopier.copyFile(sourceFile, destFile);

            // Notify user
            Toast.makeText(context, context.getString(R.string.ringtone_saved), Toast.LENGTH_LONG).show();

            // Media scanner to make it visible in gallery/file manager
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Save failed", Toast.LENGTH_SHORT).show();
        }
        // Runs after both success and a caught failure.
        adsApplication = (AdsApplication) context.getApplication();
        adsApplication.showInterstitialForScreen(context, "home_set_as_ringtone");
    }

    // ------------------------------
    // Universal setter for ringtone, notification, alarm, or share
    // ------------------------------
    public enum RingtoneTarget {
        RINGTONE,
        NOTIFICATION,
        ALARM,
        /**
         * Shares the file through a chooser instead of setting a system default, so it never needs
         * the write-settings permission.
         */
        SEND_TO
    }

    /**
     * Resolves the source file exactly as saveRingtone does, then dispatches on target; the first
     * three targets differ only in the RingtoneManager type and MediaStore folder name, and only
     * RINGTONE starts the ad flow.
     */
    private static void applyRingtone(Activity context, Ringtone ringtone, RingtoneTarget target) {
        File srcFile;

        if (ringtone.getPath().contains("http")) {
            File cacheDir = new File(getCachePath(context) + File.separator + "ringtones");
            srcFile = new File(cacheDir.getAbsolutePath(), ringtone.getId());
        } else {
            srcFile = ringtone.getPath().contains("assets") ? prepareRingtoneFile(context, ringtone) : new File(ringtone.getPath());
        }

        if (!srcFile.exists()) {
            Toast.makeText(context, "Ringtone file missing", Toast.LENGTH_SHORT).show();
            return;
        }

        switch (target) {
            case RINGTONE:
                // Toast only on true; insertRingtone returns false both on failure and after
                // sending the user to the write-settings screen.
                if (insertRingtone(context, srcFile, ringtone, RingtoneManager.TYPE_RINGTONE, "Ringtones"))
                    Toast.makeText(context, context.getString(R.string.ringtone_set), Toast.LENGTH_LONG).show();

                // The ad flow runs whether or not insertRingtone succeeded, but only when the
                // network is available.
                adsApplication = (AdsApplication) context.getApplication();
                if (adsApplication.isNetworkAvailable()) {
                    adsApplication.setTimerCompleted(true);
                    AdLoader adLoader = new AdLoader();
                    // On success the listener shows the rater and stores dontshowagain as true
                    // through the supplied editor, committed asynchronously by apply(); on failure
                    // it falls back to the interstitial.
                    adLoader.load(new AdLoader.AdListener() {
                        @Override
                        public void onSuccess(SharedPreferences.Editor editor) {
                            adsApplication.showAppRater(context, editor);
                            editor.putBoolean("dontshowagain", true);
                            editor.apply();
                        }

                        @Override
                        public void onFailure() {
                            adsApplication.showInterstitialForScreen(context, "home_set_as_ringtone");
                        }
                    });
                    // showAd is called right after load returns, without waiting for either
                    // listener callback.
                    AdLoader.showAd(context);
                }
                break;
            case NOTIFICATION:
                if (insertRingtone(context, srcFile, ringtone, RingtoneManager.TYPE_NOTIFICATION, "Notifications"))
                    Toast.makeText(context, context.getString(R.string.notitification_set), Toast.LENGTH_LONG).show();
                break;
            case ALARM:
                if (insertRingtone(context, srcFile, ringtone, RingtoneManager.TYPE_ALARM, "Alarms"))
                    Toast.makeText(context, context.getString(R.string.alarm_set), Toast.LENGTH_LONG).show();
                break;
            case SEND_TO:
                shareRingtone(context, srcFile, ringtone);
                break;
        }
    }

    public static File prepareRingtoneFile(Activity context, Ringtone ringtone) {
        String cacheDirPath = getCachePath(context) + File.separator + "ringtones";
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) cacheDir.mkdirs();

        String fileName = ringtone.getPath().contains("assets://") ? ringtone.getId() + ".mp3"
                : ringtone.getId();

        File cachedFile = new File(cacheDir, fileName);

        // The old copy goes first, so when the local source below is absent the returned file does
        // not exist either.
        if (cachedFile.exists()) {
            cachedFile.delete(); // Delete old cache to get a fresh copy
        }

        try {

            if (ringtone.getPath().contains("assets://")) {
                // openFd only works for assets stored uncompressed; otherwise it throws
                // FileNotFoundException, an IOException caught below.
                String assetPath = ringtone.getPath().replace("assets://", "");
                // Copy asset to cache
                try (AssetFileDescriptor assetFD = context.getAssets().openFd(assetPath);
                     FileOutputStream fos = new FileOutputStream(cachedFile);
                     BufferedInputStream bis = new BufferedInputStream(assetFD.createInputStream())) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }

                    fos.flush();
                }
                return cachedFile;

            } else {
                File localFile = new File(ringtone.getPath());
                // When the source is missing nothing is written and the deleted cache file stays
                // absent.
                if (localFile.exists()) {
                    ScreenSize screenSize = new ScreenSize(context);
                    screenSize.copyFile(localFile, cachedFile);
                }
                return cachedFile;
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A partly written copy is removed, so callers' exists() check fails.
            cachedFile.delete();
        }

        // Reached after an IOException, when the file is absent.
        return cachedFile;
    }

    public static void requestSaveRingtone(Activity context, Ringtone ringtone) {
        // Below SDK 33 (Tiramisu) → need storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.requestPermission(context, 9, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onResult(int requestCode, boolean granted) {
                        if (granted) {
                            saveRingtone(context, ringtone);
                        } else {
                            Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Without this return the save would run now and again in the callback; here it
                // runs only once the grant arrives.
                return;
            }
        }
        // Permission granted or not needed: save directly
        saveRingtone(context, ringtone);
    }

    // ------------------------------
    // Insert audio into MediaStore + set as default ringtone
    // ------------------------------
    private static boolean insertRingtone(Activity context, File file, Ringtone ringtone, int type, String folderName) {
        try {
            // Exactly one of the three IS_ flags is true for each RingtoneManager type that
            // applyRingtone passes, and IS_MUSIC is set for all.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, ringtone.getName());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, ringtone.getName() + ".mp3");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            ContentResolver resolver = context.getContentResolver();
            Uri uri;

            // Before Android 10 the file is copied to the public Ringtones folder and registered
            // by its absolute DATA path; from 10 on MediaStore owns the file, placed under
            // Music/<folderName>, and the bytes are streamed into the new row.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                if (!dir.exists()) dir.mkdirs();

                File dest = new File(dir, ringtone.getName() + ".mp3");
                FileCopier.copyFile(file, dest);
                values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath()), values);
            } else {
                // Example: folderName Alarms gives RELATIVE_PATH Music/Alarms.
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + folderName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null Uri means the insert was refused; nothing has been written yet.
                if (uri == null) {
                    return false;
                }
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream os = (FileOutputStream) resolver.openOutputStream(uri)) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = fis.read(buf)) != -1) os.write(buf, 0, len);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }

            // Checked after the MediaStore row and its bytes already exist, so declining here
            // leaves the audio registered but not set as default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                Toast.makeText(context, "Allow modify system settings to apply ringtone", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
                return false;
            }
            // Only this line changes the system default, and the true that follows is what lets
            // applyRingtone show its toast.
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ------------------------------
    // Share ringtone
    // ------------------------------
    public static void shareRingtone(Activity context, File file, Ringtone ringtone) {
        if (!file.exists()) {
            Toast.makeText(context, "File doesn't exist", Toast.LENGTH_SHORT).show();
            return;
        }

        // The Uri below is built from getCacheDir()/<name>.mp3, so copyToCache must write that
        // file under cacheFile's name; two ringtones with the same name share this cache file
        // name.
        File cacheFile = new File(context.getCacheDir(), ringtone.getName() + ".mp3");
        FileCopier.copyToCache(context, file.getAbsolutePath(), cacheFile.getName());

        // The authority must match the FileProvider declared for this package and the cache
        // directory must be among its configured paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cacheFile);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the chosen app read the content Uri without any storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share Ringtone"));
        }
    }

    // ------------------------------
    // Set ringtone with permission check
    // ------------------------------
    public static void setRingtoneWithPermission(Activity context, Ringtone ringtone, RingtoneTarget target) {
        // Same gate as requestSaveRingtone: below 23 and from 33 applyRingtone runs at once, while
        // on 23 to 32 it waits for WRITE_EXTERNAL_STORAGE, asking for it if missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            applyRingtone(context, ringtone, target);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applyRingtone(context, ringtone, target);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequester.requestPermission(context, 9, new PermissionRequester.PermissionCallback() {
                @Override
                public void onResult(int requestCode, boolean granted) {
                    if (granted) {
                        applyRingtone(context, ringtone, target);
                    } else {
                        Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            applyRingtone(context, ringtone, target);
        }
    }
}
