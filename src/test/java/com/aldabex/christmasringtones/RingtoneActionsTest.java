/*
 * Opens the popup for a ringtone, clicks one of its rows, and checks what happened through several
 * sources: the resolver's recorded inserts, the RingtoneManager default, the latest toast, the
 * started intent and any written file. Setting a default inserts a MediaStore audio row and writes
 * the audio into it. Before the click, mediaStoreFile registers a stream supplier for that row's
 * uri, so the written bytes land in a temporary file. assertDefault ties this together for the
 * ringtone, notification and alarm rows; later tests vary only the audio's source: a bundled
 * asset, a downloaded cache file or a local file path.
 */
package com.aldabex.christmasringtones;

import static com.aldabex.christmasringtones.TestSupport.asset;
import static com.aldabex.christmasringtones.TestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import ringtones.RingtonePrefs;

/**
 * The popup's rows set a ringtone as phone ringtone, notification sound or alarm,
 * send it and save it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneActionsTest {
    /**
     * Gives each test fresh files, which are deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AdsApplication app = (AdsApplication) RuntimeEnvironment.getApplication();
    /**
     * Its shadow records every insert, which assertDefault reads back.
     */
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Catches what the app writes to the MediaStore entry that its next insert makes.
     */
    private File mediaStoreFile(int insert) throws Exception {
        File file = folder.newFile();
        // Assumes that the nth insert becomes EXTERNAL_CONTENT_URI/n, so the uri can be registered
        // before the insert happens.
        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + insert);
        shadowOf(resolver).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // The supplier lambda cannot throw a checked exception, so the exception is
                // wrapped.
                throw new UncheckedIOException(e);
            }
        });
        return file;
    }

    /**
     * Builds a fresh Home for each click, then idles the main looper so the row's posted work
     * finishes before anything is checked.
     */
    private static ActivityHome tapRow(int position, int row) {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        tap(home, position);
        home.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private void assertDefault(int row, int type, String flag, int toast, int position, byte[] audio) throws Exception {
        // Predicts the row number from the inserts so far; in the bundled test, the second call
        // sees 1 earlier insert and expects row 2.
        int insert = shadowOf(resolver).getInsertStatements().size() + 1;
        File written = mediaStoreFile(insert);
        tapRow(position, row);
        // The recorded list is zero-based, so row n is at index n - 1.
        ShadowContentResolver.InsertStatement statement = shadowOf(resolver).getInsertStatements().get(insert - 1);
        // The column named by flag, such as IS_RINGTONE, must be true in the inserted values.
        assertTrue(statement.getContentValues().getAsBoolean(flag));
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + insert), RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The bytes written into the row must equal the source audio exactly.
        assertArrayEquals(audio, Files.readAllBytes(written.toPath()));
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsABundledRingtoneAsRingtoneNotificationAndAlarm() throws Exception {
        byte[] audio = asset("audio/1.mp3");
        // Three calls in one test create rows 1, 2 and 3, and each default type must point at its
        // own row.
        assertDefault(R.id.ringtone_layout, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, R.string.ringtone_set, 0, audio);
        assertDefault(R.id.notification_layout, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, R.string.notitification_set, 0, audio);
        assertDefault(R.id.alarm_layout, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, R.string.alarm_set, 0, audio);
    }

    @Test
    public void setsADownloadedRingtone() throws Exception {
        TestSupport.storeRemoteList(app);
        // Placing the file where downloads are cached makes entry 4 count as downloaded, so no
        // server is needed.
        File downloaded = new File(app.getExternalCacheDir(), "ringtones/4");
        downloaded.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/audio/4.mp3").toPath(), downloaded.toPath());
        assertDefault(R.id.alarm_layout, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, R.string.alarm_set, 0,
                Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void setsARingtoneStoredAsALocalFile() throws Exception {
        File local = folder.newFile("7.mp3");
        Files.write(local.toPath(), asset("audio/3.mp3"));
        // The entry's path is a plain absolute file path, not an asset uri.
        new RingtonePrefs(app).putString("ringtonesdata13",
                "[{\"id\": \"7\", \"name\": \"Own Tune\", \"path\": \"" + local.getAbsolutePath() + "\", \"thumb\": \"assets://thumbs/3.png\"}]");
        // The preview gives the player no source; Robolectric's then has no duration, a device's has 0.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource(local.getAbsolutePath())));
        assertDefault(R.id.notification_layout, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, R.string.notitification_set, 0,
                asset("audio/3.mp3"));
    }

    @Test
    public void withoutModifySystemSettingsItsScreenIsAsked() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS leaves the app without the right to change system
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 1 is registered so that any write is caught; the default still has to stay unset.
        mediaStoreFile(1);
        ActivityHome home = tapRow(0, R.id.ringtone_layout);
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // The settings screen is asked for with a package uri naming this app.
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Allow modify system settings to apply ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsThroughTheFileProvider() throws Exception {
        ActivityHome home = tapRow(0, R.id.send_layout);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The stream sits inside the intent that the chooser wraps.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        // Reading the uri back through the resolver must yield the bundled bytes, so the provider
        // serves the real file.
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(asset("audio/1.mp3"), in.readAllBytes());
        }
    }

    @Test
    public void savesToTheRingtonesFolder() throws Exception {
        tapRow(0, R.id.save_layout);
        // The file is named after the ringtone plus .mp3, in the public Ringtones directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Sleigh Bells.mp3");
        assertArrayEquals(asset("audio/1.mp3"), Files.readAllBytes(saved.toPath()));
        assertEquals(app.getString(R.string.ringtone_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePhoneRingtoneShowsTheRaterOnceThenAnInterstitial() throws Exception {
        HttpServer server = TestSupport.serveStubs();
        try {
            app.initAds();
            TestSupport.fetchRemoteData(app);
            // The server's list holds the bundled Sleigh Bells third.
            mediaStoreFile(1);
            // Rows 1 and 2 are registered before the first and second taps, because each set
            // inserts one row.
            tapRow(2, R.id.ringtone_layout);
            // The first phone ringtone set shows the rating dialog; it is dismissed so that the
            // next latest dialog is the new one.
            assertEquals(app.getString(R.string.rate_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            mediaStoreFile(2);
            tapRow(2, R.id.ringtone_layout);
            // The second set shows the interstitial's dialog instead of the rating dialog again.
            assertEquals("Interstitial ad (stand-in)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            server.stop(0);
        }
    }
}
