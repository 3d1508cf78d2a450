/*
 * Pushes a file-write progress update to the Flutter side when run, by invoking writeFileProgress
 * on the activity's settings channel with the operation id, relative path, bytes written and total
 * bytes as a map.
 */
package app.wifi;

import dk.cylanix.stem.MainActivity;

public final class ProgressReply implements functions.Action {
    public final MainActivity activity;
    public final String operationId;
    public final String relativePath;
    public final long bytesWritten;
    public final long totalBytes;

    public ProgressReply(MainActivity _activity, String _operationId, String _relativePath, long _bytesWritten, long _totalBytes) {
        this.activity = _activity;
        this.operationId = _operationId;
        this.relativePath = _relativePath;
        this.bytesWritten = _bytesWritten;
        this.totalBytes = _totalBytes;
    }

    @Override
    public final Object run() {
        messaging.MethodChannelHost channel = this.activity.settings;
        // If the channel is not set up yet, the update is dropped rather than queued, and run
        // still returns the Done marker.
        if (channel != null) {
            channel.invokeMethod("writeFileProgress",
                    collections.MapBuilder.of(new tuples.StringPair[] {
                            new tuples.StringPair("operationId", this.operationId),
                            new tuples.StringPair("relativePath", this.relativePath),
                            new tuples.StringPair("bytesWritten", this.bytesWritten),
                            new tuples.StringPair("totalBytes", this.totalBytes)}),
                    null);
        }
        return outcomes.Done.INSTANCE;
    }
}
