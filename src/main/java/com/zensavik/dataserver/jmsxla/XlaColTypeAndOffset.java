package com.zensavik.dataserver.jmsxla;

/**
 * The java.sql type of a column and its offset in the row, read together from its descriptor.
 */
class XlaColTypeAndOffset {
  /**
   * No setters: both values are fixed once read from the descriptor.
   */
  private int type;
  private int offset;

  XlaColTypeAndOffset(int type, int offset) {
    this.type = type;
    this.offset = offset;
  }

  int getType() {
    return type;
  }

  int getOffset() {
    return offset;
  }
}
