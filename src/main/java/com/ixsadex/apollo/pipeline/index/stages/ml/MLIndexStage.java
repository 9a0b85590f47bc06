/*
 * Adds a machine-learning prediction to each document, or to the context, when the "fusion.ai"
 * capability is licensed. init checks that the configured model can be loaded and caches the stage
 * settings. process joins the configured document fields into one string and writes it temporarily
 * into the model's feature field. It runs the prediction, then restores or removes that field in
 * every outcome. The first prediction, or the configured default when there is none, is stored
 * under the prediction field, with the full list optionally under that name plus "_ss".
 */
package com.ixsadex.apollo.pipeline.index.stages.ml;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.ml.MLIndexStageConfig;
import com.ixsadex.spark.job.ml.MLComponent;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "machine-learning")
public class MLIndexStage extends SimpleIndexStage<MLIndexStageConfig> {

  private static transient Logger log = LoggerFactory.getLogger(MLIndexStage.class);
  private static final String CONCAT_FIELD = "concatField"; // default if model does not record feature field

  private final MLComponent mlComponent;
  private final LicenseManager licenseManager;

  /**
   * These fields stay null or false when the stage is configured to skip, because init returns
   * before setting them.
   */
  private String modelId;
  private String docFeatureFieldName;
  private String predictionField;
  private String defaultValue;
  private boolean storeInContext;
  private boolean failOnError;
  private boolean includeRawPredictions;

  @Inject
  public MLIndexStage(@Assisted StageAssistFactoryParams params, MLComponent mlComponent, LicenseManager licenseManager) {
    super(params);
    this.mlComponent = mlComponent;
    this.licenseManager = licenseManager;
  }

  @Override
  public void init() {
    if (getConfiguration().isSkip()) return;

    modelId = getConfiguration().getModelId();
    // Loading the model here makes an unknown or broken model id fail at stage setup instead of on
    // the first document.
    try {
      mlComponent.getModel(modelId);
    } catch (Exception exc) {
      // Unchecked exceptions are rethrown as they are, and checked ones are wrapped, because init
      // declares no checked exceptions.
      if (exc instanceof RuntimeException) {
        throw (RuntimeException)exc;
      } else {
        throw new RuntimeException(exc);
      }
    }

    MLIndexStageConfig config = getConfiguration();
    docFeatureFieldName = config.getDocFeatureFieldName();
    predictionField = config.getPredictionFieldName();
    defaultValue = config.getDefaultValue();
    // Boolean.TRUE.equals treats a null setting as false, so these three options are off unless
    // explicitly set to true.
    storeInContext = Boolean.TRUE.equals(config.getStoreInContext());
    failOnError = Boolean.TRUE.equals(config.getFailOnError());
    includeRawPredictions = Boolean.TRUE.equals(config.getIncludeRawPredictions());
  }

  @Override
  public PipelineDocument process(PipelineDocument message, Context context) throws Exception {

    // don't do prediction if not licensed
    if (!licenseManager.isCapable("fusion.ai")) {
      return message;
    }

    List<String> predictionResults = null;
    long startMs = System.currentTimeMillis();

    // Only the first feature field the model reports is used. If it equals CONCAT_FIELD the
    // default name stays; otherwise the model's own first field is written.
    String modelFeatureField = CONCAT_FIELD;
    List<Object> temp = null;
    boolean overwritten = false;
    try {
      String concatValue = MLComponent.concatFieldsForPipelineDocument(docFeatureFieldName, message);
      // Input that is empty or only whitespace skips prediction and leaves predictionResults null.
      // The default value can still apply below.
      if (concatValue.trim().length() > 0) {
        String[] modelFeatureFields = mlComponent.getFeatureFields(modelId);
        if (!modelFeatureFields[0].equals(CONCAT_FIELD))
          modelFeatureField = modelFeatureFields[0];

        // need to preserve the original value for the model feature field
        if (message.hasField(modelFeatureField))
          temp = message.getFieldValues(modelFeatureField);
        
        // Set before writing, so the finally block removes the field even when setField or the
        // prediction throws.
        overwritten = true;
        message.setField(modelFeatureField, concatValue);
        predictionResults = mlComponent.prediction(modelId, message);
      } else {
        log.debug("Skipping prediction for document {} as there is no input data", message.getId());
      }
    } catch (Exception exc) {
      // Unless failOnError is set, the exception is swallowed and processing continues as if no
      // prediction was made.
      log.error("Failed to generate prediction for document "
          +message.getId()+" due to: "+exc.getMessage(), exc);

      // fail if configured to do so, but ok to continue without prediction results
      if (failOnError)
        throw exc;
    } finally {
      // Runs on success, skip or failure. It restores the saved original value, or otherwise
      // removes the field if it was set to hold the concatenated input.
      if (temp != null) {
        message.setField(modelFeatureField, temp);
      } else if (overwritten) {
        message.removeFields(modelFeatureField);
      }
    }

    if (log.isDebugEnabled()) {
      // For example, a start of 1000 ms and an end of 1042 ms logs 42. This is measured only when
      // debug logging is enabled.
      long diffMs = (System.currentTimeMillis() - startMs);
      log.info("Took {} ms to generate prediction {}={} for document {}",
               new Object[]{ diffMs, predictionField, predictionResults, message.getId() });
    }

    // any default values to use?
    if (defaultValue != null && (predictionResults == null || predictionResults.isEmpty())) {
      // For example, a default of "unknown" with no results gives ["unknown"], which is then
      // stored exactly like a real prediction.
      predictionResults = Collections.singletonList(defaultValue);
    }

    // With no results and no default, neither the document nor the context is changed.
    if (predictionResults != null && !predictionResults.isEmpty()) {
      if (storeInContext) {
        // For predictionField "label", the context receives "label" set to the first result and,
        // if raw predictions are included, "label_ss" set to the whole list.
        context.set(predictionField, predictionResults.get(0));
        if (includeRawPredictions) {
          context.set(predictionField + "_ss", predictionResults);
        }
      } else {
        // Writes to the document under the same names as the context branch, so only one of the
        // two places is ever filled.
        message.setField(predictionField, predictionResults.get(0));
        if (includeRawPredictions) {
          message.setField(predictionField + "_ss", predictionResults);
        }
      }
    }

    return message;
  }
}
