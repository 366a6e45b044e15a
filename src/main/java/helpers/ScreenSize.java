/*
 * Wraps a Context for small utilities: display metrics, reading an asset as text, copying files
 * through FileCopier, and opening web pages through ACTION_VIEW intents. The store page and the
 * share text are both built from the STORE prefix plus this app's package name.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.aldabex.christmasringtones.R;

import ringtones.FileCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen size, asset and file helpers, and the intents that open the store, social and policy
 * pages.
 */
public class ScreenSize {
    private static final String STORE = "https://play.google.com/store/apps/";
    private final Context context;

    public ScreenSize(Context context) {
        this.context = context;
    }

    /**
     * The display's width and height in pixels.
     */
    public int[] getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The asset's text, or null when it can't be read.
     */
    public String loadAssetJson(String fileName) {
        // try-with-resources closes the asset stream on both success and error.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once, after all bytes are collected, keeps intact a multibyte UTF-8
            // character that falls across two 4096-byte reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public void copyFile(File source, File destination) throws IOException {
        FileCopier.copyFile(source, destination);
    }

    public void rateApp() {
        open(STORE + "details?id=" + context.getPackageName());
    }

    public void openDeveloperPage(String developerName) {
        // Encoding turns characters such as spaces in the developer name into a valid query value.
        open(STORE + "developer?id=" + Uri.encode(developerName));
    }

    public void openFacebookPage(String pageId) {
        open("https://www.facebook.com/" + pageId);
    }

    /**
     * Opens a full link as it is, and a bare user name as that user's Instagram page.
     */
    public void openPage(String link) {
        // startsWith("http") accepts both http and https links.
        open(link.startsWith("http") ? link : "https://www.instagram.com/" + link);
    }

    public void openPrivacyPolicy() {
        open(context.getString(R.string.privacy_policy_url));
    }

    public void shareApp(String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The message is followed by a newline and this app's store link.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + STORE + "details?id=" + context.getPackageName());
        // With a null title, the chooser is shown without a title of the app's own.
        context.startActivity(Intent.createChooser(intent, null));
    }

    private void open(String address) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }
}
