package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * Makes sure the store of a connector's access control items exists before a job writes to it.
 */
public interface AccessControlStoreFactory {

  /**
   * Creates the store unless it is already there.
   */
  void createIfNeeded();
}
