/*
 * Turns a fixed outcome code into one reply on a MethodResult when run: codes 0, 1, 2, 4 and 5
 * each send a named error with a fixed message, while code 3 and any other value report success
 * with true. run returns the Done marker after replying.
 */
package app.wifi;

import methods.MethodResult;

public final class ErrorCodeReply implements functions.Action {
    public final MethodResult result;
    public final int kind;

    @Override
    public final Object run() {
        Object returnValue = outcomes.Done.INSTANCE;
        if (kind == 0) {
            result.error("source_missing", "Source file does not exist.", null);
        } else if (kind == 1) {
            result.error("invalid_directory", "Destination directory is invalid.", null);
        } else if (kind == 2) {
            result.error("write_failed", "Could not open destination stream.", null);
        } else if (kind == 3) {
            result.success(Boolean.TRUE);
        } else if (kind == 4) {
            result.error("invalid_document", "Document is not an accessible file.", null);
        } else if (kind == 5) {
            result.error("read_failed", "Could not open source stream.", null);
        } else {
            result.success(Boolean.TRUE);
        }
        return returnValue;
    }

    public ErrorCodeReply(MethodResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }
}
