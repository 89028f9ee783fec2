/*
 * Turns a create-view record into a map message whose NAME and OWNER fields are read from the
 * buffer through a static XlaFields table built at class load.
 */
package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

/**
 * Map message for a create-view record (ttXlaViewDesc_t).
 */
public class CreateViewMapMessage extends BasicStaticDDLMapMessage {
  private static XlaFields theXlaFields;

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public CreateViewMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(theXlaFields, buf, subscriber);
  }

  static {
    theXlaFields = new XlaFields();
    theXlaFields.add("NAME", FIELD_STRING, 0);
    theXlaFields.add("OWNER", FIELD_STRING, 31);
  }
}
