/*
 * Builds cluster-wide locks as Curator InterProcessSemaphoreMutex objects on the ZooKeeper client
 * of the injected CuratorComponent.
 */
package com.ixsadex.apollo.component;

import javax.inject.Inject;

import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;

public class DefaultInterProcessLockFactory implements InterProcessLockFactory {

  private final CuratorComponent curatorComponent;

  @Inject
  public DefaultInterProcessLockFactory(CuratorComponent curatorComponent) {
    this.curatorComponent = curatorComponent;
  }

  @Override
  public InterProcessLock createInterProcessLock(String path) {
    // The client is read per call; the mutex is not reentrant, so a holder that acquires again
    // blocks.
    return new InterProcessSemaphoreMutex(curatorComponent.get(), path);
  }
}
