// Stand-in for the engine's basic message channel: messages are encoded with the given codec.
package channels;

import messaging.Codec;
import messaging.Messenger;
import messaging.ReplyHandler;
import plugin.MessageHandler;

public final class MessageChannel {
    public final Messenger messenger;
    public final String name;
    public final Codec codec;
    public final Object taskQueue;

    public MessageChannel(Messenger messenger, String name, Codec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    /** Sends message; reply gets the decoded answer, null when nobody answers. */
    public void send(Object message, ReplyHandler reply) {
        messenger.send(name, codec.encode(message),
                reply == null ? null : bytes -> reply.handleNewInstanceReply(codec.decode((byte[]) bytes)));
    }

    public void setMessageHandler(MessageHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (bytes, reply) -> handler.handleMessage(
                codec.decode((byte[]) bytes), answer -> reply.handleNewInstanceReply(codec.encode(answer))));
    }
}
