package com.zensavik.dataserver.jmsxla;

import com.zensavik.utils.XLAconsts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageNotWriteableException;

/**
 * Common part of the XLA map messages: the record with its update descriptor, the special fields
 * every record has ("__TYPE", "__mtyp", "__mver", the flag booleans, "__UPDATE_DESCRIPTOR" and
 * "__CONTEXT"), the JMS header fields, and the read-only, property-less rest of Message.
 */
public abstract class BaseMapMessage implements MapMessage {
  /**
   * The getters move this buffer's position, so no read may rely on a position left by an earlier
   * one.
   */
  ByteBuffer buf; // the XLA record, starting with its update descriptor
  XlaSubscriber subscriber;
  int type; // operation type, update descriptor offset 8
  int flags; // update descriptor offset 10
  XlaMetadata metadata; // table of a row change; set by MapMessageImpl
  XlaColDescSet colDescs;
  int tuple1BeginPos; // start of the record's data
  /**
   * -1 means the record has no second row.
   */
  int tuple2BeginPos = -1; // new row of an update; set by MapMessageImpl
  int tuple1Len;
  /**
   * The whole batch the record came in, set by XlaSubscriber: holding the message keeps the batch
   * reachable, so its native memory is not freed under the record.
   */
  ByteBuffer[] aggregateBuffer;

  // Update descriptor offsets
  static final int LENGTH_OFFSET = 4;
  static final int TYPE_OFFSET = 8;
  static final int FLAGS_OFFSET = 10;
  static final int CONTEXT_OFFSET_OFFSET = 12;
  static final int LSN_LOGFILE_OFFSET = 48;

  /** Names of the operation types, indexed by type code; codes 7 to 9 carry no message. */
  private static final String[] TYPE_NAMES = { null, "CREATE_TABLE", "DROP_TABLE", "CREATE_INDEX",
      "DROP_INDEX", "ADD_COLUMNS", "DROP_COLUMNS", null, null, null, "INSERT", "UPDATE", "DELETE",
      "COMMIT_ONLY", "CREATE_VIEW", "DROP_VIEW", "CREATE_SEQ", "DROP_SEQ", "TRUNCATE",
      "CREATE_SYNONYM", "DROP_SYNONYM" };

  /**
   * BOOLEAN_FIELDS and BOOLEAN_FIELD_MASKS are parallel, so the same index pairs a name with its
   * mask.
   */
  private static final String[] BOOLEAN_FIELDS = { XlaConstants.COMMIT_FIELD, XlaConstants.FIRST_FIELD,
      XlaConstants.REPL_FIELD, XlaConstants.CASCADING_DELETE_FIELD, XlaConstants.AGING_DELETE_FIELD };
  private static final int[] BOOLEAN_FIELD_MASKS = { XLAconsts.TTXLA_TT_UPDCOMMIT, XLAconsts.TTXLA_TT_UPDFIRST,
      XLAconsts.TTXLA_TT_UPDREPL, XLAconsts.TTXLA_TT_CASCDEL, XLAconsts.TTXLA_TT_AGING };

  // "__UPDCOLS" and "__NULLS" are listed only for the subclass (MapMessageImpl) that serves them
  private static final String[] SUBCLASS_STRING_FIELDS = { XlaConstants.UPDATED_COLUMNS_FIELD,
      XlaConstants.NULLS_FIELD };

  // JMS header fields
  private String messageID;
  private long timestamp;
  private String correlationID;
  private byte[] correlationIDBytes;
  private Destination replyTo;
  private Destination destination;
  /**
   * These defaults are the Message interface constants.
   */
  private int deliveryMode = DEFAULT_DELIVERY_MODE;
  private boolean redelivered;
  private String jmsType;
  private long expiration;
  private int priority = DEFAULT_PRIORITY;

  public BaseMapMessage(ByteBuffer record, XlaSubscriber subscriber) {
    // This sets the order on the caller's buffer itself, not on a copy.
    record.order(ByteOrder.nativeOrder());
    this.buf = record;
    this.subscriber = subscriber;
    // The mask reads the shorts unsigned, so 0xFFFF gives 65535 rather than -1.
    type = record.getShort(TYPE_OFFSET) & 0xffff;
    flags = record.getShort(FLAGS_OFFSET) & 0xffff;
    tuple1BeginPos = XlaSubscriber.TTXlaUpdateDescSize;
  }

  boolean flagSet(int mask) {
    return (flags & mask) != 0;
  }

