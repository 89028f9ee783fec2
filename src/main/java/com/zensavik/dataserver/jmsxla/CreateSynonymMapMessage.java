package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

/**
 * Map message for a create-synonym record. Every field is served by the parent from theXlaFields,
 * which the static block fills before any constructor can pass it to super.
 */
public class CreateSynonymMapMessage extends BasicStaticDDLMapMessage {
  private static XlaFields theXlaFields;

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public CreateSynonymMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(theXlaFields, buf, subscriber);
  }

  static {
    theXlaFields = new XlaFields();
    theXlaFields.add("OWNER", 1004, 31);
    theXlaFields.add("NAME", 1004, 0);
    theXlaFields.add("OBJECT_OWNER", 1004, 93);
    theXlaFields.add("OBJECT_NAME", 1004, 62);
    theXlaFields.add("IS_PUBLIC", 1000, 124);
    theXlaFields.add("IS_REPLACE", 1000, 125);
  }
}
