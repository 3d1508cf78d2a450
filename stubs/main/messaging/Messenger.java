// Stand-in for the Flutter engine's binary messenger: messages cross it as encoded bytes.
package messaging;

import plugin.MessageHandler;

public interface Messenger {
    /** Sends message on channel; reply gets the answer's bytes, null when nobody answers. */
    void send(String channel, byte[] message, ReplyHandler reply);

    /** Registers handler for the messages that arrive on channel; null removes it. */
    void setMessageHandler(String channel, MessageHandler handler);
}
