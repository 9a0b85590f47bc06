/*
 * Builds a Word2Vec model training job from its config. buildSparkJob resolves the training and
 * output collections through the search cluster component and creates a BlobModelStore from the
 * ZooKeeper connection taken from the curator component. It passes the run id, the config, that
 * store and both resolved collections to Word2VecModelTrainingJob. The builder holds only the two
 * injected components and keeps no per-run state.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ml.Word2VecModelTrainingJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.services.BlobModelStore;

import java.util.Optional;

import javax.inject.Inject;

@Name("word2vec")
public class Word2VecJobBuilder implements SparkJobBuilder<Word2VecModelTrainingJobConfig> {
  private final CuratorComponent cc;
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public Word2VecJobBuilder(CuratorComponent cc, SearchClusterComponent searchClusterComponent) {
    this.cc = cc;
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * Each lookup passes Optional.empty() and a label naming the config field it came from. The job
   * receives these resolved collection details instead of the raw names in the config.
   */
  public SparkJob<Word2VecModelTrainingJobConfig> buildSparkJob(String jobRunId, Word2VecModelTrainingJobConfig config) throws RESTError {
    SolrCollection trainingCollection = SparkUtil.getCollectionDetails(searchClusterComponent,
        config.getTrainingCollection(), Optional.empty(), "trainingCollection");
    SolrCollection outputCollection = SparkUtil.getCollectionDetails(searchClusterComponent,
        config.getOutputCollection(), Optional.empty(),  "outputCollection");
    return new Word2VecModelTrainingJob(jobRunId, config, new BlobModelStore(FusionClient.getZKConnection(cc)), trainingCollection, outputCollection);
  }

  /**
   * Reports Word2VecModelTrainingJobConfig as the config type this builder accepts.
   */
  public Class<Word2VecModelTrainingJobConfig> getConfigClass() {
    return Word2VecModelTrainingJobConfig.class;
  }
}
