/*
 * execute starts a new thread that runs download and then posts the boolean result to the callback
 * on the UI thread. Progress text is posted to statusView from the copy loop as bytes arrive. The
 * Activity is needed for runOnUiThread in both places.
 */
package ringtones;

import android.app.Activity;
import android.widget.TextView;

import callbacks.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to destPath off the main thread, showing the percentage in statusView. A failed
 * download leaves no file at destPath, since an existing file counts as downloaded.
 */
public class RingtoneDownloadTask {
    private final Activity activity;
    private final String url;
    private final String destPath;
    private final TextView statusView;
    private final DownloadCallback callback;

    public RingtoneDownloadTask(Activity activity, String url, String destPath, TextView statusView, DownloadCallback callback) {
        this.activity = activity;
        this.url = url;
        this.destPath = destPath;
        this.statusView = statusView;
        this.callback = callback;
    }

    public void execute() {
        new Thread(() -> {
            boolean success = download();
            activity.runOnUiThread(() -> callback.onDownloadComplete(success));
        }).start();
    }

    private boolean download() {
        File destination = new File(destPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 ends the download before a file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, which turns progress reporting off.
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (length > 0) {
                        // total is a long, so total * 100 can't overflow; for example, 4096 of
                        // 8192 bytes gives "50%". Each post captures its own string.
                        String percent = (total * 100 / length) + "%";
                        activity.runOnUiThread(() -> statusView.setText(percent));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Removes a partly written file after any failure.
            destination.delete();
            return false;
        } finally {
            if (connection != null) {
                // The connection is released in every case, including the early non-200 return.
                connection.disconnect();
            }
        }
    }
}
