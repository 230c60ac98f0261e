/*
 * Hands the PNG files in the cache folder "share" to the app picked in the share chooser as
 * content:// Uris, since API 24 refuses to send file:// Uris out of the app.
 */
package com.garvirix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareProvider extends ContentProvider {

    /** content:// Uri for a file in the cache share folder */
    static Uri uri(File f) { return Uri.parse("content://com.garvirix.app.share/" + Uri.encode(f.getName())); }

    @Override public boolean onCreate() { return true; }

    /** Only the file name of the last segment is used, so the file stays inside the share folder. */
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        File f = new File(new File(getContext().getCacheDir(), "share"), new File(u.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri u) { return "image/png"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String so) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
