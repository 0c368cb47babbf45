/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: rows in
 * SQLite with the columns the app puts and asks for, queries with the caller's projection,
 * selection and arguments, and a real file per row opened for "r" and "w".
 */
package com.telnoria.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE audio (" + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Audio.Media.DISPLAY_NAME + " TEXT, " + MediaStore.Audio.Media.DATE_ADDED + " INTEGER, "
                + MediaStore.Audio.Media.MIME_TYPE + " TEXT, " + MediaStore.Audio.Media.RELATIVE_PATH + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the uri, so an item uri returns every row the selection matches, unlike
        // Android's media provider, which limits it to that row.
        return database.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert("audio", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes only by the id ending the uri and ignores the selection, unlike Android's media
        // provider, which applies it.
        return database.delete("audio", MediaStore.Audio.Media._ID + " = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("audio", values, MediaStore.Audio.Media._ID + " = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = database.query("audio", new String[]{MediaStore.Audio.Media.MIME_TYPE},
                MediaStore.Audio.Media._ID + " = ?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The file of a row, under the app's files folder. */
    private File fileOf(Uri uri) {
        File folder = new File(getContext().getFilesDir(), "media");
        folder.mkdirs();
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        return ParcelFileDescriptor.open(file, mode.contains("w")
                ? ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
