/*
 * Loads item factor vectors for a job from a Solr model collection and keeps them in a
 * process-wide cache. getItemFeatures looks up the cache by job ID and, on a miss, calls
 * fetchItemVectors. That method runs a streaming expression through /stream which exports the
 * job's item_features documents and turns them into one double[rank] vector per itemId. The
 * vectors are wrapped in ItemFeatures together with the rank.
 */
package com.ixsadex.apollo.pipeline.query.stages.recommender;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.spark.query.StreamingExpressionResultIterator;
import com.ixsadex.spark.query.StreamingResultsIterator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemFeatureLoader {

  private static final Logger log = LoggerFactory.getLogger(ItemFeatureLoader.class);

  private final SearchClusterComponent searchClusterComponent;

  /**
   * Static, so all loader instances share one cache; entries expire one day after they are loaded.
   * The key is only the job ID, so a later call with the same job ID but a different collection or
   * rank gets the vectors already cached.
   */
  private static Cache<String, ItemFeatures> cache = CacheBuilder.newBuilder()
      .initialCapacity(1)
      .expireAfterWrite(1, TimeUnit.DAYS)
      .build();

  @Inject
  public ItemFeatureLoader(SearchClusterComponent searchClusterComponent) {
    this.searchClusterComponent = searchClusterComponent;
  }

  public ItemFeatures getItemFeatures(String jobId, String modelCollection, int rank) {
    try {
      // Guava runs the loader once per missing key while concurrent callers for that key wait, and
      // a failed load is not cached, so the next call retries.
      return cache.get(jobId, () -> fetchItemVectors(jobId, modelCollection, rank));
    } catch (ExecutionException e) {
      // Load failures are logged and turned into null, which callers must check for.
      log.error("Error while loading item vectors for job {} from model collection {} with expected rank {}: {}",
          jobId, modelCollection, rank, e.getMessage());
      return null;
    }
  }

  protected ItemFeatures fetchItemVectors(String jobId, String modelCollection, int rank) {
    Map<String, double[]> itemFeatures = new HashMap<>();
    long start = System.currentTimeMillis();
    // select by exporting with streaming expressions
    String streamingExpressionQuery = "search(" + modelCollection +
        ", q=\"featureType:item_features AND jobId:" + jobId + "\", fl=\"itemId, feature, weight\", sort=\"itemId asc\", qt=\"/export\")";
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    solrParams.set("qt", new String[]{"/stream"});
    solrParams.set("expr", new String[]{streamingExpressionQuery});

    // The cast requires getSolrServer to return the delegating wrapper around a CloudSolrClient
    // for this collection.
    CloudSolrClient cloudClient = (CloudSolrClient)((SearchClusterComponent.OverrideCollectionAndDelegateSolrClient)
        searchClusterComponent.getSolrServer(modelCollection)).getSolrClient();

    StreamingExpressionResultIterator resultsIterator = new StreamingExpressionResultIterator(cloudClient,
        searchClusterComponent.getHttpSolrClient(modelCollection), modelCollection, solrParams);

    for (Map doc : resultsIterator) {
      Integer feature = Integer.parseInt(doc.get("feature").toString());
      Double weight = Double.parseDouble(doc.get("weight").toString());
      String itemId = doc.get("itemId").toString();


      // The first row for an item creates a zero-filled vector of length rank, so feature indices
      // that never appear stay 0; rows (a,0,0.2) and (a,2,0.5) with rank 3 give a = [0.2, 0, 0.5].
      // Feature values must lie in 0..rank-1.
      itemFeatures.putIfAbsent(itemId, new double[rank]);
      double[] features = itemFeatures.get(itemId);
      features[feature] = weight;
    }
    log.debug("fetching item vectors took " + (System.currentTimeMillis() - start) + "ms ");
    return new ItemFeatures(itemFeatures, rank);
  }


  /**
   * Reads the same fields through a regular select query with rows set to 5000, sorted by id,
   * filling vectors the same way.
   */
  private void selectNormally(String jobId, String modelCollection, int rank) {
    Map<String, double[]> itemFeatures = new HashMap<>();

    SolrQuery solrQuery = new SolrQuery("*:*");
    solrQuery.setRows(5000);
    solrQuery.set("collection", modelCollection);
    solrQuery.addFilterQuery("jobId:" + jobId);
    solrQuery.addFilterQuery("featureType:item_features");
    solrQuery.setFields("id", "itemIdx", "itemId", "feature", "weight");
    solrQuery.addSort("id", SolrQuery.ORDER.asc);
    SolrClient solrj = searchClusterComponent.getSolrServer(modelCollection);
    StreamingResultsIterator resultsIterator = new StreamingResultsIterator(solrj, solrQuery, "*");

    for (SolrDocument doc : resultsIterator) {
      Integer feature = Integer.parseInt(doc.getFirstValue("feature").toString());
      Double weight = Double.parseDouble(doc.getFirstValue("weight").toString());
      String itemId = doc.getFirstValue("itemId").toString();
      itemFeatures.putIfAbsent(itemId, new double[rank]);
      double[] features = itemFeatures.get(itemId);
      features[feature] = weight;
    }
  }

}
