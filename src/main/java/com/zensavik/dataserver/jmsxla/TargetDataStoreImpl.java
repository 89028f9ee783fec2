package com.zensavik.dataserver.jmsxla;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * TargetDataStore that applies update descriptors to a ZensaVik database
 * through a native XLA handle.
 */
public class TargetDataStoreImpl implements TargetDataStore
{
  /**
   * All instances log through this one shared logger, so its level controls the finest-level cache
   * messages in createMapMessage().
   */
  static Logger theLogger = Logger.getLogger ("com.zensavik.dataserver.jmsxla");

  private final String theConnectionString;
  /**
   * Native XLA handle from xlaInit(), passed to every native call. Once the state is CLOSED,
   * checkState() stops apply, commit and rollback from using it.
   */
  private long theXlaHandleInfo;

  /**
   * Cache of table metadata handles, keyed by "owner.table", so
   * createMapMessage() does not have to get the table metadata every time.
   */
  private Map theXlaMetadataCache = Collections.synchronizedMap (new HashMap (32));

  /**
   * Set to TDS_IN_SERVICE by the constructor and to TDS_CLOSED by close(). Only TDS_IN_SERVICE
   * passes checkState().
   */
  private int theState;
  private static final int TDS_OUT_OF_SERVICE = 0;
  private static final int TDS_IN_SERVICE = 1;
  private static final int TDS_CLOSING = 2;
  private static final int TDS_CLOSED = 4;

  /**
   * One manager is shared by all instances. It is created in the static initializer only after the
   * native library has loaded.
   */
  private static final ReferenceManager theReferenceManager;

  private boolean theUpdateConflictCheckFlag = true;
  private boolean theAutoCommitFlag = true;

  /**
   * Lets reap() close the native handle if this object is garbage collected without close() having
   * been called.
   */
  private final PhantomReference thePhantomReference;

  static
  {
    // The shared library must be loaded before any native method of this class runs, including
    // xlaInit() in the constructor.
    XlaSubscriber.loadSharedLibrary();
    theReferenceManager = ReferenceManager.getInstance();
  }

  /**
   * Returns the native metadata handle of a table, or 0 if it is not available.
   * @exception JMSException thrown when an error occured
   */
  private native long getTableMetadata (long
      theXlaHandleInfo, String theTableOwner, String theTableName)
    throws JMSException;

  private static native int xlaApply (byte[] updateDescriptor,
      long theXlaHandleInfo, boolean autoCommit, boolean verifyFlag)
    throws JMSException;

  private static native int xlaCommit (long theXlaHandleInfo)
    throws JMSException;

  private static native int xlaRollBack (long theXlaHandleInfo)
    throws JMSException;

  private static native long xlaInit (String connectionString)
    throws JMSException;

  private static native void xlaClose (long xlaHandle)
    throws JMSException;

  private static native boolean isDataStoreValid (long xlaHandle)
    throws JMSException;

  /**
   * Creates a TargetDataStoreImpl with a direct XLA connection for the given
   * connection string.
   * @exception JMSException thrown when the XLA connection cannot be initialized
   */
  public TargetDataStoreImpl (String connectionString)
    throws JMSException
  {
    theConnectionString = connectionString;
    // If xlaInit() throws, no state is set and no phantom reference is registered, so nothing is
    // left for reap() to close.
    theXlaHandleInfo = xlaInit (theConnectionString);
    theState = TDS_IN_SERVICE;
    // The handle value is registered with the manager, not this object, because a phantom
    // reference cannot give back its referent.
    thePhantomReference = theReferenceManager.addReference (this,
        theXlaHandleInfo);
    theLogger.info ("Created a TargetDataStore for " + theConnectionString
        + " Xla handle = " +  theXlaHandleInfo);
  }

  /**
   * Commit a transaction.
   * @exception JMSException Thrown if the data store is not in service or the commit failed.
   */
  public synchronized int commit ()
    throws JMSException
  {
    checkState ();
    return xlaCommit (theXlaHandleInfo);
  }

  /**
   * Abort a transaction.
   * @exception JMSException Thrown if the data store is not in service or the rollback failed.
   */
  public synchronized int rollback ()
    throws JMSException
  {
    checkState ();
    return xlaRollBack (theXlaHandleInfo);
  }

  public synchronized boolean isDataStoreValid ()
    throws JMSException
  {
    // close() released the native handle; a closed store is not valid.
    if (isClosed()) return false;
    return isDataStoreValid (theXlaHandleInfo);
  }

  /**
   * Closes this data store. Does nothing if it is already closed.
   *
   * @exception JMSException Thrown if closing the XLA connection failed.
   */
  public synchronized void close ()
    throws JMSException
  {
    // Repeated calls return here, so xlaClose() runs at most once for a successful close.
    if (isClosed()) return;
    // If xlaClose() throws, the state stays in service and the reference stays registered, so
    // reap() may still close the handle after collection.
    xlaClose (theXlaHandleInfo);
    setTheState (TDS_CLOSED);
    // Removing the entry after closing means reap() finds no handle for this reference and will
    // not close it again.
    theReferenceManager.removeReference(thePhantomReference);
  }

  /**
   * Returns connection string used to connect to a ZensaVik database by this TargetDataStore.
   * @return the connection string
   */
  public String getConnectionString()
  {
    return theConnectionString;
  }

