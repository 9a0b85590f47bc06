/*
 * Loads an MLeap bundle from a model directory and serves predictions through it. init resolves
 * the bundle file name, loads the transformer, and takes the input and output schemas from the
 * spec or else from the transformer. It then builds the optional pre- and post-processing
 * pipelines and binds a row transformer to the input schema. predict chains the preprocessor, the
 * row transformer and the postprocessor, each feeding the next. The legacy prediction method packs
 * a positional tuple into named fields and reads the string values of the prediction field. init
 * must run before either prediction path, because both read the fields it sets.
 */
package com.ixsadex.spark.job.ml;

import com.google.common.base.Preconditions;
import com.ixsadex.spark.ml.MLInputOutput;
import com.ixsadex.spark.ml.MLOptionalValue;
import com.ixsadex.spark.ml.MleapSupport;
import com.ixsadex.spark.ml.TensorflowUtils;
import com.ixsadex.spark.ml.mleap.feature.tensorflow.MLIOTransformerPipeline;
import com.ixsadex.spark.ml.mleap.feature.tensorflow.MLIOTransformerPipelineFactory;
import com.ixsadex.spark.ml.mleap.feature.tensorflow.MLInputOutputTransformerFactoryContext;

import java.io.File;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ml.combust.mleap.core.types.StructField;
import ml.combust.mleap.core.types.StructType;
import ml.combust.mleap.runtime.frame.FrameBuilder;
import ml.combust.mleap.runtime.frame.Row;
import ml.combust.mleap.runtime.frame.RowTransformer;
import ml.combust.mleap.runtime.frame.Transformer;

import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * {@link MLModel} implementation to load Mleap models from bundle files, via Mleap's
 * {@link Transformer} API.
 */
@SuppressWarnings("unused")
public class MleapModel implements MLModel {
  private static Logger log = LoggerFactory.getLogger(MleapModel.class);

  public static String TYPE = "mleap";
  public static String BUNDLE_NAME = "bundle_name";
  public static String BUNDLE_SUFFIX = "-mleap-model.zip";

  protected String modelId;

  protected StructType inputSchema;
  protected StructType outputSchema;

  protected String[] featureFields;

  protected String predictionFieldName;

  /**
   * Both pipelines default to no-op pipelines, so predict can call them unconditionally when the
   * spec configures no processors.
   */
  protected MLIOTransformerPipeline rowPreprocessor = MLIOTransformerPipeline.createNoopTransformerPipeline();
  protected MLIOTransformerPipeline rowPostprocessor = MLIOTransformerPipeline.createNoopTransformerPipeline();
  /**
   * Built once in init and bound to inputSchema; predict uses it for every row.
   */
  protected RowTransformer rowTransformer;

