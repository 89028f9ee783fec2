package com.zensavik.dataserver.jmsxla;

import com.zensavik.utils.XLAconsts;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import oracle.i18n.text.OraCharsetProvider;

/**
 * Opaque representation of a C struct xla_subscription.
 * <p>Users should note that XlaSubscriber has native state.  Clients MUST call close
 * otherwise native memory leaks will occur.
 */
class XlaSubscriber implements XLAconsts {
    static boolean libraryLoaded = false;
    private static final String JNILIB_SUFFIX_KEY = "com.zensavik.dataserver.jmsxla.jnilibsuffix";
    private static final String FULLDOTPRODVER_KEY = "com.zensavik.dataserver.jmsxla.fulldotprodver";

    static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");

    private final static int DEFAULT_XLA_WAIT_TIME = 5;
    private static int xlaWaitTime = Integer.getInteger("com.zensavik.dataserver.jmsxla.internal.xlaWaitTime",
                DEFAULT_XLA_WAIT_TIME).intValue();

    static final String DEFAULT_CHARACTER_SET = "ISO-8859-1";
    static final String GDK_CHARACTER_SET_PREFIX = "X-ORACLE-";

    static CharsetProvider oracleCharsetProvider;

    // Loaded lazily from the release.properties resource.
    private static Properties RELEASE_PROPERTIES;

    /** Lifecycle states for this XlaSubscriber instance */
    private int subscriberState;
    private Object subscriberStateObject = new Object();
    private final static int SUBSCRIBER_OPEN = 0;
    private final static int SUBSCRIBER_CLOSING = 1;
    private final static int SUBSCRIBER_CLOSED = 2;


    // subscription parameters
    String connStr;
    String bookmark;
    int ackMode;
    int xlaPrefetch;
    boolean replicatedBookmark;

    // char set used by the database we are monitoring
    String databaseCharacterSet;
    // Character set (gdk representation of database character set)
    Charset databaseCharset;

    // default character set is ISO-8859-1
    static Charset defaultCharset;

    static {
        // The library has to be loaded before the native size queries in the second static block
        // and before any instance calls a native method.
        loadSharedLibrary();
        oracleCharsetProvider = new OraCharsetProvider();
        defaultCharset = Charset.forName(DEFAULT_CHARACTER_SET);
    }

    // map of all metadata objects indexed by SYSTEM TABLE ID
    private Map metadataMap = new HashMap();
    // map of all metadata objects indexed by USER TABLE NAME
    private Map name2metadata = new HashMap();

    // MessageConsumerImpl to call onMessage on
    private MessageConsumerImpl messageConsumer;

    // indicates when the metadata is ready
    // to process new MapMessage
    private boolean readyForMessages = false;

    private static int updateCounter = 0;

    /** alias to avoid continual allocation */
    private ByteBuffer nativeBuf;
    private Destination destination;
    private ReferenceWatcher refWatcher;

    static native void initIDs();

    public static int TTXlaUpdateDescSize;
    public static int TTXlaTblDescSize;
    public static int TTXlaColDescSize;

    static {
        TTXlaUpdateDescSize = ttXlaUpdateDescSize();
        TTXlaTblDescSize = ttXlaTblDescSize();
        TTXlaColDescSize = ttXlaColDescSize();
    }

    // to maintain peer info for ByteBuffer
    private native ByteBuffer initBuffer();

