package com.zensavik.dataserver.jmsxla;

import com.zensavik.utils.XLAconsts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.jms.JMSException;

/**
 * Opaque representation of a C struct TTXlaTblDesc.
 * <p>
 * <b>Users should note that XlaTblDesc has native state.  Clients MUST either call free or finalize
 * otherwise native memory leaks will occur.</b>
 */
class XlaTblDesc {
	ByteBuffer byteBuf;
	int numCols;
	int numIndexedCols;
	long systemTableID;

    /** pointer to native peer - don't touch */
    protected long peer;

    public XlaTblDesc(ByteBuffer byteBuf, long tableId) {
    	// -1 marks the cached counts as not yet read; both getters fill them from the buffer on
    	// first use.
    	this.numCols = -1;
    	this.numIndexedCols = -1;
    	byteBuf.order(ByteOrder.nativeOrder());
    	this.byteBuf = byteBuf;
    	this.systemTableID = tableId;
    }

    public XlaTblDesc(ByteBuffer byteBuf) {
    	this.numCols = -1;
    	this.numIndexedCols = -1;
    	byteBuf.order(ByteOrder.nativeOrder());
    	this.byteBuf = byteBuf;
        // Please see TTXlaUpdateDescriptor in xla.h
    	byteBuf.position(XLAconsts.TTXLA_ttXlaTblDesc_t_sysTableID_OFF);
    	this.systemTableID = byteBuf.getLong();
    }

    /**
     * Get table name.
     * @return table name
     */
    public String getName() throws JMSException {
    	// Jump directly to offset of table symbolic name (see TTXlaTblDesc structure in xla.h)
	    byteBuf.position(XLAconsts.TTXLA_ttXlaTblDesc_t_tblName_OFF);
        return StringUtils.getUTFStringNullTerminated(byteBuf);
    }

    public String getOwner() throws JMSException {
    	// Jump directly to offset of owner symbolic name (see TTXlaTblDesc structure in xla.h)
    	byteBuf.position(XLAconsts.TTXLA_ttXlaTblDesc_t_tblOwner_OFF);
        return StringUtils.getUTFStringNullTerminated(byteBuf);
    }

    public long getSysTableID() {
        // this value is already read from the UpdateDescriptor
    	return systemTableID;
    }

    /*
     * Not meaningful
     */
    public long getUserTableID() {
    	return 0L;
    }

    public int getNumColumns() {
    	if (numCols >= 0)
    		return numCols;
    	byteBuf.position(XLAconsts.TTXLA_ttXlaTblDesc_t_columns_OFF);
    	numCols = byteBuf.getInt();
    	return numCols;
    }

    public int getWidth() {
    	/*
         * If optimizing, add a field to XlaTblDesc and get it here.  Sum of precisions of all
         * columns unless we change TTXlaTblDesc to include this value.
    	 */
    	return 0;
    }

    public int getNumIndexColumns() {
    	if (numIndexedCols >= 0)
    		return numIndexedCols;
    	byteBuf.position(XLAconsts.TTXLA_ttXlaTblDesc_t_nPrimCols_OFF);
    	numIndexedCols = byteBuf.getInt();
    	return numIndexedCols;
    }

    /**
     * Return an array of int with each element indicating the index number of an
     * indexed column.
     */
    public int[] getIndexedColumnsSys() {
    	// Skip to array of ints representing columns that are indexed.
    	byteBuf.position(XLAconsts.TTXLA_ttXlaTblDesc_t_primColsSys_OFF);
    	// Get as IntBuffer to avoid loop
    	IntBuffer ib = byteBuf.asIntBuffer();
    	// Number of element in array
    	int n = getNumIndexColumns();
    	int[] dest = new int[n];
    	// Reads n consecutive ints; a count past the end of the buffer throws
    	// BufferUnderflowException.
    	ib.get(dest, 0, n);
    	return dest;
    }

    /**
     * Not meaningful; always returns null.
     */
    public int[] getIndexedColumnsUser() {
    	// Not meaningful for ZensaVik
    	return null;
    }

    /**
     * Synchronized so that an explicit free and the finalizer do not run the native free at the
     * same time.
     */
    public synchronized native void free();
    /**
     * Free native data.
     */
    @Override
    protected void finalize() throws Throwable {
    	try {
    		free();
    	} finally {
    		super.finalize();
    	}
    }
}