  @Override
  public void init(String modelId, File modelDir, Map<String, Object> modelSpec) throws Exception {
    Instant start = Instant.now();
    this.modelId = modelId;

    // Only the presence of modelClassName is checked here; its value is not read by this class.
    if (modelSpec.get("modelClassName") == null)
      throw new SparkMLTransformerModel.InvalidModelException("model must have a modelClassName");

    // Read Mleap model, and test with schema
    String bundleName = modelId + BUNDLE_SUFFIX;
    // The default bundle name comes from the id, so modelId "m1" gives "m1-mleap-model.zip"; a
    // bundle_name entry in the spec overrides it.
    if (modelSpec.containsKey(BUNDLE_NAME))
      bundleName = modelSpec.get(BUNDLE_NAME).toString();

    Transformer transformer = MleapSupport.loadMleapModelFromBundle(Paths.get(modelDir.getAbsolutePath(), bundleName).toString());
    // Everything below works on the transformer returned here, so when the spec gives no schemas,
    // they come from this result.
    transformer = MleapSupport.removeStringIndexerIfPresent(transformer);

    // Construct the input schema
    if (modelSpec.containsKey("input_schema")) {
      // A schema in the spec takes precedence over the one the transformer reports.
      inputSchema = MleapSupport.constructMleapSchemaFromJsonArray(modelSpec.get("input_schema"));
    } else {
      inputSchema = transformer.inputSchema();
      log.info("Using schema from transformer: {}", inputSchema);
    }
    log.info("Generated inputSchema {}", inputSchema);

    String labelFieldName = (String)modelSpec.get("predictedLabelFieldName");
    // The fallback matches MLModel's default getPredictionField value.
    predictionFieldName = (labelFieldName != null) ? labelFieldName : "predictedLabel";
    if (modelSpec.containsKey("output_schema")) {
      // the full output schema is expected to be provided
      outputSchema = MleapSupport.constructMleapSchemaFromJsonArray(modelSpec.get("output_schema"));
      log.info("Configured to use output schema: {}", outputSchema);
    } else {
      outputSchema = transformer.outputSchema();
      log.info("Configured to use predictionFieldName: {}", predictionFieldName);
    }

    // Build the preprocessing transformer pipeline
    MLIOTransformerPipelineFactory factory = new MLIOTransformerPipelineFactory();
    // The same context, with modelDir and both schemas, is shared by the pre- and post-processor
    // pipelines.
    MLInputOutputTransformerFactoryContext context = new MLInputOutputTransformerFactoryContext(modelDir, inputSchema, outputSchema);
    if (modelSpec.containsKey(TensorflowUtils.PRE_PROCESSORS())) {
      rowPreprocessor = factory.createTransformers(context, (List)modelSpec.get(TensorflowUtils.PRE_PROCESSORS()));
      // With pre-processors, the model exposes a single feature field, the pipeline's input field,
      // so callers supply only that value.
      featureFields = new String[] { rowPreprocessor.getInputField() };
    } else {
      // Without pre-processors, the feature fields are the input schema's fields; prediction()
      // maps tuple positions onto them in this order.
      featureFields = MleapSupport.getFieldNames(inputSchema);
    }

    // get() on the Scala Try rethrows the failure if the transformer cannot be bound to
    // inputSchema, aborting init.
    rowTransformer = transformer.transform(RowTransformer.apply(inputSchema)).get();

    // Construct the postprocessing transformer pipeline
    if (modelSpec.containsKey(TensorflowUtils.POST_PROCESSORS())) {
      rowPostprocessor = factory.createTransformers(context, (List)modelSpec.get(TensorflowUtils.POST_PROCESSORS()));
    } else {
      // The prediction field is checked only when no post-processors are configured; if the output
      // schema lacks it, checkArgument throws IllegalArgumentException.
      Option<StructField> predictionField = outputSchema.getField(predictionFieldName);
      Preconditions.checkArgument(predictionField.isDefined(), "Prediction field not found in output schema: " + predictionFieldName);
    }

    log.info("Configured to use predictionFieldName: {}", predictionFieldName);

    log.info("Time taken to initialize {} ms", start.until(Instant.now(),  ChronoUnit.MILLIS));
  }

  @Override
  public String getId() {
    return modelId;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public String[] getFeatureFields() {
    return featureFields;
  }

  @Override
  public String getPredictionField() {
    return predictionFieldName;
  }

  @Override
  public List<String> prediction(Object[] tuple) {
    // TODO: cache request-time metric?
    RTimer timer = log.isTraceEnabled() ? new RTimer() : null;

    // Construct the Spark ML row; tuple values line up with featureFields
    MLInputOutput input = MLInputOutput.of(featureFields[0], MLOptionalValue.from(tuple[0]));
    // The tuple must hold at least featureFields.length values; position i is paired with
    // featureFields[i].
    for (int i = 1; i < featureFields.length; i++)
      input = input.concatenate(MLInputOutput.of(featureFields[i], MLOptionalValue.from(tuple[i])));
    MLInputOutput output = predict(input);
    // Only string values of the prediction field are read back.
    String[] prediction = output.get(predictionFieldName).getStrings(); // TODO: Support non-string output formats

    // The timer exists only when trace logging is on, but the timing is then logged at info level.
    if (timer != null) {
      log.info("Took {}  ms to generate prediction for {} using ML model: {}", timer.getTime(), predictionFieldName, modelId);
    }

    return Arrays.asList(prediction);
  }

  @Override
  public MLInputOutput predict(MLInputOutput mlInput) {
    MLInputOutput preprocessed = rowPreprocessor.transform(mlInput);
    Row transformedRow = rowTransformer.transform(preprocessed.toMleapRow(inputSchema));
    // The model's outputs are appended to the preprocessed fields, so the postprocessor sees both
    // its inputs and the model results.
    MLInputOutput transformedMLIO = preprocessed.concatenate(MLInputOutput.fromMleapRow(transformedRow, rowTransformer.schema(), outputSchema.fields()));
    MLInputOutput postprocessed = rowPostprocessor.transform(transformedMLIO);
    return postprocessed;
  }

}
