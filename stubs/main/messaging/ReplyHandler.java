// Stand-in for the engine's reply callback: the answer to a message, either way.
package messaging;

public interface ReplyHandler {
    void handleNewInstanceReply(Object reply);
}
