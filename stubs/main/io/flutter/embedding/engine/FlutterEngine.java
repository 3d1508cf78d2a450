// Stand-in for the Flutter engine: an in-process messenger. The app's handlers are kept by channel
// name; what the app sends goes to the Dart side's listener, and nobody answers while there is none.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import messaging.Messenger;
import messaging.ReplyHandler;
import plugin.MessageHandler;

public final class FlutterEngine implements Messenger {
    public final Map<String, MessageHandler> handlers = new HashMap<>();
    public final android.content.Context context;
    public Messenger dartSide;

    public FlutterEngine(int kind, android.content.Context context) {
        this.context = context;
    }

    @Override
    public void send(String channel, byte[] message, ReplyHandler reply) {
        if (dartSide != null) {
            dartSide.send(channel, message, reply);
        } else if (reply != null) {
            reply.handleNewInstanceReply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
