package callbacks;

import binding.Reply;

/**
 * Listener registration, plus open and close, for a stream of events.
 */
public interface EventSink {
  void addListener(Reply eventListener);

  void removeListener(Reply eventListener);

  void open();

  void close();
}
