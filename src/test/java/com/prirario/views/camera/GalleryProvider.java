/*
 * Answers picture queries from the static pictures map. query looks up the exact Uri and returns a
 * cursor whose columns follow the projection, filled from that entry. Tests fill the map before
 * the app queries it, and every write operation throws.
 */
package com.prirario.views.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The gallery's MediaStore in the tests: answers a query on a picture's Uri with the columns the
 * test gave it (path, size, orientation...). Registered with Robolectric.setupContentProvider under
 * the authority "media".
 */
public class GalleryProvider extends ContentProvider {

    /**
     * Keyed by the exact Uri the app queries; each value maps a column name to that column's cell.
     */
    static final Map<Uri, Map<String, Object>> pictures = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown Uri gives an empty cursor with the asked columns rather than null, so the
        // caller sees zero rows.
        MatrixCursor cursor = new MatrixCursor(projection);
        Map<String, Object> picture = pictures.get(uri);
        if (picture != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A column the test didn't set is null in the row: projection {path, size} with
                // only path set gives {path, null}.
                row[i] = picture.get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri is reported as an image, whatever it points to.
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not served: insert, delete and update all throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
