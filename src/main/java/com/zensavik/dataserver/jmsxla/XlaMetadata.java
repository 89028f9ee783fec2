package com.zensavik.dataserver.jmsxla;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Metadata of one table: a ttXlaTblDesc_t at index 0 of the buffer, followed by its column
 * descriptors (ttXlaColDesc_t), as many as the table descriptor counts.
 */
class XlaMetadata {
  XlaTblDesc tableDesc;
  XlaColDescSet colDescs;

  XlaMetadata(ByteBuffer buf) {
    // Sets native order on the caller's buffer itself. The descriptors are read in the machine's
    // byte order, and the buffer keeps that order afterwards.
    buf.order(ByteOrder.nativeOrder());
    tableDesc = new XlaTblDesc(buf);
    // Skips the table descriptor, so the slice starts at the first column descriptor and its index
    // 0 is that descriptor's start.
    buf.position(XlaSubscriber.TTXlaTblDescSize);
    colDescs = new XlaColDescSet(buf.slice(), tableDesc.getNumColumns());
  }

  XlaTblDesc getTableDesc() {
    return tableDesc;
  }

  XlaColDescSet getColDesc() {
    return colDescs;
  }
}
