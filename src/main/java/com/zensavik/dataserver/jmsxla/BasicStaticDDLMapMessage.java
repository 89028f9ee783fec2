package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * Map message for a DDL or commit record whose fields sit at fixed offsets in the record's data, as
 * an XlaFields table describes them. The special fields come first; the getters convert values by
 * the JMS MapMessage conversion rules.
 */
public class BasicStaticDDLMapMessage extends BaseMapMessage implements SQLExtendedTypes {
  private XlaFields fields;

  public BasicStaticDDLMapMessage(XlaFields fields, ByteBuffer buf, XlaSubscriber subscriber) {
    super(buf, subscriber);
    this.fields = fields;
  }

  /**
   * Offset of the field from the start of the record's data: -1 for an unknown name, -2 for a
   * field a subclass computes.
   */
  protected int getFieldOffset(String name) {
    return fields.getOffset(name);
  }

  /**
   * Length of the field in bytes; a string is at most that long, its NUL included.
   */
  protected int getFieldLength(String name) {
    switch (fields.getType(name)) {
    case FIELD_BOOLEAN:
      return 1;
    case FIELD_INT:
      return 4;
    case FIELD_LONG:
      return 8;
    case FIELD_STRING:
      // A string field may take up to TTNameLenMax bytes, its NUL included.
      return XlaColDescSet.TTNameLenMax;
    default:
      return 0;
    }
  }

  /**
   * Special fields first, then the table. An unknown name, or a field without an offset, gives
   * null.
   */
  public Object getObject(String name) throws JMSException {
    if (isSpecialIntField(name)) {
      // The special fields are checked first, so a name in the table that matches a special field
      // is never read from the data.
      return new Integer(getSpecialIntField(name));
    } else if (isSpecialLongField(name)) {
      return new Long(getSpecialLongField(name));
    } else if (isSpecialStringField(name)) {
      return getSpecialStringField(name);
    } else if (isSpecialBooleanField(name)) {
      return Boolean.valueOf(getSpecialBooleanField(name));
    } else if (isSpecialBinaryField(name)) {
      return getSpecialBinaryField(name);
    }

    int offset = getFieldOffset(name);
    // Both -1 (unknown) and -2 (computed) end here as null. Computed fields must be served before
    // this point.
    if (offset < 0) {
      return null;
    }
    // Offsets count from the start of the data. With a 72-byte descriptor, offset 8 is buffer byte
    // 80.
    int pos = tuple1BeginPos + offset;

    switch (fields.getType(name)) {
    case FIELD_BOOLEAN:
      return Boolean.valueOf(buf.get(pos) != 0);
    case FIELD_INT:
      return new Integer(buf.getInt(pos));
    case FIELD_LONG:
      return new Long(buf.getLong(pos));
    case FIELD_STRING:
      return getFixedString(pos, getFieldLength(name));
    default:
      return null;
    }
  }

  /**
   * A NUL-terminated string of at most maxLen bytes at pos.
   */
  private String getFixedString(int pos, int maxLen) throws JMSException {
    int len = 0;
    // The loop stops at the first NUL, at maxLen, or at the buffer's limit. Without a NUL within
    // maxLen, all maxLen bytes are used.
    while (len < maxLen && pos + len < buf.limit() && buf.get(pos + len) != 0) {
      len++;
    }
    // StringUtils reads from buf's position, so the position must be set here, and it moves as the
    // string is read.
    buf.position(pos);
    return StringUtils.getUTFStringFixedLen(XlaSubscriber.getDefaultCharset(), buf, len, false);
  }

