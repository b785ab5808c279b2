/*
 * A content provider in which each insert returns the given URI with a new number appended.
 * openFile maps that number to a PNG in the app cache folder, so whatever a caller writes through
 * the returned URI lands in that file. The other operations return fixed values: query null,
 * update 1, delete 0 and type image/png.
 */
package com.melvofen.nonsmokingonline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Android's media store as the host would provide it (Robolectric has none): inserted images
 * become files in the cache folder, opened through openFile.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * Counts inserts per provider instance. The first insert gets id 1, the next 2, and so on.
     */
    private int rows;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, ++rows);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The id at the end of the URI names the file, so id 3 maps to media-3.png in the cache
     * folder. It is public so tests can find the written image.
     */
    public static File file(Uri uri) {
        return new File(AppDriver.context().getCacheDir(), "media-" + ContentUris.parseId(uri) + ".png");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
