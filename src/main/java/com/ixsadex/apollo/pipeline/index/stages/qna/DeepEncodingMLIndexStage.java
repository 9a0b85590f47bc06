/*
 * Runs a text field of each document through a named ML model and stores the resulting embedding
 * vector, top cluster IDs and cluster distances. init checks the "fusion.ai.qa" license capability
 * and returns early when the stage is skipped. Otherwise init loads the model once so a bad model
 * ID fails at startup, and caches config values in fields that process reads. process returns the
 * message untouched when the "fusion.ai" capability is missing or the input field is blank.
 * Results go either into the context or into suffixed document fields. Failures are logged and
 * rethrown only when failOnError is set.
 */
package com.ixsadex.apollo.pipeline.index.stages.qna;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.qna.DeepEncodingMLIndexStageConfig;
import com.ixsadex.apollo.pipeline.util.VectorCompressor;
import com.ixsadex.spark.job.ml.MLComponent;
import com.ixsadex.spark.job.ml.MLModel;
import com.ixsadex.spark.ml.MLInputOutput;
import com.ixsadex.spark.ml.MLOptionalValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "tf-deep-encoding-index")
public class DeepEncodingMLIndexStage extends SimpleIndexStage<DeepEncodingMLIndexStageConfig> {

  private static transient Logger log = LoggerFactory.getLogger(DeepEncodingMLIndexStage.class);

  /**
   * Names of the prediction outputs that process reads from the model result.
   */
  private static final String VECTOR_OUT = "vector";
  private static final String CLUSTERS_OUT = "clusters";
  private static final String DISTANCES_OUT = "distances";

  private final MLComponent mlComponent;
  private final LicenseManager licenseManager;

  // configs
  private String modelId;
  private String documentFeatureField;
  private String vectorField;
  private String clustersField;
  private String distancesField;
  /**
   * The number of leading entries kept from the clusters and distances outputs; if an output is
   * shorter, the index error is caught and handled like any other failure in process.
   */
  private int numClusters;
  private boolean storeInContext;
  private boolean failOnError;

  @Inject
  public DeepEncodingMLIndexStage(@Assisted StageAssistFactoryParams params, MLComponent mlComponent, LicenseManager licenseManager) {
    super(params);
    this.mlComponent = mlComponent;
    this.licenseManager = licenseManager;
  }

  @Override
  public void init() {
    // make sure the required capability is present in the license
    if (!licenseManager.isCapable("fusion.ai.qa")) {
      throw new UnsupportedOperationException("Required licensed capability not found: fusion.ai.qa");
    }

    if (getConfiguration().isSkip()) {
      return; // nothing to do here
    }

    this.modelId = getConfiguration().getModelId();
    try {
      // The result is discarded; the call only proves the model can be loaded. Unchecked
      // exceptions are rethrown as they are, and checked ones are wrapped in a RuntimeException.
      mlComponent.getModel(modelId);
    } catch (Exception exc) {
      if (exc instanceof RuntimeException)
        throw (RuntimeException) exc;
      else
        throw new RuntimeException(exc);
    }

    this.documentFeatureField = getConfiguration().getDocumentFeatureField();
    this.vectorField = getConfiguration().getVectorField();
    this.clustersField = getConfiguration().getClustersField();
    this.distancesField = getConfiguration().getDistancesField();
    this.numClusters = getConfiguration().getNumClusters();
    // Boolean.TRUE.equals treats a null config value as false.
    this.storeInContext = Boolean.TRUE.equals(getConfiguration().getStoreInContext());
    this.failOnError = Boolean.TRUE.equals(getConfiguration().getFailOnError());
  }

  @Override
  public PipelineDocument process(PipelineDocument message, Context context) throws Exception {
    // this stage doesn't do anything without the fusion.ai license installed
    if (!licenseManager.isCapable("fusion.ai"))
      return message;

    long startMs = System.currentTimeMillis();
    try {
      // A non-String value throws ClassCastException, which the catch below handles like any other
      // error.
      String fieldValue = (String)message.getFirstFieldValue(documentFeatureField);
      if (StringUtils.isBlank(fieldValue)) {
        log.warn("DeepEncodingMLIndexStage: Field value for {} is empty for id={}, skipping.", documentFeatureField, message.getId());
        return message;
      }

      MLModel model = mlComponent.getModel(modelId);
      // Only the model's first feature field is used as the input name.
      String inputFieldName = model.getFeatureFields()[0];
      MLInputOutput mlInp = MLInputOutput.of(inputFieldName, MLOptionalValue.from(fieldValue));
      MLInputOutput mlOut = mlComponent.predict(modelId, mlInp);
      double[] vector = mlOut.get(VECTOR_OUT).getVector();
      List<Double> docVector = new ArrayList<>(vector.length);
      for (double v : vector)
        docVector.add(v);

      String compressedVector = VectorCompressor.compressVector(vector);

      double[] clusters = mlOut.get(CLUSTERS_OUT).getVector();
      List<String> docClusters = new ArrayList<>(numClusters);
      for (int i=0; i < numClusters; i++) {
        // Cluster IDs arrive as doubles and are truncated to int before becoming strings, so 3.0
        // becomes "3".
        docClusters.add(String.valueOf((int)clusters[i]));
      }

      double[] distances = mlOut.get(DISTANCES_OUT).getVector();
      List<Double> docDistances = new ArrayList<>(numClusters);
      for (int i=0; i < numClusters; i++) {
        docDistances.add(distances[i]);
      }

      // In context mode the configured names are used exactly as given, without suffixes, and the
      // compressed vector is not stored.
      if (storeInContext) {
        context.set(vectorField, docVector);
        context.set(clustersField, docClusters);
        context.set(distancesField, docDistances);
      } else {
        // Vector field names are normalized to the "_ds" suffix, and the compressed copy goes in a
        // "_s" field. For example, "emb" writes "emb_ds" and "compressed_emb_s", while "emb_ds"
        // writes "emb_ds" and again "compressed_emb_s".
        if (vectorField.endsWith("_ds")) {
          message.setField(vectorField, docVector);
          message.setField("compressed_"+vectorField.substring(0, vectorField.length()-3)+"_s", compressedVector);
        } else {
          message.setField(vectorField+"_ds", docVector);
          message.setField("compressed_"+vectorField+"_s", compressedVector);
        }

        // Cluster IDs are strings, so their field name is normalized to the "_ss" suffix instead.
        if (clustersField.endsWith("_ss")) {
          message.setField(clustersField, docClusters);
        } else {
          message.setField(clustersField+"_ss", docClusters);
        }

        if (distancesField.endsWith("_ds")) {
          message.setField(distancesField, docDistances);
        } else {
          message.setField(distancesField+"_ds", docDistances);
        }
      }
      // Timing is logged only when the whole encoding succeeds.
      long diffMs = System.currentTimeMillis() - startMs;
      log.info("Took {} ms to encode and clusterize fieldValue {}", diffMs, message.getId());
    } catch (Exception exc) {
      // String.valueOf logs only the exception's text, not its stack trace.
      log.error("Failed to encode and clusterize document {} due to: {}", message.getId(), String.valueOf(exc));
      if (failOnError) {
        throw exc;
      }
    }

    // Also reached after a swallowed error, so the document continues through the pipeline with
    // whatever fields were set before the failure.
    return message;
  }
}
