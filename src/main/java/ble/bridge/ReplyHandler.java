package ble.bridge;

import app.platform.PlatformError;
import app.platform.ReplyChannel;
import outcomes.Done;
import outcomes.Failure;
import outcomes.Outcome;

import java.util.List;

/**
 * Turns the Dart side's answer into an outcome: a list of two or more is an error, a shorter list
 * a success, and anything else means nobody answered on the channel.
 */
public final class ReplyHandler implements messaging.ReplyHandler {
    public final ReplyChannel reply;
    public final String channelName;
    public final int kind;

    public ReplyHandler(ReplyChannel reply, String channelName, int kind) {
        this.reply = reply;
        this.channelName = channelName;
        this.kind = kind;
    }

    @Override
    public void handleNewInstanceReply(Object obj) {
        if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            if (list.size() > 1) {
                reply.reply(new Outcome(new Failure(new PlatformError((String) list.get(0), (String) list.get(1), list.get(2)))));
            } else {
                reply.reply(new Outcome(Done.INSTANCE));
            }
            return;
        }
        reply.reply(new Outcome(new Failure(new PlatformError("channel-error",
                "Unable to establish connection on channel: '" + channelName + "'.", ""))));
    }
}
