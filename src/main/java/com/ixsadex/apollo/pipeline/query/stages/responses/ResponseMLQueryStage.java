/*
 * Runs a machine-learning model over each response document and stores the first prediction either
 * on the document or in the pipeline context. init must run before documents are processed: it
 * loads the model once and copies stage settings into fields. processDocument concatenates the
 * configured document fields and writes that text into the model's input field for a moment. It
 * then calls the prediction service and restores the document. Per-document traversal, including
 * grouped responses, comes from the parent class.
 */
package com.ixsadex.apollo.pipeline.query.stages.responses;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.responses.ResponseMLQueryStageConfig;
import com.ixsadex.apollo.solr.response.ResponseDocument;
import com.ixsadex.spark.job.ml.MLComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type="response-machine-learning")
public class ResponseMLQueryStage extends AbstractResponsePerDocumentQueryStage<ResponseMLQueryStageConfig> {

    private static Logger log = LoggerFactory.getLogger(ResponseMLQueryStage.class);

    /**
     * The default input field name. When the model's first feature field has this name, the
     * concatenated text is written under it.
     */
    private static final String CONCAT_FIELD = "concatField";

    private final MLComponent mlComponent;
    private final LicenseManager licenseManager;

    /**
     * Set in init from the configuration; left null when the stage is configured to skip.
     */
    private String modelId;
    private String docFeatureFieldName;
    private String predictionField;
    private String defaultValue;
    private boolean storeInContext;
    private boolean failOnError;
    private boolean includeRawPredictions;

    @Inject
    public ResponseMLQueryStage(
        @Assisted StageAssistFactoryParams params,
        MLComponent mlComponent,
        LicenseManager licenseManager) {

        super(params);
        this.mlComponent = mlComponent;
        this.licenseManager = licenseManager;
    }

    @Override
    protected void processDocument(ResponseDocument doc, QueryRequestAndResponse request,
        Context context) throws Exception {
        // Without the required license capability the document is left untouched and no default
        // value is applied.
        if (!licenseManager.isCapable("fusion.ai")) {
            return;
        }

        List<?> predictionResults = null;
        long startMs = System.currentTimeMillis();
        String modelFeatureField = CONCAT_FIELD;
        Object temp = null;
        boolean overwritten = false;
        try {
            String concatValue = MLComponent.concatFieldsForResponseDocument(docFeatureFieldName, doc.getFieldsAsMap());
            // Blank concatenated text means there is no prediction input. The model is not called
            // and predictionResults stays null, which later lets the default value apply.
            if (concatValue.trim().length() > 0) {
                // make sure there is at least some concatenated data for prediction

                // use the model's first feature field unless it is the default concat field
                String[] modelFeatureFields = mlComponent.getFeatureFields(modelId);
                if (!modelFeatureFields[0].equals(CONCAT_FIELD))
                    modelFeatureField = modelFeatureFields[0];

                // The document's own value in the input field is saved so the finally block can
                // restore it. For example, with model fields [body_t] and a document holding
                // body_t=x, the concatenated text replaces x only for the prediction call.
                if (doc.containsField(modelFeatureField)) {
                    temp = doc.getField(modelFeatureField);
                }

                // Set before putField so that, if the document had no such field, finally removes
                // the one added here even when prediction throws.
                overwritten = true;
                doc.putField(modelFeatureField, concatValue); // add prediction feature field

                predictionResults = mlComponent.prediction(modelId, (Map)doc.getFieldsAsMap());
            } else {
                log.debug("Skipping prediction for document {} as there is no input data", doc.getField("id"));
            }
        } catch (Exception exc) {
            log.error("Failed to generate prediction for document "+doc.getField("id")+" due to: "+exc.getMessage(), exc);
            // With failOnError off, the error is only logged and processing goes on without a
            // prediction, so the default value is used if one is configured.
            if (failOnError) {
                throw exc;
            }
        } finally {
            if (temp != null) {
                doc.putField(modelFeatureField, temp);
            } else if (overwritten) {
                doc.removeField(modelFeatureField);
            }
        }

        if (log.isDebugEnabled()) {
            long diffMs = System.currentTimeMillis() - startMs;
            log.info("Took {} ms to generate prediction {}={} for document {}",
                diffMs, predictionField, predictionResults, doc.getField("id"));
        }

        // if prediction failed, use the default value if provided
        if (defaultValue != null && (predictionResults == null || predictionResults.isEmpty())) {
            predictionResults = Collections.singletonList(defaultValue);
        }

        if (predictionResults != null && !predictionResults.isEmpty()) {
            if (storeInContext) {
                // store the first prediction result in the context
                context.set(predictionField, predictionResults.get(0));
                if (includeRawPredictions) {
                    context.set(predictionField+"_ss", predictionResults);
                }
            } else {
                // store the first prediction result as a field of the document
                doc.putField(predictionField, predictionResults.get(0));
                if (includeRawPredictions) {
                    doc.putField(predictionField+"_ss", predictionResults);
                }
            }
        }
    }

    @Override
    public void init() {
        if (getConfiguration().isSkip())
            return;

        // Assign variables from stage config

        modelId = getConfiguration().getModelId();

        // verify the model can be loaded
        try {
            // Loading the model here makes a bad model id fail at stage initialisation instead of
            // on each request. Checked exceptions are wrapped in RuntimeException.
            mlComponent.getModel(modelId);
        } catch (Exception exc) {
            if (exc instanceof RuntimeException) {
                throw (RuntimeException)exc;
            }
            throw new RuntimeException(exc);
        }

        ResponseMLQueryStageConfig config = getConfiguration();
        docFeatureFieldName = config.getDocFeatureFieldName();
        predictionField = config.getPredictionFieldName();
        defaultValue = config.getDefaultValue();
        // Boolean.TRUE.equals treats a null setting as false.
        storeInContext = Boolean.TRUE.equals(config.getStoreInContext());
        failOnError = Boolean.TRUE.equals(config.getFailOnError());
    }

    public Class<ResponseMLQueryStageConfig> getStageConfigClass() {
        return ResponseMLQueryStageConfig.class;
    }
}
