package com.ixsadex.connectors.servicenow;

import com.google.gson.Gson;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.servicenow.client.ServiceNowClient;
import com.ixsadex.connectors.servicenow.client.impl.ServiceNowRESTClient;
import com.ixsadex.connectors.servicenow.crawldb.ServiceNowLRUCache;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowGroupRolesIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowGroupsIterator;
import com.ixsadex.connectors.servicenow.iterator.ServiceNowRolesIterator;
import com.ixsadex.connectors.servicenow.util.ServiceNowConstants;
import com.ixsadex.connectors.servicenow.util.ServiceNowUtil;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowBaseListWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupRolesWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRoleWrapper;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceNow Connector class that manipulates data source to handle permissions.
 * 
 */
public class ServiceNowConnector extends Connector {

  // Logger
  private final Logger logger = LoggerFactory.getLogger(ServiceNowConnector.class);

  // Filters cache
  private Map<String, SecurityFilter> filtersCache = Collections.synchronizedMap(new ServiceNowLRUCache<>(100));

  // ServiceNow REST client
  private ServiceNowClient client;

  // ServiceNow object mapper
  private Gson objectMapper = ServiceNowFetcher.createServiceNowGson();


  /**
   * Default constructor.
   */
  public ServiceNowConnector() {
  }

  /**
   * Constructor that injects the REST client used by the connector.
   * 
   * @param client REST client for the connector
   */
  public ServiceNowConnector(ServiceNowClient client) {
    // Going through the default constructor keeps any setup added there; the injected client is
    // kept, so buildSecurityFilter never builds its own REST client.
    this();
    this.client = client;
  }