  /**
   * Reads len bytes at buf's position, which moves past them.
   */
  byte[] getByteArray(int len) {
    byte[] result = new byte[len];
    // get moves the position past the bytes. It throws BufferUnderflowException when fewer than
    // len bytes remain.
    buf.get(result);
    return result;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Special fields
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  boolean isSpecialIntField(String name) {
    return name.equals(XlaConstants.TYPE_FIELD);
  }

  int getSpecialIntField(String name) throws JMSException {
    if (name.equals(XlaConstants.TYPE_FIELD)) {
      return type;
    }
    throw new JMSException("Field " + name + " is not a special int field");
  }

  boolean isSpecialLongField(String name) {
    return name.equals(XlaConstants.MVER_FIELD);
  }

  /**
   * "__mver" is the log file number of the record's LSN.
   */
  long getSpecialLongField(String name) throws JMSException {
    if (name.equals(XlaConstants.MVER_FIELD)) {
      return buf.getLong(LSN_LOGFILE_OFFSET);
    }
    throw new JMSException("Field " + name + " is not a special long field");
  }

  boolean isSpecialStringField(String name) {
    return name.equals(XlaConstants.MTYP_FIELD);
  }

  /**
   * "__mtyp" is the name of the operation type, as XlaConstants names it, e.g. "INSERT".
   */
  String getSpecialStringField(String name) throws JMSException {
    if (name.equals(XlaConstants.MTYP_FIELD)) {
      // A code beyond the table gives null, like codes 7 to 9.
      return (type < TYPE_NAMES.length) ? TYPE_NAMES[type] : null;
    }
    throw new JMSException("Field " + name + " is not a special string field");
  }

  boolean isSpecialBooleanField(String name) {
    // Mask 0 stands for "not a boolean field", so no mask in BOOLEAN_FIELD_MASKS may be 0.
    return booleanFieldMask(name) != 0;
  }

  boolean getSpecialBooleanField(String name) throws JMSException {
    int mask = booleanFieldMask(name);
    if (mask == 0) {
      throw new JMSException("Field " + name + " is not a special boolean field");
    }
    return flagSet(mask);
  }

  private static int booleanFieldMask(String name) {
    for (int i = 0; i < BOOLEAN_FIELDS.length; i++) {
      if (BOOLEAN_FIELDS[i].equals(name)) {
        return BOOLEAN_FIELD_MASKS[i];
      }
    }
    return 0;
  }

  boolean isSpecialBinaryField(String name) {
    return name.equals(XlaConstants.UPDATE_DESCRIPTOR_FIELD) || name.equals(XlaConstants.CONTEXT_FIELD);
  }

  /**
   * "__UPDATE_DESCRIPTOR" is the whole record. "__CONTEXT" is null when the record has no context:
   * otherwise the context offset points at a 4-byte length followed by the bytes.
   */
  byte[] getSpecialBinaryField(String name) throws JMSException {
    if (name.equals(XlaConstants.UPDATE_DESCRIPTOR_FIELD)) {
      int len = buf.getInt(LENGTH_OFFSET);
      // The read starts from 0 so the copy includes the descriptor, and the length at offset 4
      // covers descriptor and data.
      buf.position(0);
      return getByteArray(len);
    } else if (name.equals(XlaConstants.CONTEXT_FIELD)) {
      int contextOffset = buf.getInt(CONTEXT_OFFSET_OFFSET);
      // A context offset of 0 means the record has no context.
      if (contextOffset == 0) {
        return null;
      }
      buf.position(contextOffset);
      // The relative getInt moves past the length, so getByteArray reads only the bytes after it.
      int len = buf.getInt();
      return getByteArray(len);
    }
    throw new JMSException("Field " + name + " is not a special binary field");
  }

  /**
   * A new Vector of the special field names this message has. The subclass string fields are
   * listed when the subclass serves them with a non-null value, the table fields when there is
   * table metadata.
   */
  Vector getSpecialFieldNames() throws JMSException {
    Vector result = new Vector();

    result.add(XlaConstants.TYPE_FIELD);
    result.add(XlaConstants.MTYP_FIELD);
    result.add(XlaConstants.MVER_FIELD);
    for (int i = 0; i < BOOLEAN_FIELDS.length; i++) {
      result.add(BOOLEAN_FIELDS[i]);
    }
    result.add(XlaConstants.UPDATE_DESCRIPTOR_FIELD);
    // This is the same test getSpecialBinaryField uses, so "__CONTEXT" is listed exactly when it
    // is non-null.
    if (buf.getInt(CONTEXT_OFFSET_OFFSET) != 0) {
      result.add(XlaConstants.CONTEXT_FIELD);
    }
    for (int i = 0; i < SUBCLASS_STRING_FIELDS.length; i++) {
      String name = SUBCLASS_STRING_FIELDS[i];
      // The base isSpecialStringField knows only "__mtyp", so these names appear only through a
      // subclass that overrides it.
      if (isSpecialStringField(name) && getSpecialStringField(name) != null) {
        result.add(name);
      }
    }
    // metadata stays null unless MapMessageImpl sets it, so only row changes list the table owner
    // and name.
    if (metadata != null) {
      result.add(XlaConstants.TBLOWNER_FIELD);
      result.add(XlaConstants.TBLNAME_FIELD);
    }
    return result;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Message header fields
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  public String getJMSMessageID() throws JMSException {
    return messageID;
  }

  public void setJMSMessageID(String id) throws JMSException {
    messageID = id;
  }

  public long getJMSTimestamp() throws JMSException {
    return timestamp;
  }

  public void setJMSTimestamp(long timestamp) throws JMSException {
    this.timestamp = timestamp;
  }

  public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    return correlationIDBytes;
  }

  public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
    correlationIDBytes = correlationID;
  }

