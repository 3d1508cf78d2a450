// Stand-in for AndroidX DocumentFile: a document of a tree, read and changed through
// DocumentsContract and the ContentResolver.
package common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

import storage.IoUtils;

/**
 * Unlike AndroidX, where DocumentFile is abstract and is built through fromSingleUri, fromTreeUri
 * or fromFile, this stub is one concrete class whose single factory, fromUri, serves both tree and
 * single URIs.
 */
public final class DocumentFile {
    public final Context context;
    public final Uri uri;

    public DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** The document that a tree URI points at: its root, or the document that the URI names. */
    public static DocumentFile fromUri(Context context, Uri uri) {
        if (!DocumentsContract.isTreeUri(uri)) return new DocumentFile(context, uri);
        String id = uri.getPathSegments().size() >= 4
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, id));
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return IoUtils.queryString(context, uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(
                IoUtils.queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    /** True for an existing document that is not a folder. */
    public boolean isFile() {
        String type = IoUtils.queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
        return type != null && !DocumentsContract.Document.MIME_TYPE_DIR.equals(type);
    }

    public long length() {
        return IoUtils.queryLong(context, uri, DocumentsContract.Document.COLUMN_SIZE);
    }

    public DocumentFile[] listFiles() {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        List<DocumentFile> files = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(children,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                files.add(new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
            }
        } catch (Exception e) {
            android.util.Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return files.toArray(new DocumentFile[0]);
    }

    /** Creates a file in this folder; null when the provider refuses. */
    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new DocumentFile(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }
}
