package com.ixsadex.connectors.salesforce;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.salesforce.util.SalesforceCrawlDB;
import com.ixsadex.connectors.salesforce.util.SalesforceLRUCache;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceConnector extends Connector {

  private transient Logger logger = LoggerFactory.getLogger(SalesforceConnector.class);

  private Map<String, SecurityFilter> securityFilterCache;

  public SalesforceConnector() {
    // Wrapped so concurrent get and put calls on the LRU cache are synchronized. The cache is
    // built with a size of 10.
    this.securityFilterCache = Collections.synchronizedMap(new SalesforceLRUCache<String, SecurityFilter>(10));
  }

  public SecurityFilter buildSecurityFilter(DataSource dataSource, String user) {
    SecurityFilter response = null;
    logger.info("Building securityFilter");
    // Only the "salesforce" type builds a filter, and any other type returns null. A null type
    // makes the String switch throw NullPointerException.
    switch (dataSource.getType()) {
      case "salesforce":
        logger.info("Building securityFilter for Salesforce DS");
        response = buildSecurityFilterForSalesforce(dataSource, user);
        break;
    }
    return response;
  }

  /**
   * This method build a SecurityFilter for Salesforce, by looking up the user id for the user string passed as parameter,
   * then builds an ACL filter on that id and returns it
   *
   * @param user String representing the user to build the Filter
   * @return SecurityFilter to use in the query client side
   */
  private SecurityFilter buildSecurityFilterForSalesforce(DataSource dataSource, String user) {

    // Try to get the filter from the cache
    String cacheKey = dataSource.getId() + ":" + user;
    SecurityFilter response = securityFilterCache.get(cacheKey);
    // A cache hit skips the Salesforce login entirely. Entries are keyed by data source and user.
    if (response != null) {
      logger.info("security filter for user {} found in cache {}", user, response);
      return response;
    }

    // Instantiate the required objects to talk with Salesforce
    SalesforceClient salesforceClient = SalesforceFetcher.createRESTClient(dataSource);
    SalesforceService salesforceService = new SalesforceService(salesforceClient,
        dataSource.getString("salesforce_username"),
        dataSource.getString("salesforce_password"),
        dataSource.getString("connected_app_client_id"),
        dataSource.getString("connected_app_client_secret"),
        dataSource.getBoolean("diagnostic_mode"),
        dataSource.getBoolean("is_production_environment"),
        Collections.emptySet());
    salesforceService.setLoginUrl(dataSource.getString(SalesforceFetcher.LOGIN_URL));

    try {
      salesforceService.start();

      // Get the user id
      String userId = salesforceService.getUserByAlias(user);

      // Build the Security Filter
      StringBuilder filter = new StringBuilder();
      // The q.op=OR local param ORs the clauses. For user id "abc" the result is "{!lucene
      // q.op=OR} acl_ss:abc".
      filter.append("{!lucene q.op=OR} ");
      if (userId != null) {
        filter.append("acl_ss").append(":").append(userId);
        logger.info("Security filter for user: " + user + " = " + filter.toString());
      } else {
        // When no user id is found, the filter matches only documents without any acl_ss value,
        // and this filter is cached as well.
        filter.append("-acl_ss").append(":*");
      }

      SecurityFilter securityFilter = new SecurityFilter(filter.toString());

      // Cache the filter
      securityFilterCache.put(cacheKey, securityFilter);

      return securityFilter;
    } catch (Throwable t) {
      logger.info("Error retrieving user ", t);
      return null;
    } finally {
      // Runs on the success, cache-hit-free and failure paths alike.
      salesforceService.shutdown();
    }
  }

  /**
   * Method that resets a datasource, based on the id
   * @param datasourceId String id of the datasource
   * @throws Exception
   */
  @Override
  public void reset(String datasourceId) throws Exception {
    super.reset(datasourceId);
    SalesforceCrawlDB crawlDB = new SalesforceCrawlDB(datasourceId, true);
    crawlDB.removeDatabase();
  }
}
