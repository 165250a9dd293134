/*
 * Stand-in for the system download service, a device of the host: enqueue fetches the request's
 * address into its destination file at once and records the download as successful (or failed),
 * query reports that status, openDownloadedFile opens the file and remove forgets the download.
 */
package one.aftert.cixu.preview.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DownloadService {
    private static final Map<Long, File> files = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> states = new ConcurrentHashMap<>();
    private static long next = 1;

    /**
     * Unlike Android, which queues the request and fetches the file in the background, this stub
     * downloads before returning, so a query never sees a pending or running download.
     */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri source = ReflectionHelpers.getField(request, "mUri");
        Uri target = ReflectionHelpers.getField(request, "mDestinationUri");
        long id;
        synchronized (DownloadService.class) { id = next++; }
        File file = new File(target.getPath());
        int state = DownloadManager.STATUS_SUCCESSFUL;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source.toString()).openConnection();
            if (connection.getResponseCode() != 200) throw new java.io.IOException("status");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
        } catch (Exception failed) {
            state = DownloadManager.STATUS_FAILED;
        }
        files.put(id, file);
        states.put(id, state);
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI});
        // A query with no id filter returns no rows here, where Android returns every download.
        for (long id : ids == null ? new long[0] : ids) {
            if (states.containsKey(id)) cursor.addRow(new Object[] {id, states.get(id), Uri.fromFile(files.get(id)).toString()});
        }
        return cursor;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        File file = files.get(id);
        if (file == null || states.get(id) != DownloadManager.STATUS_SUCCESSFUL) throw new FileNotFoundException("download " + id);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            File file = files.remove(id);
            if (states.remove(id) != null) removed++;
            if (file != null) file.delete();
        }
        return removed;
    }
}
