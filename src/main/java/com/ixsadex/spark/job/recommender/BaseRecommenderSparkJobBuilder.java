/*
 * Holds the collection lookup and the empty-input check shared by the recommender job builders.
 * `getCollectionDetails` resolves a configured collection name to a `SolrCollection` built from
 * its search cluster's connect string. It converts a failed lookup into a BAD_REQUEST job error
 * that names the config property. `skip` queries a collection for its matching document count so
 * that a builder can avoid running on empty input. Subclasses use the injected search cluster
 * component and curator configuration directly.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public abstract class BaseRecommenderSparkJobBuilder<T extends SparkJobConfig> implements SparkJobBuilder<T> {
  private static final Logger log = LoggerFactory.getLogger(BaseRecommenderSparkJobBuilder.class);

  protected final SearchClusterComponent searchClusterComponent;
  protected final CuratorConfiguration curatorConfiguration;

  public BaseRecommenderSparkJobBuilder(SearchClusterComponent searchClusterComponent, CuratorConfiguration curatorConfiguration) {
    this.searchClusterComponent = searchClusterComponent;
    this.curatorConfiguration = curatorConfiguration;
  }

  /**
   * Returns null when the name is null, empty, or the text "null" in any letter case, so an unset
   * config value is treated as not configured. Otherwise it builds the collection from the cluster
   * connect string with an empty third option. An `IllegalArgumentException` from the lookup
   * becomes a BAD_REQUEST error that quotes both the collection name and the property name.
   */
  protected SolrCollection getCollectionDetails(String collectionName, String fieldname, String jobId, String jobRunId) throws JobExecutionError {
    if (collectionName != null && !collectionName.isEmpty() && !collectionName.equalsIgnoreCase("null")) {
      try {
        SearchCluster sc = searchClusterComponent.getSearchCluster(collectionName);
        return new SolrCollection(sc.getConnectString(), collectionName, Option.empty());
      } catch (IllegalArgumentException iae) {
        throw new JobExecutionError(FusionResource.spark(jobId), jobRunId, Response.Status.BAD_REQUEST, CollectionErrors.NotExists, "collection '" + collectionName + "' (specified in the " + fieldname + " property) does not exist");
      }
    }
    return null;
  }

  /**
   * Returns true only when the search succeeds and reports zero matches. A null filter query
   * counts all documents through "*:*". Any exception is logged as a warning and yields false, so
   * a failed check never prevents the job from running.
   */
  protected boolean skip(String collectionId, String filterQuery, String jobConfigId) {
    try {
      SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
      SearchAPI searchApi = solrClient.getSearchAPI();

      String query;
      if (filterQuery != null) {
        query = filterQuery;
      } else {
        query = "*:*";
      }

      SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(collectionId, query, "select");
      // Setting rows to 0 fetches only the match count and no documents. Setting group to false
      // keeps grouping from changing how the count is reported.
      req.additionalParams.add("rows", "0");
      req.additionalParams.add("group", "false");

      long numFound = searchApi.doSearch(req).response.numFound;
      if (numFound != 0)
        return false;
      else {
        log.debug("Skipped running recommenders job {} because {} is empty for query {}.", jobConfigId, collectionId, req);
        return true;
      }
    } catch (Exception exc) {
      log.warn("Failed to determine num docs in " + collectionId + " to short-circuit signals job due to: " + exc);
    }
    return false;
  }

}
