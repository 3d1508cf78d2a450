/*
 * An Action that answers a method call with a path_conflict error, passing the exception's message
 * and no details, then returns Done.
 */
package ble.bridge;

import functions.Action;
import methods.MethodResult;
import outcomes.Done;

/** Answers a transfer whose path conflicts with what is there. */
public final class ReplyTask implements Action {
    public final MethodResult result;
    public final Exception exception;
    public final int kind;

    public ReplyTask(MethodResult result, Exception exception, int kind) {
        this.result = result;
        this.exception = exception;
        this.kind = kind;
    }

    @Override
    public final Object run() {
        // The exception's message, which may be null, becomes the error message unchanged.
        result.error("path_conflict", exception.getMessage(), null);
        return Done.INSTANCE;
    }
}
