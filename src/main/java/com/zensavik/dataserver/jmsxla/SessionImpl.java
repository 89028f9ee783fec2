/*
 * Implements a JMS session that supports only durable topic subscribers over XLA bookmarks;
 * message creation, producers, queues, transactions and listeners all throw. Each subscriber is
 * registered twice. It goes as a weak reference into this session's consumer list, which start,
 * stop and close walk. It also goes under its bookmark name into a map shared by every session in
 * the class loader. A map entry whose subscriber slot is null marks a bookmark with no live
 * subscriber, so unsubscribe can delete it straight through JDBC. Methods that touch both take the
 * session lock before the map lock.
 */
package com.zensavik.dataserver.jmsxla;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class SessionImpl implements Session {
  /**
   * Stored as given and only echoed by getAcknowledgeMode; no mode value is checked.
   */
  int acknowledgeMode;
  /**
   * Read and written only through the synchronized isClosed and setClosed; close sets it and
   * nothing in this class clears it again.
   */
  boolean closed = false;
  ConnectionImpl connection;
  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");
  MessageListener messageListener = null;
  private XlaSubscriber xlaSubscriber;
  // true if message delivery is running and messages can be delivered to the application: the Connection.start()
  // method has been called and the Connection.stop() has not.
  private boolean started = false;
  // Weak references to the consumers created on the session
  private Vector consumers;
  // A map of bookmark name to [subscriber, connection string, topic name]
  static Map name2sub = new HashMap();
  /**
   * Slot positions in the three-element arrays stored in name2sub; putSubscription writes all
   * three, and markBookmarkUnused nulls only the subscriber slot.
   */
  private static final int IDX_SUBSCRIPTION = 0;
  private static final int IDX_CONNSTR = 1;
  private static final int IDX_TOPIC = 2;
  
  /**
   * A transacted request fails at once, so a session object exists only in non-transacted form;
   * the consumer list starts empty.
   */
  public SessionImpl(boolean transacted, int acknowledgeMode, ConnectionImpl connection) throws JMSException {
    if (transacted) {
      throw new JMSException("Transacted sessions not supported.");
    }

    this.acknowledgeMode = acknowledgeMode;
    this.connection = connection;
    this.consumers = new Vector();
  }
  
  /**
   * Each message factory, like most Session methods below, reports a closed session with
   * IllegalStateException before reporting the operation as unsupported.
   */
  public BytesMessage createBytesMessage() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createBytesMessage() not implemented");
  }
  public MapMessage createMapMessage() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createMapMessage() not implemented");
  }
  public Message createMessage() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createMessage() not implemented");
  }
  public ObjectMessage createObjectMessage() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createObjectMessage() not implemented");
  }
  public ObjectMessage createObjectMessage(Serializable s) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createObjectMessage() not implemented");
  }
  public StreamMessage createStreamMessage() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createStreamMessage() not implemented");
  }
  public TextMessage createTextMessage() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createTextMessage() not implemented");
  }
  public TextMessage createTextMessage(String s) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createTextMessage() not implemented");
  }
  /**
   * Fixed false, matching the constructor's refusal of transacted sessions.
   */
  public boolean getTransacted() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    return false;
  }
  public int getAcknowledgeMode() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    return acknowledgeMode;
  }
  public void commit() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("commit() not implemented");
  }
  public void rollback() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("rollback() not implemented");
  }
  
  
  /**
   * Starts each consumer whose weak reference is still set, skipping collected ones, then flags
   * the session started so that subscribers created later are started at creation. A closed
   * session ignores the call.
   */
  protected synchronized void start() throws JMSException {
    if (isClosed()) {
      return;
    }
    for (Enumeration e = consumers.elements(); e.hasMoreElements();) {
      WeakReference wr = (WeakReference)e.nextElement();
      MessageConsumerImpl mc = (MessageConsumerImpl)wr.get();
      if (mc != null) mc.start();
    }
    setStarted(true);
  }


  /**
   * Clears the started flag before stopping the live consumers; durable subscribers created while
   * stopped are not started until the next start.
   */
  protected synchronized void stop() throws JMSException {
    if (isClosed()) {
      return;
    }
    setStarted(false);
    for (Enumeration e = consumers.elements(); e.hasMoreElements();) {
      WeakReference wr = (WeakReference)e.nextElement();
      MessageConsumerImpl mc = (MessageConsumerImpl)wr.get();
      if (mc != null) mc.stop();
    }
  }


  /**
   * Closes every live consumer, then marks the session closed; later calls return at once. The
   * shared bookmark map is not touched here, so names registered by this session keep their
   * entries.
   */
  public synchronized void close() throws JMSException {
    if (isClosed()) {
      return;
    }
    for (Enumeration e = consumers.elements(); e.hasMoreElements();) {
      WeakReference wr = (WeakReference)e.nextElement();
      MessageConsumerImpl mc = (MessageConsumerImpl)wr.get();
      if (mc != null) mc.close();
    }
    setClosed(true);
  }


  public void recover() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("recover() not implemented");
  }

  public MessageListener getMessageListener() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.getMessageListener() not implemented");
  }

  public void setMessageListener(MessageListener ml) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.setMessageListener() not implemented");
  }

  public void run() {
    throw new RuntimeException("Session.run not implemented.");
  }
  
  public MessageProducer createProducer(Destination destination) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("Session.createProducer() not implemented");
  }
  /**
   * Unlike the other stubs, the createConsumer variants throw without first checking whether the
   * session is closed.
   */
  public MessageConsumer createConsumer(Destination destination) throws JMSException {
    throw new JMSException("createConsumer(Destination destination) not implemented - Non-durable subscriptions are not supported. Use createDurableSubscriber() instead.");
  }
  public MessageConsumer createConsumer(Destination destination,
					String messageSelector) throws JMSException {
    throw new JMSException("createConsumer(Destination destination, String messageSelector) not implemented");
  }
  public MessageConsumer createConsumer(Destination destination,
					String messageSelector, boolean NoLocal) throws JMSException {
    throw new JMSException("createConsumer(Destination destination, String messageSelector, boolean NoLocal) not implemented - Message selectors are not supported.");
  }
  public Queue createQueue(String queueName) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("createQueue(String queueName) not implemented - Queues are not supported.");
  }
  
  /**
   * The returned destination carries the connection's administeredTopics map alongside the name.
   */
  public Topic createTopic(String topicName) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    return new DestinationImpl(topicName, this.connection.administeredTopics);
  }
  
  /**
   * Stores a fresh [subscriber, connection string, topic] array under the name, replacing any
   * earlier entry; the map lock is re-entrant, so callers already holding it may call this.
   */
  private void putSubscription(String name, TopicSubscriber sub, String connstr, String topicname) {
    Object[] o = new Object[3];
    o[IDX_SUBSCRIPTION] = sub;
    o[IDX_CONNSTR] = connstr;
    o[IDX_TOPIC] = topicname;
    synchronized(name2sub) {
      name2sub.put(name, o);
    }    
  }
  /**
   * Cases by existing entry for the name: none gives a new subscriber; a live subscriber on the
   * same topic is a duplicate error; an entry on another topic is unsubscribed first, deleting its
   * bookmark and closing any live subscriber; an unused entry on the same topic is kept and simply
   * gets a new subscriber. For example, name "bm1" registered on topic A and reused for topic B
   * drops the A bookmark, then subscribes to B.
   */
  public synchronized TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    
    if (topic == null) {
      throw new InvalidDestinationException("null topic given");
    }
    
    if (name == null) {
      throw new JMSException("null name given");
    }
    
    TopicSubscriberImpl subscription = null;

    Object o = null;
    
    // get any existing bookmark
    synchronized(name2sub) {
      o = name2sub.get(name);
      
      if (o == null) {
        // Topics must be DestinationImpl instances, as returned by createTopic; any other Topic
        // fails this cast.
        subscription = new TopicSubscriberImpl((DestinationImpl)topic, this, name);
        addConsumer(subscription);
        // The connection string is taken from the new subscriber so that a later unsubscribe
        // without a live subscriber knows which database holds the bookmark.
        putSubscription(name, subscription, subscription.getConnstr(), topic.getTopicName());
      }
      else {
        Object[] objects = (Object[])o;
        TopicSubscriberImpl sub = (TopicSubscriberImpl)objects[IDX_SUBSCRIPTION];
        String usedTopic = (String)objects[IDX_TOPIC];
        if (sub != null && topic.getTopicName().equals(usedTopic)) {
          throw new JMSException("Duplicate bookmark name '" + name + "' with same topic '" + usedTopic +"'");
        }
          
        // ensure bookmarks on same topic
        if (!topic.getTopicName().equals(usedTopic)) {
          log.info("Unsubscribing to <" + name + ">");
          // Runs under the session and map locks already held; both are re-entrant, and the entry
          // it removes is replaced just below.
          unsubscribe(name);
        }
          
        // create a new (XLA)consumer
        subscription = new TopicSubscriberImpl((DestinationImpl)topic, this, name);
        addConsumer(subscription);
        putSubscription(name, subscription, subscription.getConnstr(), topic.getTopicName());
      }
    }

    // call start to begin calling back
    if (isStarted() && subscription != null) {
      // Started immediately only when the session is already running; otherwise the next session
      // start starts it along with the other consumers.
      subscription.start();
    }
    return subscription;
  }
  /**
   * Wraps the subscriber in a weak reference so this list alone does not keep it reachable; the
   * shared map still holds a strong reference until unsubscribe removes the entry.
   */
  private void addConsumer(TopicSubscriberImpl consumer) {
    synchronized(this) {
      consumers.add(new WeakReference(consumer));
    }
  }
  
  public TopicSubscriber createDurableSubscriber(Topic topic,
						 String name,
						 String messageSelector,
						 boolean noLocal) throws JMSException {
    throw new JMSException("createDurableSubscriber(Topic, String, String, boolean) not implemented");
  }
  public QueueBrowser createBrowser(Queue queue) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("createBrowser(Queue) not implemented");
  }
  public QueueBrowser createBrowser(Queue queue,
				    String messageSelector) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("createBrowser(Queue, String) not implemented");
  }
  DestinationImpl createTemporaryDestination() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("createTemporaryDestination() not implemented");
  }
  public TemporaryQueue createTemporaryQueue() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("createTemporaryQueue() not implemented");
  }
  public TemporaryTopic createTemporaryTopic() throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    throw new JMSException("createTemporaryTopic() not implemented");
  }
  
  
  /**
   * Keeps the entry but nulls its subscriber slot, leaving the connection string and topic in
   * place. createDurableSubscriber may then reuse the name on the same topic, and unsubscribe
   * deletes the bookmark via JDBC instead of through a subscriber. Unknown names are ignored.
   */
  protected void markBookmarkUnused(String name) {
    synchronized(name2sub) {
      Object o = name2sub.get(name);
      if (o != null) {
        Object[] objects = (Object[])o;
        // mark bookmark unused
        objects[IDX_SUBSCRIPTION] = null;
        name2sub.put(name, objects);
      }
    }
  }
  
  /**
   * Opens a fresh direct-mode connection per call and commits the delete. If prepare or execute
   * fails, closing the connection also closes the statement.
   */
  private void deleteBookmark(String bmName, String connstr) 
  throws JMSException {
    Connection con = null;
    try {
      // Loads the driver class by name so DriverManager can resolve the jdbc:zensavik URL; a
      // missing class becomes a JMSException.
      Class.forName("com.zensavik.jdbc.ZensaVikDriver");
      // direct-only connection
      con = DriverManager.getConnection("jdbc:zensavik:direct:" + connstr);

      // The bookmark name is bound as a parameter, not spliced into the SQL text.
      PreparedStatement stmt = con.prepareStatement("call ttXlaBookmarkDelete(?)");
      stmt.setString(1, bmName);
      stmt.execute();
      // Commits explicitly before closing.
      con.commit();
      stmt.close();
      con.close();

    } catch (ClassNotFoundException e) {
      throw new JMSException("Can't find ZensaVik driver (com.zensavik.jdbc.ZensaVikDriver)");
    } catch (SQLException e) {
      throw new JMSException("Got JDBC exception when trying to delete bookmark '" + bmName + "':\n" + e); 
    } finally {
      // Runs after the normal close too; closing an already closed JDBC connection is a no-op, and
      // failures here are dropped so that any exception from the try block propagates.
      if (con != null) {
        try {
          con.close();
        } catch (SQLException ignoreMe) {
        }
      }
    }
  }
  
  /**
   * Unknown names throw; a failed database delete is logged and thrown, and the map entry stays,
   * so unsubscribe can be tried again.
   */
  public synchronized void unsubscribe(String name) throws JMSException {
    if(isClosed()) throw new javax.jms.IllegalStateException("Session is closed");
    synchronized(name2sub) {
      // get the left-over bookmark
      Object o = name2sub.get(name);
      if (o == null) {
        throw new JMSException("Unknown subscription '" + name + "'");
      }
      Object []objects = (Object[])o;
      TopicSubscriberImpl sub = (TopicSubscriberImpl)objects[IDX_SUBSCRIPTION];
      // A null slot, set by markBookmarkUnused, means no subscriber holds the bookmark, so the
      // stored connection string is used to reach the database.
      if (sub == null) {
        // no instance of the subscriber is active, can just delete from the DB directly
          String connstr = (String)objects[IDX_CONNSTR];
          try {
            deleteBookmark(name, connstr);
          }
          catch (Exception ex) {
            log.log(Level.SEVERE, "Cannot unsubscribe " + name, ex);
            throw ex;
          }
      }
      else {
        // subscriber instance is active, need to close&delete via that subscriber
        sub.closeAndDelete();
      }
      // remove from the map so that the subscriber can be garbage collected
      name2sub.remove(name);
    }
  }
  
  /**
   * All access to closed and started goes through these synchronized accessors, so threads calling
   * close, start or stop see each other's updates.
   */
  private synchronized boolean isClosed() {
    return closed;
  }
  private synchronized void setClosed(boolean closed) {
    this.closed = closed;
  }
  /**
   * Closes the session if it is still open when collected, then runs the superclass finalizer
   * whether or not close throws.
   */
  @Override
  public void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }
  private synchronized boolean isStarted() {
    return started;
  }
  private synchronized void setStarted(boolean started) {
    this.started = started;
  }
}
