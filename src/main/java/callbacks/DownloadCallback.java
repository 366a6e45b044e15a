/*
 * Reports once whether a ringtone download succeeded.
 */
package callbacks;

public interface DownloadCallback {
    /**
     * Called on the main thread once the download has ended.
     */
    void onDownloadComplete(boolean success);
}
