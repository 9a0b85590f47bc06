/*
 * Wraps a Spark MLlib classification model loaded by reflection. init reads the feature fields and
 * optional labels, calls the model class's static load(SparkContext, String) on the model
 * directory, and finds its predict(Vector) method. It then builds the vectorization chain from the
 * spec's vectorizer steps. prediction runs each non-null tuple value through a Lucene analyzer for
 * its field and hashes the pooled terms into a term-frequency vector. It applies the configured
 * transformers in spec order, invokes predict, and maps the numeric result to a label when labels
 * exist. load receives the stored context, which is null until initSparkContext is called.
 */
package com.ixsadex.spark.job.ml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.spark.analysis.LuceneTextAnalyzer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkContext;
import org.apache.spark.mllib.feature.ChiSqSelectorModel;
import org.apache.spark.mllib.feature.HashingTF;
import org.apache.spark.mllib.feature.Normalizer;
import org.apache.spark.mllib.feature.StandardScalerModel;
import org.apache.spark.mllib.feature.VectorTransformer;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class SparkMLLibClassificationModel implements MLModel, SparkContextAware {

  private static final Logger log = LoggerFactory.getLogger(SparkMLLibClassificationModel.class);

  public static final String TYPE = "spark-mllib";

  /**
   * Single quotes become double quotes and whitespace runs collapse; the result is a standard
   * tokenizer with a lowercase filter applied to every field through the ".+" regex.
   */
  private static final String defaultStdAnalyzerJson =
      ("{ 'analyzers': [{ 'name': 'std_tok_lower', 'tokenizer': { 'type': 'standard' },'filters': [{ 'type': 'lowercase' }]}], " +
          " 'fields': [{ 'regex': '.+', 'analyzer': 'std_tok_lower' }]}")
          .replaceAll("'", "\"")
          .replaceAll("\\s+", " ");

  protected SparkContext sparkContext;
  protected String modelId;
  /**
   * Resolved once in init from the loaded model's class and reused for every prediction.
   */
  protected Method predictionMethod;
  protected Object mllibModel;
  protected LuceneTextAnalyzer textAnalyzer;
  protected String[] featureFields;
  protected HashingTF hashingTF;
  /**
   * Indexed by the predicted class number; null when the spec gives no labels.
   */
  protected String[] labels;
  /**
   * Applied in the order their steps appear in the spec's vectorizer list.
   */
  protected List<VectorTransformer> transformationSteps;
  /**
   * When set before init, it is used instead of this class's own loader to find the model class.
   */
  protected ClassLoader customClassLoader = null;

  public void setCustomClassLoader(ClassLoader cl) {
    customClassLoader = cl;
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
  public List<String> prediction(Object[] tuple) throws Exception {

    List<String> terms = new LinkedList<>();
    // tuple[t] is analyzed with featureFields[t]'s analyzer rules; null values add no terms, and
    // all fields' terms go into one list.
    for (int t=0; t < tuple.length; t++) {
      Object col = tuple[t];
      if (col != null)
        terms.addAll(textAnalyzer.analyzeJava(featureFields[t], col));
    }

    // HashingTF maps each term to an index below numFeatures and counts occurrences.
    Vector vector = hashingTF.transform(terms);

    for (VectorTransformer step : transformationSteps) {
      vector = step.transform(vector);
    }

    // Invoke the prediction method on the mllibModel
    Object prediction = predictionMethod.invoke(mllibModel, vector);

    if (prediction != null && labels != null) {
      // Non-numeric results are parsed as doubles and truncated: a result of 2.0 with labels
      // "spam, ham, other" gives "other"; an index past the last label throws
      // ArrayIndexOutOfBoundsException.
      Number p = (prediction instanceof Number) ? (Number) prediction : Double.parseDouble(prediction.toString());
      return Collections.singletonList(labels[p.intValue()]);
    }

    // Without labels the raw value is returned as text, such as "1.0"; a null prediction yields an
    // empty list.
    return (prediction != null) ? Collections.singletonList(String.valueOf(prediction)) : Collections.EMPTY_LIST;
  }

  /**
   * Gives the MLModel implementation access to the current spark context.
   */
  @Override
  public void initSparkContext(SparkContext sparkContext) {
    this.sparkContext = sparkContext;
  }

  @Override
  public void init(String modelId, File modelDir, Map<String, Object> modelSpecJson) throws Exception {
    this.modelId = modelId;

    // featureField must be a JSON array of strings; a missing entry fails right away.
    List<String> fields = (List<String>)modelSpecJson.get("featureField");
    if (fields == null)
      throw new IllegalArgumentException("featureField is required metadata for spark-mllib based models!");
    featureFields = fields.toArray(new String[0]);
    for (int f = 0; f < featureFields.length; f++) {
      featureFields[f] = featureFields[f].trim(); // sometimes a little too much whitespace gets pasted into the JSON config
    }

    String labelsProp = (String)modelSpecJson.get("labels");
    if (labelsProp != null && !labelsProp.isEmpty()) {
      // "spam, ham" becomes ["spam", "ham"]; an empty string is treated as no labels.
      labels = labelsProp.split(",");
      for (int i = 0; i < labels.length; i++)
        labels[i] = labels[i].trim();
    } else {
      labels = null;
    }

    long startMs = System.currentTimeMillis();
    mllibModel = loadClassificationModel(modelDir, modelSpecJson);
    try {
      // getMethod finds only public methods, inherited ones included, taking exactly one Vector.
      predictionMethod = mllibModel.getClass().getMethod("predict", Vector.class);
    } catch (Exception exc) {
      log.error("Invalid mllib model object "+mllibModel.getClass().getName()+
          " due to: "+exc.getMessage()+". " +
          "The model class must provide a predict(Vector) method.", exc);
      throw exc;
    }

    long diffMs = System.currentTimeMillis() - startMs;
    log.info("Took {} ms to load Spark mllib MLLibClassificationModel of type {}",
        diffMs, mllibModel.getClass().getName());

    // Vectorization is set up only after the model loads, so a bad vectorizer spec fails after the
    // load cost has been paid.
    initVectorizationSteps(modelSpecJson);
  }

  protected Object loadClassificationModel(File modelDir, Map<String, Object> modelSpecJson)
      throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    String modelClassName = (String)modelSpecJson.get("modelClassName");
    // modelClassName must be present; the short form "mllib.classification.NaiveBayesModel"
    // expands to "org.apache.spark.mllib.classification.NaiveBayesModel".
    if (modelClassName.startsWith("mllib."))
      modelClassName = "org.apache.spark."+modelClassName;

    log.info("Loading model class: "+modelClassName);

    // TODO: cache and reuse the loaded model if possible?

    Class modelClass;
    try {
      if (customClassLoader != null) {
        modelClass = customClassLoader.loadClass(modelClassName);
      } else {
        modelClass = this.getClass().getClassLoader().loadClass(modelClassName);
      }
    } catch (ClassNotFoundException e) {
      log.error("Failed to load Spark ML Transformer class {} due to: {}", modelClassName, String.valueOf(e));
      throw e;
    }

    Method loadMethod;
    try {
      // Must be public, since getMethod is used, and static, since it is invoked with a null
      // receiver below.
      loadMethod = modelClass.getMethod("load", SparkContext.class, String.class);
    } catch (NoSuchMethodException nsme) {
      log.error("Spark model impl {} does provide a static 'load(sc:SparkContext, path:String)' method!", modelClassName);
      throw nsme;
    }

    // TODO: need to handle load through a Spark pipeline to cache this model during parsing of the request

    log.info("Loading Spark ML Transformer from: " + modelDir.getAbsolutePath());

    Object mllibModel;
    try {
      mllibModel = loadMethod.invoke(null, sparkContext, modelDir.getAbsolutePath());
    } catch (IllegalAccessException e) {
      log.error("Cannot load Spark mllib model {} because the load(sc:SparkContext, path:String) method on {} is not accessible!",
          modelId, modelClassName);
      throw e;
    } catch (InvocationTargetException e) {
      // The underlying cause is unwrapped only for the log message; the wrapping exception is what
      // gets rethrown.
      Throwable targetException = e.getTargetException();
      if (targetException == null) targetException = e;
      log.error("Cannot load Spark mllib model {} because the load(sc:SparkContext, path:String) method on {} failed due to: {}",
          modelId, modelClassName, String.valueOf(targetException));
      throw e;
    }

    return mllibModel;
  }

  protected void initVectorizationSteps(Map<String, Object> modelSpecJson) throws IOException {

    if (!modelSpecJson.containsKey("vectorizer"))
      throw new IllegalArgumentException("Must define vectorization steps for spark-mllib models!");

    // These defaults persist across steps, so a second normalizer without p-norm reuses the value
    // set by an earlier one.
    Integer numFeatures = null;
    String analyzerJson = null;
    Double pNorm = 2.0;
    boolean withStd = true;
    boolean withMean = false;

    List<Map<String,Object>> vectorizerSteps = (List<Map<String,Object>>)modelSpecJson.get("vectorizer");
    transformationSteps = new ArrayList<>();
    for (Map<String,Object> next : vectorizerSteps) {
      // Each step map is matched by the first recognised key in this order, and unknown keys are
      // ignored. The analyzer and hashingTF steps only record settings, with later occurrences
      // overriding earlier ones, and add no transformer.
      if (next.containsKey("lucene-analyzer")) {
        Map analyzerJsonMap = (Map)next.get("lucene-analyzer");
        ObjectMapper objectMapper = new ObjectMapper();
        analyzerJson = objectMapper.writeValueAsString(analyzerJsonMap);
      } else if (next.containsKey("hashingTF")) {
        Map hashingTFMap = (Map)next.get("hashingTF");
        Object numFeaturesProp = hashingTFMap.get("numFeatures");
        // Parsing via toString accepts both 1000 and "1000".
        numFeatures = new Integer(numFeaturesProp.toString());
      } else if (next.containsKey("normalizer")) {
        Map normalizerMap = (Map)next.get("normalizer");
        if (normalizerMap.containsKey("p-norm"))
          pNorm = Double.parseDouble(normalizerMap.get("p-norm").toString());
        transformationSteps.add(new Normalizer(pNorm));
      } else if (next.containsKey("standardScaler")) {
        Map standardScalerMap = (Map)next.get("standardScaler");
        if (standardScalerMap.containsKey("withStd"))
          withStd = (Boolean)standardScalerMap.get("withStd");
        if (standardScalerMap.containsKey("withMean"))
          withMean = (Boolean)standardScalerMap.get("withMean");
        // Both vectors are required in Vectors.parse text form, such as "[0.5,1.0]".
        if (standardScalerMap.containsKey("mean") && standardScalerMap.containsKey("std")) {
          Vector mean = Vectors.parse(standardScalerMap.get("mean").toString());
          Vector std = Vectors.parse(standardScalerMap.get("std").toString());
          transformationSteps.add(new StandardScalerModel(std,mean,withStd,withMean));
        } else {
          throw new IllegalArgumentException("Mean and Standard Deviation is required metadata for standard scaler transformation!");
        }
      } else if (next.containsKey("chisqselector")) {
        Map chisqselectorMap = (Map)next.get("chisqselector");
        // Brackets are stripped before splitting, so "[0, 3, 7]", or a JSON list whose toString
        // gives that text, yields {0, 3, 7}.
        String[] items = chisqselectorMap.get("selectedfeatures").toString().replaceAll("\\[", "").replaceAll("\\]", "").split(",");
        int[] selectedFeatures = new int[items.length];
        for(int i=0; i<items.length; i++) {
          try {
            selectedFeatures[i] = Integer.parseInt(items[i].trim());
          } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("NumberFormatException: Error occured while converting selected features into integer array");
          }
        }
        transformationSteps.add(new ChiSqSelectorModel(selectedFeatures));
      }
    }

    if (analyzerJson == null) {
      analyzerJson = defaultStdAnalyzerJson;
      log.info("No custom Lucene analyzer provided for model {}; using default standard Lucene analyzer: {}",
          modelId, analyzerJson);
    }

    textAnalyzer = new LuceneTextAnalyzer(analyzerJson);

    // numFeatures must come from a hashingTF step; without it init fails even though the analyzer
    // is already built.
    if (numFeatures == null)
      throw new IllegalArgumentException("numFeatures is required metadata for spark-mllib based models!");
    hashingTF = new HashingTF(numFeatures.intValue());
  }
}
