package example;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds XLA change records the way the database writes them to its change log: a 72-byte
 * update descriptor (ttXlaUpdateDesc_t) followed by the record's data, in native byte order.
 */
public class ChangeRecords {
  /**
   * record() writes the data right after this many bytes; the last descriptor field, the int at
   * 68, ends exactly at 72.
   */
  public static final int UPDATE_DESC_SIZE = 72;
  public static final int TABLE_DESC_SIZE = 232;
  public static final int COL_DESC_SIZE = 72;

  // update descriptor flags
  public static final int COMMIT = 0x1;
  public static final int FIRST = 0x2;
  public static final int UPDCOLS = 0x8;

  // record types
  public static final int CREATE_TABLE = 1;
  public static final int INSERT = 10;
  public static final int UPDATE = 11;
  public static final int DELETE = 12;

  public static ByteBuffer buffer(int size) {
    // Multi-byte fields must be in the order the reader uses, and BaseMapMessage reads records in
    // native order.
    return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
  }

  /** Writes a name NUL-terminated at an offset. */
  public static void putName(ByteBuffer b, int offset, String name) {
    // The bytes use the platform's default charset. The NUL lands at offset + bytes.length, so the
    // slot must hold the name plus one byte.
    byte[] bytes = name.getBytes();
    for (int i = 0; i < bytes.length; i++) {
      b.put(offset + i, bytes[i]);
    }
    b.put(offset + bytes.length, (byte) 0);
  }

  /**
   * A record: the update descriptor, tuple1 and tuple2 being the lengths of the first and second
   * row of the data, then the data.
   */
  public static byte[] record(int type, int flags, long tableId, int tuple1, int tuple2, byte[] data) {
    ByteBuffer b = buffer(UPDATE_DESC_SIZE + data.length);
    b.put(0, (byte) 'U');
    // The length covers the descriptor and the data: an INSERT of a 40-byte row gives 72 + 40 =
    // 112.
    b.putInt(4, b.capacity());
    b.putShort(8, (short) type);
    b.putShort(10, (short) flags);
    // The table id goes into both 8-byte fields, at 24 and at 32.
    b.putLong(24, tableId);
    b.putLong(32, tableId);
    b.putInt(64, tuple1);
    b.putInt(68, tuple2);
    // put(data) writes at the position, so the position must first move past the descriptor.
    b.position(UPDATE_DESC_SIZE);
    b.put(data);
    return b.array();
  }

  /** A column descriptor; nullOffset 0 makes the column not nullable. */
  public static byte[] column(String name, int dataType, int size, int offset, int nullOffset,
      int precision, int scale, int flags) {
    ByteBuffer b = buffer(COL_DESC_SIZE);
    b.put(0, (byte) 'C');
    b.putInt(4, COL_DESC_SIZE);
    putName(b, 8, name);
    b.putInt(48, dataType);
    b.putInt(52, size);
    b.putInt(56, offset);
    b.putInt(60, nullOffset);
    b.putShort(64, (short) precision);
    b.putShort(66, (short) scale);
    b.putInt(68, flags);
    return b.array();
  }

  /** CREATE TABLE: the table descriptor and the column descriptors; primaryKey is 1-based. */
  public static byte[] createTable(int flags, long tableId, String owner, String name, int[] primaryKey,
      byte[][] columns) {
    // With two columns the data is 232 + 2 * 72 = 376 bytes, and the record is 448.
    ByteBuffer b = buffer(TABLE_DESC_SIZE + COL_DESC_SIZE * columns.length);
    b.put(0, (byte) 'T');
    b.putInt(4, TABLE_DESC_SIZE);
    putName(b, 8, name);
    // The owner starts at 39, so the name and its NUL must fit bytes 8 to 38.
    putName(b, 39, owner);
    b.putLong(72, tableId);
    b.putLong(80, tableId);
    b.putInt(88, columns.length);
    b.putInt(96, primaryKey.length);
    for (int i = 0; i < primaryKey.length; i++) {
      // Each key column number takes 4 bytes from offset 100, and all of them must end before 232.
      b.putInt(100 + 4 * i, primaryKey[i]);
    }
    b.position(TABLE_DESC_SIZE);
    for (int i = 0; i < columns.length; i++) {
      b.put(columns[i]);
    }
    // A CREATE TABLE record carries no row, so both tuple lengths are 0.
    return record(CREATE_TABLE, flags, tableId, 0, 0, b.array());
  }

  /** INSERT or DELETE of one row. */
  public static byte[] row(int type, int flags, long tableId, byte[] row) {
    return record(type, flags, tableId, row.length, 0, row);
  }

  /** UPDATE: the old row, then the new one. */
  public static byte[] update(int flags, long tableId, byte[] oldRow, byte[] newRow) {
    // The old row comes first, so the new row starts at 72 + oldRow.length in the record.
    byte[] data = new byte[oldRow.length + newRow.length];
    System.arraycopy(oldRow, 0, data, 0, oldRow.length);
    System.arraycopy(newRow, 0, data, oldRow.length, newRow.length);
    return record(UPDATE, flags, tableId, oldRow.length, newRow.length, data);
  }
}
