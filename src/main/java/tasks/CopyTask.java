/*
 * A Runnable that copies a document URI to a local path and reports through reply objects run on
 * the activity's main thread. It checks that the URI names a file, opens it through the content
 * resolver, opens the destination, then copies in 256 KiB chunks. Each early exit and the final
 * success post an ErrorCodeReply with its own number, and any other exception posts an
 * ExceptionReply.
 */
package tasks;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.wifi.ErrorCodeReply;
import app.wifi.ExceptionReply;
import common.DocumentFile;
import dk.cylanix.stem.MainActivity;
import methods.MethodResult;

/** Copies a document to a local file; every answer goes through the activity's main thread. */
public final class CopyTask implements Runnable {
    public final String documentUri;
    public final MainActivity activity;
    public final String destinationPath;
    public final MethodResult result;

    public CopyTask(String documentUri, MainActivity activity, String destinationPath, MethodResult result) {
        this.documentUri = documentUri;
        this.activity = activity;
        this.destinationPath = destinationPath;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            Uri uri = Uri.parse(documentUri);
            // A URI that does not name a file stops here, before any stream is opened.
            if (!DocumentFile.fromUri(activity, uri).isFile()) {
                activity.runOnMainThread(new ErrorCodeReply(result, 4));
                return;
            }
            InputStream input = activity.getContentResolver().openInputStream(uri);
            // openInputStream can return null, so that case gets its own reply and avoids a
            // NullPointerException later.
            if (input == null) {
                activity.runOnMainThread(new ErrorCodeReply(result, 5));
                return;
            }
            try (InputStream reader = input) {
                OutputStream output;
                try {
                    // A destination that can't be opened gets its own reply; the enclosing
                    // try-with-resources still closes the input on that early return.
                    output = new FileOutputStream(destinationPath);
                } catch (FileNotFoundException notWritable) {
                    activity.runOnMainThread(new ErrorCodeReply(result, 2));
                    return;
                }
                try (OutputStream writer = output) {
                    byte[] chunk = new byte[262144];
                    int n;
                    // The loop ends when read returns -1 at the end of the stream.
                    while ((n = reader.read(chunk)) > 0) {
                        writer.write(chunk, 0, n);
                    }
                }
            }
            // Success is posted only after both streams are closed, so the file is complete when
            // the reply runs.
            activity.runOnMainThread(new ErrorCodeReply(result, 3));
        } catch (Exception e) {
            // Any other failure, including one while closing a stream, is reported with its
            // exception.
            activity.runOnMainThread(new ExceptionReply(result, e, 1));
        }
    }
}