  public synchronized int apply (byte[] updateDescriptor, boolean autoCommitFlag, boolean verifyFlag)
      throws JMSException
  {
    // Handles of collected, unclosed stores are closed here, on the caller's thread. In this class
    // only apply() drains the queue.
    theReferenceManager.reap();
    // The null check comes before checkState(), so a null descriptor gives this exception even on
    // a closed store.
    if (updateDescriptor == null)
    {
      throw new JMSException ("updateDescriptor="+updateDescriptor+" cannot be null");
    }
    checkState ();
    return xlaApply (updateDescriptor, theXlaHandleInfo, autoCommitFlag, verifyFlag);
  }

  public synchronized int apply (byte[] updateDescriptor, boolean commitFlag)
      throws JMSException
  {
    // The caller's commit flag is combined with the current conflict-check flag, which is true
    // unless changed.
    return apply (updateDescriptor, commitFlag, theUpdateConflictCheckFlag);
  }

  public synchronized int apply (byte[] updateDescriptor) throws JMSException
  {
    // Both flags come from the instance fields. Each is true until its setter is called.
    return apply (updateDescriptor, theAutoCommitFlag, theUpdateConflictCheckFlag);
  }

  /**
   * Get the autocommit flag
   */
  public synchronized boolean getAutoCommitFlag()
  {
    return theAutoCommitFlag;
  }

  /**
   * Get the update conflict check flag
   */
  public synchronized boolean getUpdateConflictCheckFlag ()
  {
    return theUpdateConflictCheckFlag;
  }

  /**
   * Set the autocommit flag
   */
  public synchronized void setAutoCommitFlag (boolean autoCommitFlag)
  {
    theAutoCommitFlag = autoCommitFlag;
  }

  /**
   * Set the update conflict check flag
   */
  public synchronized void setUpdateConflictCheckFlag(boolean updateConflictCheckFlag)
  {
    theUpdateConflictCheckFlag = updateConflictCheckFlag;
  }

  /**
   * Only TDS_CLOSED counts as closed. Any other state returns false here but still fails
   * checkState().
   */
  public synchronized boolean isClosed()
  {
    return getTheState() == TDS_CLOSED;
  }

  private synchronized int getTheState()
  {
    return theState;
  }

  private synchronized void setTheState(int theState)
  {
    this.theState = theState;
  }

  private MapMessage createMapMessage(String tableOwner, String tableName,
      byte[] updateDescriptor)
    throws JMSException
  {
    MapMessage mapMessage=null;
    if (updateDescriptor == null)
    {
      throw new JMSException ("updateDescriptor="+updateDescriptor+" cannot be null");
    }
    checkState ();
    // The key is "owner.table", or just the table name when the owner is null. For example, owner
    // APP and table ORDERS give "APP.ORDERS".
    StringBuffer theKeyString = new StringBuffer (128);
    if (tableOwner != null)
    {
      theKeyString.append (tableOwner);
      theKeyString.append (".");
    }
    theKeyString.append (tableName);
    String key = theKeyString.toString ();
    theLogger.finest ("Apply to table " + key);
    // Check if we have the table metadata handle in our cache.
    Long handle = (Long) (theXlaMetadataCache.get (key));
    // The get and put are separate map calls. Concurrent callers for the same key may each fetch
    // metadata, and the last put is kept.
    if (handle == null)
    {
      theLogger.finest ("Get metadata for " + key + " handle " + theXlaHandleInfo);
      long metadataHandle = getTableMetadata (theXlaHandleInfo, tableOwner, tableName);
      // A zero handle is not cached, so a later call for the same table asks the native side
      // again.
      if (  metadataHandle == 0)
      {
        throw new JMSException ("Cannot get metadata for " + key);
      }
      handle = new Long(metadataHandle);
      theXlaMetadataCache.put (key, handle);
    }
    else
    {
      theLogger.finest ("Metadata already available for " + key);
    }
    return mapMessage;
  }

  /**
   * Check if this TDS is in service.
   */
  private synchronized void checkState() throws JMSException
  {
    int state;
    if ((state = getTheState())!= TDS_IN_SERVICE)
    {
      throw new JMSException ("TargetDataStore is in invalid state " + state);
    }
  }

  /**
   * Maps each registered phantom reference to the native XLA handle it stands for.
   */
  private static class ReferenceManager
  {
    private ReferenceQueue theReferenceQueue = new ReferenceQueue();

    private static ReferenceManager theInstance = null;
    private Map theReferenceCache;
    private static synchronized ReferenceManager getInstance()
    {
      if (theInstance == null)
      {
        theInstance = new ReferenceManager();
      }
      return theInstance;
    }

    private ReferenceManager()
    {
      // Keeping the reference as a map key keeps the reference object reachable. A phantom
      // reference that is itself collected is never enqueued.
      theReferenceCache = Collections.synchronizedMap (new HashMap());
    }

    /**
     * Closes the XLA handles of data stores that were garbage collected
     * without being closed.
     */
    private synchronized void reap()
    {
      Reference reference;
      // poll() does not block, so this loop drains everything enqueued so far and then returns.
      while ((reference = theReferenceQueue.poll()) != null)
      {
        try
        {
          Long l;
          // References with no map entry, such as ones removed by close(), are skipped.
          if ((l = (Long) theReferenceCache.remove(reference)) == null) continue;
          long handle = l.longValue();
          theLogger.info("Collecting a target data store.");
          xlaClose(handle);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }

    private PhantomReference addReference (TargetDataStore targetDataStore, long handle)
    {
      PhantomReference pf = new PhantomReference (targetDataStore,
          theReferenceQueue);
      theReferenceCache.put (pf, new Long(handle));
      targetDataStore = null;
      return pf;
    }

    private void removeReference (PhantomReference pf)
    {
      theLogger.info("Removing TargetDataStore.");
      theReferenceCache.remove(pf);
    }
  }
}
