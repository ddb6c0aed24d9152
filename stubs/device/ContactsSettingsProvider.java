/*
 * Stand-in for the device's contacts settings (android.provider.Contacts.Settings, authority
 * "contacts"), which Robolectric doesn't provide: a table of keys and values, read by
 * Contacts.Settings.getSetting (query "key=?") and written by setSetting (update).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsSettingsProvider extends ContentProvider {

    /**
     * Settings are held only in memory and start empty for each instance, while the device
     * provider keeps them in its database.
     */
    private final Map<String, String> settings = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
        String value = settings.get(selectionArgs[0]);
        if (value != null) {
            cursor.addRow(new Object[] {value});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        settings.put(values.getAsString("key"), values.getAsString("value"));
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
