/*
 * Exposes a create-synonym record as named map fields, using only the static offset table handed
 * to the superclass.
 */
package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

public class CreateSynonymMapMessage extends BasicStaticDDLMapMessage {
  private static XlaFields theXlaFields;

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public CreateSynonymMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(theXlaFields, buf, subscriber);
  }

  static {
    // Filled during class initialization, so the table is complete before the first constructor
    // call passes it to super.
    theXlaFields = new XlaFields();
    theXlaFields.add("OWNER", FIELD_STRING, 31);
    theXlaFields.add("NAME", FIELD_STRING, 0);
    theXlaFields.add("OBJECT_OWNER", FIELD_STRING, 93);
    theXlaFields.add("OBJECT_NAME", FIELD_STRING, 62);
    theXlaFields.add("IS_PUBLIC", FIELD_BOOLEAN, 124);
    theXlaFields.add("IS_REPLACE", FIELD_BOOLEAN, 125);
  }
}