  public String getJMSCorrelationID() throws JMSException {
    return correlationID;
  }

  public void setJMSCorrelationID(String correlationID) throws JMSException {
    this.correlationID = correlationID;
  }

  public Destination getJMSReplyTo() throws JMSException {
    return replyTo;
  }

  public void setJMSReplyTo(Destination replyTo) throws JMSException {
    this.replyTo = replyTo;
  }

  public Destination getJMSDestination() throws JMSException {
    return destination;
  }

  public void setJMSDestination(Destination destination) throws JMSException {
    this.destination = destination;
  }

  public int getJMSDeliveryMode() throws JMSException {
    return deliveryMode;
  }

  public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
    this.deliveryMode = deliveryMode;
  }

  public boolean getJMSRedelivered() throws JMSException {
    return redelivered;
  }

  public void setJMSRedelivered(boolean redelivered) throws JMSException {
    this.redelivered = redelivered;
  }

  public String getJMSType() throws JMSException {
    return jmsType;
  }

  public void setJMSType(String type) throws JMSException {
    jmsType = type;
  }

  public long getJMSExpiration() throws JMSException {
    return expiration;
  }

  public void setJMSExpiration(long expiration) throws JMSException {
    this.expiration = expiration;
  }

  public int getJMSPriority() throws JMSException {
    return priority;
  }

  public void setJMSPriority(int priority) throws JMSException {
    this.priority = priority;
  }

  public void acknowledge() throws JMSException {
    // The acknowledgement goes to the subscriber along with this record's buffer.
    subscriber.acknowledge(buf);
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Properties: there are none. A missing property converts the way JMS converts a null String,
  // so the numeric getters throw (NumberFormatException, or NullPointerException for float/double).
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  public void clearProperties() throws JMSException {
  }

  public boolean propertyExists(String name) throws JMSException {
    return false;
  }

  public Enumeration getPropertyNames() throws JMSException {
    // This returns an empty enumeration rather than null, so callers can iterate without a check.
    return new Vector().elements();
  }

  public Object getObjectProperty(String name) throws JMSException {
    return null;
  }

  public String getStringProperty(String name) throws JMSException {
    return null;
  }

  public boolean getBooleanProperty(String name) throws JMSException {
    return false;
  }

  public byte getByteProperty(String name) throws JMSException {
    return Byte.valueOf((String) null).byteValue();
  }

  public short getShortProperty(String name) throws JMSException {
    return Short.valueOf((String) null).shortValue();
  }

  public int getIntProperty(String name) throws JMSException {
    return Integer.valueOf((String) null).intValue();
  }

  public long getLongProperty(String name) throws JMSException {
    return Long.valueOf((String) null).longValue();
  }

  public float getFloatProperty(String name) throws JMSException {
    return Float.valueOf((String) null).floatValue();
  }

  public double getDoubleProperty(String name) throws JMSException {
    return Double.valueOf((String) null).doubleValue();
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // XLA messages are read-only
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////

  static MessageNotWriteableException notWriteable() {
    // Each call builds a new exception, so the stack trace shows the caller that tried the write.
    return new MessageNotWriteableException("XLA messages cannot be modified.");
  }

  public void clearBody() throws JMSException {
    throw notWriteable();
  }

  public void setBooleanProperty(String name, boolean value) throws JMSException {
    throw notWriteable();
  }

  public void setByteProperty(String name, byte value) throws JMSException {
    throw notWriteable();
  }

  public void setShortProperty(String name, short value) throws JMSException {
    throw notWriteable();
  }

  public void setIntProperty(String name, int value) throws JMSException {
    throw notWriteable();
  }

  public void setLongProperty(String name, long value) throws JMSException {
    throw notWriteable();
  }

  public void setFloatProperty(String name, float value) throws JMSException {
    throw notWriteable();
  }

  public void setDoubleProperty(String name, double value) throws JMSException {
    throw notWriteable();
  }

  public void setStringProperty(String name, String value) throws JMSException {
    throw notWriteable();
  }

  public void setObjectProperty(String name, Object value) throws JMSException {
    throw notWriteable();
  }

  public void setBoolean(String name, boolean value) throws JMSException {
    throw notWriteable();
  }

  public void setByte(String name, byte value) throws JMSException {
    throw notWriteable();
  }

  public void setShort(String name, short value) throws JMSException {
    throw notWriteable();
  }

  public void setChar(String name, char value) throws JMSException {
    throw notWriteable();
  }

  public void setInt(String name, int value) throws JMSException {
    throw notWriteable();
  }

  public void setLong(String name, long value) throws JMSException {
    throw notWriteable();
  }

  public void setFloat(String name, float value) throws JMSException {
    throw notWriteable();
  }

  public void setDouble(String name, double value) throws JMSException {
    throw notWriteable();
  }

  public void setString(String name, String value) throws JMSException {
    throw notWriteable();
  }

  public void setBytes(String name, byte[] value) throws JMSException {
    throw notWriteable();
  }

  public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
    throw notWriteable();
  }

  public void setObject(String name, Object value) throws JMSException {
    throw notWriteable();
  }
}
