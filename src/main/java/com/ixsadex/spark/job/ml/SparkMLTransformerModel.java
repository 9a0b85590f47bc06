/*
 * Wraps a saved Spark ML pipeline model so it can score one record at a time. init checks the
 * model spec, builds a pool of loaded model copies, derives the row schema from the featureField
 * spec and sets the prediction column name. Each scoring call builds a one-row DataFrame against
 * that schema, borrows a model from the pool to transform it, and reads the prediction column from
 * the first result row. initSQLContext must be called before any scoring, and init must run before
 * getFeatureFields or scoring, because the SQLContext, schema and pool are set there.
 */
package com.ixsadex.spark.job.ml;

import com.ixsadex.spark.ml.MLInputOutput;
import com.ixsadex.spark.ml.MLOptionalValue;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.solr.util.RTimer;
import org.apache.spark.ml.Model;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.tuning.CrossValidatorModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkMLTransformerModel implements MLModel,  SparkSQLContextAware{
  private static final Logger log = LoggerFactory.getLogger(SparkMLTransformerModel.class);

  public static final String TYPE = "spark-ml";

  protected String modelId;

  /**
   * Column names and types of the one-row DataFrame built for every scoring call; tuples passed in
   * must follow this field order.
   */
  protected StructType schema;

  protected SQLContext sqlContext;

  /**
   * Column read from the transformed row; set by init to predictedLabelFieldName from the spec, or
   * "predictedLabel" when that key is absent.
   */
  protected String predictionFieldName;

  /**
   * Each borrowed model is used by one scoring call and then returned, so concurrent calls work on
   * separate copies.
   */
  protected ObjectPool<Model> transformerPool;

  /**
   * Thrown by init when required spec keys are missing, and by the pool factory when the directory
   * does not load as a pipeline model.
   */
  public static class InvalidModelException extends Exception {
    InvalidModelException(String msg, Throwable cause) {
      super(msg, cause);
    }

    InvalidModelException(String msg) {
      super(msg);
    }
  }

  /**
   * Each create() loads a fresh copy of the model from modelDir; the pool calls it whenever it
   * needs another copy, up to its maxTotal.
   */
  class PooledTransformerFactory extends BasePooledObjectFactory<Model> {
    String modelId;
    File modelDir;

    PooledTransformerFactory(String modelId, File modelDir) {
      this.modelId = modelId;
      this.modelDir = modelDir;
    }

    @Override public Model create() throws Exception {
      // Try a pipeline model first; fall back to a cross-validator model to report what was found
      Model m = null;
      try {
        // Success here is the only path that returns a model.
        m = PipelineModel.load(modelDir.getAbsolutePath());
      } catch (IllegalArgumentException pipelineFail) {
        // Reached only when the pipeline load throws IllegalArgumentException; the directory is
        // reloaded as a cross-validator model only to pick the error message, and every branch
        // below ends in an exception.
        Model<?> inner = CrossValidatorModel.load(modelDir.getAbsolutePath()).bestModel();
        if (inner instanceof CrossValidatorModel) {
          throw new InvalidModelException(
              "Model ("+modelId+") is a cross-validator model, not the best individual " +
                  "model of one. Load this back into Spark and pull the " +
                  "'.bestModel()' out of it and try again with that", pipelineFail);
        }
        else if (inner instanceof PipelineModel) {
          throw new InvalidModelException("It's a pipeline model?", pipelineFail);
        }

        throw new InvalidModelException(
            "Model is not a CrossValidatorModel, but somehow was loadable via its load " +
                "method?", pipelineFail);
      }

      return m;
    }

    /**
     * DefaultPooledObject records borrow and return state so the pool can track the copy.
     */
    @Override public PooledObject<Model> wrap(Model model) {
      return new DefaultPooledObject<Model>(model);
    }
  }

  protected ClassLoader customClassLoader = null;
  public void setCustomClassLoader(ClassLoader cl) {
    this.customClassLoader = cl;
  }

  @Override public void initSQLContext(SQLContext sqlContext) {
    this.sqlContext = sqlContext;
  }

  @Override public void init(final String modelId, final File modelDir, final Map<String, Object> modelSpec)
      throws Exception {
    Instant start = Instant.now();

    this.modelId = modelId;

    // Both keys are checked before anything is loaded, so a bad spec fails without touching the
    // model directory.
    if (modelSpec.get("modelClassName") == null) {
      throw new InvalidModelException("model must have a modelClassName");
    }
    if (modelSpec.get("featureField") == null) {
      throw new InvalidModelException("model must specify featureField");
    }

    transformerPool = loadTransformerPool(modelId, modelDir, modelSpec);

    // Borrowing once forces the factory to load a model now, so an unloadable directory fails init
    // instead of the first prediction; the finally returns the copy to the pool for reuse.
    Model m = null;
    try {
      m = transformerPool.borrowObject();
    } finally {
      if (m != null) {
        transformerPool.returnObject(m);
      }
    }

    // For example "title,price:DoubleType" gives a StringType title column and a DoubleType price
    // column.
    String featureField = modelSpec.get("featureField").toString();
    schema = createRowSchema(featureField);

    log.info("Generated schema {} for feature fields: {}", schema, featureField);

    String labelFieldName = (String) modelSpec.get("predictedLabelFieldName");
    predictionFieldName = (labelFieldName != null) ? labelFieldName : "predictedLabel";
    log.info("Configured to use predictionFieldName: {}", predictionFieldName);

    log.info("Time taken to initialize {} ms", start.until(Instant.now(), ChronoUnit.MILLIS));
  }

  protected ObjectPool<Model> loadTransformerPool(String modelId, File modelDir,
                                 Map<String, Object> modelSpec) throws Exception {
    PooledTransformerFactory factory = new PooledTransformerFactory(modelId, modelDir);
    GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

    // Must be a String when present; "4" caps the pool at 4 copies, and a non-numeric value makes
    // parseInt throw NumberFormatException.
    String maxPooledModels = (String) modelSpec.get("maxPooledModels");
    int maxTotal = maxPooledModels != null ? Integer.parseInt(maxPooledModels) : 10;

    poolConfig.setMaxTotal(maxTotal);

    // Settings other than maxTotal keep GenericObjectPoolConfig defaults, under which borrowObject
    // waits while every copy is borrowed.
    return new GenericObjectPool<Model>(factory, poolConfig);
  }

  /**
   * A comma switches to the multi-field form "name[:type],..." in which type is DoubleType or
   * IntegerType, case-insensitive, and anything else or a missing type gives StringType; names
   * here are used as split, without trimming.
   */
  public static StructType createRowSchema(String featureField) {
    // field(s) the model will use to make its predictions
    StructField[] fields;
    if (featureField.contains(",")) {
      String[] subFields = featureField.split(",");
      fields = new StructField[subFields.length];
      for (int i = 0; i < subFields.length; i++) {
        String[] fieldParts = subFields[i].split(":");
        String fieldValue = fieldParts[0];
        String fieldTypeStr = fieldParts.length > 1 ? fieldParts[1] : "StringType";
        DataType dType = DataTypes.StringType; //default
        if (fieldTypeStr.equalsIgnoreCase("DoubleType")) {
          dType = DataTypes.DoubleType;
        }
        else if (fieldTypeStr.equalsIgnoreCase("IntegerType")) {
          dType = DataTypes.IntegerType;
        }

        fields[i] = new StructField(fieldValue, dType, true, Metadata.empty());
      }
    } else {
      fields = new StructField[1];
      // Without a comma the whole trimmed string is the single column name, always StringType.
      fields[0] = new StructField(featureField.trim(), DataTypes.StringType, true, Metadata.empty());
    }

    return new StructType(fields);
  }

  @Override public String getId() {
    return modelId;
  }

  @Override public String getType() {
    return TYPE;
  }

  @Override public String[] getFeatureFields() {
    return schema.fieldNames();
  }

  protected Dataset<Row> scoreOneRowDf(Object[] tuple) throws Exception {
    final RTimer timer = (log.isTraceEnabled() ? new RTimer() : null);

    // RowFactory.create puts the tuple values in schema order, so their count and types must match
    // the schema.
    Dataset<Row> oneRowDF =
        sqlContext.createDataFrame(
            Collections.singletonList(RowFactory.create(tuple)), schema);

    Model transformer = null;
    Dataset<Row> scored;
    try {
      // The finally returns the copy even when transform throws, so a failed call does not leave
      // it borrowed.
      transformer = transformerPool.borrowObject();
      scored = transformer.transform(oneRowDF);
    } finally {
      if (transformer != null) {
        transformerPool.returnObject(transformer);
      }
    }

    if (timer != null) {
      log.trace("Took " + timer.getTime() + " ms to generate prediction for " + predictionFieldName
          + " using ML model: " + modelId);
    }

    return scored;
  }

  @Override public List<String> prediction(Object[] tuple) throws Exception {
    Dataset<Row> scored = scoreOneRowDf(tuple);

    Row scoredRow = scored.head();

    // Row.fieldIndex throws IllegalArgumentException if the transformed row has no column named
    // predictionFieldName.
    List<String> prediction =
        Collections.singletonList(scoredRow.get(scoredRow.fieldIndex(predictionFieldName)).toString());

    return prediction;
  }

  @Override
  public MLInputOutput predict(final MLInputOutput mlInput) throws Exception {
    // The schema's field names are passed in schema order to build the tuple, so it lines up with
    // the one-row DataFrame's columns.
    Dataset<Row> scored = scoreOneRowDf(mlInput.toArray(getFeatureFields()));
    Row scoredRow = scored.head();
    int predictionRowIndex = scoredRow.fieldIndex(predictionFieldName);
    Object resultValue = scoredRow.get(predictionRowIndex);
    return MLInputOutput.of(predictionFieldName, MLOptionalValue.from(resultValue));
  }

  @Override public String getPredictionField() {
    return predictionFieldName;
  }
}
