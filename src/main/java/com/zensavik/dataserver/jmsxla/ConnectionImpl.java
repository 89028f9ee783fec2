/*
 * Implements a JMS connection for XLA that tracks the sessions made by createSession and forwards
 * start, stop and close to each of them, all under the connection's monitor. The started flag
 * decides whether a new session is started at once. Once the connection is closed, createSession,
 * start and stop throw IllegalStateException and close returns without doing anything. Each
 * session is built with a reference to this connection, and the topic map is kept only when it is
 * non-empty. Client IDs, metadata and connection consumers are not supported and throw
 * JMSException.
 */
package com.zensavik.dataserver.jmsxla;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * JMS connection over XLA. It holds the administered topics and the sessions made on it, and
 * passes start, stop and close on to every session.
 */
public class ConnectionImpl implements Connection {
  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");

  // Topic name to properties; null when no topic is configured, so that a topic's name is taken
  // as its connection string (see DestinationImpl).
  Map administeredTopics;
  private ExceptionListener exceptionListener = null;
  /**
   * Every session created here, in creation order; start, stop and close walk this list, and close
   * empties it.
   */
  private Vector sessions = new Vector();
  private boolean started = false;
  private boolean closed = false;

  public ConnectionImpl(Map administeredTopics) {
    // An empty map is treated like no map: the field stays null, so topic names fall back to being
    // connection strings.
    if (administeredTopics != null && !administeredTopics.isEmpty()) {
      this.administeredTopics = administeredTopics;
    }
  }

  /**
   * A session made on a started connection is started at once.
   */
  public synchronized Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    if (closed) throw new javax.jms.IllegalStateException("Connection is closed");
    SessionImpl session = new SessionImpl(transacted, acknowledgeMode, this);
    // Registered before the started check, so a later start, stop or close reaches this session
    // too.
    sessions.add(session);
    if (started) {
      session.start();
    }
    return session;
  }

  public String getClientID() throws JMSException {
    throw new JMSException("Connection.getClientID() not implemented");
  }

  public void setClientID(String clientID) throws JMSException {
    throw new JMSException("Connection.setClientID() not implemented");
  }

  public ConnectionMetaData getMetaData() throws JMSException {
    throw new JMSException("Connection.getMetaData() not implemented");
  }

  public synchronized ExceptionListener getExceptionListener() throws JMSException {
    return exceptionListener;
  }

  public synchronized void setExceptionListener(ExceptionListener listener) throws JMSException {
    exceptionListener = listener;
  }

  public synchronized void start() throws JMSException {
    if (closed) throw new javax.jms.IllegalStateException("Connection is closed");
    log.fine("Starting connection");
    for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
      ((SessionImpl) e.nextElement()).start();
    }
    // Set only after every session has started; if one session's start throws, the flag stays
    // false and sessions made later are not started.
    started = true;
  }

  public synchronized void stop() throws JMSException {
    if (closed) throw new javax.jms.IllegalStateException("Connection is closed");
    log.fine("Stopping connection");
    started = false;
    for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
      ((SessionImpl) e.nextElement()).stop();
    }
  }

  /**
   * Closes every session, and so every subscriber; closing twice does nothing.
   */
  public synchronized void close() throws JMSException {
    if (closed) {
      return;
    }
    log.fine("Closing connection");
    for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
      ((SessionImpl) e.nextElement()).close();
    }
    sessions.clear();
    started = false;
    // Set last: if a session's close throws, closed stays false and the sessions are kept, so a
    // second close walks them all again.
    closed = true;
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    throw new JMSException("Connection.createConnectionConsumer() not implemented");
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    throw new JMSException("Connection.createDurableConnectionConsumer() not implemented");
  }
}
