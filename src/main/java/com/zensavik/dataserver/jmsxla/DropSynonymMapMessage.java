package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

/**
 * Metadata message for dropping a synonym.
 */
@SuppressWarnings("serial")
public class DropSynonymMapMessage extends BasicStaticDDLMapMessage {
  /**
   * Descriptions of MapMessage fields for Drop Synonym meta data messages
   */
  private static XlaFields theXlaFields;
  static {
    // One XlaFields table is built once per class load and shared by every instance; the add order
    // fixes the field order given to the superclass.
    theXlaFields = new XlaFields();
    theXlaFields.add("OWNER", FIELD_STRING, 31);
    theXlaFields.add("NAME", FIELD_STRING, 0);
    theXlaFields.add("IS_PUBLIC", FIELD_BOOLEAN, 62);
  }

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  /**
   * @param bb
   * @param subscriber
   */
  public DropSynonymMapMessage(ByteBuffer bb, XlaSubscriber subscriber) {
    super(theXlaFields, bb, subscriber);
  }

}
