package com.zensavik.dataserver.jmsxla;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Formats DECIMAL fields, which XLA lays out as an ODBC SQL_NUMERIC_STRUCT: precision byte, scale
 * byte, sign byte (1 positive, 0 negative), then a 16-byte unsigned little-endian magnitude.
 */
class DecimalConverter {
  static final int SIGN_OFFSET = 2;
  static final int MAGNITUDE_OFFSET = 3;
  static final int MAGNITUDE_SIZE = 16;

  /**
   * Reads the field at buf's position with absolute gets, so neither the position nor the byte
   * order of buf matters afterwards. The stored scale byte is ignored: the column's scale places
   * the point, so magnitude 12345, scale 2 and sign 0 give "-123.45".
   */
  static String convertDecimalToString(short precision, short scale, ByteBuffer buf) {
    int start = buf.position();
    byte[] magnitude = new byte[MAGNITUDE_SIZE];

    // BigInteger wants big-endian bytes
    for (int i = 0; i < MAGNITUDE_SIZE; i++) {
      // Byte i of the record goes to slot 15 - i. For example, 12345 stored as 39 30 00 … becomes
      // … 00 30 39.
      magnitude[MAGNITUDE_SIZE - 1 - i] = buf.get(start + MAGNITUDE_OFFSET + i);
    }

    // Signum 1 reads the bytes as unsigned, so a top bit set is never taken as a sign.
    BigInteger unscaled = new BigInteger(1, magnitude);
    // Only 0 means negative; any other sign byte gives a positive value.
    if (buf.get(start + SIGN_OFFSET) == 0) {
      unscaled = unscaled.negate();
    }

    return new BigDecimal(unscaled, scale).toPlainString();
  }
}
