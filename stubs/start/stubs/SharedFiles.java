/*
 * Stand-in for another app's content provider that shares files with this app: holds named
 * contents given by the start and serves them as content://<authority>/<n>/<name> with a display
 * name, a size and a type.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SharedFiles extends ContentProvider {
    public static final String AUTHORITY = "com.example.files";
    private static final List<String[]> FILES = new ArrayList<>(); // name, mime, content

    /** Adds a file and returns its content URI. */
    public static synchronized Uri add(String name, String mime, String content) {
        FILES.add(new String[]{name, mime, content});
        return Uri.parse("content://" + AUTHORITY + "/" + (FILES.size() - 1) + "/" + Uri.encode(name));
    }

    private static synchronized String[] file(Uri uri) throws FileNotFoundException {
        try {
            return FILES.get(Integer.parseInt(uri.getPathSegments().get(0)));
        } catch (RuntimeException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] f;
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        String[] cols = projection != null ? projection
            : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f[0];
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = (long) f[2].getBytes(StandardCharsets.UTF_8).length;
        }
        MatrixCursor c = new MatrixCursor(cols);
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        try { return file(uri)[1]; } catch (FileNotFoundException e) { return null; }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] f = file(uri);
        try {
            File tmp = File.createTempFile("shared", ".bin");
            tmp.deleteOnExit();
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(f[2].getBytes(StandardCharsets.UTF_8));
            }
            return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /**
     * Insert, delete and update change nothing here, whatever the URI, and report null or zero
     * rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