  @Override
  public void reset(String datasourceID) throws Exception {
    // The base reset runs first; the crawl DB and indexed documents are cleared afterwards.
    super.reset(datasourceID);

    logger.info("Removing  crawlDB of datasouce: {}", datasourceID);

    // Getting the datasource
    DataSource datasource = dsMgr.getDataSource(datasourceID);

    // Crawl DB reset
    File datasourceCrawlDBDirectory =
        new File((ServiceNowConstants.CRAWLDB_FOLDER + datasourceID + File.separator + "storage"));
    logger.info("Removing the crawldb for datasource '{}': [ {} ]", datasourceID,
        datasourceCrawlDBDirectory.getCanonicalPath());
    // With this directory gone the next start() finds an empty crawl DB and takes the full crawl
    // path.
    FileUtils.deleteDirectory(datasourceCrawlDBDirectory);

    // A failure to delete indexed documents is logged and swallowed, so reset still completes once
    // the crawl DB is gone.
    try {
      // Delete solr documents
      String deleteQuery = String.format("_query_:{!field f='_lw_data_source_s' v='%s'}", datasourceID);
      // For datasource id "sn1" the query is _query_:{!field f='_lw_data_source_s' v='sn1'}.
      logger.info("Query to delete documents of datasource {}: {}", datasourceID, deleteQuery);
      PipelineDocument deleteDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);

      // Creating context and process delete document
      Context context = DataSourceUtils.createContext(null, datasource, new ConnectorsCallback(datasourceID));
      pipeline.process(deleteDocument, context);
    } catch (Throwable t) {
      logger.info("Documents of datasource {} were not deleted from Solr index", datasourceID, t);
    }
  }

  /**
   * Outcomes pass through toSecurityFilter and are cached under the datasource id and userEmail
   * for up to 100 entries. The deny filter returned after a failed permission lookup is not cached.
   */
  public SecurityFilter buildSecurityFilter(DataSource datasource, String userEmail) {
    logger.info("Building security filter for datasource: {} and user: {}", datasource.getId(), userEmail);

    // Checking the filter cache, if we have a cached filter, return it
    String cacheKey = datasource.getId() + ":" + userEmail;
    SecurityFilter securityFilter = filtersCache.get(cacheKey);
    if (securityFilter != null) {
      logger.info("Security filter for user {} was found in cache: {}", userEmail, securityFilter.toString());
      return securityFilter;
    }

    // Load the context and check if it's valid
    ServiceNowContext context = null;
    try {
      context = ServiceNowUtil.loadProperties(datasource);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      // If the datasource properties cannot be loaded, the user gets "-acl_ss:*", which excludes
      // every document carrying an acl_ss value.
      return toSecurityFilter("-acl_ss:*", cacheKey);
    }

    // Create the rest client and the service
    if (client == null) {
      // The client is built once from the first loaded context and reused; setContext below
      // refreshes its context on every call.
      client = new ServiceNowRESTClient(context);
    }

    // ServiceNow service
    ServiceNowService service = null;
    try {
      service = new ServiceNowService(client, context, objectMapper);

      // Setting the context in the client
      client.setContext(context);

      // Getting an access token
      service.getAccessToken(false);

      // Check if user has admin role
      ServiceNowRolesIterator rolesIterator =
          new ServiceNowRolesIterator(service, context, userEmail, true, objectMapper);
      // Only the first batch of the admin-role lookup is read; any entry grants "acl_ss:*", which
      // matches every document with ACLs.
      ServiceNowBaseListWrapper roleWrapper = rolesIterator.next();
      if (!roleWrapper.isEmpty()) {
        return toSecurityFilter("acl_ss:*", cacheKey);
      }

      // Getting user roles
      ServiceNowRoleWrapper rolesList = getUserRoles(service, context, userEmail);

      // Getting user groups
      ServiceNowBaseListWrapper groupsList = getUserGroups(service, context, userEmail);

      // Checking if roles and groups are empty, we don't allow any user
      if (rolesList.isEmpty() && groupsList.isEmpty()) {
        // A user with neither roles nor groups is denied all ACL-protected documents.
        return toSecurityFilter("-acl_ss:*", cacheKey);
      }

      // Getting user group roles
      ServiceNowBaseListWrapper groupRolesList = new ServiceNowGroupRolesWrapper();
      // Group roles are gathered for every group, across all batches of each group's lookup.
      for (String currentGroupId : groupsList) {
        ServiceNowGroupRolesIterator groupRolesIterator =
            new ServiceNowGroupRolesIterator(service, context, currentGroupId, objectMapper);
        while (groupRolesIterator.hasNext()) {
          groupRolesList.addAll(groupRolesIterator.next());
        }
      }

      StringBuilder logBuilder = new StringBuilder();
      StringBuilder filterBuilder = new StringBuilder();

      logBuilder.append("Permissions for user: ").append(userEmail).append("\n\n\tRoles:");

      for (String currentRole : rolesList) {
        logBuilder.append("\n\t\t").append(currentRole);
        // Each role adds one space-separated term. Roles r1 and r2 plus group role g1 give
        // "acl_ss:r1 acl_ss:r2 acl_ss:g1".
        filterBuilder.append("acl_ss").append(":").append(currentRole).append(" ");
      }

      logBuilder.append("\n\n\tGroups:");
      for (String currentGroup : groupsList) {
        logBuilder.append("\n\t\t").append(currentGroup);
      }

      logBuilder.append("\n\n\tGroup roles:");
      for (String currentGroupRole : groupRolesList) {
        logBuilder.append("\n\t\t").append(currentGroupRole);
        filterBuilder.append("acl_ss").append(":").append(currentGroupRole).append(" ");
      }

      logger.info(logBuilder.toString());

      String filterString = filterBuilder.toString();
      // Drops the trailing space left by the last term. A user with groups but no roles and no
      // group roles gets the deny filter instead of an empty filter string.
      if (filterString.endsWith(" ")) {
        filterString = filterString.substring(0, filterString.length() - 1);
      }
      if (filterString.isEmpty()) {
        filterString = "-acl_ss:*";
      }

      return toSecurityFilter(filterString, cacheKey);
    } catch (Throwable t) {
      logger.error(t.getMessage(), t);
    } finally {
      // Runs on every path out of the try, including the early admin and empty-permission returns.
      if (service != null) {
        service.shutdown();
      }
    }

    // In case of error return a filter that excludes every document with ACLs
    return new SecurityFilter("-acl_ss:*");
  }

  /**
   * The false flag selects the user's ordinary roles, read across all batches, as opposed to the
   * admin check in buildSecurityFilter.
   */
  private ServiceNowRoleWrapper getUserRoles(ServiceNowService service, ServiceNowContext context, String userEmail) {
    ServiceNowRolesIterator rolesIterator = new ServiceNowRolesIterator(service, context, userEmail, false, objectMapper);
    ServiceNowRoleWrapper roleWrapper = new ServiceNowRoleWrapper();
    while (rolesIterator.hasNext()) {
      roleWrapper.addAll(rolesIterator.next());
    }
    return roleWrapper;
  }

  private ServiceNowGroupsWrapper getUserGroups(ServiceNowService service, ServiceNowContext context, String userEmail) {
    ServiceNowGroupsIterator groupsIterator = new ServiceNowGroupsIterator(service, context, userEmail, objectMapper);
    ServiceNowGroupsWrapper groupsWrapper = new ServiceNowGroupsWrapper();
    while (groupsIterator.hasNext()) {
      groupsWrapper.addAll(groupsIterator.next());
    }
    return groupsWrapper;
  }

  /**
   * Every filter created here is cached.
   */
  private SecurityFilter toSecurityFilter(String filter, String cacheKey) {
    SecurityFilter securityFilter = new SecurityFilter(filter);
    cacheFilter(securityFilter, cacheKey);
    return securityFilter;
  }

  private void cacheFilter(SecurityFilter filter, String cacheKey) {
    filtersCache.put(cacheKey, filter);
    logger.info("Security filter for {}: {}", cacheKey, filter.toString());
  }
}
