/*
 * Answers prediction requests by turning query parameters or pipeline document fields into a
 * feature tuple and handing it to a model fetched through a per-id cache. On a cache miss the
 * model's blob is fetched, its modelType metadata picks the implementation class, and the blob is
 * unzipped under var.dir or the JVM temp dir. Spark-aware models then get a shared local
 * SparkContext or SQLContext, and init is called with the parsed JSON spec. Cached entries are
 * checked against the blob store version after 180 seconds and are reloaded only when that version
 * differs.
 */
package com.ixsadex.spark.ml;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.util.StrUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MLComponent is responsible for loading MLModel instances from blob store.
 */
@AutoBindSingleton
@Singleton
public class MLComponent {

  private static final Logger log = LoggerFactory.getLogger(MLComponent.class);

  /**
   * Of these metadata keys, only modelType and modelSpec are read in this class.
   */
  public static final String ML_METADATA_MODEL_TYPE = "modelType";
  public static final String ML_METADATA_MODEL_SPEC = "modelSpec";
  public static final String ML_METADATA_MODEL_VECTORIZER = "vectorizer";
  public static final String ML_METADATA_MODEL_CLASS_NAME = "modelClassName";
  public static final String ML_METADATA_MODEL_FEATURE_FIELDS = "featureFields";
  public static final String ML_METADATA_MODEL_PREDICTED_LABEL_FIELD_NAME = "predictedLabelFieldName";
  public static final String ML_METADATA_MODEL_NUM_FEATURES = "numFeatures";
  public static final String ML_METADATA_MODEL_LABELS = "labels";
  public static final String ML_METADATA_MAX_POOLED_MODELS = "maxPooledModels";

  private ConfigurationComponent configurationComponent;
  private BlobStore blobStore;
  /**
   * Created lazily by the synchronized getters below and reused for every later model.
   */
  private JavaSparkContext javaSparkContext;
  private SQLContext sparkSQLContext;
  /**
   * Captured from the thread that first set up a Spark-aware model, so that loadModel can install
   * it on later threads that have no SparkEnv.
   */
  private SparkEnv sparkEnv;

  /**
   * Cache entry that pairs a model with the blob version it was built from and with a deadline
   * after which getModel rechecks that version.
   */
  private class ModelAndVersion {
    MLModel mlModel;
    long timeoutNanos;
    long modelVersion;
    int timeoutSecs;

    ModelAndVersion(MLModel mlModel,
                    long modelVersion,
                    int timeoutSecs) {
      this.mlModel = mlModel;
      this.modelVersion = modelVersion;
      this.timeoutSecs = timeoutSecs;
      updateVersionTimeout();
    }

    boolean isVersionTimedOut() {
      return System.nanoTime() >= timeoutNanos;
    }

    void updateVersionTimeout() {
      // The deadline is now plus timeoutSecs in nanoseconds; for 180 seconds that is now plus
      // 180,000,000,000 ns. Using System.nanoTime keeps it independent of wall-clock changes.
      timeoutNanos = (System.nanoTime() + TimeUnit.NANOSECONDS.convert(timeoutSecs, TimeUnit.SECONDS));
    }
  }

  /**
   * The cache is a plain HashMap keyed by blob id, so every read and write here happens inside
   * synchronized(mlModels).
   */
  private Map<String,ModelAndVersion> mlModels = new HashMap<>();

  @Inject
  public MLComponent(ConfigurationComponent configurationComponent,
                     BlobStore blobStore) {
    this.configurationComponent = configurationComponent;
    this.blobStore = blobStore;
  }

  /**
   * Fetches the model, which may come from the cache, and builds the tuple in the model's
   * feature-field order. When no field is present the model is not called and an empty list is
   * returned.
   */
  public List<String> prediction(String modelId, MultivaluedMap<String,String> query) throws Exception {
    MLModel mlModel = getModel(modelId);
    Object[] tuple = toTuple(mlModel.getFeatureFields(), query);
    return isEmptyTuple(tuple)
        ? Collections.EMPTY_LIST
        : mlModel.prediction(tuple);
  }

