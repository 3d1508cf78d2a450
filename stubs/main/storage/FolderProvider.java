// Stand-in for the device's storage provider: serves a local folder the way DocumentsContract
// asks. A document's id is its path from the folder's parent, so the folder itself is the root.
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "dk.cylanix.stem.test.storage";
    public static File base;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileOf(String id) {
        return new File(base.getParentFile(), id);
    }

    private static String mimeOf(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean children = uri.getLastPathSegment().equals("children");
        String id = DocumentsContract.getDocumentId(uri);
        File file = fileOf(id);
        if (file.exists()) {
            File[] rows = children ? file.listFiles() : new File[]{file};
            for (File row : rows == null ? new File[0] : rows) {
                String rowId = children ? id + "/" + row.getName() : id;
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case Document.COLUMN_DOCUMENT_ID: values[i] = rowId; break;
                        case Document.COLUMN_DISPLAY_NAME: values[i] = row.getName(); break;
                        case Document.COLUMN_MIME_TYPE: values[i] = mimeOf(row); break;
                        case Document.COLUMN_SIZE: values[i] = row.isDirectory() ? null : row.length(); break;
                        default: values[i] = null;
                    }
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    /** Answers android:createDocument and android:deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        try {
            File file = fileOf(DocumentsContract.getDocumentId(uri));
            if ("android:deleteDocument".equals(method)) {
                if (!deleteAll(file)) throw new IllegalStateException("Failed to delete " + uri);
                return new Bundle();
            }
            // Only android:deleteDocument and android:createDocument are answered here. Any other
            // method goes to ContentProvider.call, which returns null. A real DocumentsProvider
            // also handles calls such as renaming, copying and moving documents.
            if (!"android:createDocument".equals(method)) return super.call(method, arg, extras);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File created = new File(file, name);
            for (int n = 1; created.exists(); n++) created = new File(file, name + " (" + n + ")");
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? created.mkdir() : created.createNewFile();
            if (!made) throw new IllegalStateException("Failed to create " + name);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                    uri, DocumentsContract.getDocumentId(uri) + "/" + created.getName()));
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        return file.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI. A DocumentsProvider's getType instead answers with the
        // document's MIME type.
        return null;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
