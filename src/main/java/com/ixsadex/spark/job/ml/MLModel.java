package com.ixsadex.spark.job.ml;

import com.ixsadex.spark.ml.MLInputOutput;
import com.ixsadex.spark.ml.MLOptionalValue;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface MLModel {

  String getId();

  String getType();

  /**
   * Initialize this ML Model, loading trained model artifacts and other required resources from
   * the given {@code modelDir}, while using configs from the {@code modelSpecJson}.
   */
  void init(String modelId, File modelDir, Map<String, Object> modelSpecJson) throws Exception;

  /**
   * Returns an array of fields in input documents that this model expects for prediction.
   * The {@link MLInputOutput} tuple supplied to this model's {@link #prediction(Object[])}
   * methods should provide values for these fields.
   */
  String[] getFeatureFields();

  @Deprecated
  List<String> prediction(Object[] tuple) throws Exception;

  /**
   * Return a set of predictions for this model as represented by the {@code MLInputOutput}
   * object that is supplied to the model.
   *
   * Returns a {@link MLInputOutput} object based on the schema output by the {@link MLModel}
   * This also allows the model to return multiple outputs for one prediction call.
   */
  default MLInputOutput predict(MLInputOutput mlInput) throws Exception {
    // Adapts to the deprecated tuple method. Values are taken in getFeatureFields() order, so
    // tuple position i holds feature field i. The whole string list becomes one multi-valued
    // output.
    List<String> prediction = prediction(mlInput.toArray(getFeatureFields()));
    return MLInputOutput.singleValue(MLOptionalValue.strings(prediction.toArray(new String[] {})));
  }

  /**
   * Name of the field that the {@link #predict(MLInputOutput)} method populates.
   */
  default String getPredictionField() {
    // MleapModel uses this same name when its spec has no predictedLabelFieldName.
    return "predictedLabel";
  }
}