  public List<String> prediction(String modelId, PipelineDocument doc) throws Exception {
    MLModel mlModel = getModel(modelId);
    Object[] tuple = toTuple(mlModel.getFeatureFields(), doc);
    return isEmptyTuple(tuple)
        ? Collections.EMPTY_LIST
        : mlModel.prediction(tuple);
  }

  /**
   * Returns true when every slot is null, which includes a zero-length tuple; for example [null,
   * "x"] is not empty.
   */
  final protected boolean isEmptyTuple(Object[] tuple) {
    boolean empty = true;
    for (int t=0; t < tuple.length; t++) {
      if (tuple[t] != null) {
        empty = false;
        break;
      }
    }
    return empty;
  }

  /**
   * Slot f receives the document's first value for feature field f, keeping the model's field
   * order.
   */
  protected Object[] toTuple(String[] fieldNames, PipelineDocument doc) {
    Object[] tuple = new Object[fieldNames.length];
    for (int f=0; f<fieldNames.length; f++) {
      // TODO: multi-valued fields need to map to Spark tuple appropriately
      tuple[f] = doc.getFirstFieldValue(fieldNames[f]);
    }
    return tuple;
  }

  /**
   * A missing parameter leaves its slot null. Several values are joined with spaces, so
   * text=["red","car"] becomes "red car".
   */
  protected Object[] toTuple(String[] fieldNames, MultivaluedMap<String,String> query) {
    Object[] tuple = new Object[fieldNames.length];
    for (int f=0; f<fieldNames.length; f++) {
      List<String> obj = query.get(fieldNames[f]);
      if (obj != null) {
        // TODO: multi-valued fields need to map to Spark tuple appropriately
        tuple[f] = StrUtils.join(obj, ' ');
      }
    }
    return tuple;
  }

  /**
   * Removes the cached entry and reloads while holding the cache lock. getModel takes the same
   * reentrant lock, so no other caller can see the gap between removal and reload.
   */
  public void initModel(String modelId) throws Exception {
    log.info("Initializing ML model {} ...", modelId);
    synchronized (mlModels) {
      mlModels.remove(modelId);
      getModel(modelId);
    }
  }

  /**
   * On a miss the model is loaded and cached. On a hit past its deadline the blob is fetched only
   * to compare versions: a different version rebuilds the model, and either way the deadline moves
   * another 180 seconds ahead. A hit within the deadline returns without touching the blob store.
   * Loading happens under the lock, so requests for other models wait until it finishes.
   */
  MLModel getModel(String modelId) throws Exception {
    ModelAndVersion cached = null;

    synchronized (mlModels) {
      cached = mlModels.get(modelId);
      if (cached == null) {
        log.info("MLModel {} not found in local cache, loading new ...", modelId);
        cached = loadModel(modelId);
        mlModels.put(modelId, cached);
      } else if (cached.isVersionTimedOut()) {
        log.info("Checking for updates to MLModel {} found in local cache", modelId);
        // only load if version has changed ...
        Optional<Blob> blobOpt = blobStore.getBlob(modelId);
        // If the blob disappears, the call fails instead of serving the stale model, and the old
        // entry stays cached.
        if (!blobOpt.isPresent()) {
          throw new IllegalArgumentException("Blob "+modelId+" not found in BlobStore! Check your configuration and try again.");
        }

        Blob mlModelBlob = blobOpt.get();
        // Any version difference triggers a reload, not only an increase.
        if (cached.modelVersion != mlModelBlob.getVersion()) {
          log.info("MLModel {} updated from version {} to {}, reloading ...", new Object[]{modelId, cached.modelVersion, mlModelBlob.getVersion()});
          cached = loadModel(modelId);
          mlModels.put(modelId, cached);
        }
        cached.updateVersionTimeout();
      }
    }

    return cached.mlModel;
  }

