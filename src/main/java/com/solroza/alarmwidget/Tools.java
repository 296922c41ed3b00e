package com.solroza.alarmwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Helpers for the settings screen.
 */
public class Tools {

    /**
     * The name shown for a sound: the name the content resolver holds for a content URI, else the
     * last path segment ("sirena.mp3" for the bundled siren). A null URI, the picker's "silent"
     * choice, gives audio_not_selected.
     */
    public static String getFileNameByUri(Context context, Uri uri) {
        if (uri == null) {
            return context.getResources().getString(R.string.audio_not_selected);
        }
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return name != null ? name : uri.getLastPathSegment();
    }
}
