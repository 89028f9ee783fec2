/*
 * Frees the native memory behind arrays of ByteBuffers once each array has been garbage collected.
 * add records a phantom reference to the array together with its native pointer, slot count and
 * summed buffer capacity. The run loop blocks on the reference queue and frees each block as its
 * array is collected; add also drains the queue first. shutdown sets a flag and interrupts the
 * loop, and a positive report interval starts a daemon thread that logs the outstanding totals.
 */
package com.zensavik.dataserver.jmsxla;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReferenceWatcher extends Thread {

  private ReferenceQueue refq;

  /**
   * Keys are the phantom references themselves; holding them here keeps them strongly reachable,
   * which a PhantomReference needs in order to be enqueued at all.
   */
  private Map ref2ptr;

  private volatile boolean shuttingDown = false;
  private int n_ptrs = 0;
  private int n_outstanding = 0;

  private int theNativeMemoryTotal;

  /**
   * Milliseconds between report lines; the default of -1, or any value of zero or below, starts no
   * reporter.
   */
  private static int reportInterval = Integer.getInteger(
      "com.zensavik.dataserver.jmsxla.private.reportInterval", -1);

  private static int initialRef2PtrSize = Integer.getInteger(
      "com.zensavik.dataserver.jmsxla.private.initalRef2PtrSize", ReferenceWatcher.INITIAL_REF2PTR_SIZE);

  private static Logger log = Logger.getLogger("com.zensavik.dataserver.jmsxla");

  private final static int INITIAL_REF2PTR_SIZE = 8192;

  public ReferenceWatcher() {
    refq = new ReferenceQueue();
    ref2ptr = Collections.synchronizedMap(new HashMap(initialRef2PtrSize));

    if (reportInterval > 0) {
      createReporter();
    }
  }

  public void shutdown() {
    shuttingDown = true;
    interrupt();
  }

  public synchronized void add(ByteBuffer[] objs, long ptr) {
    // Frees blocks whose arrays were already collected, so each add releases queued memory without
    // waiting for the watcher thread.
    reap();

    PhantomReference ref = new PhantomReference(objs, refq);
    if (ref2ptr.containsKey(ref)) {
      throw new RuntimeException("Duplicate key " + ref);
    }

    // Null slots add no size, yet theNoPtrs still counts them: capacities 1024 and 2048 plus one
    // null give 3072 bytes and 3 slots.
    long totalSize = 0;
    for (int i = 0; i < objs.length; i++) {
      if (objs[i] == null)
        continue;
      totalSize += objs[i].capacity();
    }

    ref2ptr.put(ref, new NativePointerInfo(ptr, objs.length, totalSize));
    theNativeMemoryTotal += totalSize;
    n_outstanding++;

    objs = null;
  }

  private static native void freeBuffer(int n, long ptr);

  private synchronized void freeNativeBlock(NativePointerInfo nativePointerInfo) {
    freeBuffer(nativePointerInfo.theNoPtrs, nativePointerInfo.thePtr);
    theNativeMemoryTotal -= nativePointerInfo.theSize;
    n_outstanding--;
  }

  private void freeByRef(Reference ref) {
    NativePointerInfo nativePointerInfo = (NativePointerInfo) ref2ptr.remove(ref);
    if (nativePointerInfo == null) {
      log.severe("Internal error: Cannot recover pointer for reference;  "
          + "potential for memory leak");
    }

    freeNativeBlock(nativePointerInfo);
  }

  void reap() {
    Reference ref;
    // poll never blocks, so this returns as soon as the queue is empty.
    while ((ref = refq.poll()) != null) {
      freeByRef(ref);
    }
  }

  // Frees the native memory of each buffer array once it has been collected
  public void run() {
    try {
      while (!shuttingDown) {
        // remove() blocks until a buffer array has been collected; shutdown() interrupts it.
        freeByRef(refq.remove());
      }
    } catch (InterruptedException ex) {
      return;
    }
  }

  private final class NativePointerInfo {

    final long thePtr;
    final long theSize;
    final int theNoPtrs;

    private NativePointerInfo(long thePtr, int theNoPtrs, long theSize) {
      this.thePtr = thePtr;
      this.theSize = theSize;
      this.theNoPtrs = theNoPtrs;
    }
  }

  private void createReporter() {
    Runnable reporter = new Runnable() {
      @Override
      public void run() {
        try {
          while (!shuttingDown) {
            if (log.isLoggable(Level.INFO)) {
              log.info("Outstanding Bytebuffers to be collected " + getOutstanding()
                  + "; Native memory to be freed(Mb) " + (getNativeMemoryTotal() / 1.048576E6));
            }
            Thread.sleep(reportInterval);
          }
        } catch (InterruptedException ex) {
          return;
        }
      }
    };

    Thread t = new Thread(reporter);
    t.setDaemon(true);
    t.start();
  }

  private synchronized int getNativeMemoryTotal() {
    return theNativeMemoryTotal;
  }

  private synchronized int getOutstanding() {
    return n_outstanding;
  }
}
