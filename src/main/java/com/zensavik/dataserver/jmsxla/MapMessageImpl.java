package com.zensavik.dataserver.jmsxla;

import com.zensavik.utils.XLAconsts;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * Implements the JMS MapMessage interface for XLA table update events. This class only
 * implements receiving update events; its fields cannot be modified.
 */
public class MapMessageImpl extends BaseMapMessage implements MapMessage, XLAconsts, SQLExtendedTypes, XlaConstants
{
  /**
   * Fetched once at class load; getObject compares each column's data type against it.
   */
  static final int NCLOB_DEFINITION = XlaColDescSet.getNClobDefinition();

  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");

  /**
   * Decodes CHAR and VARCHAR-family fields. It is taken from the subscriber in the constructor.
   */
  Charset databaseCharset = null; // database encoding

  /**
   * Create a newly decoded map message from a byte buffer.
   * 
   * @param metadata
   *          meta data associated with the update
   * @param message
   *          a byte buffer containing the XLA update event
   * @param subscriber
   *          the XLA subscriber that is processing this message
   */
  public MapMessageImpl(XlaMetadata metadata, ByteBuffer message, XlaSubscriber subscriber)
  {
    super(message, subscriber);
    this.metadata = metadata;
    this.databaseCharset = subscriber.getDatabaseCharset();
    // set tuple2BeginPos if this is an update operation
    if (type == UPDATE)
    {
      // For an update the int at header position 64 is the old tuple's length, and the new tuple
      // starts directly after it. A begin of 80 and a length of 48 put it at 128.
      message.position(TTXLA_ttXlaUpdateDesc_t_tuple1_OFF);
      tuple1Len = message.getInt();
      tuple2BeginPos = tuple1BeginPos + tuple1Len;
    }

    // The Message flags
    message.position(TTXLA_ttXlaUpdateDesc_t_flags_OFF);
    // The flags are read for every operation type; only the second-tuple setup is limited to
    // updates.
    flags = message.getShort();
    colDescs = metadata.getColDesc();
  }

  void prepare()
  {

  }

  /**
   * Whether a column of the given XLA data type is read through its string value.
   */
  static boolean isStringType(int dataType)
  {
    // Types listed here are accepted by the numeric and boolean getters, which parse the result of
    // getString.
    switch (dataType)
    {
    case java.sql.Types.NVARCHAR:
    case TTXLA_NCHAR_TT:
    case java.sql.Types.CHAR:
    case java.sql.Types.VARCHAR:
    case TTXLA_CHAR:
    case TTXLA_NCHAR:
    case TTXLA_VARCHAR:
    case TTXLA_NVARCHAR:
      return true;
    default:
      return false;
    } // switch
  }

  /**
   * Get the boolean value of the named field.
   * 
   * @param name
   *          of the field
   * @return the named boolean value (if possible to convert)
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a boolean
   */
  @Override
  public boolean getBoolean(String name) throws JMSException
  {
    if (isSpecialBooleanField(name))
    {
      return getSpecialBooleanField(name);
    }

    checkForNullPrimitiveValue(name);

    String baseName = removeUnderscore(name);

    // a primitive type can't be null
    int xlaDataType = colDescs.getXlaDataType(baseName);

    // A TINYINT reads as true for any value from 1 to 255.
    if ((xlaDataType == java.sql.Types.TINYINT))
    {
      // dont extend sign
      return getUnsignedByteValue(name) != 0;
    }
    // Character and Strings
    else if (isStringType(xlaDataType))
    {
      String s = getString(name);
      // Only "true", in any case, gives true. Every other string, including a null one, gives
      // false rather than an error.
      return Boolean.parseBoolean(s);
    }
    else
    {
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a boolean.");
    }
  }

  /**
   * Get the byte value of the named field.
   * 
   * @param name
   *          of the field
   * @return the named byte value
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a byte
   */
  @Override
  public byte getByte(String name) throws JMSException
  {
    checkForNullPrimitiveValue(name);

    String baseName = removeUnderscore(name);
    int xlaDataType = colDescs.getXlaDataType(baseName);

    if (xlaDataType == java.sql.Types.TINYINT)
    {
      setPositionInTuple(name);
      return (buf.get());
    }
    // Values of type Character and Strings
    else if (isStringType(xlaDataType))
    {
      String s = getString(name);
      // Text that is not a number, or lies outside -128..127, throws an unchecked
      // NumberFormatException.
      return Byte.parseByte(s);
    }
    else
    {
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a byte.");
    }
  }

  /**
   * Get the short value of the named field.
   * 
   * @param name
   *          of the field
   * @return the named short value (if it exists)
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a short
   */
  @Override
  public short getShort(String name) throws JMSException
  {
    checkForNullPrimitiveValue(name);

    String baseName = removeUnderscore(name);
    int xlaDataType = colDescs.getXlaDataType(baseName);

    // TINYINT is unsigned, so it widens to 0..255 and never goes negative.
    if (xlaDataType == java.sql.Types.TINYINT)
    {
      // get unsigned byte (0-255)
      return getUnsignedByteValue(name);
    }
    else if (xlaDataType == java.sql.Types.SMALLINT)
    {
      setPositionInTuple(name);
      return buf.getShort();
    }
    // Values of type Character and Strings
    else if (isStringType(xlaDataType))
    {
      String s = getString(name);
      return Short.parseShort(s);
    }
    else
    {
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a short.");
    }
  }

