package com.ixsadex.apollo.agent;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Listeners added after completion still run, as ListenableFuture guarantees.
 */
public interface ListenableConnection<T> {

  /**
   * Will be completed when we get a connection.
   *
   * These can be listened to and will be completed when a connection is established to either the local agent, or
   * the remote agent.
   *
   * @return Will be completed when we get a connection.
   */
  ListenableFuture<T> onConnection();

}
