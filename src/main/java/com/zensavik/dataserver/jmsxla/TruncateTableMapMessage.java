/*
 * Turns a truncate-table record into a map message whose NAME and OWNER fields are read from the
 * buffer through a static XlaFields table built at class load.
 */
package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

/**
 * Map message for a truncate-table record (ttXlaTruncateTableTup_t).
 */
public class TruncateTableMapMessage extends BasicStaticDDLMapMessage {
  private static XlaFields theXlaFields;

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public TruncateTableMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(theXlaFields, buf, subscriber);
  }

  static {
    theXlaFields = new XlaFields();
    theXlaFields.add("NAME", FIELD_STRING, 0);
    theXlaFields.add("OWNER", FIELD_STRING, 31);
  }
}