  /**
   * Get the character value of the named field.
   * 
   * @param name
   *          of the field
   * @return the named char value
   * @throws JMSException
   *           the column size is greater than 1; use getString instead
   * @throws MessageFormatException
   *           field cannot be translated into a char
   */
  @Override
  public char getChar(String name) throws JMSException
  {
    String baseName = removeUnderscore(name);
    int size = colDescs.getSize(baseName);
    // The size check comes before the null check, so a wider CHAR column fails here even when it
    // holds null.
    if (size > 1)
    {
      throw new JMSException("Cannot read char." + size + " column " + baseName
          + " using getChar because size is greater than 1. Use getString instead.");
    }

    checkForNullPrimitiveValue(name);

    int xlaDataType = colDescs.getXlaDataType(baseName);

    switch (xlaDataType)
    {
    case TTXLA_NCHAR_TT:
    case TTXLA_NCHAR: // two-byte characters
    {
      // Two-byte characters are read as one Java char in buf's byte order.
      setPositionInTuple(name);
      return buf.getChar();
    }
    case java.sql.Types.CHAR:
    case TTXLA_CHAR: // characters in the database encoding
    {
      setPositionInTuple(name);
      // One character is decoded with the database charset.
      return StringUtils.getUTFStringFixedLen(databaseCharset, buf, 1, true).charAt(0);
    }
    default:
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a char");
    }
  }

  String getCharN(String name, int size) throws JMSException
  {
    String baseName = removeUnderscore(name);

    // Unlike getChar, a null column yields null instead of throwing.
    if (isNull(name))
    {
      return null;
    }

    int xlaDataType = colDescs.getXlaDataType(baseName);

    switch (xlaDataType)
    {
    case TTXLA_NCHAR_TT:
    case TTXLA_NCHAR: // two-byte characters
    {
      setPositionInTuple(name);

      CharBuffer cb = buf.asCharBuffer();
      cb.limit(size);
      char[] ac = new char[size / 2];
      cb.get(ac, 0, ac.length);

      return new String(ac);
    }
    case java.sql.Types.CHAR:
    case TTXLA_CHAR: // characters in the database encoding
    {
      setPositionInTuple(name);
      return StringUtils.getUTFStringFixedLen(databaseCharset, buf, size, true);
    }
    default:
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a char");
    }
  }

  boolean isSpecialStringField(String name)
  {
    return ((name.equals("__UPDCOLS")) || (name.equals("__NULLS")));
  }

  @Override
  String getSpecialStringField(String name) throws JMSException
  {
    if (name.equals("__UPDCOLS"))
    {
      // Without flag bit 8 the message carries no updated-column list. The field then reads as
      // null, which itemExists reports as absent.
      if (!flagSet(TTXLA_TT_UPDCOLS))
      {
        return (null);
      }

      buf.position(TTXLA_ttXlaUpdateDesc_t_tuple2_OFF);
      int offsetToUpdCols = buf.getInt();

      // The updated-column list lives inside the new-value tuple, at the offset stored at header
      // position 68.
      buf.position(tuple2BeginPos + offsetToUpdCols);
      ShortBuffer sb = buf.asShortBuffer();
      short numUpdCols = sb.get(0);
      // the first short value gives the number of 'following' short values.
      StringBuffer colsModified = new StringBuffer();
      // Column numbers follow the count. For columns named A, B and C, the shorts [2, 1, 3] yield
      // "A;C".
      for (short i = 1; i <= numUpdCols; ++i)
      {
        short columnNumber = sb.get(i);
        String colName = colDescs.getColName(columnNumber - 1); // XLA col numbers are 1-based
        colsModified.append(colName);
        if (i < numUpdCols)
        {
          colsModified.append(";");
        }
      }
      return colsModified.toString();
    }
    else if (name.equals("__NULLS"))
    {
      return constructListOfNulls();
    }
    else
    {
      return (super.getSpecialStringField(name));
    }
  }

  /*
   * Builds a ';'-separated list of the columns holding null; for an update the old values
   * are prefixed with '_'.
   */
  String constructListOfNulls() throws JMSException
  {
    // Any other operation type gives an empty list, not null.
    if (type != UPDATE && type != INSERT && type != DELETE)
    { // only these operations carry tuples with nulls
      return ("");
    }

    StringBuffer nullColList = new StringBuffer();

    for (int i = 0; i < colDescs.getNumCols(); ++i)
    {

      String colName = colDescs.getColName(i);

      if (colName == null)
      {
        log
            .fine("Error: MapMessageImpl.constructListOfNulls got null name for column i=" + i
                + " of " + colDescs.getNumCols());
        // A missing column name aborts the whole list with null rather than returning a partial
        // string.
        return null;
      }

      int nullOffset = colDescs.getNullOffset(i);

      // A null offset of 0 marks a column that cannot be null, so it has no null byte to read.
      if (nullOffset == 0)
      {
        // not nullable field
        continue;
      }

      // For an update both tuples are checked, so a column can appear twice. Old A null and new B
      // null gives "_A;B".
      if (type == UPDATE)
      {
        buf.position(tuple1BeginPos + nullOffset);
        if (buf.get() == 1)
        {
          nullColList.append('_');
          nullColList.append(colName);
          nullColList.append(';');
        }
        buf.position(tuple2BeginPos + nullOffset);
        if (buf.get() == 1)
        {
          nullColList.append(colName);
          nullColList.append(';');
        }
      }
      else if (type == INSERT || type == DELETE)
      {
        buf.position(tuple1BeginPos + nullOffset);
        if (buf.get() == 1)
        {
          nullColList.append(colName);
          nullColList.append(';');
        }
      }
    }
    // remove trailing delimiter ; if exists
    int length = nullColList.length();
    // The trailing ';' is cut, so "A;B;" becomes "A;B".
    if (length > 0)
    {
      if (nullColList.charAt(length - 1) == ';')
      {
        nullColList.setLength(length - 1);
      }
    }
    return (nullColList.toString());
  }

