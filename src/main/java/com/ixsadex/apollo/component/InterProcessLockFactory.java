package com.ixsadex.apollo.component;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * Cluster-wide locks on ZooKeeper paths.
 */
public interface InterProcessLockFactory {

  /**
   * Returns a lock on the given path. Acquiring and releasing it is up to the caller.
   */
  InterProcessLock createInterProcessLock(String path);

  /**
   * Acquires the lock on the path, blocking until it is held; closing the result releases it.
   * Meant for try-with-resources.
   */
  default ClosableLock acquireClosableLock(String path) throws Exception {
    final InterProcessLock lock = createInterProcessLock(path);
    lock.acquire();
    return lock::release;
  }

  /**
   * A held lock that is released on close.
   */
  interface ClosableLock extends AutoCloseable {
  }
}
