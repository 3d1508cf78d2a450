/*
 * Reports a caught exception on a MethodResult when run, using the exception's message as the
 * error text.
 */
package app.wifi;

import methods.MethodResult;

public final class ExceptionReply implements functions.Action {
    public final MethodResult result;
    public final Exception error;
    public final int kind;

    @Override
    public final Object run() {
        Object returnValue = outcomes.Done.INSTANCE;
        // Kind 0 selects write_failed, and every other kind, not only 1, selects read_failed.
        if (kind != 0) {
            result.error("read_failed", this.error.getMessage(), null);
        } else {
            result.error("write_failed", this.error.getMessage(), null);
        }
        return returnValue;
    }

    public ExceptionReply(MethodResult result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }
}
