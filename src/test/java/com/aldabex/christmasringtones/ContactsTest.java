/*
 * Drives the home screen through Robolectric to the contacts screen. It checks that choosing a
 * contact copies the ringtone and scans it, and that the scanned Uri is stored on both the contact
 * and its raw contact. Scanner and Contacts take the place of the media scanner and the contacts
 * provider, and Contacts records every update in a static map that the assertions read. Two more
 * tests cover filtering off the UI thread and the handling of Android's permission answer.
 */
package com.aldabex.christmasringtones;

import static com.aldabex.christmasringtones.TestSupport.asset;
import static com.aldabex.christmasringtones.TestSupport.await;
import static com.aldabex.christmasringtones.TestSupport.grid;
import static com.aldabex.christmasringtones.TestSupport.names;
import static com.aldabex.christmasringtones.TestSupport.search;
import static com.aldabex.christmasringtones.TestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapters.ContactAdapter;

/**
 * A ringtone given to a contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactsTest.Scanner.class)
public class ContactsTest {
    /**
     * Media Uri that every scan reports; the assertions expect exactly this string as the stored
     * ringtone.
     */
    private static final Uri SCANNED = Uri.parse("content://media/external/audio/media/77");
    /**
     * The second and third names are equal, so a search must keep duplicates, and the click on row
     * 1 is checked by contact id rather than by name.
     */
    private static final List<String> ALL = Arrays.asList("Anna Frost", "Bob Holly", "Bob Holly");

    /**
     * The device's media scanner, which gives the scanned file its media Uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // Answers synchronously with the first path and SCANNED, whatever file was passed.
            callback.onScanCompleted(paths[0], SCANNED);
        }
    }

    /**
     * The device's contacts: three, two of them with the same name, each with one raw contact
     * (id + 100); keeps the ringtones set.
     */
    public static class Contacts extends ContentProvider {
        static final Map<Uri, String> ringtones = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Raw-contact lookups get one row whose id is the contact id from args[0] plus 100, so
            // contact 2 maps to raw contact 102.
            if (uri.getPath().startsWith("/raw_contacts")) {
                MatrixCursor rawContacts = new MatrixCursor(new String[]{"_id"});
                rawContacts.addRow(new Object[]{Long.parseLong(args[0]) + 100});
                return rawContacts;
            }
            // Every other query returns all three rows with ids 1 to 3 and ignores the selection,
            // so the search results seen in the test come from filtering inside the app.
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (int i = 0; i < ALL.size(); i++) {
                contacts.addRow(new Object[]{i + 1, ALL.get(i)});
            }
            return contacts;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Stores the value per Uri and reports one row changed, so the contact update and the
            // raw-contact update are checked separately.
            ringtones.put(uri, values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Starts the home screen, taps item 0 through TestSupport and clicks contact_layout, the path
     * that leads to the contacts screen.
     */
    private static ActivityHome tapContactRow() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        tap(home, 0);
        home.findViewById(R.id.contact_layout).performClick();
        return home;
    }

    @Test
    public void assignsTheRingtoneToTheTappedContact() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // With both permissions already granted, the next activity started after the tap supplies
        // the contacts screen's intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Intent intent = shadowOf(tapContactRow()).getNextStartedActivity();
        ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class, intent).setup().get();
        // All three rows show before any search.
        assertEquals(ALL, names(contacts));

        Menu menu = TestSupport.menu(contacts);
        search(menu, "bob");
        // The searches are awaited rather than checked at once: "bob" keeps both duplicate rows,
        // and an empty query brings back all three.
        await(() -> names(contacts).equals(ALL.subList(1, 3)));
        search(menu, "");
        await(() -> names(contacts).equals(ALL));

        // Row 1 is the contact with id 2.
        grid(contacts).getChildAt(1).performClick();
        // Idling the main looper runs the work posted by the click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Sleigh Bells.mp3");
        // The copy in the public Ringtones directory must hold exactly the bytes of the asset
        // audio/1.mp3.
        assertArrayEquals(asset("audio/1.mp3"), Files.readAllBytes(copy.toPath()));
        assertEquals(SCANNED.toString(), Contacts.ringtones.get(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2)));
        // 102 is contact 2's raw contact, under the provider's id + 100 rule.
        assertEquals(SCANNED.toString(), Contacts.ringtones.get(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 102)));
        // The toast joins the applied_ringtone_to string, a space and the contact's name.
        assertEquals(contacts.getString(R.string.applied_ringtone_to) + " Bob Holly", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filteringChangesTheRowsOnlyWhenItPublishes() {
        try (Cursor cursor = new Contacts().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            ContactAdapter adapter = new ContactAdapter(RuntimeEnvironment.getApplication(), cursor);
            // What the filter's worker thread runs; the rows are the UI thread's until the results are published.
            ReflectionHelpers.callInstanceMethod(adapter.getFilter(), "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, "anna"));
            // Only performFiltering has run, so all three rows stay although only one name
            // matches.
            assertEquals(ALL.size(), adapter.getItemCount());
        }
    }

    /**
     * Android's permission request, which the app starts as an activity.
     */
    private static ShadowActivity.PermissionsRequest requested(ActivityHome home) {
        // Consumes the entry that the request recorded as a started activity, so a later
        // getNextStartedActivity sees only what the answer starts.
        shadowOf(home).getNextStartedActivity();
        return shadowOf(home).getLastRequestedPermission();
    }

    /**
     * Answers Android's request for the contacts permissions: reading granted, writing as given.
     */
    private static ActivityHome answer(int writeContacts) {
        ActivityHome home = tapContactRow();
        ShadowActivity.PermissionsRequest request = requested(home);
        // Both contacts permissions are asked for in one request, reading first.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));
        // The answer goes to the activity's own onRequestPermissionsResult with the recorded code,
        // in the way Android would deliver it.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, writeContacts});
        return home;
    }

    @Test
    public void contactsOpenOnlyWhenBothPermissionsAreGranted() {
        // With writing denied nothing opens; with both permissions granted, the contacts screen
        // opens.
        assertNull(shadowOf(answer(PackageManager.PERMISSION_DENIED)).getNextStartedActivity());
        Intent opened = shadowOf(answer(PackageManager.PERMISSION_GRANTED)).getNextStartedActivity();
        assertEquals(ActivityContacts.class.getName(), opened.getComponent().getClassName());
    }
}