  /**
   * Appends the names of non-null columns to result, which already holds the special names. For an
   * update each non-null column is added twice, as "_X" for the old value and "X" for the new.
   * Operation types other than 10, 11 and 12 add nothing.
   */
  void constructListOfNonNullColumns(java.util.Vector result) throws JMSException
  {
    for (int i = 0; i < colDescs.getNumCols(); ++i)
    {

      String colName = colDescs.getColName(i);

      if (colName == null)
      {
        // A missing column name stops the scan and keeps the names already added.
        return;
      }

      int nullOffset = colDescs.getNullOffset(i);
      // Non-nullable columns have no null byte and always count as present.
      boolean isNullField = (nullOffset != 0);

      if (type == UPDATE)
      {
        byte isNull = 0;
        if (isNullField)
        {
          buf.position(tuple1BeginPos + nullOffset);
          isNull = buf.get();
        }
        if (isNull == 0)
        {
          result.add("_" + colName);
        }
        isNull = 0;
        if (isNullField)
        {
          buf.position(tuple2BeginPos + nullOffset);
          isNull = buf.get();
        }
        if (isNull == 0)
        {
          result.add(colName);
        }
      }
      else if (type == INSERT || type == DELETE)
      {
        byte isNull = 0;
        if (isNullField)
        {
          buf.position(tuple1BeginPos + nullOffset);
          isNull = buf.get();
        }
        if (isNull == 0)
        {
          result.add(colName);
        }
      }
    }
  }

  /**
   * An empty name throws StringIndexOutOfBoundsException.
   */
  boolean isOldValueName(String name)
  {
    return (name.charAt(0) == '_');
  }

  /**
   * Strips only one underscore, so "__X" becomes "_X".
   */
  String removeUnderscore(String name)
  {
    if (name.charAt(0) == '_')
    {
      return (name.substring(1));
    }
    else
    {
      return (name);
    }
  }

  /**
   * Positions buf at the named field and returns that absolute position. The '_' prefix selects
   * the old tuple only for updates. For any other operation the name is looked up unchanged,
   * prefix included.
   */
  int setPositionInTuple(String name) throws JMSException
  {
    int tupBeginPos;
    int fieldOffset;
    String baseName = name;

    if (type == UPDATE)
    {
      if (isOldValueName(name))
      {
        tupBeginPos = tuple1BeginPos;
        baseName = removeUnderscore(name);
      }
      else
      {
        tupBeginPos = tuple2BeginPos;
      }
    }
    else
    {
      tupBeginPos = tuple1BeginPos;
    }

    fieldOffset = colDescs.getFieldOffset(baseName);
    buf.position(tupBeginPos + fieldOffset);
    return tupBeginPos + fieldOffset;
  }

  /**
   * A null byte of 1 means null. Any other value, or a null offset of 0, means a value is present.
   */
  boolean isNull(String name) throws JMSException
  {
    int tupBeginPos;
    String baseName = name;
    if (type == UPDATE)
    {
      if (isOldValueName(name))
      {
        tupBeginPos = tuple1BeginPos;
        baseName = removeUnderscore(name);
      }
      else
      {
        tupBeginPos = tuple2BeginPos;
      }
    }
    else
    {
      tupBeginPos = tuple1BeginPos;
    }

    // Guards against an unset tuple start before it is used to position buf.
    if (tupBeginPos < 0)
    {
      throw new JMSException("Internal error: invalid tuple begin position " + tupBeginPos);
    }

    int nullByteOffset = colDescs.getNullOffset(baseName);
    if (nullByteOffset == 0)
    {
      return false;
    }

    buf.position(tupBeginPos + nullByteOffset);
    byte isNull = buf.get();

    return (isNull == 1);
  }

  /**
   * Primitive getters cannot return null, so a null column raises an unchecked
   * NullPointerException rather than a JMSException.
   */
  void checkForNullPrimitiveValue(String name) throws JMSException
  {
    if (isNull(name))
    {
      throw new NullPointerException("Field " + name + " has no value");
    }
  }

