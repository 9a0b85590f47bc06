/*
 * Registered under the name "query_similarity", this builder turns a query-similarity config into
 * a `QuerySimilarityJob`. It first checks whether the training collection has any documents
 * matching the config query and returns null when it has none. Otherwise it resolves the training,
 * query-sim, items-per-query and model collections through the base class, opens a ZooKeeper
 * connection, and builds the job. A nonexistent named collection aborts the build with a job
 * error.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.recommender.QuerySimilarityJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recommender job that finds query similarities, given user event logs. It runs collaborative filtering to find items liked by each user.
 */
@Name("query_similarity")
public class QuerySimilarityJobBuilder extends BaseRecommenderSparkJobBuilder<QuerySimilarityJobConfig> {
  private static final Logger log = LoggerFactory.getLogger(QuerySimilarityJobBuilder.class);

  @Inject
  public QuerySimilarityJobBuilder(SearchClusterComponent searchClusterComponent, CuratorConfiguration curatorConfiguration) {
    super(searchClusterComponent, curatorConfiguration);
  }

  @Override
  public SparkJob<QuerySimilarityJobConfig> buildSparkJob(String jobRunId, QuerySimilarityJobConfig config) throws RESTError {
    String trainingCollectionName = config.getTrainingCollection();
    String simsCollectionName = config.getOutputQuerySimCollection();
    String itemsPerQueryCollectionName = config.getOutputItemsForQueriesCollection();
    String modelCollectionName = config.getModelCollection();

    // This empty-input check runs inside the build, so callers can receive a null job and must
    // handle it. If the count query fails, `skip` answers false and the build goes on.
    if (skip(trainingCollectionName, config.getQuery(), jobRunId))
      return null;

    log.info("training ALS Recommender on collection: " + trainingCollectionName);

    SolrCollection trainingCollection = getCollectionDetails(trainingCollectionName, "trainingCollection", config.getId(), jobRunId);
    SolrCollection itemSimsCollection = getCollectionDetails(simsCollectionName, "outputQuerySimCollection", config.getId(), jobRunId);
    SolrCollection itemsPerQueryCollection = getCollectionDetails(itemsPerQueryCollectionName, "outputItemsForQueriesCollection", config.getId(), jobRunId);
    SolrCollection modelCollection = getCollectionDetails(modelCollectionName, "modelCollection", config.getId(), jobRunId);
    ZKConnection zkConnection = FusionClient.getZKConnection(curatorConfiguration);

    // The items-per-query collection goes into the job's personalization slot and the query-sim
    // collection into its similarity slot. The job passes these straight on to the ALS
    // recommender, so their order must match the job's constructor.
    return new QuerySimilarityJob(jobRunId, config, trainingCollection, modelCollection, itemsPerQueryCollection, itemSimsCollection, zkConnection);
  }

  @Override
  public Class<QuerySimilarityJobConfig> getConfigClass() {
    return QuerySimilarityJobConfig.class;
  }
  }
