// Stand-in for the engine's message handler.
package plugin;

import messaging.ReplyHandler;

public interface MessageHandler {
    void handleMessage(Object message, ReplyHandler reply);
}
