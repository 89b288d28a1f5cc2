/*
 * Serves MediaStore Downloads inserts in tests. Each insert records a file under the app's
 * external files Download directory and returns a URI whose id is that file's list index, which
 * openFile maps back to the file. Tests read files to see what was written. Queries, types,
 * updates and deletes do nothing.
 */
package com.weltevel.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The device's MediaStore for Downloads, which Robolectric lacks: one file per inserted row. */
public class Downloads extends ContentProvider {
    final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert only names the file. The file is created when openFile opens it in a writing
        // mode.
        File dir = new File(getContext().getExternalFilesDir(null), "Download");
        dir.mkdirs();
        files.add(new File(dir, values.getAsString(MediaStore.Downloads.DISPLAY_NAME)));
        // Row ids are list indexes: the first insert gets id 0 and the second gets id 1.
        return ContentUris.withAppendedId(uri, files.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // An id that was never inserted throws from the list lookup.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        } catch (java.io.FileNotFoundException e) {
            // This override declares no checked exception, so a missing file is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
