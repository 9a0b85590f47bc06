package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * Where a connector keeps its access control graph.
 */
public interface AccessControlInfo {

  /**
   * The Solr collection holding the access control items.
   */
  String getAccessCollectionName();
}
