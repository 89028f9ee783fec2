/*
 * Turns a drop-index record into a map message; a static XlaFields table places TABLE_NAME, OWNER
 * and INDEX_NAME at the 31-byte string slots starting at 0, 31 and 62.
 */
package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

/**
 * Map message for a drop-index record (ttXlaDropIndexTup_t).
 */
public class DropIndexMapMessage extends BasicStaticDDLMapMessage {
  private static XlaFields theXlaFields;

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public DropIndexMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(theXlaFields, buf, subscriber);
  }

  static {
    theXlaFields = new XlaFields();
    theXlaFields.add("TABLE_NAME", FIELD_STRING, 0);
    theXlaFields.add("OWNER", FIELD_STRING, 31);
    theXlaFields.add("INDEX_NAME", FIELD_STRING, 62);
  }
}