  /**
   * Loads the model blob from the blob store, extracts it locally and initializes a new model instance.
   *
   * @param modelId Model's blob id
   * @return new initialized model instance with its blob version
   * @throws Exception
   */
  protected ModelAndVersion loadModel(String modelId) throws Exception {
    log.info("Loading model {} from blob store", modelId);

    Optional<Blob> blobOpt = blobStore.getBlob(modelId);
    if (!blobOpt.isPresent()) {
      throw new IllegalArgumentException("Blob "+modelId+" not found in BlobStore! Check your configuration and try again.");
    }

    Blob mlModelBlob = blobOpt.get();

    log.info("Loaded blob "+modelId+" ("+mlModelBlob.getClass().getName()+"): "+mlModelBlob);

    String modelImpl = null;
    // A missing modelType means spark-ml. The values spark-ml and spark-mllib map to built-in
    // classes, and any other value is used as a fully qualified class name.
    String modelType = (String)mlModelBlob.getMetadata().get(ML_METADATA_MODEL_TYPE);
    if (modelType == null) {
      modelType = "spark-ml";
    }
    if ("spark-ml".equals(modelType)) {
      modelImpl = SparkMLTransformerModel.class.getName();
    } else if ("spark-mllib".equals(modelType)) {
      modelImpl = SparkMLLibClassificationModel.class.getName();
    } else {
      modelImpl = modelType;
    }

    log.info("Creating new instance of {}", modelImpl);

    // The class is loaded through this class's own class loader and built with its no-arg
    // constructor. An unknown name fails here with ClassNotFoundException, before anything is
    // unzipped.
    Class<MLModel> mlModelClass = (Class<MLModel>)this.getClass().getClassLoader().loadClass(modelImpl);
    MLModel mlModel = mlModelClass.newInstance();

    // blob needs to be locally available for loading into the model
    File modelDir = unzipBlob(mlModelBlob);
    log.info("Extracted files for ML model {} into local dir: {}", modelId, modelDir.getAbsolutePath());

    // The else-if gives SQLContext-aware models precedence, so a model implementing both
    // interfaces receives only the SQLContext.
    if (mlModel instanceof SparkSQLContextAware) {
      ((SparkSQLContextAware)mlModel).initSQLContext(getLocalSparkSQLContext());
      if (sparkEnv == null)
        sparkEnv = SparkEnv.get();
    } else if (mlModel instanceof SparkContextAware) {
      ((SparkContextAware)mlModel).initSparkContext(getLocalJavaSparkContext().sc());
      if (sparkEnv == null)
        sparkEnv = SparkEnv.get();
    }

    Map<String,String> metadata = mlModelBlob.getMetadata();
    ObjectMapper objectMapper = new ObjectMapper();

    // modelSpec - default to {modelType}.json, but may be specified using the modelSpec metadata key
    String modelSpecFilePath = metadata.get(ML_METADATA_MODEL_SPEC);
    if (modelSpecFilePath == null)
      modelSpecFilePath = modelType+".json";
    File modelSpecFile = new File(modelDir, modelSpecFilePath);
    if (!modelSpecFile.isFile())
      throw new FileNotFoundException("Expected model metadata JSON file "+modelSpecFile.getAbsolutePath()+" not found!");

    // need to use Map<String,Object> since fields can have different types
    Map<String,Object> modelSpecJson = objectMapper.readValue(modelSpecFile, Map.class);

    // Puts the remembered SparkEnv on the current thread when that thread has none, so init runs
    // with the environment captured earlier.
    if (SparkEnv.get() == null && sparkEnv != null) {
      SparkEnv.set(sparkEnv);
      log.debug("Set SparkEnv {} for thread: {}", sparkEnv, Thread.currentThread().getName());
    }

    mlModel.init(modelId, modelDir, modelSpecJson);

    // The version recheck interval is fixed here at 180 seconds.
    return new ModelAndVersion(mlModel, mlModelBlob.getVersion(), 180);
  }

  /**
   * Extracts into var.dir/work/<blob name>, first deleting any earlier extraction there so that
   * files from an older version cannot remain.
   */
  protected File unzipBlob(Blob mlModelBlob) throws Exception {
    String varDir = configurationComponent.getString("var.dir", null);
    if (varDir == null || varDir.isEmpty()) {
      varDir = System.getProperty("java.io.tmpdir");
      log.warn("No var.dir configuration property set, using "+varDir+" for extracting ML models.");
    }
    File outDir = new File(varDir, "work/"+mlModelBlob.getName());
    if (outDir.isDirectory()) {
      log.warn("Deleting existing ML model directory: "+outDir.getAbsolutePath());
      FileUtils.deleteDirectory(outDir);
    }

    if (!outDir.isDirectory()) {
      outDir.mkdirs();
      log.warn("Created new ML model directory: "+outDir.getAbsolutePath());
    }

    InputStream blobIn = null;
    File modelDir = null;
    try {
      blobIn = mlModelBlob.open();
      modelDir = unzipToLocal(outDir, blobIn);
    } finally {
      // The blob stream is closed even when extraction throws. Close errors are swallowed so they
      // do not replace the extraction result.
      if (blobIn != null) {
        try {
          blobIn.close();
        } catch (Exception ignore){}
      }
    }

    return modelDir;
  }

