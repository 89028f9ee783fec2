/*
 * Decodes strings from ByteBuffers laid out as length-prefixed or null-terminated fields, using a
 * charset taken once from XlaSubscriber at class load unless the caller passes one. The
 * fixed-length decoder is the core: the null-terminated and 8-byte-length readers work out a
 * length and delegate to it, and it consumes exactly that many bytes. A separate reader handles
 * UTF-16 text with an 8-byte byte count, and skipString steps over a field with a 4-byte count.
 * The remaining helpers print or format raw bytes in hex.
 */
package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

public class StringUtils {
  /**
   * Public and mutable; the overloads without a Charset argument read it on each call.
   */
  public static Charset defaultCharset = null;
  static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");
  static {
    defaultCharset = XlaSubscriber.getDefaultCharset();
  }
  
  /**
   * Reads the 8-byte byte count, then views the following bytes as chars in the buffer's byte
   * order; an odd count drops its last byte, e.g. 7 gives 3 chars. Only the count is consumed, so
   * the buffer's position stays just after it.
   */
  public static String getNVarCharString(ByteBuffer buffer) throws JMSException {
    /* use a char view of the buffer, assuming UTF-16 with no BOM */
    int numChars = 0;
    
    /* get 8-byte length of string in bytes */
    long len = buffer.getLong();
    
    /* return empty string if length is 0 */
    if (len == 0) {
        return "";
    } else if (len < 0) {
      throw new JMSException("StringUtils.getString parse length error");
    }
    
    /* number of chars is always 1/2 of bytes */
    numChars = (int)len/2;
    
    CharBuffer decodedString = buffer.asCharBuffer();
    decodedString.limit(numChars);

    return decodedString.toString();

  }
  
  
  /**
   * Assumes buffer.position() is at first char.  Advances the buffer's position to the terminating null.
   * Deprecated - use getUTFStringNullTerminated(Charset charset, ByteBuffer buffer)
   * 
   */
  public static String getUTFStringNullTerminated(ByteBuffer buffer) throws JMSException
  {
    return getUTFStringNullTerminated(defaultCharset, buffer);
  }

  /**
   * Scans with absolute gets from the current position until a zero byte, without moving the
   * position; the decode that follows consumes those bytes but not the zero itself. With bytes
   * 'a','b',0 at position 4, len is 2 and the position ends at 6. A buffer with no zero before its
   * limit ends in IndexOutOfBoundsException.
   */
  public static String getUTFStringNullTerminated(Charset charset, ByteBuffer buffer) throws JMSException
  {
    int len = 0;
    int start = buffer.position();
    // determine length
    while (true) {
        char c = (char)buffer.get(start+len);
        if (c == 0) break;
        len++;
    }

    return getUTFStringFixedLen(charset, buffer, len, false);
  }

  public static String getUTFStringFixedLen(ByteBuffer buffer, int len) throws JMSException
  {
    return getUTFStringFixedLen(defaultCharset, buffer, len, false);
  }

  /**
   * Narrows the limit to position + len so Charset.decode reads only this field and leaves the
   * position there, then restores the original limit.
   */
  public static String getUTFStringFixedLen(Charset charset, ByteBuffer buffer, int len, boolean isImplicitLENReal)
  throws JMSException
  {
    if (len == 0) {
        return "";
    }
    else if (len < 0) {
      throw new JMSException("getUTFStringFixedLen invalid (negative) length specified");
    }

    // limit the buffer to the length of the string
    int limit = buffer.limit();
    buffer.limit(buffer.position() + len);
    
    CharBuffer decodedString = charset.decode(buffer);
    // The hex dump is built and written at INFO only when FINEST is enabled for this logger.
    if (log.isLoggable(Level.FINEST)) {
      log.info(toHexString("***** DEBUG: UTF-16: ", decodedString));
    }
    // restore limit
    buffer.limit(limit);
    return decodedString.toString();
  }

  public static String getUTFString(ByteBuffer buffer) throws JMSException
  {
    return getUTFString(defaultCharset, buffer);
  }

  public static String getUTFString(Charset charset, ByteBuffer buffer) throws JMSException
  {
    return getUTFString(charset, buffer, false);
  }

  /**
   * The 8-byte count is cast to int; a zero count consumes only the count and returns an empty
   * string, and a negative one throws.
   */
  public static String getUTFString(Charset charset, ByteBuffer buffer, boolean isImplicitLENReal)
  throws JMSException
  {
    // read string length
    long len = buffer.getLong();
    return getUTFStringFixedLen(charset, buffer, (int)len, isImplicitLENReal);
  }

  /**
   * Uses a 4-byte count, unlike the 8-byte counts of the readers above; e.g. count 5 at position 0
   * leaves the position at 9.
   */
  public static void skipString(ByteBuffer buffer) throws JMSException
  {
    int len = buffer.getInt();
    if (len == 0) {
        return;
    } else if (len < 0) {
      throw new JMSException("StringUtils.skipString parse length error");
    }
    buffer.position(buffer.position() + len);
  }

  /**
   * Walks by absolute index, which leaves the position unchanged, and starts a new output line
   * whenever the index is a multiple of 40; letters and digits print in brackets, other bytes in
   * hex.
   */
  static void printBuffer(ByteBuffer buffer) {
    System.out.println("StringUtils.printBuffer: printing from current buf position to buf limit=" + buffer.limit());
    byte lastByte = 0;
    byte currentByte = 0;
    int orig_position = buffer.position();
    for (int i = buffer.position(); i < buffer.limit(); i++) {
      if (i%40 == 0) {
        if (i != 0) {
          System.out.println();
        }
        System.out.print("i="+i+":\t");
      }
      currentByte = buffer.get(i);
      if (lastByte == 3 && currentByte == 0x14) {
        System.out.print("[pos "+Integer.toHexString(i-72)+"=>]"); 
      }
      char c = (char)currentByte;
      if (Character.isLetterOrDigit(c)) {
        System.out.print("[" + c + "]");
      }
      else {
        System.out.print(Integer.toHexString(currentByte) + " ");
      }
      lastByte = currentByte;
    }
    buffer.position(orig_position);
  }
  
  
  static String toHexString(String title, byte bytes[]) {
    StringBuffer sb = new StringBuffer(256);
    sb.append(title);
    for (int i=0; i<bytes.length; i++) {
      // Masking gives 0 to 255, so a byte of -1 prints as ff rather than ffffffff; there is no
      // zero padding, so 10 prints as a.
      int uint8 = bytes[i] & 0xff;
      sb.append(Integer.toHexString(uint8));
      sb.append(" ");
    }
    return sb.toString();
  }

  static String toHexString(String title, CharBuffer cb) {
    StringBuffer sb = new StringBuffer(256);
    sb.append(title);
    for (int i=0; i<cb.length(); i++) {
      int uint16 = cb.charAt(i) & 0xffff;
      sb.append(Integer.toHexString(uint16));
      sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Reads absolute indices 0 to length-1, ignoring the buffer's position.
   */
  static String toHexString(String title, ByteBuffer buffer, int length) {
    byte []ba = new byte[length];
    for (int i=0; i<length; i++) {
      ba[i] = buffer.get(i);
    }
    return toHexString(title, ba);
  }

}
