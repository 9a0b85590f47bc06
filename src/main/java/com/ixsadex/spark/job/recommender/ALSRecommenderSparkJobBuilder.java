/*
 * Registered under the name "als_recommender", this builder turns an ALS config into a runnable
 * `ALSRecommenderSparkJob`. `buildSparkJob` resolves each configured collection name through the
 * base class, which fails the job if a named collection does not exist. It then opens a ZooKeeper
 * connection from the curator configuration and passes everything to the job constructor.
 * `isSkipped` lets the caller skip the run when the training collection has no documents matching
 * the query. `modelCollectionName` derives the default model collection name from the app that
 * owns a collection.
 */
package com.ixsadex.spark.job.recommender;

import com.google.common.base.Optional;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SkippableJob;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.recommender.ALSRecommenderSparkJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recommender job that finds items liked by users from their event logs. Results from collaborative filtering are written to item similarities collection.
 */
@Name("als_recommender")
public class ALSRecommenderSparkJobBuilder extends BaseRecommenderSparkJobBuilder<ALSRecommenderSparkJobConfig> implements SkippableJob<ALSRecommenderSparkJobConfig> {

  private static final Logger log = LoggerFactory.getLogger(ALSRecommenderSparkJobBuilder.class);

  /**
   * This is the whole model collection name when no app is found, and the suffix after "<app>_"
   * when one is.
   */
  public static final String DEFAULT_RECOMMENDER_MODELS_COLLECTION_NAME = "recommender_models";

  private final LinkManager linkManager;

  @Inject
  public ALSRecommenderSparkJobBuilder(SearchClusterComponent searchClusterComponent, CuratorConfiguration curatorConfiguration, LinkManager linkManager) {
    super(searchClusterComponent, curatorConfiguration);
    this.linkManager = linkManager;
  }

  @Override
  public SparkJob<ALSRecommenderSparkJobConfig> buildSparkJob(String jobRunId, ALSRecommenderSparkJobConfig config) throws JobExecutionError {
    String trainingCollectionName = config.getTrainingCollection();
    String recsCollectionName = config.getOutputRecsCollection();
    String simsCollectionName = config.getOutputItemSimCollection();
    String userRecCollectionName = config.getOutputUserRecsCollection();
    String modelCollectionName = config.getModelCollection();

    log.info("training ALS Recommender on collection: " + trainingCollectionName);

    // Each lookup either returns null for an unset name or throws a `JobExecutionError` that names
    // the config property. A missing collection therefore fails the build before any Spark work
    // starts.
    SolrCollection trainingCollection = getCollectionDetails(trainingCollectionName, "trainingCollection", config.getId(), jobRunId);
    SolrCollection recsCollection = getCollectionDetails(recsCollectionName, "outputCollection", config.getId(), jobRunId);
    SolrCollection itemSimsCollection = getCollectionDetails(simsCollectionName, "outputItemSimCollection", config.getId(), jobRunId);
    SolrCollection userRecs = getCollectionDetails(userRecCollectionName, "outputUserRecsCollection", config.getId(), jobRunId);
    SolrCollection modelCollection = getCollectionDetails(modelCollectionName, "modelCollection", config.getId(), jobRunId);

    // The item metadata collection is kept only when its name is set and at least one metadata
    // field is listed. It is still looked up first, so a nonexistent collection fails the build
    // even when the field list is empty.
    SolrCollection itemMetadataCollection = null;
    if (config.getItemMetadataCollection() != null) {
      itemMetadataCollection = getCollectionDetails(config.getItemMetadataCollection(), "itemMetadataCollection", config.getId(), jobRunId);
      if (config.getItemMetadataFields().isEmpty()) {
        itemMetadataCollection = null;
      }
    }
    ZKConnection zkConnection = FusionClient.getZKConnection(curatorConfiguration);
    // The constructor order matters here. `recsCollection` fills the output recs slot, `userRecs`
    // fills the personalization slot, and `itemSimsCollection` fills the similarity slot, so
    // swapping two of these silently writes results to the wrong collection.
    return new ALSRecommenderSparkJob(zkConnection, jobRunId, config, trainingCollection, modelCollection, recsCollection, userRecs, itemSimsCollection, itemMetadataCollection);
  }

  @Override
  public Class<ALSRecommenderSparkJobConfig> getConfigClass() {
    return ALSRecommenderSparkJobConfig.class;
  }

  @Override
  public boolean isSkipped(String jobRunId, ALSRecommenderSparkJobConfig jobConfig) {
    String trainingCollectionName = jobConfig.getTrainingCollection();
    String query = jobConfig.getQuery();
    return skip(trainingCollectionName, query, jobConfig.getId());
  }

  /**
   * Looks up the owning app of a collection and prefixes its name. For example, an app named
   * "shop" gives "shop_recommender_models", and no app gives "recommender_models".
   */
  public static String modelCollectionName(String collectionId, LinkManager linkManager) {
    Optional<String> appName = CollectionComponent.getAppName(collectionId, linkManager);
    String recommenderModelsCollectionName;

    if (appName.isPresent()) {
      recommenderModelsCollectionName = appName.get() + "_" + DEFAULT_RECOMMENDER_MODELS_COLLECTION_NAME;
    } else {
      recommenderModelsCollectionName = DEFAULT_RECOMMENDER_MODELS_COLLECTION_NAME;
    }

    log.info("Returning recommender model collection " + recommenderModelsCollectionName + " for collectionId " + collectionId);
    return recommenderModelsCollectionName;
  }
}