  /**
   * Get the integer value of the named field
   * 
   * @param name
   *          of the field
   * @return the named int value (if possible to convert)
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a int
   */
  @Override
  public int getInt(String name) throws JMSException
  {
    if (isSpecialIntField(name))
    {
      return getSpecialIntField(name);
    }

    checkForNullPrimitiveValue(name);

    String baseName = removeUnderscore(name);
    int xlaDataType = colDescs.getXlaDataType(baseName);

    if (xlaDataType == java.sql.Types.TINYINT)
    {
      // dont extend sign
      return getUnsignedByteValue(name);
    }
    else if (xlaDataType == java.sql.Types.SMALLINT)
    {
      setPositionInTuple(name);
      // SMALLINT values are sign-extended.
      return buf.getShort();
    }
    else if (xlaDataType == java.sql.Types.INTEGER)
    {
      setPositionInTuple(name);
      return buf.getInt();
    }
    // Numbers, Character and Strings
    else if ((xlaDataType == TTXLA_NUMBER) || isStringType(xlaDataType))
    {
      String s = getString(name);
      // Parsed with Integer, so fractional or out-of-range text throws NumberFormatException.
      return Integer.parseInt(s);
    }
    else
    {
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as an int.");
    }
  }
  
  /**
   * Get the long value of the named field
   * 
   * @param name
   *          of the field
   * @return the named long value
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a long
   */
  @Override
  public long getLong(String name) throws JMSException
  {
    // Special int fields are also readable as long, and are checked before the special long
    // fields.
    if (isSpecialIntField(name))
    {
      return getSpecialIntField(name);
    }
    else if (isSpecialLongField(name))
    {
      return getSpecialLongField(name);
    }

    checkForNullPrimitiveValue(name);

    String baseName = removeUnderscore(name);
    int xlaDataType = colDescs.getXlaDataType(baseName);

    if (xlaDataType == java.sql.Types.TINYINT)
    {
      // dont extend sign
      return getUnsignedByteValue(name);
    }
    else if (xlaDataType == java.sql.Types.SMALLINT)
    {
      setPositionInTuple(name);
      return buf.getShort();
    }
    else if (xlaDataType == java.sql.Types.INTEGER)
    {
      setPositionInTuple(name);
      return buf.getInt();
    }
    else if (xlaDataType == java.sql.Types.BIGINT)
    {
      setPositionInTuple(name);
      return buf.getLong();
    }
    else if (xlaDataType == TTXLA_TIMESTAMP_TT) // timestamp
    {
      setPositionInTuple(name);
      return DateTime.convertTimestampToLong(buf.getLong());
    }
    else if (xlaDataType == TTXLA_DATE_TT) // date
    {
      setPositionInTuple(name);
      return DateTime.convertDateToLong(buf.getInt());
    }
    else if (xlaDataType == TTXLA_TIMESTAMP) // Oracle timestamp
    {
      // Oracle timestamps and dates come back as microseconds since the epoch, computed in the
      // default time zone.
      return getOraTimestampAsLong(name);
    }
    else if (xlaDataType == TTXLA_DATE) // Oracle date
    {
      return getOraDateAsLong(name);
    }
    // Values of type Character and Strings
    else if (isStringType(xlaDataType))
    {
      String s = getString(name);
      return Long.parseLong(s);
    }
    else
    {
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a long.");
    }
  }

  /**
   * Get the float value of the named field
   * 
   * @param name
   *          of the field
   * @return the named float value
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a float
   */
  @Override
  public float getFloat(String name) throws JMSException
  {
    checkForNullPrimitiveValue(name);

    String baseName = removeUnderscore(name);
    int xlaDataType = colDescs.getXlaDataType(baseName);

    if (xlaDataType == java.sql.Types.FLOAT)
    {
      setPositionInTuple(name);
      // A FLOAT column is stored as an 8-byte double and narrowed here, so precision can be lost.
      return (float) buf.getDouble();
    }
    else if (xlaDataType == java.sql.Types.REAL)
    {
      setPositionInTuple(name);
      return buf.getFloat();
    }
    // numbers and strings are converted through their string value
    else if ((xlaDataType == TTXLA_FLOAT)
        || (xlaDataType == java.sql.Types.DECIMAL)
        || (xlaDataType == TTXLA_NUMBER)
        || isStringType(xlaDataType))
    {
      String s = getString(name);
      // Parsing through Float can round decimal text.
      return Float.parseFloat(s);
    }
    else
    {
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a float.");
    }
  }

  /**
   * Get the double value of the named field
   * 
   * @param name
   *          of the field
   * @return the named double value
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a double
   */
  @Override
  public double getDouble(String name) throws JMSException
  {
    checkForNullPrimitiveValue(name);

    String baseName = removeUnderscore(name);
    int xlaDataType = colDescs.getXlaDataType(baseName);

    if (xlaDataType == java.sql.Types.REAL)
    {
      setPositionInTuple(name);
      // REAL widens to double exactly.
      return buf.getFloat();
    }
    else if (xlaDataType == java.sql.Types.FLOAT)
    {
      setPositionInTuple(name);
      return buf.getDouble();
    }
    // numbers and strings are converted through their string value
    else if ((xlaDataType == TTXLA_FLOAT)
        || (xlaDataType == java.sql.Types.DECIMAL)
        || (xlaDataType == TTXLA_NUMBER)
        || isStringType(xlaDataType))
    {
      String s = getString(name);
      return Double.parseDouble(s);
    }
    else
    {
      throw new MessageFormatException("Cannot read value of type " + xlaDataType
          + " as a double.");
    }
  }

