/*
 * Runs on the UI thread after a media scan and stores the scanned file's content URI as one
 * contact's custom ringtone. It first finds the contact's first raw contact through
 * findRawContactId. It then updates the aggregate contact row and that raw contact row with the
 * same value. Any exception inside the try is logged and ends the task without a toast; success
 * shows a toast naming the contact.
 */
package com.aldabex.christmasringtones;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

class ApplyRingtoneTask implements Runnable {
    final RingtoneScanListener listener;
    final Uri ringtoneUri;

    ApplyRingtoneTask(RingtoneScanListener listener, Uri ringtoneUri) {
        this.listener = listener;
        this.ringtoneUri = ringtoneUri;
    }


    public void run() {
        // Update the specified contact's ringtone with the specified URI
        ContentResolver resolver = listener.activity.getContentResolver();
        ContentValues values = new ContentValues();

        Log.e("TAG", "contactId: " + listener.contactId);
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(listener.contactId));
        Log.e("TAG", "contactUri: " + contactUri);

        try {
            long rawContactId = listener.activity.findRawContactId(resolver, Long.parseLong(listener.contactId));
            Log.e("TAG", "rawContactId: " + rawContactId);
            // When the scan produced no URI, toString throws here and the catch ends the task.
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
            resolver.update(contactUri, values, null, null);

            // withAppendedId appends the -1 sentinel unchanged when no raw contact was found.
            Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            resolver.update(rawContactUri, values, null, null);
        } catch (Exception e) {
            Log.e("TAG", "e: " + e);
            return;
        }

        // Reached only when both updates ran without an error.
        Toast.makeText(listener.activity, listener.activity.getResources().getText(R.string.applied_ringtone_to) + " " + listener.displayName, Toast.LENGTH_SHORT).show();
    }
}
