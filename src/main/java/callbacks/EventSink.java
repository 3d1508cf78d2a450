/*
 * Declares an openable, closable source that reply-handler listeners join and leave.
 */
package callbacks;

import messaging.ReplyHandler;

public interface EventSink {
  void addListener(ReplyHandler eventListener);

  void removeListener(ReplyHandler eventListener);

  void open();

  void close();
}