    XlaSubscriber(
                String connStr,
                String bookmark,
                int xlaPrefetch,
                int ackMode,
                boolean replicatedBookmark,
                MessageConsumerImpl messageConsumer,
                Destination destination,
                ReferenceWatcher refWatcher
                ) throws JMSException {
        super();
        // A null bookmark is rejected before any native state is created, so nothing has to be
        // closed on this path.
        if (bookmark == null) {
            log.warning("No bookmark specified");
            throw new JMSException("No bookmark specified");
        }
        log.fine("Making XLA subscription, connstr=" +
        		connStr +
        		", bookmark=" +
        		bookmark +
        		", prefetch=" +
        		xlaPrefetch +
        		", replicatedBookmark=" +
        		replicatedBookmark +
        		", ackMode=" +
        		ackMode
        		);
        this.connStr = connStr;
        this.bookmark = bookmark;
        this.xlaPrefetch = xlaPrefetch;
        this.ackMode = ackMode;
        this.messageConsumer = messageConsumer;
        this.destination = destination;
        this.refWatcher = refWatcher;
        this.replicatedBookmark = replicatedBookmark;
        this.subscriberState = SUBSCRIBER_OPEN;

        // initBuffer runs first because the character-set lookup below reads databaseCharacterSet,
        // which has to be in place after this call.
        nativeBuf = initBuffer();
        // initBuffer sets databaseCharacterSet natively; a null here ends construction with a
        // NullPointerException rather than a JMSException.
        if (databaseCharacterSet.equalsIgnoreCase("ZENSAVIK8")) {
            databaseCharacterSet = DEFAULT_CHARACTER_SET;
            this.databaseCharset = defaultCharset;
        } else {
            // Database character sets other than ZENSAVIK8 are looked up through the Oracle
            // provider under the "X-ORACLE-" prefix, so a database set named AL32UTF8 is requested
            // as "X-ORACLE-AL32UTF8".
            databaseCharset = oracleCharsetProvider.charsetForName(GDK_CHARACTER_SET_PREFIX + databaseCharacterSet);
        }
        // The provider returns null for a name it does not know; this check turns that into a
        // JMSException instead of a failure later while decoding, after closing the native state.
        if (databaseCharset == null) {
            close();
            throw new JMSException("Cannot get CharsetProvider for " + databaseCharacterSet);
        }
        if (log.isLoggable(Level.FINE))
            log.fine("Got a provider for database character set " + databaseCharacterSet);
    }

    /**
     * Wait for and process XLA events.  This method delegates to a native (JNI) method
     * to do the actual waiting and processing.
     * @throws Exception data values that are in error
     */
    public native void waitAndProcessEvents() throws Exception;

    /**
     * Cause the native XLA_WaitForEvent method to return.
     */
    public native void doExit(Thread callingThread) throws Exception;

    private native void doClose(boolean delete) throws JMSException;

    private native void doGetXlaUpdates(long updateId) throws JMSException;

    void getXlaUpdates(long updateId) throws JMSException {
    	doGetXlaUpdates(updateId);
    }
    /**
     * Close the XLA subscription and disconnect, free all data, stop the XLA processing thread.
     */
    public void close() throws JMSException {
    	closeMaybeDelete(false);
    }

    protected void closeAndDelete() throws JMSException {
    	closeMaybeDelete(true);
    }

    private void closeMaybeDelete(boolean delete) throws JMSException {

        // Update the state.  If the state is already closed, then we
        // don't need to do anything.  If we're already in the closing
        // state then wait until the closer thread finished then return.
        synchronized (subscriberStateObject) {

            if (subscriberState == SUBSCRIBER_CLOSED) {
                log.info("Subscriber already closed.");
                return;
            }

            if (subscriberState == SUBSCRIBER_CLOSING) {
                // The loop re-checks the state after every wakeup, and an interrupt is logged and
                // ignored so the caller still returns only once the close has finished.
                while (subscriberState != SUBSCRIBER_CLOSED) {
                    log.info(
                    "Subscriber is already being closed (by another thread), " +
                    "waiting for close to complete.");
                    try {
                        subscriberStateObject.wait();
                    } catch (InterruptedException ie) {
                        log.log(Level.SEVERE, "Unexpected interruption, continuing", ie);
                    }
                }
                log.info("Subscriber is closed.");
                return;
            }

		    log.info("Closing subscriber");

	        // Set the state to closing so any other threads know we're closing.
	        setSubscriberState(SUBSCRIBER_CLOSING);
        }

        // If doClose throws, the state still becomes CLOSED, so no thread waiting in the loop above
        // waits for ever; the exception reaches this caller.
        try {
            doClose(delete);
        } finally {
            // Set the state to closing now done
            setSubscriberState(SUBSCRIBER_CLOSED);
        }

        // now unsubscribe from all tables that have metadata
		ArrayList list = new ArrayList(name2metadata.keySet());
		for (int i = 0; i < list.size(); i++) {
			String tableName = (String)list.get(i);
			tableUnsubscribe(tableName);
		}
    }

    /**
     * notifyAll wakes every thread waiting on subscriberStateObject, including closers waiting for
     * CLOSED.
     */
    private void setSubscriberState(int state) {
        synchronized (subscriberStateObject) {
            subscriberState = state;
            subscriberStateObject.notifyAll();
        }
    }

