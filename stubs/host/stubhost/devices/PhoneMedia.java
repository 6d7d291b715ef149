// Stand-in for the phone's media store (MediaStore, authority "media"): pictures the app saves there
// (SendWhatsappMessage shares them) get a content URI and are kept as files in the app's cache folder.
package stubhost.devices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.robolectric.Shadows;

public class PhoneMedia extends ContentProvider {
    private long next;

    @Override
    public boolean onCreate() { return true; }

    /** A new record; what the app writes to it goes to its file (Robolectric's resolver hands out the stream). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, ++next);
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file(item));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String where, String[] args) { return file(uri).delete() ? 1 : 0; }

    private File file(Uri uri) { return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment()); }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    @Override
    public String getType(Uri uri) { return "image/*"; }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
