package com.zensavik.dataserver.jmsxla;

/**
 * Type codes of the fixed fields an XlaFields table describes, and the offset marking a field whose
 * value a subclass computes instead of reading it from the record.
 */
public interface SQLExtendedTypes {
  /** One byte; any non-zero value is true. */
  public static final int FIELD_BOOLEAN = 1000;

  /** A 4-byte int. */
  public static final int FIELD_INT = 1002;

  /** An 8-byte long. */
  public static final int FIELD_LONG = 1003;

  /** A NUL-terminated string of at most 31 bytes. */
  public static final int FIELD_STRING = 1004;

  /** The offset of a field that a subclass computes. */
  public static final int OFFSET_COMPUTED = -2;
}
