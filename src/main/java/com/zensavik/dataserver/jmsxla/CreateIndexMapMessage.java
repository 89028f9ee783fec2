/*
 * Exposes the fields of a create-index record held in a ByteBuffer as named map-message values.
 * The static field table below is handed to the superclass. getObject and getBoolean read the
 * names they override straight from absolute offsets, and each of those offsets equals the
 * registered offset plus 72 (TBLNAME 0 and 72, TBLOWNER 31 and 103, UNIQUE 229 and 301). Every
 * read sets the shared buffer's position first, so calls may come in any order.
 */
package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;

import javax.jms.JMSException;

public class CreateIndexMapMessage extends BasicStaticDDLMapMessage {
  /**
   * Assigned by the static initializer during class initialization, which finishes before any
   * constructor runs, so super never receives null here.
   */
  private static XlaFields xlaFields;
  /**
   * May start as null; getColumns fetches it from the subscriber on first use.
   */
  private XlaMetadata metadata;
  private ByteBuffer buf;
  private XlaSubscriber subscriber;

  public static XlaFields getXlaFields() {
    return xlaFields;
  }

  CreateIndexMapMessage(XlaMetadata metadata, ByteBuffer buf, XlaSubscriber subscriber) {
    super(xlaFields, buf, subscriber);
    this.metadata = metadata;
    this.buf = buf;
    this.subscriber = subscriber;
  }

  /**
   * A type byte of 'P' or 'F' comes back as that letter; any other byte, zero included, maps to
   * "R".
   */
  private String getIndexType() {
    final int offset = 165;

    buf.position(offset);
    byte type = buf.get();

    if (type == 'P') {
      return "P";
    } else if (type == 'F') {
      return "F";
    } else {
      return "R";
    }
  }

  /**
   * 'T' and 'B' pass through; any other byte yields "H". The byte just after this one holds the
   * UNIQUE flag.
   */
  private String getIndexMethod() {
    final int offset = 300;

    buf.position(offset);
    byte type = buf.get();

    if (type == 'T') {
      return "T";
    } else if (type == 'B') {
      return "B";
    } else {
      return "H";
    }
  }

  private void getMetadata() throws JMSException {
    metadata = subscriber.getMissingMetadata(buf, false);
  }

  /**
   * At offset 168 sit an int count and then that many 1-based column numbers. With count 2 and
   * numbers 3 and 1, it reads offsets 172 and 176 and joins the names at descriptor indexes 2 and
   * 0 with ';'. A count of 0 gives an empty string.
   */
  private String getColumns() throws JMSException {
    if (metadata == null) {
      getMetadata();
    }

    final int colListOffset = 168;
    buf.position(colListOffset);
    int i, numCols = buf.getInt();
    StringBuffer sb = new StringBuffer(numCols * 32);
    XlaColDescSet colDescSet = metadata.getColDesc();

    // Column numbers are 1-based ints following the column count
    for (i = 0; i < numCols; i++) {
      buf.position(colListOffset + 4 * (i + 1));
      int colNum = buf.getInt();
      colNum--;
      if (i > 0) {
        sb.append(';');
      }
      sb.append(colDescSet.getColName(colNum));
    }

    return sb.toString();
  }

  public Object getObject(String name) throws JMSException {
    Object retval = null;

    if (name.equals("IXNAME")) {
      final int offset = 134;

      buf.position(offset);
      retval = StringUtils.getUTFStringNullTerminated(buf);
    } else if (name.equals("TBLOWNER")) {
      final int offset = 103;

      buf.position(offset);
      retval = StringUtils.getUTFStringNullTerminated(buf);
    } else if (name.equals("TBLNAME")) {
      final int offset = 72;

      buf.position(offset);
      retval = StringUtils.getUTFStringNullTerminated(buf);
    } else if (name.equals("INDEX_TYPE")) {
      retval = getIndexType();
    } else if (name.equals("INDEX_METHOD")) {
      retval = getIndexMethod();
    } else if (name.equals("COLUMNS")) {
      retval = getColumns();
    } else if (name.equals("UNIQUE")) {
      final int offset = 301;

      buf.position(offset);
      retval = buf.get() == 'U';
    } else {
      // HASH_PAGES and every other name are resolved by the superclass from the registered table.
      retval = super.getObject(name);
    }

    return retval;
  }

  public boolean getBoolean(String name) throws JMSException {
    boolean retval = false;

    if (name.equals("UNIQUE")) {
      final int offset = 301;

      buf.position(offset);
      retval = buf.get() == 'U';
    } else {
      retval = super.getBoolean(name);
    }

    return retval;
  }

  static {
    xlaFields = new XlaFields();

    xlaFields.add("TBLOWNER", FIELD_STRING, 31);
    xlaFields.add("TBLNAME", FIELD_STRING, 0);
    xlaFields.add("IXNAME", FIELD_STRING, 62);
    xlaFields.add("INDEX_TYPE", FIELD_STRING, OFFSET_COMPUTED);
    xlaFields.add("INDEX_METHOD", FIELD_STRING, OFFSET_COMPUTED);
    xlaFields.add("UNIQUE", FIELD_BOOLEAN, 229);
    xlaFields.add("HASH_PAGES", FIELD_INT, 232);

    xlaFields.add("COLUMNS", FIELD_STRING, OFFSET_COMPUTED);
  }
}
