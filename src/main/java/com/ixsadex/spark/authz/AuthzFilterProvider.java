/*
 * Supplies an authorization filter string for a Solr collection reached through a ZooKeeper
 * connection.
 */
package com.ixsadex.spark.authz;

import java.io.IOException;

public interface AuthzFilterProvider {
  String getAuthzFilter(String solrZkConnect, String solrCollection) throws IOException;
}
