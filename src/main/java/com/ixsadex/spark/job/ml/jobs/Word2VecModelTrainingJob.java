/*
 * Plugs Word2VecBuilder into the inherited training flow and, in utilizeModel, applies the trained
 * model to the combined training and test rows. It writes each row's uid and output fields to the
 * output collection. When the configured training and output collections have the same name, it
 * sends atomic adds keyed on the uid field; otherwise it indexes new two-field documents. It then
 * commits the collection, only logs a commit failure, and returns empty metrics.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.spark.job.config.ml.Word2VecModelTrainingJobConfig;
import com.ixsadex.spark.ml.pipelines.ModelBuilder;
import com.ixsadex.spark.ml.pipelines.ModelMetrics;
import com.ixsadex.spark.ml.pipelines.Word2VecBuilder;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.services.ModelStore;
import com.ixsadex.spark.util.DatasetLoader;
import com.ixsadex.spark.util.SolrSupport;

import java.io.IOException;
import java.io.Serializable;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.Model;
import org.apache.spark.ml.feature.Word2VecSynonyms;
import org.apache.spark.ml.feature.Word2VecSynonymsModel;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.Map$;

public class Word2VecModelTrainingJob extends ClassifierTrainingJob<Word2VecModelTrainingJobConfig, Word2VecSynonyms, Word2VecSynonymsModel> {
  private static final Logger LOG = LoggerFactory.getLogger(Word2VecModelTrainingJob.class);

  private final SolrCollection trainingCollection;
  /**
   * Supplies the ZooKeeper connect string and collection name for both write paths and for the
   * commit.
   */
  private final SolrCollection outputCollection;

  public Word2VecModelTrainingJob(String jobId,
                                  Word2VecModelTrainingJobConfig jobConfig,
                                  ModelStore modelStore,
                                  SolrCollection trainingCollection,
                                  SolrCollection outputCollection) {
    super(jobId, jobConfig, modelStore);
    this.trainingCollection = trainingCollection;
    this.outputCollection = outputCollection;
  }

  @Override
  protected ModelBuilder<Word2VecModelTrainingJobConfig, Word2VecSynonyms, Word2VecSynonymsModel> getClassifierBuilder() {
    // Creates a new builder from the current jobConfig on each call.
    return new Word2VecBuilder(jobConfig);
  }

  @Override
  protected ModelMetrics utilizeModel(Model<?> model, Dataset<Row> trainingData, Dataset<Row> testData) {
    // Output is written only when a uid field is set; a null or empty uid field skips all writes
    // and the method just returns empty metrics.
    if (jobConfig.getUidField() != null && !jobConfig.getUidField().isEmpty()) {
      // Training and test rows are combined so every row gets output. The result is persisted so
      // later Solr writes reuse the transformed rows, and the finally block releases it.
      Dataset<Row> transformedData = model.transform(trainingData.union(testData)).persist(StorageLevel.MEMORY_AND_DISK());
      Dataset<Row> outputDF = transformedData.select(jobConfig.getUidField(), jobConfig.getOutputField());
      jobConfig.getTrainingDataFrameConfigOptions();
      // The cached client is used only for the commit below; the write paths connect through the
      // zkConnect string themselves.
      final CloudSolrClient solrClient = SolrSupport.getCachedCloudClient(outputCollection.zkConnect());
      // This compares the collection names from the config, not the resolved collection details. A
      // match means the rows already exist in the collection, so only the output field is added to
      // each document found by uid.
      if (jobConfig.getTrainingCollection().equals(jobConfig.getOutputCollection())) {
        long numUpdates = DatasetLoader.sendAtomicAddsToSolr(outputDF,
            outputCollection.collectionName(), jobConfig.getUidField(), outputCollection.zkConnect());
        LOG.info("wrote {} updates to {}", numUpdates, jobConfig.getOutputCollection());
      } else {
        // A different output collection gets fresh documents holding only the uid and output
        // fields, built by toSolrDocs.
        SolrSupport.indexDocs(outputCollection.zkConnect(), outputCollection.collectionName(), 1000, toSolrDocs(transformedData), Option.apply(10), Option.empty());
      }
      // A commit failure is logged, not thrown, so the job still returns. The finally block
      // releases the persisted data whether or not the commit succeeds.
      try {
        solrClient.commit(outputCollection.collectionName());
      } catch (SolrServerException | IOException e) {
        LOG.warn("Error while committing output collection " + outputCollection.collectionName() + ". This is non-terminal: ", e);
      } finally {
        transformedData.unpersist();
      }
    }

    // TODO understand how we can generate model metrics
    return new ModelMetrics(Map$.MODULE$.empty(), Map$.MODULE$.empty());
  }

  /**
   * Each row becomes a document with the uid and output fields. Both are read with getString, so
   * both columns must be string typed. The intersection cast makes the lambda Serializable so
   * Spark can ship it to executors.
   */
  private RDD<SolrInputDocument> toSolrDocs(Dataset<Row> transformedData) {
    return transformedData.toJavaRDD().map((Function<Row, SolrInputDocument> & Serializable) input -> {
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField(jobConfig.getUidField(), input.getString(input.fieldIndex(jobConfig.getUidField())));
      doc.setField(jobConfig.getOutputField(), input.getString(input.fieldIndex(jobConfig.getOutputField())));
      return doc;
    }).rdd();
  }
}
