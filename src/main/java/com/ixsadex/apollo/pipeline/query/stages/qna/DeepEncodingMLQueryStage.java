/*
 * Encodes the text of one request parameter with a machine-learning model. It uses the model's
 * cluster output to restrict the search with a filter query and can store the raw outputs in the
 * context for later stages. init copies the configuration into fields and loads the model once, so
 * a missing model fails at startup. process then runs per query: it checks the license, predicts,
 * builds and adds an "fq" parameter, and optionally stores the vector, clusters and distances
 * arrays under configured context keys.
 */
package com.ixsadex.apollo.pipeline.query.stages.qna;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.qna.DeepEncodingMLQueryStageConfig;
import com.ixsadex.spark.job.ml.MLComponent;
import com.ixsadex.spark.job.ml.MLModel;
import com.ixsadex.spark.ml.MLInputOutput;
import com.ixsadex.spark.ml.MLOptionalValue;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "tf-deep-encoding-query")
public class DeepEncodingMLQueryStage extends QueryStage<DeepEncodingMLQueryStageConfig> {
  private static final Logger log = LoggerFactory.getLogger(DeepEncodingMLQueryStage.class);
  /**
   * These names must match the output names the model's prediction produces, because mlOut is read
   * by these exact keys.
   */
  private static final String VECTOR_OUT = "vector";
  private static final String CLUSTERS_OUT = "clusters";
  private static final String DISTANCES_OUT = "distances";
  /**
   * A request parameter with this name overrides the configured number of clusters for that query
   * only.
   */
  private static final String NUM_CLUSTERS_PARAM = "num_clusters";

  protected final MLComponent mlComponent;
  protected final LicenseManager licenseManager;

  protected String modelId;
  protected String queryFeatureField;
  protected String vectorContextKey;
  protected String clustersContextKey;
  protected String distancesContextKey;
  protected Integer numClusters;
  protected String documentsClustersField;
  protected boolean failOnError;
  protected boolean storeInContext;

  @Inject
  public DeepEncodingMLQueryStage(@Assisted StageAssistFactoryParams params, MLComponent mlComponent, LicenseManager licenseManager) {
    super(params);
    this.mlComponent = mlComponent;
    this.licenseManager = licenseManager;
  }

  @Override
  public void init() {
    // A skipped stage leaves every field unset, so process would then see null keys and a null
    // model id.
    if (getConfiguration().isSkip()) return;

    modelId = getConfiguration().getModelId();
    try {
      // The model is fetched only to prove it exists. Checked exceptions are wrapped and runtime
      // ones are rethrown as they are, so init never declares a checked exception.
      mlComponent.getModel(modelId);
    } catch (Exception exc) {
      if (exc instanceof RuntimeException) {
        throw (RuntimeException)exc;
      }
      throw new RuntimeException(exc);
    }
    queryFeatureField = getConfiguration().getQueryFeatureField();
    vectorContextKey = getConfiguration().getVectorContextKey();
    clustersContextKey = getConfiguration().getClustersContextKey();
    distancesContextKey = getConfiguration().getDistancesContextKey();
    numClusters = getConfiguration().getNumClusters();
    documentsClustersField = getConfiguration().getDocumentsClustersField();
    // A missing failOnError setting counts as false.
    failOnError = Boolean.TRUE.equals(getConfiguration().getFailOnError());
    storeInContext = getConfiguration().getStoreInContext();
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    // The license check sits outside the try block, so an unlicensed query always fails regardless
    // of failOnError.
    if (!licenseManager.isCapable("fusion.ai.qa")) {
      throw new UnsupportedOperationException("Required licensed capability not found: fusion.ai.qa");
    }

    long startMs = System.currentTimeMillis();
    MultivaluedMap<String, String> requestParams = message.request.getParams();
    try {
      String query = requestParams.getFirst(queryFeatureField);
      // A missing or whitespace-only query leaves the request untouched and skips both prediction
      // and the filter.
      if (StringUtils.isBlank(query)) return message;

      MLModel model = mlComponent.getModel(modelId);
      // Only the model's first feature field receives the query text.
      String inputFieldName = model.getFeatureFields()[0];
      MLInputOutput mlInp = MLInputOutput.of(inputFieldName, MLOptionalValue.from(query));
      MLInputOutput mlOut = mlComponent.predict(modelId, mlInp);

      Integer queryNumClusters = numClusters;
      if (requestParams.containsKey(NUM_CLUSTERS_PARAM)) {
        // Only the first value of the parameter is used. A non-numeric value throws
        // NumberFormatException, which the catch below handles like any other failure.
        queryNumClusters = Integer.valueOf(requestParams.get(NUM_CLUSTERS_PARAM).get(0));
      }
      // Zero or a negative count disables the filter, although the context outputs can still be
      // stored.
      if (queryNumClusters > 0) {
        double[] clusters = mlOut.get(CLUSTERS_OUT).getVector();
        // Builds a filter over the top cluster ids, truncating each double with an int cast. For
        // example, with field "c", 3 clusters and an output of [4.0, 9.0, 2.0, ...], the result is
        // "c:(4 OR 9 OR 2)", and with 1 cluster it is "c:4". A count larger than the array throws
        // and is handled by the catch.
        StringBuilder clustersFilterQuery = new StringBuilder(documentsClustersField);
        clustersFilterQuery.append(":");
        if (queryNumClusters > 1) {
          clustersFilterQuery.append("(");
          for (int i = 0; i < queryNumClusters - 1; i++) {
            clustersFilterQuery.append((int) clusters[i]);
            clustersFilterQuery.append(" OR ");
          }
          clustersFilterQuery.append((int) clusters[queryNumClusters - 1]);
          clustersFilterQuery.append(")");
        } else {
          clustersFilterQuery.append((int) clusters[0]);
        }
        // The filter is added alongside any existing "fq" values rather than replacing them.
        message.request.addParam("fq", clustersFilterQuery.toString());
      }

      if (storeInContext) {
        // These arrays are what a later stage can read back as the query vector.
        context.set(vectorContextKey, mlOut.get(VECTOR_OUT).getVector());
        context.set(clustersContextKey, mlOut.get(CLUSTERS_OUT).getVector());
        context.set(distancesContextKey, mlOut.get(DISTANCES_OUT).getVector());
      }

      long diffMs = System.currentTimeMillis() - startMs;
      log.debug("Took {} ms to encode and clusterize query {}", diffMs, requestParams);
    } catch (Exception exc) {
      log.error("Failed to encode and clusterize query {} due to: {}", requestParams, String.valueOf(exc));
      if (failOnError) {
        throw exc;
      }
    }

    return message;
  }

}
