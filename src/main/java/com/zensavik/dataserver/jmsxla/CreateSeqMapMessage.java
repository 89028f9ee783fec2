/*
 * Turns a create-sequence record into a map message. A static XlaFields table, built once at class
 * load, gives each field's type and offset, and BasicStaticDDLMapMessage reads the fields from the
 * buffer.
 */
package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

/**
 * Map message for a create-sequence record (ttXlaCreateSeqTup_t).
 */
public class CreateSeqMapMessage extends BasicStaticDDLMapMessage {
  private static XlaFields theXlaFields;

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public CreateSeqMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(theXlaFields, buf, subscriber);
  }

  static {
    theXlaFields = new XlaFields();
    theXlaFields.add("NAME", FIELD_STRING, 0);
    theXlaFields.add("OWNER", FIELD_STRING, 31);
    theXlaFields.add("CYCLE", FIELD_BOOLEAN, 62);
    theXlaFields.add("MIN_VALUE", FIELD_LONG, 64);
    theXlaFields.add("MAX_VALUE", FIELD_LONG, 72);
    theXlaFields.add("INCREMENT", FIELD_LONG, 80);
  }
}
