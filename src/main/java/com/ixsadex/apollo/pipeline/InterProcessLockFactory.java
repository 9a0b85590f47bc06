/*
 * Abstraction that turns a lock path into a distributed lock.
 */
package com.ixsadex.apollo.pipeline;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

public interface InterProcessLockFactory {
  InterProcessLock createInterProcessLock(String path);
}
