/*
 * Reads the column descriptors of one table from a byte buffer filled by native code, laid out as
 * an array of fixed-size records of XlaSubscriber.TTXlaColDescSize bytes each. The constructor
 * reads every column name once and indexes it, so later lookups by name ignore case and
 * surrounding spaces. Each accessor finds the record base (column index times record size), adds a
 * field offset constant from XLAconsts, sets the buffer position there and reads an int or short.
 * XLA type codes are translated to java.sql.Types by xlaTojavaSqlTypes, and the native free() is
 * called when the object is finalized.
 */
package com.zensavik.dataserver.jmsxla;

import com.zensavik.utils.XLAconsts;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * XlaColDescSet represents a table definition using TTcolDesc structures.
 * This class is specific to the native implementation of the JmsXla library.
 */
class XlaColDescSet implements XLAconsts
{

  /**
   * Holds the raw descriptor records; every accessor sets the position absolutely before reading,
   * so the position left by one call has no effect on the next.
   */
  ByteBuffer buf;
  int numColsReturned;
  protected long peer;
  /**
   * Maps each trimmed, upper-cased column name to its zero-based descriptor index; only the
   * constructor fills it.
   */
  private Map indexMap;
  String[] columnNames;

  /**
   * @param buf ByteBuffer stuff copied to a ByteBuffer to faciltate access to
   *        the underlying C++ structures from Java.
   * @param numColsReturned int number of columns in the TTTblDesc structure.
   */
  XlaColDescSet(ByteBuffer buf, int numColsReturned)
  {
    // The records are written by native code, so multi-byte fields must be read in the platform's
    // byte order; the default big-endian order would misread them on little-endian hosts. The
    // order is set on the caller's own buffer object.
    buf.order(java.nio.ByteOrder.nativeOrder());
    this.buf = buf;
    this.numColsReturned = numColsReturned;

    // Prepare a HashMap for retrieving field descriptors by column name.
    indexMap = new HashMap(numColsReturned);

    String colName;
    columnNames = new String[numColsReturned];
    // If reading a name throws, the loop stops; the remaining columnNames entries stay null and
    // those columns cannot be found by name.
    try
    {
      // Record i starts at i times the record size: with a record size of 40, column 2's name
      // would be read from byte 80 plus the name offset.
      for (int i = 0; i < numColsReturned; i++)
      {
        // (column name is 8 bytes into each TTcolDesc structure)
        buf.position(XlaSubscriber.TTXlaColDescSize * i + TTXLA_ttXlaColDesc_t_colName_OFF);
        // Names are normalised here and again on every lookup, so " Emp_Id " and "EMP_ID" find the
        // same column; two names differing only in case share one map entry, and the later index
        // wins.
        colName = StringUtils.getUTFStringNullTerminated(buf).trim().toUpperCase();
        columnNames[i] = colName;
        indexMap.put(colName, new Integer(i));
      }
    }
    catch (JMSException ignored)
    {}
  }

  public int getNumCols()
  {
    return numColsReturned;
  }

  String getColName(int idx) throws JMSException
  {
    if (idx >= numColsReturned)
    {
      throw new JMSException("index out of range");
    }
    return columnNames[idx];
  }

  int getSysColNum(int idx) throws JMSException
  {
    if (idx >= numColsReturned)
    {
      throw new JMSException("index out of range");
    }
    return 0;
  }

  int getUserColNum(int idx) throws JMSException
  {
    if (idx >= numColsReturned)
    {
      throw new JMSException("index out of range");
    }
    return 0;
  }

  int getDataType(int idx) throws JMSException
  {
    return getDataType(idx, false);
  }

  int getXlaDataType(int idx) throws JMSException
  {
    return getDataType(idx, true);
  }

  /**
   * Reads the 4-byte type code of record idx; with xlaType true the raw XLA code is returned,
   * otherwise it is mapped through xlaTojavaSqlTypes, which throws for codes it does not know.
   */
  private int getDataType(int idx, boolean xlaType) throws JMSException
  {
    if (idx >= numColsReturned)
    {
      throw new JMSException("index out of range");
    }

    int pos = idx * XlaSubscriber.TTXlaColDescSize + TTXLA_ttXlaColDesc_t_dataType_OFF;
    buf.position(pos);
    int dataType = buf.getInt();
    if (xlaType)
    {
      return dataType;
    }
    else
    {
      return xlaTojavaSqlTypes(dataType);
    }
  }

  int getDataType(String colname) throws JMSException
  {
    return getDataType(colname, false);
  }

  int getXlaDataType(String colname) throws JMSException
  {
    return getDataType(colname, true);
  }

