/*
 * Runs a model prediction for a query and stores the result for later stages, but only when the
 * license allows it. The configured query fields are concatenated from the request parameters and
 * written, for the call only, under the model's feature field. The parameters are then put back as
 * they were, whether or not the prediction succeeded. The result goes into the context or into the
 * request parameters under the prediction field, and the configured default is used when there is
 * no result. Settings come from fields filled by the base class init.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.MLQueryStageConfig;
import com.ixsadex.spark.job.ml.MLComponent;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "machine-learning-query")
public class MLQueryStage extends MLQueryStageBase<MLQueryStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(MLQueryStage.class);

  @Inject
  public MLQueryStage(@Assisted StageAssistFactoryParams params,
                      MLComponent mlComponent,
                      LicenseManager licenseManager) {
    super(params, mlComponent, licenseManager);
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    // Without this capability the stage is a pass-through: no prediction and no default value.
    if (!licenseManager.isCapable("fusion.ai")) {
      return message;
    }

    List<String> predictionResults = null;
    long startMs = System.currentTimeMillis();
    MultivaluedMap<String, String> requestParams = message.request.getParams();

    // We want to revert any field changes once the prediction is done, whether it succeeded or failed
    List<String> temp = null;
    String modelFeatureField = CONCAT_FIELD;
    boolean overwritten = false;
    try {
      String concatFieldValue = MLComponent.concatFieldsForQuery(queryFeatureField, requestParams);
      // Blank input skips the model call; results stay null, so only a configured default can
      // still be stored.
      if (concatFieldValue.trim().length() > 0) {
        String[] modelFeatureFields = mlComponent.getFeatureFields(modelId);

        // Use the model's first feature field unless it is the concatField
        if (!modelFeatureFields[0].equals(CONCAT_FIELD)) {
          modelFeatureField = modelFeatureFields[0];
        }

        if (requestParams.containsKey(modelFeatureField)) {
          temp = requestParams.get(modelFeatureField);
        }

        // Set before the write so that, if the key had no earlier values, finally removes the
        // value this stage added, even when putSingle or the prediction throws.
        overwritten = true;
        requestParams.putSingle(modelFeatureField, concatFieldValue);
        predictionResults = mlComponent.prediction(modelId, requestParams);
      } else {
        log.debug("Skipping prediction for query as there is no input data");
      }
    } catch (Exception exc) {
      // With failOnError the exception is rethrown after finally has restored the parameters;
      // otherwise processing continues with no results.
      log.error("Failed to generate prediction for document {} due to: {}", requestParams, String.valueOf(exc));
      if (failOnError) {
        throw exc;
      }
    } finally {
      if (temp != null) {
        requestParams.put(modelFeatureField, temp);
      } else if (overwritten) {
        requestParams.remove(modelFeatureField);
      }
    }

    if (log.isDebugEnabled()) {
      long diffMs = System.currentTimeMillis() - startMs;
      log.info("Took {} ms to generate prediction {}={} for query {}", diffMs, predictionField, predictionResults, requestParams);
    }

    if (defaultValue != null && (predictionResults == null || predictionResults.isEmpty())) {
      predictionResults = Collections.singletonList(defaultValue);
    }

    if (predictionResults != null && !predictionResults.isEmpty()) {
      // Context values never touch the request passed onward, while the other branch adds the
      // results to the request params under the prediction field.
      if (storeInContext) {
        context.set(predictionField, predictionResults);
      } else {
        message.request.putParams(predictionField, predictionResults);
      }
    }

    return message;
  }

  @Override
  public Class<MLQueryStageConfig> getStageConfigClass() {
    return MLQueryStageConfig.class;
  }

}
