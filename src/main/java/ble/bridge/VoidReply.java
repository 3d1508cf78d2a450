package ble.bridge;

import app.platform.Logger;
import app.platform.ReplyChannel;
import outcomes.Failure;
import outcomes.Outcome;

/** The completion of a callback that needs no answer: a failure is only logged. */
public final class VoidReply implements ReplyChannel {
    public final int kind;

    public VoidReply(int kind) {
        this.kind = kind;
    }

    @Override
    public void reply(Outcome outcome) {
        if (outcome.value instanceof Failure) {
            Logger.error("Callback to the Dart side failed: " + ((Failure) outcome.value).exception.getMessage());
        }
    }
}
