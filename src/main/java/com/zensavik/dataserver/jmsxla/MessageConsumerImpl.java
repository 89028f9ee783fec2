package com.zensavik.dataserver.jmsxla;

import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

public class MessageConsumerImpl implements MessageConsumer {
  // The session is only weakly referenced so that it can be
  // garbage collected while this consumer still exists
  DestinationImpl destination;
  WeakReference sessionRef;

  MessageListener messageListener = null;

  Message currentReceivedMessage = null;

  SyncReceiveHelper receiveHelper;

  boolean closed = true, failed = false;
  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");
  XlaSubscriber subscriber;
  ReferenceWatcher refWatcher;

  static final int DefaultXlaPrefetch = 5;

  private String connStr, bookmarkName;
  XlaSubscriberThread subscriberThread;

  private final int acknowledgementMode;

  private boolean consumerStarted;

  protected String getConnstr() {
    return connStr;
  }

  /**
   * Constructor -- called by SessionImpl.createConsumer()
   * 
   * @param destination
   * @param session
   * @param bookmarkName
   * @throws JMSException
   */
  public MessageConsumerImpl(DestinationImpl destination, SessionImpl session, String bookmarkName) throws JMSException {
    // The destination is stored before the bookmark check, so a null bookmark still leaves it set
    // on the thrown-away object.
    this.destination = destination;

    acknowledgementMode = session.getAcknowledgeMode();
    // Held weakly so the session can be collected while this consumer lives; every later use must
    // handle a null from get().
    sessionRef = new WeakReference(session);

    this.bookmarkName = bookmarkName;

    if (this.bookmarkName == null) {
      throw new JMSException("Bookmark name cannot be null");
    }

    try {
      connStr = destination.getConnStr();

      int xlaPrefetch = destination.getXlaPrefetch(DefaultXlaPrefetch);

      // A destination that still carries enabledTables is rejected outright, and that JMSException
      // is rewrapped by the catch below.
      if (destination.getEnabledTables() != null) {
        throw new JMSException(
            "enabledTables attribute is not supported any longer.  Please use built-in procedures for "
                + "administering XLA bookmarks");
      }

      createXlaSubscriber(connStr, bookmarkName, xlaPrefetch, acknowledgementMode, destination);
      // The subscriber is marked ready before the receive helper exists, so anything it delivers
      // must not need receiveHelper yet.
      subscriber.setReady();
      log.finer("MessageConsumerImpl: configuration parameters: " + "connStr=" + connStr + ", bookmark=" + bookmarkName
          + ", replicatedBookmark=" + subscriber.isReplicatedBookmark() + ", xlaPrefetch=" + xlaPrefetch);
      receiveHelper = new SyncReceiveHelper(subscriber);
    } catch (Exception e) {
      // Every construction failure, a JMSException included, is rewrapped with the cause linked,
      // and closed stays true.
      JMSException ex = new JMSException(e.getMessage());
      ex.setLinkedException(e);
      throw ex;
    }
    // The consumer counts as open only after every step above has succeeded.
    setClosed(false);
  }

  void createXlaSubscriber(String connStr, String bookmarkName, int xlaPrefetch, int acknowledgementMode,
      DestinationImpl destination) throws Exception {
    refWatcher = new ReferenceWatcher();
    subscriber = new XlaSubscriber(connStr, bookmarkName, xlaPrefetch, acknowledgementMode,
        destination.isReplicatedBookmark(false), this,
        destination, refWatcher);
    // The replicated-bookmark flag is passed to the constructor and then set again, both times
    // from the same destination call.
    subscriber.setReplicatedBookmark(destination.isReplicatedBookmark(false));

    if (log.isLoggable(Level.FINE)) {
      log.fine("Creating MessageConsumer " + "with connection string=" + connStr + ", bookmark=" + bookmarkName);
    }

    // The thread is created here but not started; start() or setMessageListener starts it.
    subscriberThread = new XlaSubscriberThread(this);
    subscriberThread.setDaemon(true);
  }

