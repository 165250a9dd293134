/*
 * Serves the verified update package to the system installer at
 * content://one.aftert.cixu.preview.updates/package.apk. The provider is not exported; AppUpdater
 * hands the installer a read grant for that one URI, and the file is opened read-only.
 */
package one.aftert.cixu.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"/package.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "app-updates/verified.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