  private static MessageFormatException conversionError(String name, Object value, String type) {
    // Every call site passes a non-null value, which getClass needs.
    return new MessageFormatException("Cannot read field " + name + " of type "
        + value.getClass().getName() + " as " + type);
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Typed getters. A missing value converts as a null String does: Boolean.valueOf(null) is false,
  // Integer.valueOf(null) throws NumberFormatException.
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  public boolean getBoolean(String name) throws JMSException {
    Object o = getObject(name);
    if (o instanceof Boolean) {
      return ((Boolean) o).booleanValue();
    } else if (o == null || o instanceof String) {
      return Boolean.valueOf((String) o).booleanValue();
    }
    throw conversionError(name, o, "boolean");
  }

  public byte getByte(String name) throws JMSException {
    Object o = getObject(name);
    if (o instanceof Byte) {
      return ((Byte) o).byteValue();
    } else if (o == null || o instanceof String) {
      return Byte.valueOf((String) o).byteValue();
    }
    throw conversionError(name, o, "byte");
  }

  public short getShort(String name) throws JMSException {
    Object o = getObject(name);
    // Only widening conversions are accepted: Byte or Short become short. Any other number type
    // throws.
    if (o instanceof Byte || o instanceof Short) {
      return ((Number) o).shortValue();
    } else if (o == null || o instanceof String) {
      return Short.valueOf((String) o).shortValue();
    }
    throw conversionError(name, o, "short");
  }

  public char getChar(String name) throws JMSException {
    Object o = getObject(name);
    if (o instanceof Character) {
      return ((Character) o).charValue();
    } else if (o == null) {
      // A missing char throws NullPointerException, since no String converts to char.
      throw new NullPointerException("Field " + name + " has no value");
    }
    throw conversionError(name, o, "char");
  }

  public int getInt(String name) throws JMSException {
    Object o = getObject(name);
    if (o instanceof Byte || o instanceof Short || o instanceof Integer) {
      return ((Number) o).intValue();
    } else if (o == null || o instanceof String) {
      return Integer.valueOf((String) o).intValue();
    }
    throw conversionError(name, o, "int");
  }

  public long getLong(String name) throws JMSException {
    Object o = getObject(name);
    if (o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long) {
      return ((Number) o).longValue();
    } else if (o == null || o instanceof String) {
      return Long.valueOf((String) o).longValue();
    }
    throw conversionError(name, o, "long");
  }

  public float getFloat(String name) throws JMSException {
    Object o = getObject(name);
    if (o instanceof Float) {
      return ((Float) o).floatValue();
    } else if (o == null || o instanceof String) {
      return Float.valueOf((String) o).floatValue();
    }
    throw conversionError(name, o, "float");
  }

  public double getDouble(String name) throws JMSException {
    Object o = getObject(name);
    if (o instanceof Float || o instanceof Double) {
      return ((Number) o).doubleValue();
    } else if (o == null || o instanceof String) {
      return Double.valueOf((String) o).doubleValue();
    }
    throw conversionError(name, o, "double");
  }

  public String getString(String name) throws JMSException {
    Object o = getObject(name);
    if (o == null) {
      return null;
    } else if (o instanceof byte[]) {
      throw conversionError(name, o, "String");
    }
    // Booleans and numbers convert through toString, e.g. Integer 5 gives "5".
    return o.toString();
  }

  public byte[] getBytes(String name) throws JMSException {
    Object o = getObject(name);
    if (o == null || o instanceof byte[]) {
      // For "__UPDATE_DESCRIPTOR" and "__CONTEXT" the array is a new copy read from the record.
      return (byte[]) o;
    }
    throw conversionError(name, o, "byte[]");
  }

  /**
   * The special field names, then the table's names in the order they were added.
   */
  public Enumeration getMapNames() throws JMSException {
    Vector names = getSpecialFieldNames();
    // The table's names include the computed fields, so they are listed even though getObject here
    // gives null for them.
    names.addAll(fields.getNames());
    return names.elements();
  }

  /**
   * Decided by getMapNames, so it stays right for subclasses that override that.
   */
  public boolean itemExists(String name) throws JMSException {
    // The name list is rebuilt on every call, so each check scans it from the start.
    for (Enumeration e = getMapNames(); e.hasMoreElements();) {
      if (e.nextElement().equals(name)) {
        return true;
      }
    }
    return false;
  }
}
