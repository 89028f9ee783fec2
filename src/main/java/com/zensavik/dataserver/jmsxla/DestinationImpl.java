/*
 * Represents a named topic whose settings come from a Properties entry, looked up by that name in
 * a caller-supplied map. The constructor fails when a non-null map lacks the name. With no map at
 * all the destination gets empty properties, so every accessor falls back to its default. Each
 * accessor casts the raw value to String and applies its own fallback or parsing, and toString
 * combines them for logging.
 */
package com.zensavik.dataserver.jmsxla;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;

/*
 * Implementation of a JMS topic, configured by a set of per-topic properties.
 */

public class DestinationImpl implements Destination, Topic {

  /**
   * Keys looked up in the per-topic properties. A value stored under them that is not a String
   * makes the cast in its accessor throw ClassCastException.
   */
  final static String ConnectionStringProperty = "connectionString";
  final static String XlaPrefetchProperty = "xlaPrefetch";
  final static String EnabledTablesProperty = "enabledTables";
  final static String ReplicatedBookmark = "replicatedBookmark";

  String name;
  Properties properties;

  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");

  public DestinationImpl(String name, Map topicProperties) throws JMSException {
    this.name = name;

    if (topicProperties != null) {
      // This local shadows the field, which is set only once the entry is found.
      Properties properties = (Properties) topicProperties.get(this.name);

      if (properties == null) {
        log.warning("Unknown topic " + this.name);
        throw new JMSException("Unknown topic " + this.name);
      }

      log.fine("Properties for topic " + this.name + ":" + properties);
      this.properties = properties;
    }

    // Reached when the map was null, so the accessors work against an empty property set.
    if (this.properties == null) {
      this.properties = new Properties();
    }
  }

  public String getName() {
    return name;
  }

  public String getTopicName() {
    return getName();
  }

  public String getQueueName() {
    return getName();
  }

  /**
   * With no connectionString entry, the topic name itself serves as the connection string.
   */
  public String getConnStr() {
    String value = (String) properties.get(ConnectionStringProperty);

    if (value != null) {
      return value;
    }

    return getName();
  }

  /**
   * A value that is present but not numeric makes Integer.parseInt throw NumberFormatException
   * instead of falling back to the default.
   */
  public int getXlaPrefetch(int defaultValue) {
    String value = (String) properties.get(XlaPrefetchProperty);

    if (value != null) {
      return Integer.parseInt(value);
    }

    return defaultValue;
  }

  /**
   * Only "yes", in any case, forces true. Any other value, including "true" and "no", returns the
   * default, so with a default of true the result is always true.
   */
  public boolean isReplicatedBookmark(boolean defaultValue) {
    String value = (String) properties.get(ReplicatedBookmark);

    if (value == null) {
      return defaultValue;
    } else if (value.equalsIgnoreCase("yes")) {
      return true;
    }

    return defaultValue;
  }

  public String getEnabledTables() {
    return (String) properties.get(EnabledTablesProperty);
  }

  /**
   * Unlike the accessors above, a missing key is an error here.
   */
  protected String getPropertyChecked(String key) throws Exception {
    String value = (String) properties.get(key);

    if (value == null) {
      throw new Exception("No value for property " + key);
    }

    return value;
  }

  protected int getIntProperty(String key) throws Exception {
    String value = getPropertyChecked(key);

    return Integer.parseInt(value);
  }

  /**
   * Boolean.parseBoolean gives true only for "true", ignoring case, so "yes" yields false.
   */
  protected boolean getBooleanProperty(String key) throws Exception {
    String value = getPropertyChecked(key);

    return Boolean.parseBoolean(value);
  }

  public String toString() {
    String name = getName();

    if (name == null) {
      name = "?";
    }

    // Null only when there is no connectionString entry and the name itself is null.
    String connectionString = getConnStr();

    if (connectionString == null) {
      connectionString = "?";
    }

    // The default prefetch and false are used only for display here.
    String prefetch = Integer.toString(getXlaPrefetch(MessageConsumerImpl.DefaultXlaPrefetch));

    return "name=" + name + ":" + ConnectionStringProperty + "=" + connectionString + ":" + XlaPrefetchProperty + "="
        + prefetch + ":" + ReplicatedBookmark + "=" + isReplicatedBookmark(false);
  }

}
