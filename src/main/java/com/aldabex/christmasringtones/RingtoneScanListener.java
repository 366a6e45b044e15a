/*
 * Receives the media scanner's completion, which need not arrive on the UI thread. It hands the
 * scanned file's URI, with the stored contact id and name, to ApplyRingtoneTask on the activity's
 * UI thread.
 */
package com.aldabex.christmasringtones;

import android.media.MediaScannerConnection;
import android.net.Uri;

class RingtoneScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final ActivityContacts activity;
    final String contactId;
    final String displayName;

    RingtoneScanListener(ActivityContacts activity, String contactId, String displayName) {
        this.activity = activity;
        this.contactId = contactId;
        this.displayName = displayName;
    }

    public void onScanCompleted(String path, Uri uri) {
        activity.runOnUiThread(new ApplyRingtoneTask(this, uri));
    }
}
