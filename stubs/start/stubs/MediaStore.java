/*
 * Stand-in for the system's media store (authority "media"): an insert makes a pending item under
 * its relative path in a folder of this machine, its file is opened for writing, an update that
 * clears IS_PENDING publishes it (printed as saved), a delete removes it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStore extends ContentProvider {
    /** Where items are written; the start prints each published one. */
    public static volatile File root = new File(System.getProperty("java.io.tmpdir"), "media");
    public static volatile java.util.function.Consumer<File> onSaved = f -> {};
    private static final Map<Long, File> ITEMS = new HashMap<>();
    private static long next = 1;

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues v) {
        String rel = v.getAsString(MediaColumns.RELATIVE_PATH);
        File dir = new File(root, rel == null ? "" : rel);
        dir.mkdirs();
        File f = new File(dir, v.getAsString(MediaColumns.DISPLAY_NAME));
        long id = next++;
        ITEMS.put(id, f);
        return ContentUris.withAppendedId(uri, id);
    }

    private synchronized File item(Uri uri) throws FileNotFoundException {
        File f = ITEMS.get(ContentUris.parseId(uri));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(item(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues v, String selection, String[] args) {
        try {
            File f = item(uri);
            Integer pending = v.getAsInteger(MediaColumns.IS_PENDING);
            if (pending != null && pending == 0) onSaved.accept(f);
            return 1;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        File f = ITEMS.remove(ContentUris.parseId(uri));
        return f != null && f.delete() ? 1 : 0;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
}