  /**
   * Get the String value of the named field
   * 
   * @param name
   *          of the field
   * @return the named String value (if possible to convert)
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a String
   */
  @Override
  public String getString(String name) throws JMSException
  {
    String result = null;
    // __mver returns its long value as decimal text.
    if (name.equals("__mver"))
    { // check first, more freq. usage
      long longRes = getSpecialLongField(name);
      result = Long.toString(longRes);
    }
    else if (name.equals("__mtyp"))
    {
      result = getSpecialStringField(name);
    }
    else if (name.equals("__CONTEXT"))
    {
      // __CONTEXT has no string form.
      throw new MessageFormatException("Invalid conversion of field '" + name + "' to String");
    }
    else if (name.equals("__TBLOWNER"))
    {
      result = metadata.getTableDesc().getOwner();
    }
    else if (name.equals("__TBLNAME"))
    {
      result = metadata.getTableDesc().getName();
    }
    else
    {
      // With allowBinary false, a binary column raises MessageFormatException instead of returning
      // an array. A null column yields null.
      Object o = getObject(name, false);

      if (o != null)
      {
        result = o.toString();
      }

    }
    return result;
  }

  String doGetString(String name) throws JMSException
  {
    int tupBeginPos;
    int offset;
    String baseName = name;
    if (type == UPDATE)
    {
      if (isOldValueName(name))
      {
        tupBeginPos = tuple1BeginPos;
        baseName = removeUnderscore(name);
      }
      else
      {
        tupBeginPos = tuple2BeginPos;
      }
    }
    else
    {
      tupBeginPos = tuple1BeginPos;
    }

    offset = colDescs.getColTypeAndOffset(baseName).getOffset();

    buf.position(tupBeginPos + offset);

    int typ = colDescs.getXlaDataType(baseName);

    switch (typ)
    {
    case TTXLA_NCLOB:
    case java.sql.Types.NVARCHAR:
    case java.sql.Types.LONGVARCHAR:
    case java.sql.Types.VARCHAR:
    case TTXLA_VARCHAR:
    case TTXLA_NVARCHAR:
    {
      long longDataOffset = 0;
      if (getOutOfLineFlag(removeUnderscore(name)))
      {
        // out-of-line data: the field holds the offset of the data from the field start
        longDataOffset = buf.getInt();
        // The stored offset is relative to the field start, not the tuple. A field at tuple offset
        // 40 holding 200 sends the read to tupBeginPos + 240.
        int newpos = tupBeginPos + offset + (int) longDataOffset;
        buf.position(newpos);
      }
      switch (typ)
      {
      case TTXLA_NCLOB:
      case java.sql.Types.NVARCHAR:
      case TTXLA_NVARCHAR:
      {
        return StringUtils.getNVarCharString(buf);
      }

      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.VARCHAR:
      case TTXLA_VARCHAR:
      {
        return StringUtils.getUTFString(databaseCharset, buf, true);
      }
      default:
        {
        throw new JMSException("Cannot get field " + name
            + " because it is not a CHAR family field. Its type is " + typ);
      }
      }//swi
    }

    default:
      throw new MessageFormatException("Cannot get field " + name
          + " because it is not a CHAR/[NC]LOB family field. Its type is " + typ);
    }//switch
  }

  private boolean getOutOfLineFlag(String name) throws JMSException
  {
    // flag bit 2 marks data stored out of line
    return (colDescs.getFlags(name) & TTXLA_TT_COLOUTOFLINE) != 0;

  }
  
  /**
   * Get the byte array value of the named field
   * 
   * @param name
   *          of the field
   * @return the named byte array value
   * @throws JMSException
   * @throws MessageFormatException
   *           field cannot be translated into a byte[]
   */
  @Override
  public byte[] getBytes(String name) throws JMSException
  {
    // Special binary names are served before any tuple lookup or null check.
    if (isSpecialBinaryField(name))
    {
      return getSpecialBinaryField(name);
    }

    try
    {
      if (isNull(name))
      {
        return null;
      }
    }
    // a failing null check is treated as no value
    catch (Exception e)
    {
      return null;
    }

    String baseName;
    int tupBeginPos;
    if (type == UPDATE)
    {
      if (isOldValueName(name))
      {
        tupBeginPos = tuple1BeginPos;
        baseName = removeUnderscore(name);
      }
      else
      {
        baseName = name;
        tupBeginPos = tuple2BeginPos;
      }
    }
    else
    {
      baseName = name;
      tupBeginPos = tuple1BeginPos;
    }

    XlaColTypeAndOffset colTypeAndOffset = colDescs.getColTypeAndOffset(baseName);
    // This local shadows the operation-type field for the rest of the method. From here on type
    // means the column's data type; the update check above has already used the field.
    int type = colTypeAndOffset.getType();

    if (type == java.sql.Types.BINARY || type == java.sql.Types.VARBINARY
        || type == java.sql.Types.BLOB)
    {
      int offset = colTypeAndOffset.getOffset();

      buf.position(tupBeginPos + offset);

      if (type == java.sql.Types.BINARY)
      {
        // BINARY is fixed width, so the column size is the length and no length prefix is read.
        int len = colDescs.getSize(removeUnderscore(name));
        return getByteArray(len);
      }
      else if (type == java.sql.Types.VARBINARY || type == java.sql.Types.BLOB)
      {
        if (this.getOutOfLineFlag(removeUnderscore(name)))
        {

          long longDataOffset = buf.getInt();
          // As for strings, the stored int is relative to the field start, not to the tuple.
          buf.position(offset + tupBeginPos + (int) longDataOffset);
        }
        // Variable-length binary data starts with an 8-byte length, narrowed to int here; the
        // bytes follow it.
        int len = (int) buf.getLong();
        return getByteArray(len);
      }
      else
      {
        throw new JMSException("Cannot get field " + name
            + " as byte array because its type is not binary. Its type is "
            + colTypeAndOffset.getType());

      }

    }
    else
    {
      throw new MessageFormatException("Cannot get field " + name
          + " as byte array because its type is not binary. Its type is "
          + colTypeAndOffset.getType());
    }
  }