  /**
   * Same read as the index form, but the record base comes from getColDescPos, so an unknown name
   * throws before the buffer is touched.
   */
  private int getDataType(String colname, boolean xlaType) throws JMSException
  {
    int pos = getColDescPos(colname);
    buf.position(pos + TTXLA_ttXlaColDesc_t_dataType_OFF);
    // TTXlaDataType values
    int type = buf.getInt();
    if (xlaType)
    {
      return type;
    }
    else
    {
      return xlaTojavaSqlTypes(type);
    }
  }

  int getSize(String colname) throws JMSException
  {
    buf.position(getColDescPos(colname) + TTXLA_ttXlaColDesc_t_size_OFF);
    return buf.getInt();
  }

  int getOffset(int index) throws JMSException
  {
    if (index >= numColsReturned)
    {
      throw new JMSException("index out of range");
    }
    buf.position(XlaSubscriber.TTXlaColDescSize * index + TTXLA_ttXlaColDesc_t_offset_OFF);
    return buf.getInt();
  }

  int getOffset(String colname) throws JMSException
  {
    buf.position(getColDescPos(colname) + TTXLA_ttXlaColDesc_t_offset_OFF);
    return buf.getInt();
  }

  int getNullOffset(int index) throws JMSException
  {
    if (index >= numColsReturned)
    {
      throw new JMSException("index out of range");
    }
    buf.position(XlaSubscriber.TTXlaColDescSize * index + TTXLA_ttXlaColDesc_t_nullOffset_OFF);
    return buf.getInt();
  }

  int getNullOffset(String colname) throws JMSException
  {
    buf.position(getColDescPos(colname) + TTXLA_ttXlaColDesc_t_nullOffset_OFF);
    return buf.getInt();
  }

  // Convenience method
  boolean getNullable(String colname)
      throws JMSException
  {
    // A null offset of zero marks a column without a null indicator, so any nonzero offset is
    // reported as nullable.
    return (getNullOffset(colname) != 0);
  }

  short getPrecision(String colname) throws JMSException
  {
    buf.position(getColDescPos(colname) + TTXLA_ttXlaColDesc_t_precision_OFF);
    return buf.getShort();
  }

  short getScale(String colname) throws JMSException
  {
    buf.position(getColDescPos(colname) + TTXLA_ttXlaColDesc_t_scale_OFF);
    return buf.getShort();
  }

  int getFlags(String colname) throws JMSException
  {
    buf.position(getColDescPos(colname) + TTXLA_ttXlaColDesc_t_flags_OFF);
    return buf.getInt();
  }

  /**
   * Returns the field offset for the specified column
   */
  int getFieldOffset(String colname) throws JMSException
  {
    // Yields the same value as getOffset(String), but an unknown name fails with a "not found"
    // message.
    Integer idx = (Integer) indexMap.get(colname.trim().toUpperCase());
    if (idx == null)
    {
      throw new JMSException("column " + colname + " not found");
    }
    return getOffset(idx.intValue());
  }

  /**
   * Returns the byte position of the column's record, not its index; callers add a field offset
   * constant to it.
   */
  int getColDescPos(String colName) throws JMSException
  {
    // Get field number from the map
    Integer idx = (Integer) indexMap.get(colName.trim().toUpperCase());
    if (idx == null)
    {
      throw new JMSException("Column name <" + colName + "> not known");
    }
    // Calculates the field descriptor offset address
    return idx.intValue() * XlaSubscriber.TTXlaColDescSize;
  }

  /**
   * Tests the existence of the specified column name in this schema.
   */
  boolean fieldExists(String colName) throws JMSException
  {
    return indexMap.get(colName.trim().toUpperCase()) != null;
  }

  /**
   * This method has the advantage of getting both type and offset in one call.
   */
  XlaColTypeAndOffset getColTypeAndOffset(String colName)
      throws JMSException
  {
    // Reads type and offset from the same record after a single name lookup, mapping the type as
    // getDataType(String) does.
    int colPos = getColDescPos(colName);
    buf.position(colPos + TTXLA_ttXlaColDesc_t_dataType_OFF);
    int dataType = buf.getInt();
    int type = xlaTojavaSqlTypes(dataType);
    buf.position(colPos + TTXLA_ttXlaColDesc_t_offset_OFF);
    int offset = buf.getInt();
    return new XlaColTypeAndOffset(type, offset);
  }

  String getAllColNames() throws JMSException
  {
    StringBuffer buf = new StringBuffer();
    String name;
    // Joins names with ';' and no trailing separator: columns A, B, C give "A;B;C", and zero
    // columns give an empty string.
    for (short i = 0; i < numColsReturned; i++)
    {
      name = columnNames[i];
      buf.append(name);
      if (i < numColsReturned - 1) {
        buf.append(";");
      }
    }
    return buf.toString();
  }

