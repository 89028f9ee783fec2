package com.zensavik.dataserver.jmsxla;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * Connection factory handed out by SimpleContext; every connection shares its topic map.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {
  Map administeredTopics;

  /**
   * The map is kept as given, not copied, and handed on to every connection this factory makes.
   */
  public ConnectionFactoryImpl(Map administeredTopics) {
    this.administeredTopics = administeredTopics;
  }

  public Connection createConnection() throws JMSException {
    // Each call builds a new connection over this same map. An empty map reaches it as null (see
    // ConnectionImpl).
    return new ConnectionImpl(administeredTopics);
  }

  /**
   * XLA needs no user name or password; both are ignored.
   */
  public Connection createConnection(String userName, String password) throws JMSException {
    return createConnection();
  }
}