  /**
   * Streams each zip entry to disk through a 2 KB buffer and creates parent directories as needed,
   * because a file entry may come before its directory entry.
   */
  public static File unzipToLocal(File outDir, InputStream blobIn) throws IOException {
    if (!outDir.isDirectory())
      outDir.mkdirs();

    byte[] buffer = new byte[2048];
    ZipInputStream stream = new ZipInputStream(blobIn);
    // The trailing separator makes the prefix test exact: with outDir /a/work/m, the path
    // /a/work/m2/x does not count as inside it.
    String outDirPath = outDir.getCanonicalPath() + File.separator;

    try {
      ZipEntry entry;
      while ((entry = stream.getNextEntry()) != null) {
        File outFile = new File(outDir, entry.getName());
        // skip entries that would resolve outside of the target directory
        if (!outFile.getCanonicalPath().startsWith(outDirPath)) {
          log.warn("Skipping zip entry outside of target directory: "+entry.getName());
          continue;
        }
        if (entry.isDirectory()) {
          outFile.mkdirs();
        } else {
          if (outFile.getParentFile() != null && !outFile.getParentFile().exists()) {
            outFile.getParentFile().mkdirs();
          }

          FileOutputStream output = null;
          try {
            output = new FileOutputStream(outFile);

            int len = 0;
            // Reads from a ZipInputStream stop at the current entry's end, so each file receives
            // only its own bytes.
            while ((len = stream.read(buffer)) > 0) {
              output.write(buffer, 0, len);
            }
          } finally {
            // we must always close the output file
            if (output != null) {
              try {
                output.close();
              } catch (Exception ignore) {
              }
            }
          }
        }
      }
    } finally {
      // we must always close the input file
      try {
        stream.close();
      } catch (IOException ignore) {}
    }

    File modelDir = outDir;

    // the blob may have directory structure, so resolve that here
    File[] filesInDir = outDir.listFiles();
    // A zip whose only top-level item is a directory, for example model/ holding all the files,
    // resolves to that inner directory, so spec paths are relative to it.
    if (filesInDir.length == 1 && filesInDir[0].isDirectory()) {
      modelDir = filesInDir[0];
    }

    return modelDir;
  }

  /**
   * Builds a local-master configuration with the web UI off and multiple contexts allowed.
   * SparkContext.getOrCreate reuses an already active context if one exists and creates one
   * otherwise.
   */
  public static JavaSparkContext localJavaSparkContextSingleton () {
    SparkConf sparkConf = new SparkConf().setAppName("FusionLocalSparkContext");
    sparkConf.setMaster("local");
    sparkConf.set("spark.ui.enabled", "false");
    sparkConf.set("spark.driver.allowMultipleContexts", "true");
    return JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(sparkConf));
  }

  /**
   * Synchronized so that concurrent first calls create the context only once; later calls return
   * the stored context.
   */
  public synchronized JavaSparkContext getLocalJavaSparkContext() {
    if (javaSparkContext == null) {
      log.info("No local SparkContext initialized yet ... creating new ...");
      log.info("Created new JavaSparkContext for local master.");
      javaSparkContext = localJavaSparkContextSingleton();
    }

    return javaSparkContext;
  }

  /**
   * Builds on the local JavaSparkContext and creates that first if needed. Both getters lock the
   * same monitor, and the lock is reentrant, so the nested call does not block.
   */
  public synchronized SQLContext getLocalSparkSQLContext() {
    if (sparkSQLContext == null) {
      log.info("No local Spark SQLContext initialized yet ... creating new ...");
      sparkSQLContext = SQLContext.getOrCreate(getLocalJavaSparkContext().sc());
      log.info("Created new Spark SQLContext for local cluster.");
    }

    return sparkSQLContext;
  }

} // end MLComponent
