/*
 * Presents a MessageConsumerImpl as a durable JMS TopicSubscriber: the subscription name is handed
 * to the consumer as its XLA bookmark, and the topic is the consumer's destination.
 */
package com.zensavik.dataserver.jmsxla;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Durable subscriber of a topic; its name is the XLA bookmark.
 */
public class TopicSubscriberImpl extends MessageConsumerImpl implements TopicSubscriber {

  public TopicSubscriberImpl(DestinationImpl destination, SessionImpl session, String bookmark) throws JMSException {
    super(destination, session, bookmark);
  }

  public Topic getTopic() throws JMSException {
    return destination;
  }

  public boolean getNoLocal() throws JMSException {
    return false;
  }
}