  String getDate(String name) throws JMSException
  {
    setPositionInTuple(name);
    int value = buf.getInt();

    try
    {
      return DateTime.convertDateToString(value);
    }
    catch (Exception e)
    {
      // The cause stays linked. Because this is a plain JMSException, getObject turns it into
      // null.
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  String getOraDate(String name) throws JMSException
  {
    int[] time = new int[7];

    setPositionInTuple(name); // length byte
    setPositionInTuple(name); // value bytes

    // slice() hands over the bytes from the field onward. time receives year, month, day, hour,
    // minute, second and nanoseconds in slots 0 to 6.
    subscriber.ttXlaOraDateToODBCTimeStamp(buf.slice(), time);
    // The G in the pattern prints the era, so BC dates show it. Seconds are the finest unit
    // printed.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd G HH:mm:ss");
    Calendar cal = fmt.getCalendar();
    // XXX for year <=0, need to add more logic for AD/BC holes
    if (time[0] < 0)
    {
      // ERA 0 is BC in the Gregorian calendar. The year is then made positive because Calendar
      // counts years from 1 within an era.
      cal.set(Calendar.ERA, 0); // BC
      time[0] = -time[0];
    }
    // Decoded months are 1-based and Calendar months 0-based, so 12 becomes 11.
    cal.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
    return fmt.format(new java.util.Date((cal.getTimeInMillis())));
  }

  String getOraTimestamp(String name) throws JMSException
  {
    int[] time = new int[7];

    setPositionInTuple(name); // length byte
    setPositionInTuple(name); // value bytes

    subscriber.ttXlaOraTimeStampToODBCTimeStamp(buf.slice(), time);

    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd G HH:mm:ss");
    Calendar cal = fmt.getCalendar();
    // XXX for year <=0, need to add more logic for AD/BC holes
    if (time[0] < 0)
    {
      cal.set(Calendar.ERA, 0); // BC
      time[0] = -time[0];
    }
    cal.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
    DecimalFormat frm_nano = new DecimalFormat(".000000000");
    // The pattern stops at seconds, so the fraction is appended separately. Nanoseconds 123456789
    // set MILLISECOND to 123 and append ".123456789".
    cal.set(Calendar.MILLISECOND, time[6] / 1000000);

    java.util.Date date = new java.util.Date(cal.getTimeInMillis());
    return (fmt.format(date) + frm_nano.format(time[6] / 1000000000.0));
  }

  private long getOraTimestampAsLong(String name) throws JMSException
  {
    int[] time = new int[7];

    setPositionInTuple(name); // length byte
    setPositionInTuple(name); // value bytes

    subscriber.ttXlaOraTimeStampToODBCTimeStamp(buf.slice(), time);

    Calendar cal = Calendar.getInstance();
    // clear() drops the current time's fields, so milliseconds start at 0 and only the decoded
    // fields count.
    cal.clear();
    // XXX for year <=0, need to add more logic for AD/BC holes
    if (time[0] < 0)
    {
      cal.set(Calendar.ERA, 0); // BC
      time[0] = -time[0];
      // For a BC year the nanoseconds are negated too, so the fraction is subtracted.
      time[6] = -time[6];
    }
    // The result is whole seconds in milliseconds times 1000, plus nanoseconds / 1000. Nanoseconds
    // 123456789 add 123456.
    cal.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
    //up nanos to microseconds

    return cal.getTimeInMillis() * 1000 + time[6] / 1000;
  }

  private long getOraDateAsLong(String name) throws JMSException
  {
    int[] time = new int[7];

    setPositionInTuple(name); // length byte
    setPositionInTuple(name); // value bytes
      
    subscriber.ttXlaOraDateToODBCTimeStamp(buf.slice(), time);

    Calendar cal = Calendar.getInstance();
    // Clearing first keeps the current time's milliseconds out of the result, which is whole
    // seconds only.
    cal.clear();
    // XXX for year <=0, need to add more logic for AD/BC holes
    if (time[0] < 0)
    {
      cal.set(Calendar.ERA, 0); // BC
      time[0] = -time[0];
    }
    cal.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
    //up millis to microseconds

    return cal.getTimeInMillis() * 1000;
  }
  
  String getTime(String name) throws JMSException
  {
    setPositionInTuple(name);
    long value = buf.getLong();

    try
    {
      return DateTime.convertTimeToString(value);
    }
    catch (Exception e)
    {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  String getTimestamp(String name) throws JMSException
  {
    setPositionInTuple(name);
    long value = buf.getLong();
    try
    {
      return DateTime.convertTimestampToString(value);
    }
    catch (Exception e)
    {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  String getDecimal(String name) throws JMSException
  {
    String baseName = removeUnderscore(name);
    // Precision and scale come from the column description, not from the field bytes.
    short scale = colDescs.getScale(baseName);
    short precision = colDescs.getPrecision(baseName);

    setPositionInTuple(name);

    try
    {
      return DecimalConverter.convertDecimalToString(precision, scale, buf);
    }
    catch (Exception e)
    {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  String getNumber(String name) throws JMSException
  {
    try
    {
      // As in getBytes, a failing null check yields null.
      if (isNull(name))
      {
        return null;
      }
    }
    // a failing null check is treated as no value
    catch (Exception e)
    {
      return null;
    }

    setPositionInTuple(name);
    // The subscriber converts the bytes from the field onward.
    return subscriber.convertNumberToString(buf.slice());
  }

  short getUnsignedByteValue(String name) throws JMSException
  {
    setPositionInTuple(name);
    buf.get();
    byte b = getByte(name);
    // Adding 256 undoes sign extension: byte -1 becomes 255 and -128 becomes 128.
    return (b < 0) ? (short) (b + 256) : b; // unsigned range 0..255
  }

  /** 
   * Get the field value as an Object.
   *
   *
   * @param name of the field
   * @return the field as an Object
   * @throws JMSException
   */
  @Override
  public Object getObject(String name) throws JMSException
  {
    return getObject(name, true);
  }

  /**
   * Get the field value as an Object.
   *
   * @param name of the field
   * @param allowBinary whether binary fields may be returned as byte arrays
   * @return the field as an Object
   * @throws JMSException
   * @throws MessageFormatException
   */
  private Object getObject(String name, boolean allowBinary) throws JMSException
  {
    if (name.equals("__mver"))
    {
      return new Long(getSpecialLongField(name));
    }
    else if (name.equals("__mtyp"))
    {
      return getSpecialStringField(name);
    }
    else if (name.equals("__TBLOWNER"))
    {
      return metadata.getTableDesc().getOwner();
    }
    else if (name.equals("__TBLNAME"))
    {
      return metadata.getTableDesc().getName();
    }
    else if (isSpecialStringField(name))
    {
      return getSpecialStringField(name);
    }
    else if (isSpecialIntField(name))
    {
      return new Integer(getSpecialIntField(name));
    }
    else if (isSpecialBooleanField(name))
    {
      return new Boolean(getSpecialBooleanField(name));
    }
    else if (isSpecialBinaryField(name))
    {
      return getSpecialBinaryField(name);
    }

    try
    {
      if (isNull(name))
      {
        return null;
      }

      String baseName = removeUnderscore(name);

      int dataType = colDescs.getDataType(baseName);

      // substitute for (n)clob.
      if (dataType == NCLOB_DEFINITION)
      {
        // NCLOB columns are handled as CLOB, so they read through doGetString.
        dataType = java.sql.Types.CLOB;
      }

      int xlaDataType = colDescs.getXlaDataType(baseName);

      switch (dataType)
      {
      case java.sql.Types.TINYINT:
      {
        // TINYINT is returned as an unsigned Short, 0..255.
        return new Short(getUnsignedByteValue(name));
      }
      case java.sql.Types.SMALLINT:
        return new Short(getShort(name));
      case java.sql.Types.INTEGER:
        return new Integer(getInt(name));
      case java.sql.Types.BIGINT:
        return new Long(getLong(name));
      case java.sql.Types.REAL:
        return new Float(getFloat(name));
      case java.sql.Types.DOUBLE:
      case java.sql.Types.FLOAT:
        return new Double(getDouble(name));
      case java.sql.Types.TIME:
      case TTXLA_TIME:
        return getTime(name);
      case java.sql.Types.TIMESTAMP:
      {
        switch (xlaDataType)
        {
        case TTXLA_TIMESTAMP_TT:
          return getTimestamp(name);
        case TTXLA_DATE:
          return getOraDate(name);
        case TTXLA_TIMESTAMP:
          return getOraTimestamp(name);
        default:
          // An unknown XLA subtype returns a message string instead of throwing.
          return "Internal error, unknown XLA type " + xlaDataType;
        }
      }
      case java.sql.Types.DATE:
        return getDate(name);
      case java.sql.Types.CHAR:
      {
        int len = colDescs.getSize(removeUnderscore(name));
        // A one-character CHAR becomes a Character; longer ones become a String.
        if (len == 1)
        {
          return new Character(getChar(name));
        }
        else
        {
          return getCharN(name, len);
        }
      }
      case java.sql.Types.BOOLEAN:
      {
        return new Boolean(getBoolean(name));
      }
      case java.sql.Types.DECIMAL:
      case java.sql.Types.NUMERIC:
      {
        // special case for DECIMAL
        if (xlaDataType == java.sql.Types.DECIMAL)
        {
          return getDecimal(name);
        }
        // NUMBER values
        else if ((xlaDataType == TTXLA_NUMBER)
            || (xlaDataType == TTXLA_FLOAT))
        {
          return getNumber(name);
        }
        return "Internal error, unknown XLA type " + xlaDataType;
      }
      case java.sql.Types.BINARY:
      case java.sql.Types.VARBINARY:
      {
        // XLA type -101 becomes a RowID even when allowBinary is false. getString then renders it
        // through the subscriber's row-id conversion.
        if (xlaDataType == TTXLA_ROWID)
        {
          // return a ROWID object
          return new RowID(getBytes(name));
        }
        else if (allowBinary)
        { // all other binary fields
          return getBytes(name);
        }
        else
        {
          throw new MessageFormatException(
              "Cannot get binary field with this call. Use getBytes() instead.");
        }
      }
      case java.sql.Types.ARRAY:
        // Arrays are not decoded; the caller gets this text.
        return "Unsupported type: ARRAY";
      case java.sql.Types.BLOB:
        return getBytes(name);
      case java.sql.Types.CLOB:
      case java.sql.Types.VARCHAR:
      {
        return doGetString(name);
      }

      case java.sql.Types.NULL:
        return null;

      default:
      {
        // Unlisted data types also return a message string rather than throwing.
        return "Unknown type " + dataType;
      }
      } // switch (dataType)
    } // end try
    catch (MessageFormatException mfe)
    {
      // MessageFormatException extends JMSException, so this catch must come before the general
      // one or the compiler rejects it. Format errors still reach the caller.
      throw mfe;
    }
    catch (JMSException jmse)
    {
      // Any other JMSException yields null. That includes a date or time conversion failure that
      // getDate, getTime or getTimestamp wrapped.
      return null;
    }
  }

  @Override
  Vector getSpecialFieldNames() throws JMSException
  {
    Vector result = super.getSpecialFieldNames();
    // The map names are the special names followed by every non-null column. For an update this
    // includes the old values under a '_' prefix.
    constructListOfNonNullColumns(result);
    return result;
  }

  /**
   * Get the names of all the fields in this message.
   * 
   * @return an enumeration of field names
   * @throws JMSException
   */
  @Override
  public Enumeration getMapNames() throws JMSException
  {
    return getSpecialFieldNames().elements();
  }

  /**
   * Set the boolean value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setBoolean(String name, boolean value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the byte value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setByte(String name, byte value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the short value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setShort(String name, short value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the Unicode character value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setChar(String name, char value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the integer value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setInt(String name, int value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the long value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setLong(String name, long value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the float value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setFloat(String name, float value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the double value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setDouble(String name, double value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the String value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setString(String name, String value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the byte array value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setBytes(String name, byte[] value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the byte array value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @param offset
   *          initial offset within the byte array
   * @param length
   *          number of bytes to use
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Set the object value with the given name, into the Map. This is only allowed for standard
   * JMS messages and is not allowed for XLA messages
   * 
   * @param name
   *          of the field
   * @param value
   *          value to be set
   * @throws JMSException
   * @throws MessageNotWriteableException
   *           Only standard JMS messages can be set
   */
  @Override
  public void setObject(String name, Object value) throws JMSException
  {
    throw new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  /**
   * Indicate whether the named item exists in the Map.
   * 
   * @param name
   *          of the field
   * @return whether the named field exists and is set in the Map
   * @throws JMSException
   */
  @Override
  public boolean itemExists(String name) throws JMSException
  {
    if (isSpecialStringField(name))
    {
      // A special string field exists only when its value is non-null, e.g. __UPDCOLS without flag
      // bit 8.
      return (getSpecialStringField(name) != null);
    }
    else if (isSpecialIntField(name))
    {
      // A special int or boolean field exists when reading it does not throw.
      try
      {
        getSpecialIntField(name);
      }
      catch (Exception e)
      {
        return false;
      }
      return true;
    }
    else if (isSpecialBooleanField(name))
    {
      try
      {
        getSpecialBooleanField(name);
      }
      catch (Exception e)
      {
        return false;
      }
      return true;
    }

    try
    {
      // A null column reports false even though it is a known column.
      if (isNull(name))
      {
        return false;
      }
    }
    // ref. notes in getBytes()
    catch (Exception e)
    {
      return false;
    }

    // fieldExists receives the name as given, '_' prefix included.
    return colDescs.fieldExists(name);
  }

  /**
   * Acknowledge this and all previous messages.
   * 
   * @throws JMSException
   */
  @Override
  public void acknowledge() throws JMSException
  {
    subscriber.acknowledge(buf);
  }

  /**
   * Return a String representation of this message
   * 
   * @return a String representation of this message
   */
  @Override
  public String toString()
  {
    return "";
  }

  /**
   * Wraps the bytes of a row-id field, so the string form is produced only when toString is
   * called.
   */
  private class RowID
  {
    private final byte[] theByteForm;

    private RowID(byte[] theByteForm)
    {
      this.theByteForm = theByteForm;
    }

    @Override
    public String toString()
    {
      try
      {
        return subscriber.ttXlaRowIdToString(theByteForm);
      }
      catch (JMSException e)
      {
        // toString cannot declare JMSException, so the failure is rethrown unchecked with its
        // message.
        RuntimeException re = new RuntimeException(e.toString());
        re.setStackTrace(re.getStackTrace());
        throw re;
      }
    }

  }
}
