package com.zensavik.dataserver.jmsxla;

import java.util.LinkedList;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The queue behind synchronous receive. Messages of a batch fetched through
 * XlaSubscriber.getXlaUpdates come back through MessageConsumerImpl.onMessage into deliverMessage.
 */
class SyncReceiveHelper {
  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");

  // How long one wait lasts before the log is polled again, in ms
  static final long POLL_INTERVAL = 20;

  private XlaSubscriber subscriber;
  private LinkedList queue = new LinkedList();
  private JMSException pendingException = null;
  private Message lastMessage = null;
  private boolean closed = false;
  /**
   * Increased before each fetch, so every getXlaUpdates call gets a new id, starting at 1.
   */
  private long updateId = 0;

  SyncReceiveHelper(XlaSubscriber subscriber) {
    this.subscriber = subscriber;
  }

  synchronized void deliverMessage(Message m) {
    queue.add(m);
    notifyAll();
  }

  /**
   * The exception is thrown by the next receive.
   */
  synchronized void gotException(JMSException jmse) {
    pendingException = jmse;
    notifyAll();
  }

  /**
   * @param timeout 0 waits for ever, -1 does not wait, greater than 0 waits that many ms
   * @return the next message, or null on timeout or once closed
   */
  synchronized Message receive(long timeout) throws JMSException {
    // Only a positive timeout reads the deadline; 0 and -1 ignore it.
    long deadline = System.currentTimeMillis() + timeout;
    while (true) {
      if (closed) {
        return null;
      }
      // Checked before the queue, so an error is reported ahead of messages already queued. It is
      // thrown once, then cleared.
      if (pendingException != null) {
        JMSException e = pendingException;
        pendingException = null;
        throw e;
      }
      if (!queue.isEmpty()) {
        lastMessage = (Message) queue.removeFirst();
        return lastMessage;
      }
      // fetch a batch; its messages arrive through deliverMessage on this thread
      subscriber.getXlaUpdates(++updateId);
      // getXlaUpdates runs under this lock. Monitors are reentrant, so deliverMessage on the same
      // thread has already queued the batch.
      if (!queue.isEmpty()) {
        continue;
      }
      long wait = POLL_INTERVAL;
      // -1 returns after one fetch without waiting.
      if (timeout < 0) {
        return null;
      } else if (timeout > 0) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        wait = Math.min(wait, left);
      }
      try {
        // Releases the lock, so deliverMessage, gotException or close from another thread ends the
        // wait early. Otherwise the log is polled again after POLL_INTERVAL.
        wait(wait);
      } catch (InterruptedException e) {
        log.fine("receive interrupted");
        // An interrupt ends receive with null, as a timeout would.
        return null;
      }
    }
  }

  synchronized Message getLastMessage() {
    return lastMessage;
  }

  synchronized void close() {
    closed = true;
    queue.clear();
    notifyAll();
  }
}