    private int getSubscriberState() {
        synchronized (subscriberStateObject) {
            return subscriberState;
        }
    }

    private native void doStart() throws JMSException;
    /**
     * Start delivery of XLA updates.  The XlaSubcriber will invoke the onMessage() method
     * of the MessageConsumerImpl object with which it was constructed.
     */
    public void start() throws JMSException {
    	log.fine("Starting XLA subscription");
    	doStart();
    }

    private native void doStop() throws JMSException;
    /**
     * Stop delivery of XLA updates.
     */
    public void stop() throws JMSException {
    	log.fine("Stopping XLA subscription");
    	doStop();
    }
    /**
     * Destroy the native XLA state.
     * @throws Exception if the native destroy fails
     */
    public native void destroy() throws Exception;

    /**
     * Get metadata object from native (JNI) peer.
     */
    public native XlaMetadata getMetadata(ByteBuffer buf) throws JMSException;

    // notify that metadata entries are ready to process XLA messages
    protected void setReady() {
        synchronized (metadataMap) {
            readyForMessages = true;
            // Pairs with the timed wait in preUpdate; readyForMessages is set under the same lock
            // so the waiter sees it.
            metadataMap.notify();
        }
    }

    // add this metadata object to the metadataMap object
    private void addToMetadataMap(XlaMetadata md, String tableName) throws JMSException {
        // Entries are keyed by the system table ID boxed as a Long, and handleRecord looks them up
        // with that same boxing.
        Long st = new Long(md.getTableDesc().getSysTableID());
        metadataMap.put(st, md);
        log.info("Adding metadata for table <" + tableName + ">");

        // Fall back to the base table name when no name is given.
        if (tableName == null) {
            tableName = md.tableDesc.getName();
        }
        // A later entry with the same name replaces the earlier one, and metadataMap keeps its own
        // entry under the table ID.
        name2metadata.put(tableName, md);
    }
    // when metadata gets refreshed put it in the map
    private void refreshMetadata(XlaMetadata md, long updateId) {
        try {
            if (md == null || md.tableDesc == null) {
                return;
            }
            String tableName = md.tableDesc.getName();
            if (tableName != null) {
                addToMetadataMap(md, tableName);
            }
        } catch (JMSException e) {
            return;
        }

    }
    // if update refers to a table that is not
    // currently represented in this adapter
    // then we want to cache it here
    XlaMetadata getMissingMetadata(ByteBuffer bb, boolean keyedByTableName) {
        try {
            XlaMetadata md = getMetadata(bb);
            String tableName = md.tableDesc.getName();
            // When keyedByTableName is false, or the table has no name, the metadata is returned
            // without being cached.
            if (keyedByTableName && tableName != null) {
                addToMetadataMap(md, tableName);
            }
            return md;
        } catch (JMSException e) {
            return null;
        }
    }


    private native void doTableSubscribe(String tableName) throws Exception;

    /**
     * Stop receiving update events for the given table name.
     */
    private void tableUnsubscribe(String tableName) throws JMSException {
    	log.fine("Unsubscribing from table " + tableName);

    	doTableUnsubscribe(tableName);

    	name2metadata.remove(tableName);
    }

    private native void doTableUnsubscribe(String tableName) throws JMSException;

    /**
     * JNI-based support methods.
     */
    /** get the XLA_GetUpdateDescSize function result */
    public native static int ttXlaUpdateDescSize();
    /** get the XLA_GetTblDescSize function result */
    public native static int ttXlaTblDescSize();
    /** get the XLA_GetColDescSize function result */
    public native static int ttXlaColDescSize();

    // acknowledge this event
    private native void doAcknowledge(ByteBuffer bb) throws JMSException;

