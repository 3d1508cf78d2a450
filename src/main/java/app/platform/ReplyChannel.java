package app.platform;

import outcomes.Outcome;

/** Receives the outcome of a message sent to the Dart side. */
public interface ReplyChannel {
    void reply(Outcome outcome);
}
