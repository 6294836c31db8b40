/*
 * Records each file path passed to the "scan_file" call and answers with an image content URI
 * whose id is that file's 1-based position in the list. openFile turns such an id back into the
 * file and opens it in the requested mode. The other operations do nothing: query and insert
 * return null, delete and update report zero rows, and every URI is typed image/jpeg.
 */
package com.lanvaren.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider, as far as Android asks it when an app of target SDK below 30 hands a camera a
 * file:// output: the file is scanned in ("scan_file") and the camera gets a content URI that opens that file.
 */
public class HostMediaProvider extends ContentProvider {

    /**
     * Scanned files in call order, where a file's URI id is its index plus one. Removing or
     * reordering entries would make earlier URIs open the wrong file. The same path scanned twice
     * gets two ids.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            // Any other method goes to ContentProvider's default handling.
            return super.call(method, arg, extras);
        }
        files.add(new File(arg));
        Bundle out = new Bundle();
        // After the add, size() is the new file's id: the first scan yields .../1, the second
        // .../2.
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        // Ids outside 1..size, such as 0 or one never issued, end in FileNotFoundException before
        // the list is indexed.
        if (id < 1 || id > files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        // parseMode maps mode strings such as "r" or "rw" to the open flags.
        return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.parseMode(mode));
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