    /**
     * Old buffers are reaped whatever the mode; the native acknowledge runs only under
     * CLIENT_ACKNOWLEDGE.
     */
    protected void acknowledge(ByteBuffer xlaData) throws JMSException {
        refWatcher.reap();
        if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
        	doAcknowledge(xlaData);
        }
    }

    /**
     * Process an update from XLA.  Maps the raw XLA data into an appropriate JMS message and
     * calls the client onMessage method.
     * @param record XLA update record
     */
    private void handleRecord( ByteBuffer record, ByteBuffer[] records) {
        // Command (AKA operation) field begins at offset 8.
        record.position(TTXLA_ttXlaUpdateDesc_t_type_OFF);
        int type = record.getShort();
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Got XLA message of type " + type);
        }

        // The system table ID is read from offset 24.
        record.position(TTXLA_ttXlaUpdateDesc_t_sysTableID_OFF);
        long tblId = record.getLong( );

        XlaMetadata metadata = null;
        // DDL and commit-only records need no cached metadata. Add or drop columns removes the
        // cached entry so the next data record fetches the new layout. Every other type needs
        // metadata.
        switch (type) {
        case TTXLA_CREATAB: // create table
        case TTXLA_DROPTAB: // drop table
        case TTXLA_DROPIND: // drop index
        case TTXLA_COMMITONLY: // commit only
        case TTXLA_CREATVIEW: // create view
        case TTXLA_DROPVIEW: // drop view
        case TTXLA_CREATSEQ: // create sequence
        case TTXLA_DROPSEQ: // drop sequence
        case TTXLA_TRUNCATE: // truncate table
        case TTXLA_CREATSYN: // create synonym
        case TTXLA_DROPSYN: // drop synonym
            break;
        case TTXLA_ADDCOLS: // add columns
        case TTXLA_DRPCOLS: // drop columns
            if (log.isLoggable(Level.INFO)) {
                log.info("Removing metadata for an ADD|DROP TABLE " + tblId);
            }
            metadataMap.remove(new Long(tblId));
            break;
        default:
            // look up metadata, fetching it from native code if not yet cached
            metadata = (XlaMetadata)metadataMap.get(new Long(tblId));
            if (metadata == null) {
                if (log.isLoggable(Level.INFO)) {
                   log.info("Cache metadata for table w/ SYSTEM ID" + tblId);
                }
                // On a cache miss the metadata is read from this record and cached by table ID; if
                // that fails the record is dropped with a warning.
                metadata = getMissingMetadata(record, true);
                if (null == metadata) {
                    log.warning("============== Error: Received XLA update " + updateCounter
                            + " with no metadata entry; table ID=" + tblId + ", type "+ type);
                    return;
                }
            }
            break;
        }

        // Any type not listed in the second switch, for example 7, is rejected after the metadata
        // lookup, so the lookup may already have cached an entry.
        BaseMapMessage msg = null;

        switch (type) {
        case TTXLA_INSERTTUP: // insert
        case TTXLA_UPDATETUP: // update
        case TTXLA_DELETETUP: // delete
            msg = new MapMessageImpl( metadata, record, this);
            break;
        case TTXLA_CREATAB: // create table
            msg = new CreateTableMapMessage(record, this);
            break;
        case TTXLA_ADDCOLS: // add columns
            msg = new AddOrDropColumnsMapMessage(record, this);
            break;
        case TTXLA_DRPCOLS: // drop columns
            msg = new AddOrDropColumnsMapMessage(record, this);
            break;
        case TTXLA_DROPTAB: // drop table
	        msg = new DropTableMapMessage(record, this);
	        break;
        case TTXLA_CREAIND: // create index
            msg = new CreateIndexMapMessage(metadata, record, this);
            break;

        case TTXLA_DROPIND: // drop index
	        msg = new DropIndexMapMessage(record, this);
	        break;
        case TTXLA_COMMITONLY: // commit only
	        msg = new CommitOnlyMapMessage(record, this);
	        break;
        case TTXLA_CREATVIEW: // create view
            msg = new CreateViewMapMessage(record, this);
            break;
        case TTXLA_DROPVIEW: // drop view
            msg = new DropViewMapMessage(record, this);
            break;
        case TTXLA_CREATSEQ: // create sequence
            msg = new CreateSeqMapMessage(record, this);
            break;
        case TTXLA_DROPSEQ: // drop sequence
            msg = new DropSeqMapMessage(record, this);
            break;
        case TTXLA_TRUNCATE: // truncate table
            msg = new TruncateTableMapMessage(record, this);
            break;
        case TTXLA_CREATSYN: // create synonym
            msg = new CreateSynonymMapMessage(record, this);
            break;
        case TTXLA_DROPSYN: // drop synonym
            msg = new DropSynonymMapMessage(record, this);
            break;
        default:
            log.warning("----- Error: Received XLA event with unknown type " + type);
            return;
        }
        try {
            msg.setJMSDestination(destination);
        } catch (JMSException ignoreMe) {
            // always succeeds
        }
        refWatcher.reap();
        // Every message gets the whole batch array, so all the buffers stay reachable while any
        // one message is held.
        msg.aggregateBuffer = records;
        messageConsumer.onMessage(msg);
        // disassociate BaseMapMessage from the XLA ByteBuffer
        msg = null;
        refWatcher.reap();
    }

    /**
     * updateCounter is static and is not synchronized, so it counts updates across all subscribers
     * only approximately.
     */
    private void preUpdate() {
        updateCounter++;
        // wait until metadata is done
        if (!readyForMessages) {
            synchronized (metadataMap) {
                while (!readyForMessages) {
                    try {
                        metadataMap.wait(500);
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            }
        }
    }
    /**
     * Called when there are XLA updates available.  Since this method is called
     * by native code, all XLA update processing duties are delegated to methods
     * "above" this one (in the call chain).  Throws exception only if there is a problem
     * reading buffers, handing them off, etc.
     * @param records the XLA update buffers
     * @param updateId id under which the buffers are tracked
     * @return -1 if the records were discarded because there is no MessageListener, 0 otherwise
     * @throws Exception not clear what happens to native memory
     */
    public int onXlaUpdate(ByteBuffer[] records, long updateId, boolean waitForOnMessage) throws Exception {
        if (records == null) {
            log.severe("onXlaUpdate Error: records is null");
            return 0;
        }

        // If the message listener is not there then throw away these records
        if (waitForOnMessage && messageConsumer.getMessageListener() == null) {
            log.log(Level.SEVERE,
                "Discarding " + records.length + " XLA records" +
                " since there is no MessageListener.");

            if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
                log.log(Level.SEVERE,
                    "Session is using CLIENT_ACKNOWLEDGE, this can lead to log space exhaustion" +
                    " and severe performance degradation.");
            }
            return -1;
        }

        preUpdate();

        ByteBuffer xlaBuffer = null;

        // The batch is registered under updateId before any message can reference it, so reaping
        // can track when it is released.
        refWatcher.add(records, updateId);
        refWatcher.reap();

        // Process all XLA buffers received in one go.
        for (int i = 0; i < records.length; i++) {
            xlaBuffer = records[i];
            if (xlaBuffer ==  null ) {
                log.severe("onXlaUpdate Error: record " + i + " is null, ignore and continue processing");
            } else {
                // Set the endian ordering of the buffer to be the
                // native ordering of the platform we're on.  This avoids any
                // need for having to process this by network byte order.
                xlaBuffer.order(ByteOrder.nativeOrder());

               handleRecord(xlaBuffer, records);
            }
        }
        // Clear the reference to the ByteBuffer.  Once the records are processed
        // across to the MessageListener there shouldn't be any more references.
        xlaBuffer = null;
        refWatcher.reap();
        return 0;
    }

    native String getTableName(long xlaUpdateDescPtr, long tableDescPtr) throws JMSException;
    native String getTableOwner(long xlaUpdateDescPtr, long tableDescPtr) throws JMSException;

    native String[] getTableOwnerName(ByteBuffer bb) throws JMSException;

    /**
     * Get the character set used by the database we are monitoring
     * @return the name of the database character set
     */
    public String getDatabaseCharacterSetName() {
        return databaseCharacterSet;
    }
    /**
     * Get the character set used by the database we are monitoring
     * @return the Charset for the database
     */
    public Charset getDatabaseCharset() {
        return databaseCharset;
    }
    /**
     * Get the default character set to be used by the JNI library
     * @return the default Charset
     */
    public static Charset getDefaultCharset() {
        return defaultCharset;
    }

    private static String getJNIlibSuffix() throws RuntimeException {
        return getReleaseProperty(JNILIB_SUFFIX_KEY);
    }

    private static String getFULLDOTPRODVER() throws RuntimeException {
        return getReleaseProperty(FULLDOTPRODVER_KEY);
    }

    private static String getReleaseProperty(String key) throws RuntimeException {
        // The properties are loaded on first use and not under any lock; two threads can both load
        // them, and each load replaces the earlier result.
        if (RELEASE_PROPERTIES == null) {
            getReleaseProperties();
        }
        String prop = RELEASE_PROPERTIES.getProperty(key);
        if (prop == null) {
            // A missing key is fatal because it is needed to pick or verify the native library.
            throw new RuntimeException("Cannot assess property " + key);
        }
        return prop;
    }

    private static void getReleaseProperties() {
        InputStream stream = XlaSubscriber.class.getResourceAsStream("/release.properties");
        try {
           if (stream == null) {
                throw new RuntimeException("Cannot load release.properties file.");
            }
           RELEASE_PROPERTIES = new Properties();
           RELEASE_PROPERTIES.load(stream);
        } catch (IOException ioe) {
            throw new RuntimeException("Cannot load release.properties file", ioe);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignoreMe) {
                    // ignore
                }
            }
        }
    }

    private static void verifyNativeLibraryVersion(String libNameMsgPrefix)
        throws RuntimeException {
        String requiredVersionId = getFULLDOTPRODVER();
        try {
            String loadedVersionId = getFullDotProdVer();
            // The Java side and the native library must report the same version string, otherwise
            // the JNI signatures may not match; any difference stops class initialisation.
            if (!loadedVersionId.equals(requiredVersionId)) {
                StringBuffer buf = new StringBuffer(128);
                buf.append("Required native library [");
                buf.append(libNameMsgPrefix);
                buf.append("] could not be loaded due to version mismatch; " +
                            "Required version="
                        );
                buf.append(requiredVersionId);
                buf.append("; loaded version=");
                buf.append(loadedVersionId);
                throw new RuntimeException(buf.toString());
            }
            log.info("Loaded shared library version " + loadedVersionId);
        } catch (UnsatisfiedLinkError ule) {
            RuntimeException re = new RuntimeException("Cannot load native library/missing functions: " + ule.getMessage());
            re.setStackTrace(ule.getStackTrace());
            throw re;
        }
    }

    /**
     * Load the JNI shared library containing the glue to connect to the
     * C library.
     * <p>
     * The library to load depends on the operating system that this program
     * is being run on.  For non-windows its "ttjmsxla" and for windows
     * its "ttjmsxla" followed by the suffix from release.properties.
     * </p>
     */
    static void loadSharedLibrary() {
        if (libraryLoaded) {
            log.info("JMS/XLA library already loaded.");
            return;
        }

        String libNameMsgPrefix = "ttjmsxla";   // Suffix supplied below
    	String os = System.getProperty("os.name");
        log.info("os.name " + os);
    	String lib = libNameMsgPrefix;

        // On Windows the library name carries a release-specific suffix.
        if (os.startsWith("Windows") || os.startsWith("windows")) {
            lib = libNameMsgPrefix + getJNIlibSuffix();
        }

        log.info("Loading JMS/XLA JNI library " + lib);
        System.loadLibrary(lib);

        // Have library.  Need to make sure it is same version as java code version.
        // This will ensure native calls match signature used in code.
        // If dll version is wrong, then error will be caught in verifyNativeLibraryVersion
        // method.
        libraryLoaded = true;
        verifyNativeLibraryVersion(lib);

        // initIDs runs only after the version check passes.
        initIDs();
    }

    /**
     * Indicates whether this instance is closed.
     * @return true if this instance is closed, false otherwise
     */
    private boolean isClosed() {
        synchronized (subscriberStateObject) {
            return (subscriberState == SUBSCRIBER_CLOSED);
        }
    }

    native String convertNumberToString(ByteBuffer buffer) throws JMSException;

    static native void ttXlaOraDateToODBCTimeStamp(ByteBuffer bb, int[] timestamp) throws JMSException;
    static native void ttXlaOraTimeStampToODBCTimeStamp(ByteBuffer bb, int[] timestamp)
        throws JMSException;

    // Version string of the loaded native library
    static native String getFullDotProdVer();

    static native String ttXlaRowIdToString(byte[] rowid)
        throws JMSException;

    boolean isReplicatedBookmark() {
        return replicatedBookmark;
    }

    void setReplicatedBookmark(boolean replicatedBookmark) {
        this.replicatedBookmark = replicatedBookmark;
    }

}
