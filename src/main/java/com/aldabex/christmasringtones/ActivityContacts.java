/*
 * Shows the device's contacts sorted by display name in a searchable list and gives a tapped
 * contact the ringtone passed in the starting intent. A tap copies the ringtone audio into the
 * public Ringtones directory, either from an app asset or from an earlier cached download. It then
 * asks the media scanner to index the file. RingtoneScanListener receives the scanned file's URI
 * and posts ApplyRingtoneTask on the UI thread, which calls back into findRawContactId and writes
 * the contact's custom ringtone. A banner ad is requested on each resume.
 */
package com.aldabex.christmasringtones;

import base.BaseActivity;

import adapters.ContactAdapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldabex.christmasringtones.customview.CTextView;
import com.aldabex.christmasringtones.entity.Ringtone;

import decoration.SpacingItemDecoration;

import helpers.ScreenSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityContacts extends BaseActivity {
    private RecyclerView recyclerView;

    private ContactAdapter adapter;
    /**
     * Set from the "ringtone" intent extra in onCreate; downloadAndScanRingtone reads its name,
     * path and id when a contact is tapped.
     */
    private Ringtone ringtone = null;
    /**
     * Cast from the application in onCreate, which runs before onResume calls loadBannerAd.
     */
    AdsApplication adsApplication;

    // Returns -1 when no raw contact belongs to the contact
    final long findRawContactId(ContentResolver contentResolver, long contactId) {
        Cursor cursor = null;
        try {
            // Passes the contact id as a selection argument and asks only for the _id column; when
            // several raw contacts share the contact, only the first row's id is returned.
            cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, "contact_id = ?", new String[]{String.valueOf(contactId)}, null);
            // A null cursor and an empty result both give the -1 sentinel.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return -1L;
            }
            long rawContactId = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
            return rawContactId;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }
    }

    /**
     * Copies the ringtone to <public Ringtones>/<name>.mp3 and starts a media scan of that file.
     * contactId and displayName are not used for the copy; they only travel to the scan listener.
     * A failed copy returns before any scan is started.
     */
    private void downloadAndScanRingtone(final String contactId, final String displayName) {

        String fileName = ringtone.getName();
        String destinationDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
        File directory = new File(destinationDirectory);
        // Creates the target directory when it is absent; mkdir creates only the last path level.
        if (!directory.exists()) {
            directory.mkdir();
        }
        final File destinationFile = new File(destinationDirectory + "/", fileName + ".mp3");
        // An older file with the same name is removed first, so a ringtone named "Jingle" always
        // writes a fresh Jingle.mp3.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        try {

            if (ringtone.getPath().contains("assets://")) {
                String asset = ringtone.getPath().replace("assets://","");
                AssetFileDescriptor assetDescriptor =  getAssets().openFd(asset);

                try  {
                    // Copies in 1024-byte chunks until read returns -1. Closing the input stream
                    // also closes the asset descriptor.
                    byte[] buffer = new byte[1024];
                    int length;
                    if (assetDescriptor != null) {
                        try (FileInputStream inputStream = assetDescriptor.createInputStream();
                             FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                            while ((length = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Leaves without scanning, because the target file may hold only part of the
                    // audio.
                    return;
                }

            } else if (ringtone.getPath().contains("http")) {
                // Nothing is downloaded here: the copy source is the file named by the ringtone id
                // under the ringtones folder of getCachePath, so id "42" reads
                // <cache>/ringtones/42.
                String cachePath = getCachePath(this) + File.separator + "ringtones";
                File cacheDir = new File(cachePath);
                String id = ringtone.getId();
                File cachedFile = new File(cacheDir.getAbsolutePath(), id);
                ScreenSize screenSize = new ScreenSize(ActivityContacts.this);
                screenSize.copyFile(cachedFile, destinationFile);
            }
        } catch (Exception e) {
            // Without a whole copy there is nothing to scan or assign.
            Log.e(getLocalClassName(), "e: " + e);
            return;
        }
        Log.e("TAG", "_id: " + contactId + " display_name: " + displayName);

        String[] paths = {destinationFile.getPath()};
        // The listener carries the contact id and name so that, once the scanner returns a content
        // URI, ApplyRingtoneTask can store it on the contact; the null MIME type lets the scanner
        // infer the type from the ".mp3" extension.
        MediaScannerConnection.OnScanCompletedListener listener = new RingtoneScanListener(ActivityContacts.this, contactId, displayName);
        MediaScannerConnection.scanFile(this, paths, null, listener);
    }


    /**
     * Shows the "contacts" banner in ads_view at once, then registers a listener that repeats the
     * same call whenever the application reports a banner load.
     */
    void loadBannerAd() {
        adsApplication.showAdsForScreen(ActivityContacts.this, findViewById(R.id.ads_view),"contacts");
        adsApplication.setBannerListener(new AdsApplication.BannerListener() {
            @Override
            public void onBannerLoaded(boolean isLoaded) {
                adsApplication.showAdsForScreen(ActivityContacts.this, findViewById(R.id.ads_view),"contacts");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView actionBarTextView = new CTextView(this);
            actionBarTextView.setText(getString(R.string.contacts));
            actionBarTextView.setTextSize(20);
            actionBarTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color));
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START
            );
            actionBar.setCustomView(actionBarTextView, layoutParams);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adsApplication = (AdsApplication) getApplication();
        if (getIntent() != null) {
            // From Android 13 the typed getParcelableExtra overload is used; older versions use
            // the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ringtone = getIntent().getParcelableExtra("ringtone",Ringtone.class);
            } else {
                ringtone = getIntent().getParcelableExtra("ringtone");
            }
        }
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Queries every contact column, ordered by display name ascending; the cursor is handed
        // straight to ContactAdapter.
        Cursor contactListCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        adapter = new ContactAdapter(this, contactListCursor);

        // The adapter reports name then id, and the call swaps them to match
        // downloadAndScanRingtone's (contactId, displayName) order.
        adapter.setContactClickListener(new ContactAdapter.ContactClickListener() {
            @Override
            public void onContactClick(String contactName, String contactId) {
                downloadAndScanRingtone(contactId, contactName);
            }
        });

        // One column, matching the single-column LinearLayoutManager.
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(1, getResources().getDimensionPixelSize(R.dimen.item_spacing), true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Each text change runs the adapter's filter; returning false leaves default handling to
        // SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes this screen; the item still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            ActivityContacts.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the banner is requested again each time the screen returns.
        loadBannerAd();

    }


    /**
     * Prefers the external cache and uses the internal cache when getExternalCacheDir returns
     * null; downloadAndScanRingtone uses the same base to find cached downloads.
     */
    public String getCachePath(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            return externalCacheDir.getPath();
        }
        return context.getCacheDir().getPath();
    }
}
