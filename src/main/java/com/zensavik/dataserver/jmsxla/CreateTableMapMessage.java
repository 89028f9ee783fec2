/*
 * Exposes a create-table record as a map message: table name and owner, column lists, and
 * per-column attributes. The first constructor parses the record's metadata once and caches its
 * column descriptors. A name such as _COL_SIZE is split into a column and an attribute and
 * answered from those descriptors. getInt, getBoolean and getObject each try their special names
 * first and fall back to the superclass map logic.
 */
package com.zensavik.dataserver.jmsxla;

import com.zensavik.utils.XLAconsts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import javax.jms.JMSException;

public class CreateTableMapMessage extends BasicStaticDDLMapMessage {
  /**
   * Stays null when built by the column-descriptor constructor. getName, getOwner and PK_COLUMNS
   * all dereference it.
   */
  XlaMetadata metadata; // Cached value of metadata for a table
  XlaColDescSet colDescs; // Cached copy
  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");

  private static XlaFields xlaFields = new XlaFields();

  /**
   * Read from the record in the first constructor, taken from the descriptor set in the second.
   */
  int numCols; // Number of columns in original row

  public static XlaFields getXlaFields() {
    return xlaFields;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Initialization
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  CreateTableMapMessage(ByteBuffer buf, XlaSubscriber subscriber) {
    super(xlaFields, buf, subscriber);
    // The metadata begins right after the update descriptor. Slicing makes that point index 0 of a
    // view over the same bytes, which is then read in native order.
    final int offset = XlaSubscriber.TTXlaUpdateDescSize;

    buf.position(offset);

    ByteBuffer metadataBuf = buf.slice();
    metadataBuf.order(ByteOrder.nativeOrder());

    metadata = new XlaMetadata(metadataBuf);
    colDescs = metadata.getColDesc();

    // This read uses buf's own byte order, not metadataBuf's.
    buf.position(offset + XLAconsts.TTXLA_ttXlaTblDesc_t_columns_OFF);
    numCols = buf.getInt();
  }

  /**
   * For subclasses whose record holds column descriptors but no table descriptor: the columns are
   * given, and metadata stays null.
   */
  CreateTableMapMessage(XlaFields fields, ByteBuffer buf, XlaSubscriber subscriber, XlaColDescSet colDescs) {
    super(fields, buf, subscriber);
    this.colDescs = colDescs;
    numCols = colDescs.getNumCols();
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Access to metadata
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  XlaMetadata getMetadata() {
    return metadata;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Fixed-length field support and special field support
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  static class SpecialFieldDesc {
    SpecialFieldDesc(String name, int ftype) {
      fieldType = ftype;
      colName = name;
    }

    /**
     * One of the IDs below, or NONE when the suffix is not recognised.
     */
    int fieldType; // Simple int enum
    String colName;
  }

  // Special fields
  final static int NONE = 0;
  final static int TYPE_ID = 1;
  final static int PRECISION_ID = 2;
  final static int SCALE_ID = 3;
  final static int SIZE_ID = 4;
  final static int NULLABLE_ID = 5;
  final static int OUT_OF_LINE_ID = 6;
  final static int IN_PRIMARY_KEY_ID = 7;

  /**
   * Suffixes in the same order as IDs 1 to 7. getSpecialFieldNames uses every entry for every
   * column.
   */
  private static String[] SpecialColFieldTypes = { "TYPE", "PRECISION", "SCALE", "SIZE", "NULLABLE", "OUTOFLINE",
      "INPRIMARYKEY" };

  /**
   * Exact, case-sensitive match, so "type" or any other unlisted suffix gives NONE.
   */
  static int convertFieldTypeToID(String fieldType) {
    int id = NONE;

    if (fieldType.equals("TYPE")) {
      id = TYPE_ID;
    } else if (fieldType.equals("PRECISION")) {
      id = PRECISION_ID;
    } else if (fieldType.equals("SCALE")) {
      id = SCALE_ID;
    } else if (fieldType.equals("SIZE")) {
      id = SIZE_ID;
    } else if (fieldType.equals("NULLABLE")) {
      id = NULLABLE_ID;
    } else if (fieldType.equals("OUTOFLINE")) {
      id = OUT_OF_LINE_ID;
    } else if (fieldType.equals("INPRIMARYKEY")) {
      id = IN_PRIMARY_KEY_ID;
    }

    return id;
  }

  /**
   * Splits at the last underscore, so the column name may hold underscores: "_MY_COL_SIZE" gives
   * column MY_COL and suffix SIZE. It returns null when the name does not start with a single
   * underscore, has no further underscore, or names no column. An unknown suffix still returns a
   * descriptor with NONE, which both check methods then reject.
   */
  SpecialFieldDesc parseSpecialColFieldName(String name) throws JMSException {
    int i;

    // First check for the leading underscore
    if (!name.startsWith("_")) {
      return null;
    }

    if (name.startsWith("__")) {
      return null;
    }

    i = name.lastIndexOf("_");

    // Index 0 is the leading underscore itself, as in "_X", so no separator follows it.
    if (i < 0 || i == 0) {
      return null;
    }

    String type = name.substring(i + 1);
    String colName = name.substring(1, i);

    if (colDescs.fieldExists(colName)) {
      // OK
    } else {
      return null; // Name before underscore isn't a column name
    }

    int fieldType = convertFieldTypeToID(type);

    return new SpecialFieldDesc(colName, fieldType);
  }

  /**
   * Non-null only for TYPE, PRECISION, SCALE or SIZE on an existing column.
   */
  SpecialFieldDesc checkIfSpecialIntColField(String name) throws JMSException {
    SpecialFieldDesc d = parseSpecialColFieldName(name);

    if (d == null) {
      return null;
    }

    switch (d.fieldType) {
    case TYPE_ID:
    case PRECISION_ID:
    case SCALE_ID:
    case SIZE_ID:
      break;
    default:
      return null;
    }

    return d;
  }

  SpecialFieldDesc checkIfSpecialBooleanColField(String name) throws JMSException {
    SpecialFieldDesc d = parseSpecialColFieldName(name);

    if (d == null) {
      return null;
    }

    switch (d.fieldType) {
    case NULLABLE_ID:
    case OUT_OF_LINE_ID:
    case IN_PRIMARY_KEY_ID:
      break;
    default:
      return null;
    }

    return d;
  }

  /**
   * getInt and getObject call this only after checkIfSpecialIntColField has passed, so the throw
   * below is not reached through them.
   */
  int getSpecialIntColField(SpecialFieldDesc d) throws JMSException {
    switch (d.fieldType) {
    case TYPE_ID:
      return colDescs.getDataType(d.colName);
    case PRECISION_ID:
      return colDescs.getPrecision(d.colName);
    case SCALE_ID:
      return colDescs.getScale(d.colName);
    case SIZE_ID:
      return colDescs.getSize(d.colName);
    }

    throw new JMSException("Special column field " + d.colName + " of that type (" + d.fieldType
        + ") is not of integer type");
  }

  boolean getSpecialBooleanColField(SpecialFieldDesc d) throws JMSException {
    String colName = d.colName;
    switch (d.fieldType) {
    case NULLABLE_ID:
      return colDescs.getNullable(colName);

    // Test the individual bits
    case OUT_OF_LINE_ID:
      return (colDescs.getFlags(colName) & XLAconsts.TTXLA_TT_COLOUTOFLINE) != 0;
    case IN_PRIMARY_KEY_ID:
      return (colDescs.getFlags(colName) & XLAconsts.TTXLA_TT_COLPRIMKEY) != 0;
    }

    throw new JMSException("Special column field " + d.colName + " of that type (" + d.fieldType
        + ") is not of boolean type");
  }

  /**
   * Lookup order: the superclass's special int names first, then per-column int attributes, then
   * the general map.
   */
  public int getInt(String name) throws JMSException {
    if (super.isSpecialIntField(name)) {
      return super.getSpecialIntField(name);
    }

    SpecialFieldDesc d = checkIfSpecialIntColField(name);

    if (d != null) {
      return getSpecialIntColField(d);
    }

    return super.getInt(name);
  }

  /**
   * The order decides overlapping names. Column int attributes are tried first, then NAME, OWNER,
   * PK_COLUMNS and COLUMNS, then column boolean attributes. Anything left goes to super.getObject.
   */
  public Object getObject(String name) throws JMSException {
    // Integer type fields. Can convert to String
    SpecialFieldDesc d = checkIfSpecialIntColField(name);

    if (d != null) {
      return new Integer(getSpecialIntColField(d));
    }

    String s = possiblyGetSpecialStringField(name);

    if (s != null) {
      return s;
    }

    d = checkIfSpecialBooleanColField(name);

    // Boolean fields
    if (d != null) {
      return new Boolean(getSpecialBooleanColField(d));
    }

    // Otherwise, let the general map logic work
    return super.getObject(name);
  }

  /**
   * Needs metadata, so it works only on instances made by the first constructor.
   */
  String getName() throws JMSException {
    return metadata.getTableDesc().getName();
  }

  String getOwner() throws JMSException {
    return metadata.getTableDesc().getOwner();
  }

  String possiblyGetSpecialStringField(String name) throws JMSException {
    if (name.equals("NAME")) {
      return getName();
    } else if (name.equals("OWNER")) {
      return getOwner();
    } else if (name.equals("PK_COLUMNS")) {

      // Primary-key columns are derived from the table descriptor together with the cached column
      // descriptors.
      return colDescs.getAllIndexedColumns(metadata.getTableDesc());
    } else if (name.equals("COLUMNS")) {
      return colDescs.getAllColNames();
    } else {
      return null;
    }
  }

  /**
   * Every value is stringified, so a SIZE of 8 comes back as "8" and a flag as "true". A null from
   * getObject stays null.
   */
  public String getString(String name) throws JMSException {
    Object o = getObject(name);

    if (o != null) {
      return o.toString();
    } else {
      return null;
    }
  }

  public boolean getBoolean(String name) throws JMSException {
    if (super.isSpecialBooleanField(name)) {
      return super.getSpecialBooleanField(name);
    }

    SpecialFieldDesc d = checkIfSpecialBooleanColField(name);

    if (d != null) {
      return getSpecialBooleanColField(d);
    }

    return super.getBoolean(name);
  }

  /**
   * NAME is at offset 0 and OWNER at 31. Any other name returns -1, which marks it as unknown.
   */
  protected int getFieldOffset(String name) {

    // Fixed-lengthed fields
    if (name.equals("NAME")) {
      return 0;
    } else if (name.equals("OWNER")) {
      return 31;
    } else {
      return -1; // No match found. Name is invalid.
    }
  }

  /**
   * The same maximum name length is returned for every name, unknown ones included.
   */
  protected int getFieldLength(String name) { // Length in bytes
    return XlaColDescSet.TTNameLenMax;
  }

  static String constructSpecialFieldName(String colName, String fieldType) {
    return "_" + colName + "_" + fieldType;
  }

  /**
   * Appends seven names per column to the parent's list. For columns A and B it adds _A_TYPE
   * through _A_INPRIMARYKEY, then the same seven for B, fourteen in all.
   */
  Vector getSpecialFieldNames() throws JMSException {
    Vector parentResults = super.getSpecialFieldNames();
    String colName;

    for (int colIndex = 0; colIndex < colDescs.getNumCols(); colIndex++) {
      colName = colDescs.getColName(colIndex);

      for (int typeIndex = 0; typeIndex < SpecialColFieldTypes.length; typeIndex++) {
        String fieldType = SpecialColFieldTypes[typeIndex];

        parentResults.add(constructSpecialFieldName(colName, fieldType));
      }
    }

    return parentResults;
  }

  /**
   * PK_COLUMNS and COLUMNS come after the generated per-column names.
   */
  public Enumeration getMapNames() throws JMSException {
    Vector results = getSpecialFieldNames();

    // Add other fields
    results.add("PK_COLUMNS");
    results.add("COLUMNS");

    return results.elements();
  }
}
