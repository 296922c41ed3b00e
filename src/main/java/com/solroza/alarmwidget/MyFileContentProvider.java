/*
 * Gives other apps, such as a camera, a content URI through which they write one JPEG that this
 * app then reads back. openFile opens photo.jpg in MainMobile.getDataDir for any URI it is given.
 * getType reports image/jpeg, and the other provider methods only return null or 0.
 */
package com.solroza.alarmwidget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the one photo file in the app's data folder: a camera app writes the photo to
 * CONTENT_URI and the app reads it back from there.
 */
public class MyFileContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.solroza.alarmwidget.files/photo.jpg");

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        try {
            // The file name is the last segment of CONTENT_URI, photo.jpg, not of the requested
            // uri.
            file = new File(MainMobile.getDataDir(getContext()), CONTENT_URI.getLastPathSegment());
        } catch (Exception e) {
            // Any failure resolving the folder surfaces as FileNotFoundException, the checked
            // exception openFile declares.
            throw new FileNotFoundException(e.toString());
        }
        // Any mode containing w, such as "w", "rw" or "wt", creates the file if needed and
        // truncates it, so a new photo fully replaces the old one; "r" opens it read-only.
        int flags = mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, flags);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
