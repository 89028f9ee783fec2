package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

/**
 * Map message for a commit-only record: it has no data, so only the special fields.
 */
public class CommitOnlyMapMessage extends BasicStaticDDLMapMessage {
  private static XlaFields theXlaFields;

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public CommitOnlyMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(theXlaFields, buf, subscriber);
  }

  static {
    // The table is empty, so every non-special name gives null and getMapNames lists only the
    // special fields.
    theXlaFields = new XlaFields();
  }
}