  // Errors reach this method from the subscriberThread and from receiveImpl.
  // The error is dispatched to the ExceptionListener and then handed to
  // the syncReceiveHelper, which rethrows it to the application
  protected void gotException(JMSException jmse) {
    // Errors that arrive after close are dropped and reach neither the ExceptionListener nor a
    // receiver.
    if (isClosed()) {
      return;
    }

    // Dispatch error first to ExceptionListener

    Object obj = sessionRef.get();
    if (obj != null) {
      SessionImpl session = (SessionImpl) obj;
      try {
        if (session != null && session.connection != null && session.connection.getExceptionListener() != null) {
          session.connection.getExceptionListener().onException(jmse);
        }
      } catch (JMSException jmseE) {
        log.log(Level.SEVERE, "Error dispatching exception to ExceptionListener: exception to be dispatched is "
            + jmse + ", exception while dispatching is " + jmseE);
      }
    } else {
      log.log(Level.SEVERE, "Cannot dispatch exception to ExceptionListener because Session no longer "
          + "eixsts. Exception is " + jmse);
    }

    // Then notify the synchronous receiver
    receiveHelper.gotException(jmse);
  }

  XlaSubscriber getXlaSubscriber() {
    return subscriber;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.jms.MessageConsumer#getMessageSelector()
   */
  public String getMessageSelector() throws JMSException {
    return null;
  }

  public synchronized MessageListener getMessageListener() throws JMSException {
    return messageListener;
  }

  public synchronized void setMessageListener(MessageListener messageListener) throws JMSException {
    this.messageListener = messageListener;

    if (messageListener == null) {
      // The background thread is only stopped while the consumer is not started
      if (isConsumerStarted()) {
        log.log(Level.SEVERE,
            "Connection is active, setting Message listener to null may result in message loss");
      } else {
        try {
          log.info("Removing MessageListener, stopping background XLA listener thread.");
          subscriber.doExit(subscriberThread);
        } catch (Exception e) {
          JMSException jmse = new JMSException(e.getLocalizedMessage());
          jmse.setStackTrace(e.getStackTrace());
          throw jmse;
        }
      }
      return;
    }

    if (isConsumerStarted()) {
      log.log(Level.SEVERE, "Connection is active, resetting Message listener may result in "
          + "message loss");
    }

    // The thread clears subscriberThread when it ends, so a new one is built if needed.
    if (subscriberThread == null) {
      log.log(Level.INFO, "Creating a new background XLA listener.");
      subscriberThread = new XlaSubscriberThread(this);
      subscriberThread.setDaemon(true);
    }
    // A Thread can be started only once; isAlive avoids a second start of a running one.
    if (!subscriberThread.isAlive()) {
      log.log(Level.INFO, "Starting the background XLA listener.");
      subscriberThread.start();
    }
  }

  // Besides dispatching to ExceptionListener,
  // errors are thrown to app on subsequent calls
  // to receiveImpl

  /*
   * (non-Javadoc)
   * 
   * @see javax.jms.MessageConsumer#receive()
   */
  public Message receive() throws JMSException {
    return receiveImpl(0L);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.jms.MessageConsumer#receive(long)
   */
  public Message receive(long timeout) throws JMSException {
    return receiveImpl(timeout);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.jms.MessageConsumer#receiveNoWait()
   */
  public Message receiveNoWait() throws JMSException {
    return receiveImpl(-1L);
  }

  /**
   * @param timeout
   *          0 for no timeout, -1 for no-wait, greater than 0 for timeout in mSec
   * @throws JMSException
   */
  private Message receiveImpl(long timeout) throws JMSException {
    if (isClosed()) {
      return null;
    }

    // Once a receive has failed with a JMSException, every later receive fails without touching
    // the subscriber.
    if (getFailed()) {
      throw new JMSException("connection no longer valid");
    }

    try {
      return receiveHelper.receive(timeout);
    } catch (JMSException jmse) {
      gotException(jmse);
      // Only a JMSException marks the consumer failed; other exceptions are passed on but leave it
      // usable.
      setFailed(true);
      throw jmse;
    } catch (Exception e) {
      log.throwing("MessageConsumer", "receive", e);
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);

      gotException(jmse);
      throw jmse;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.jms.MessageConsumer#close()
   */
  public void close() throws JMSException {
    log.log(Level.INFO, "Closing MessageConsumer <" + connStr + ">");
    if (isClosed()) {
      return;
    }

    // Acknowledge the last receive
    Message msg;

    // In AUTO_ACKNOWLEDGE mode the last received message is acknowledged before the subscriber
    // closes, while it can still record it.
    if ((msg = receiveHelper.getLastMessage()) != null) {
      if (acknowledgementMode == Session.AUTO_ACKNOWLEDGE) {
        log.log(Level.INFO, "Acknowledging the last message.");
        msg.acknowledge();
      }
    }

    subscriber.close();

    if (receiveHelper != null) {
      receiveHelper.close();
    }

    Object o = sessionRef.get();
    // Session could have been garbage collected, or could have
    // been closed and set to null
    // null check prevents a null-pointer exception
    if (o != null) {
      ((SessionImpl) o).markBookmarkUnused(bookmarkName);
    }
    // Closed is set last, so if any step above throws, the consumer still counts as open and close
    // can be tried again.
    setClosed(true);
  }

  protected void closeAndDelete() throws JMSException {
    if (isClosed()) {
      return;
    }
    if (receiveHelper != null) {
      receiveHelper.close();
    }
    // Unlike close, this acknowledges nothing before the subscriber is closed and deleted.
    subscriber.closeAndDelete();
    Object o = sessionRef.get();

    // Session could have been garbage collected, or could have
    // been closed and set to null
    // null check prevents a null-pointer exception
    if (o != null) {
      ((SessionImpl) o).markBookmarkUnused(bookmarkName);
    }
    setClosed(true);
  }

  public synchronized void start() throws JMSException {
    if (isClosed()) {
      return;
    }
    if (getFailed()) {
      throw new JMSException("connection no longer valid");
    }

    // The listener thread is started before the subscriber, so the thread is already waiting when
    // delivery begins. A thread that ended cleared the field, so a new one is built.
    if (getMessageListener() != null && (subscriberThread == null || !subscriberThread.isAlive())) {
      log.log(Level.INFO, "A listener is set, starting a background XLA listener thread.");
      if (subscriberThread == null) {
        subscriberThread = new XlaSubscriberThread(this);
        subscriberThread.setDaemon(true);
      }
      subscriberThread.start();
    }
    subscriber.start();
    setConsumerStarted(true);
  }

  public synchronized void stop() throws JMSException {
    if (isClosed()) {
      return;
    }
    subscriber.stop();
    setConsumerStarted(false);
  }

  class XlaSubscriberThread extends Thread {
    private MessageConsumerImpl cons;

    XlaSubscriberThread(MessageConsumerImpl m) {
      cons = m;
    }

    @Override
    public void run() {
      try {
        subscriber.waitAndProcessEvents();
      } catch (JMSException jmse) {
        // Internal error rec'vd from event loop thread
        cons.gotException(jmse);
      } catch (Exception e) {
        // Internal unexpected error rec'vd from event loop thread
        log.throwing("XlaSubscriberThread", "run", e);
        JMSException jmse = new JMSException(e.getMessage());
        jmse.setLinkedException(e);
        cons.gotException(jmse);
      } finally {
        // Cleared on every exit so setMessageListener builds a new thread; a Thread cannot be
        // restarted.
        subscriberThread = null;
      }
    }
  }

  void onMessage(Message m) {
    try {
      MessageListener listener = getMessageListener();
      // Without a listener, messages go to the synchronous receive path.
      if (listener == null) {
        receiveHelper.deliverMessage(m);
      } else {
        listener.onMessage(m);
      }
    } catch (JMSException e) {
      throw new RuntimeException("Unexpected internal error, cannot get message listener.");
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // A consumer that was never closed is closed on collection, which includes acknowledging its
      // last message.
      close();
    } finally {
      super.finalize();
    }
  }

  private synchronized void setFailed(boolean b) {
    failed = b;
  }

  private synchronized boolean getFailed() {
    return failed;
  }

  private synchronized boolean isClosed() {
    return closed;
  }

  private synchronized void setClosed(boolean b) {
    closed = b;
  }

  synchronized boolean isConsumerStarted() {
    // A closed consumer always reports not started, whatever the flag holds.
    if (isClosed()) {
      return false;
    }
    return consumerStarted;
  }

  synchronized void setConsumerStarted(boolean b) {
    consumerStarted = b;
  }
}
