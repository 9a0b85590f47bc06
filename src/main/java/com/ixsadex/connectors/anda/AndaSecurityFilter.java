package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

/**
 * Builds the search filter that limits a user to the documents of an Anda datasource they may
 * see, from the ACL fields the datasource's fetcher indexed.
 */
public interface AndaSecurityFilter {

  /**
   * @param cache filters already built for users of this datasource, by user; may be used or not
   * @return the filter, or null when the datasource has no trimming to apply
   */
  SecurityFilter buildSecurityFilter(DataSource ds, String user, Cache<String, SecurityFilter> cache) throws Exception;

  /** The datasource type the filter serves, e.g. "googledrive". */
  String getTypeName();
}