  public String getAllIndexedColumns(XlaTblDesc tblDesc)
      throws JMSException
  {
    // get indexed columns
    int[] indexedColumns = tblDesc.getIndexedColumnsSys();
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < indexedColumns.length; i++)
    {
      // The indexed column numbers are 1-based, hence the minus one: numbers {1, 3} over columns
      // A, B, C yield "A;C".
      buffer.append(columnNames[indexedColumns[i]-1]);
      if (i < indexedColumns.length - 1) {
        buffer.append(';');
      }
    }
    return buffer.toString();
  }

  public synchronized native void free();

  /**
   * Releases the native resources.
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      // The finally block makes the superclass finalizer run even if free() throws.
      free();
    } finally
    {
      super.finalize();
    }
  }

  static int xlaTojavaSqlTypes(int xlaType) throws JMSException
  {

    // Several XLA codes share a result: the character variants map to CHAR or VARCHAR, NUMBER and
    // FLOAT become DECIMAL, and TTXLA_DATE becomes TIMESTAMP while TTXLA_DATE_TT becomes DATE.
    switch (xlaType)
    {
      case TTXLA_ROWID:
        return java.sql.Types.BINARY;
      case TTXLA_NCLOB:
        return getNClobDefinition();
      case TTXLA_NVARCHAR_TT:
      case TTXLA_VARCHAR_TT:
      case TTXLA_VARCHAR:
      case TTXLA_NVARCHAR:
        return java.sql.Types.VARCHAR;
      case TTXLA_NCHAR_TT:
      case TTXLA_CHAR_TT:
      case TTXLA_CHAR:
      case TTXLA_NCHAR:
        return java.sql.Types.CHAR;
      case TTXLA_TINYINT:
        return java.sql.Types.TINYINT;
      case TTXLA_BIGINT:
        return java.sql.Types.BIGINT;
      case TTXLA_BLOB:
        return java.sql.Types.BLOB;
      case TTXLA_VARBINARY:
        return java.sql.Types.VARBINARY;
      case TTXLA_BINARY:
        return java.sql.Types.BINARY;
      case TTXLA_CLOB:
        return java.sql.Types.CLOB;
      case TTXLA_DECIMAL_TT:
        return java.sql.Types.DECIMAL;
      case TTXLA_INTEGER:
        return java.sql.Types.INTEGER;
      case TTXLA_SMALLINT:
        return java.sql.Types.SMALLINT;
      case TTXLA_BINARY_DOUBLE:
        return java.sql.Types.DOUBLE;
      case TTXLA_BINARY_FLOAT:
        return java.sql.Types.FLOAT;
      case TTXLA_DATE_TT:
        return java.sql.Types.DATE;
      case TTXLA_TIME:
        return java.sql.Types.TIME;
      case TTXLA_TIMESTAMP_TT:
        return java.sql.Types.TIMESTAMP;
      case TTXLA_NUMBER:
      case TTXLA_FLOAT:
        return java.sql.Types.DECIMAL;
      case TTXLA_DATE:
        return java.sql.Types.TIMESTAMP;
      case TTXLA_TIMESTAMP:
        return java.sql.Types.TIMESTAMP;

      // Any code not listed fails the whole lookup, so callers such as getColTypeAndOffset
      // propagate the exception.
      default:
        throw new JMSException("Unknown XLA type in record " + xlaType);
    }
  }

  /**
   * Becomes true once the NCLOB lookup has run, whether or not it found the field; nClobValue then
   * holds the cached result.
   */
  static boolean nClobAvailable;
  static int nClobValue;

  // Uses java.sql.Types.NCLOB if this JDK defines it, otherwise CLOB.
  static int getNClobDefinition() {
      if (XlaColDescSet.nClobAvailable) return XlaColDescSet.nClobValue;
      // CLOB is stored first so it remains the result if reflection cannot read
      // java.sql.Types.NCLOB.
      XlaColDescSet.nClobValue = java.sql.Types.CLOB;
      try {
          Class clazz = Class.forName("java.sql.Types");
          Field field = clazz.getDeclaredField("NCLOB");
          XlaColDescSet.nClobValue = field.getInt(clazz);
      } catch (ClassNotFoundException ignored) {
      } catch (NoSuchFieldException ignored) {
      } catch (IllegalAccessException ignored) {
      } finally {
          // Set in finally so a failed lookup is not retried; later calls return the cached CLOB
          // value at once.
          XlaColDescSet.nClobAvailable = true;
      }
      return XlaColDescSet.nClobValue;
  }
  
  //--------------------------------------------------
  static final int TTNameLenMax                   = 31;
}
