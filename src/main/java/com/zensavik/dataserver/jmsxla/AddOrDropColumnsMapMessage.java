package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Map message for an add-columns or drop-columns record. The data is an int column count followed
 * by that many column descriptors. Besides OWNER and NAME of the table and COLUMNS (the added or
 * dropped names), each listed column has the "_<column>_<kind>" pseudo-fields of
 * CreateTableMapMessage. There is no PK_COLUMNS.
 */
public class AddOrDropColumnsMapMessage extends CreateTableMapMessage {
  /**
   * The static block below fills this before any constructor can run.
   */
  private static XlaFields theXlaFields;
  private XlaMetadata tableMetadata; // metadata of the altered table, fetched on first use

  public static XlaFields getXlaFields() {
    return theXlaFields;
  }

  public AddOrDropColumnsMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    // getColumnDescs runs before super(), so it must be static and work on buf alone.
    super(theXlaFields, buf, subscriber, getColumnDescs(buf));
  }

  /**
   * The column descriptors follow the count at the start of the data; the slice makes them start at
   * index 0, as XlaColDescSet wants.
   */
  private static XlaColDescSet getColumnDescs(ByteBuffer buf) {
    final int offset = XlaSubscriber.TTXlaUpdateDescSize;

    // The order must be set here because the superclass constructor, which also sets it, has not
    // run yet.
    buf.order(ByteOrder.nativeOrder());
    int numCols = buf.getInt(offset);
    // slice() starts at the position, so the descriptors begin at index 0. This leaves buf's
    // position moved past the count.
    buf.position(offset + 4);
    ByteBuffer descs = buf.slice();
    descs.order(ByteOrder.nativeOrder());

    return new XlaColDescSet(descs, numCols);
  }

  private XlaMetadata getTableMetadata() throws JMSException {
    if (tableMetadata == null) {
      // A lookup that succeeds is cached. A null result is not cached, so each later call tries
      // again and throws again.
      tableMetadata = subscriber.getMissingMetadata(buf, false);
      if (tableMetadata == null) {
        throw new JMSException("Cannot get the metadata of the table of an add or drop columns record");
      }
    }
    return tableMetadata;
  }

  String getName() throws JMSException {
    return getTableMetadata().getTableDesc().getName();
  }

  String getOwner() throws JMSException {
    return getTableMetadata().getTableDesc().getOwner();
  }

  String possiblyGetSpecialStringField(String name) throws JMSException {
    // PK_COLUMNS gives null here instead of the value CreateTableMapMessage would give.
    if (name.equals("PK_COLUMNS")) {
      return null;
    }
    return super.possiblyGetSpecialStringField(name);
  }

  /**
   * The special names, the column pseudo-fields among them, then OWNER, NAME and COLUMNS.
   */
  public Enumeration getMapNames() throws JMSException {
    Vector results = getSpecialFieldNames();

    results.add("OWNER");
    results.add("NAME");
    results.add("COLUMNS");

    return results.elements();
  }

  static {
    // Computed from the table metadata and the column descriptors
    theXlaFields = new XlaFields();
    theXlaFields.add("OWNER", FIELD_STRING, OFFSET_COMPUTED);
    theXlaFields.add("NAME", FIELD_STRING, OFFSET_COMPUTED);
    theXlaFields.add("COLUMNS", FIELD_STRING, OFFSET_COMPUTED);
  }
}
