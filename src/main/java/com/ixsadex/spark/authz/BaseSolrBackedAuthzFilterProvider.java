/*
 * Caches per-user authorization filters for Solr collections, keyed first by the Hadoop current
 * user and then by ZooKeeper host and collection. The lookup hook returns null here, so this class
 * on its own yields no filter; lookupFiltersForUser is the protected hook a subclass can override.
 */
package com.ixsadex.spark.authz;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseSolrBackedAuthzFilterProvider implements AuthzFilterProvider {

  private static final Logger log = LoggerFactory.getLogger(BaseSolrBackedAuthzFilterProvider.class);

  /**
   * Holds at most 20 users. Each user's map is put only when it is first created, so all of that
   * user's filters expire together 5 minutes after the first lookup.
   */
  protected final Cache<String, Map<String, Optional<String>>> filtersPerUser =
          CacheBuilder.newBuilder().maximumSize(20).expireAfterWrite(5, TimeUnit.MINUTES).build();

  protected String zkConnect;
  protected String zkNamespace;

  /**
   * getAuthzFilter does not read the stored values; it uses its own zkhost argument.
   */
  public void init(String zkConnect, String zkNamespace) {
    this.zkConnect = zkConnect;
    this.zkNamespace = zkNamespace;
    log.debug("Initialized with: zkConnect={}, zkNamespace={}", zkConnect, zkNamespace);
  }

  @Override
  public String getAuthzFilter(String zkhost, String collection) throws IOException {
    UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
    String userName = ugi.getUserName();

    Map<String, Optional<String>> collections = filtersPerUser.getIfPresent(userName);
    if (collections == null) {
      collections = new HashMap<>();
      filtersPerUser.put(userName, collections);
    }

    String cacheKey = getCacheKey(zkhost, collection);
    Optional<String> maybeFilter = collections.get(cacheKey);
    if (maybeFilter == null) {
      // Wrapping null as Optional.absent caches a miss as well, so a collection with no filter is
      // not looked up again until the user's entry expires; a null from the map means the
      // collection has not been looked up yet.
      maybeFilter = Optional.fromNullable(lookupFiltersForUser(ugi, zkhost, collection));
      collections.put(cacheKey, maybeFilter);
    }

    if (log.isTraceEnabled()) {
      log.trace("Got authz filter {} for user {} on Solr collection {} in {}",
              new Object[]{ maybeFilter, ugi, collection, zkhost });
    }

    return maybeFilter.isPresent() ? maybeFilter.get() : null;
  }

  /**
   * For example, zkhost zk1:2181 and collection logs give the key zk1:2181::logs.
   */
  protected String getCacheKey(String zkhost, String collection) {
    return String.format("%s::%s", zkhost, collection);
  }

  protected String lookupFiltersForUser(UserGroupInformation ugi, String zkhost, String collection) throws IOException {
    log.debug("Looking up authz filter for user {} on Solr collection {} in {}",
            new Object[]{ ugi, collection, zkhost });
    return null;
  }
}
