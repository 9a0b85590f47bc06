/*
 * Builds per-user Solr security filters for Jive data sources and clears a data source's crawl
 * storage and indexed documents on reset. To build a filter, a JiveService over a JiveClient
 * fetches the user's record. It then fetches either the places the user can see or, when place
 * filters are configured, the user's social and security groups, and adds one acl_ss clause per
 * name. Results are cached per user and data source id. A failure yields a filter that matches
 * only documents with no acl_ss value.
 */
package com.ixsadex.connectors.jive;

import com.ixsadex.Constants;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.jive.impl.JiveRESTClient;
import com.ixsadex.connectors.jive.iterator.JiveSecurityGroupIterator;
import com.ixsadex.connectors.jive.iterator.JiveSocialGroupIterator;
import com.ixsadex.connectors.jive.util.JiveLRUCache;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveConnector extends Connector {

  private final Logger logger = LoggerFactory.getLogger(JiveConnector.class);

  /**
   * Keyed by user, then by data source id, and wrapped in a synchronized map so single calls are
   * atomic.
   */
  private Map<String, Map<String, SecurityFilter>> filtersCache;
  /**
   * A client passed to the constructor serves at most one filter build and is then cleared, so
   * later builds create their own JiveRESTClient.
   */
  private JiveClient jiveClient;

  public JiveConnector(JiveClient jiveClient) {
    this();
    this.jiveClient = jiveClient;
  }

  public JiveConnector() {
    this.filtersCache = Collections.synchronizedMap(new JiveLRUCache<>(100));
  }

  @Override
  public void reset(String dsID) throws Exception {
    logger.info("Removing  crawlDB of datasouce: {}", dsID);
    DataSource datasource = dsMgr.getDataSource(dsID);
    // The path is CONNECTORS_CRAWLDB_DIR/lucid.jive/<dsID>/storage, and deleteDirectory does
    // nothing when it is absent. An I/O failure here escapes before the index delete and
    // super.reset run.
    File datasourceCrawlDBDirectory = new File(Constants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive" + File.separator + dsID + File.separator + "storage");
    logger.info("Removing the crawldb for datasource '{}': [ {} ]", dsID, datasourceCrawlDBDirectory.getCanonicalPath());
    FileUtils.deleteDirectory(datasourceCrawlDBDirectory);
    try {
      // Matches every document whose _lw_data_source_s equals the data source id. A failure is
      // only logged, so super.reset still runs.
      String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", dsID);
      logger.info("Query to delete documents of datasource {}: {}", dsID, deleteQuery);
      PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
      Context context = DataSourceUtils.createContext(null, datasource, new ConnectorsCallback(dsID));
      pipeline.process(deleteDocument, context);
    } catch (Throwable t) {
      logger.info("Documents of datasource {} were not deleted from Solr index", dsID, t);
    }
    super.reset(dsID);
  }

  public SecurityFilter buildSecurityFilter(DataSource ds, String user) {
    logger.info("Building security trimming for ds: {} and user: {}", ds.getType(), user);
    SecurityFilter securityFilter = null;
    Map<String, SecurityFilter> dataSourceSecurityFilter = filtersCache.get(user);
    if (dataSourceSecurityFilter != null) {
      securityFilter = dataSourceSecurityFilter.get(ds.getId());
    }
    if (securityFilter != null) {
      logger.info("Security filter for user {} was found in cache: {}", user, securityFilter.toString());
      return securityFilter;
    }

    StringBuilder filter = new StringBuilder();
    JiveService jiveService = null;
    try {
      JiveContext context = JiveFetcher.createContext(ds);
      JiveClient client;
      // Takes the injected client once and clears the field under the lock, so a concurrent build
      // cannot reuse it and falls back to a new JiveRESTClient.
      synchronized (this) {
        client = jiveClient;
        jiveClient = null;
      }
      if (client == null) {
        client = new JiveRESTClient(context);
      }
      jiveService = new JiveService(client, context, context.enableSecurityTrimming);
      // q.op=OR lets a document match when any single acl_ss clause appended below matches.
      filter.append("{!lucene q.op=OR} ");
      /** Obtaining user information - acl_ss */
      if (context.useOAuth) {
        jiveService.getAccessToken();
      }
      Map<String, Object> userMap = jiveService.getUser(user);
      // Configured place filters select the group path, which uses the Jive username from the
      // user's jive map. Otherwise the name passed in is used, together with the user's places.
      if (context.placesFilters.size() > 0) {
        Map<String, Object> jiveMap = (Map<String, Object>) userMap.get("jive");
        String username = (String) jiveMap.get("username");
        generateHierarchyFilters(username, userMap, filter, jiveService, context);
      } else {
        generateRegularFilters(user, userMap, filter, jiveService);
      }
    } catch (Throwable t) {
      logger.error("Error while generating security filter for user: " + user, t);
      filter = new StringBuilder();
      filter.append("{!lucene q.op=OR} ");
      /** On error only documents without ACLs are matched. */
      filter.append("-acl_ss").append(":*");
      return new SecurityFilter(filter.toString());
    } finally {
      if (jiveService != null) {
        jiveService.stop();
      }
      // Cleared again so an injected client is not reused, even when the build failed.
      jiveClient = null;
    }
    securityFilter = new SecurityFilter(filter.toString());
    // Locking on the synchronized map uses the same lock as its own methods, so concurrent builds
    // for one user cannot overwrite each other's per-source maps.
    synchronized (filtersCache) {
      dataSourceSecurityFilter = filtersCache.get(user);
      if (dataSourceSecurityFilter == null) {
        dataSourceSecurityFilter = new ConcurrentHashMap<>();
      }
      dataSourceSecurityFilter.put(ds.getId(), securityFilter);
      filtersCache.put(user, dataSourceSecurityFilter);
    }

    logger.info("Security filter for user {}: {}", user, securityFilter.toString());
    return securityFilter;
  }

  private void generateRegularFilters(String user, Map<String, Object> userMap, StringBuilder filter, JiveService jiveService) throws Exception {
    Map<String, Object> userResourcesMap = (Map<String, Object>) userMap.get("resources");
    // With no resources entry, the result after the OR prefix is {!lucene q.op=OR} -acl_ss:*, the
    // same as on error.
    if (userResourcesMap == null) {
      filter.append("-acl_ss").append(":*");
      return;
    }
    Map<String, Object> userSelfMap = (Map<String, Object>) userResourcesMap.get("self");
    String userRestURL = (String) userSelfMap.get("ref");
    /** Set the rest of the basic ACL filters. */
    filter.append(SecurityFilter.fieldFilter("acl_ss", "all")).append(" ");
    filter.append(SecurityFilter.fieldFilter("acl_ss", user)).append(" ");
    /** Add places the user has access to */
    List<Map<String, Object>> placesList = jiveService.getUserPlaces(userRestURL);
    for (Map<String, Object> currentPlace : placesList) {
      String displayName = (String) currentPlace.get("displayName");
      String placeType = (String) currentPlace.get("type");
      logger.info("Place found: [{}], type: [{}]", displayName, placeType);
      if (displayName != null && !displayName.isEmpty()) {
        filter.append(SecurityFilter.fieldFilter("acl_ss", displayName)).append(" ");
      }
    }
  }

  private void generateHierarchyFilters(String username, Map<String, Object> userMap, StringBuilder filter, JiveService jiveService, JiveContext jiveContext) throws Exception {
    String userId = (String) userMap.get("id");
    /** Include the social groups the user belongs to */
    JiveSocialGroupIterator socialGroupIterator = new JiveSocialGroupIterator(jiveService, jiveContext, userId);
    while (socialGroupIterator.hasNext()) {
      List<Map<String, Object>> resultList = socialGroupIterator.next();
      for (Map<String, Object> currentGroup : resultList) {
        Map<String, Object> groupMap = (Map<String, Object>) currentGroup.get("group");
        String displayName = (String) groupMap.get("displayName");
        if (displayName != null && !displayName.isEmpty()) {
          logger.info("Social group found: [{}]", displayName);
          filter.append(SecurityFilter.fieldFilter("acl_ss", displayName.trim())).append(" ");
        }
      }
    }

    /** Include the security groups the user belongs to */
    JiveSecurityGroupIterator securityGroupIterator = new JiveSecurityGroupIterator(jiveService, jiveContext, userId);
    while (securityGroupIterator.hasNext()) {
      List<Map<String, Object>> resultList = securityGroupIterator.next();
      for (Map<String, Object> currentGroup : resultList) {
        String name = (String) currentGroup.get("name");
        if (name != null && !name.isEmpty()) {
          logger.info("Security group found: [{}]", name);
          filter.append(SecurityFilter.fieldFilter("acl_ss", name.trim())).append(" ");
        }
      }
    }

    // These four clauses follow the group clauses for every user. A null username throws here, and
    // the caller then falls back to the no-ACL filter.
    filter.append(SecurityFilter.fieldFilter("acl_ss", username.trim())).append(" ");
    filter.append(SecurityFilter.fieldFilter("acl_ss", "All Registered Users")).append(" ");
    filter.append(SecurityFilter.fieldFilter("acl_ss", "All Guest Users")).append(" ");
    filter.append(SecurityFilter.fieldFilter("acl_ss", "all")).append(" ");

  }

}
