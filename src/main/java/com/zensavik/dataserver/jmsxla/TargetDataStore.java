package com.zensavik.dataserver.jmsxla;

import javax.jms.JMSException;

/**
 * A database that XLA update descriptors (the raw change records) are applied to.
 */
public interface TargetDataStore {
  /** Applies a record with the store's own auto-commit and conflict-check flags. */
  int apply(byte[] updateDescriptor) throws JMSException;

  /** Applies a record; with commitFlag the record's commit flag commits the transaction. */
  int apply(byte[] updateDescriptor, boolean commitFlag) throws JMSException;

  /**
   * Applies with these flags in place of the store's own settings.
   */
  int apply(byte[] updateDescriptor, boolean autoCommitFlag, boolean verifyFlag) throws JMSException;

  /**
   * In JobsTest, changes applied without commit reach subscribers only after this call.
   */
  int commit() throws JMSException;

  /**
   * Discards what was applied since the last commit. In JobsTest a rolled-back insert never
   * reaches the subscriber.
   */
  int rollback() throws JMSException;

  void close() throws JMSException;

  boolean isClosed();

  boolean isDataStoreValid() throws JMSException;

  String getConnectionString();

  boolean getAutoCommitFlag();

  void setAutoCommitFlag(boolean autoCommitFlag);

  boolean getUpdateConflictCheckFlag();

  void setUpdateConflictCheckFlag(boolean updateConflictCheckFlag);
}
