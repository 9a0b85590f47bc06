/*
 * Loads ML models from a blob store by id, instantiates each one, and caches it in a map keyed by
 * model id together with its blob version and a time-to-live. getModel is the entry point that
 * every prediction path goes through. On a cache miss it calls loadModel. Once the TTL has expired
 * it compares the cached version with the blob's version and reloads the model when they differ.
 * Predictions run under the model's own class loader, which is built from JARs found in the
 * unzipped blob. Spark-aware models share one lazily created local JavaSparkContext and
 * SQLContext, so closing that context forces every Spark-aware cached model to reload. Static
 * helpers turn documents, query maps and weighted field lists into tuples or concatenated strings.
 */
package com.ixsadex.spark.job.ml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.inject.Singleton;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.spark.ml.MLInputOutput;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.solr.common.util.StrUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads ML models stored in the Fusion BlobStore by their modelId and caches them locally.
 */
@Singleton
@AutoBindSingleton
public class MLComponent {

  private static final Logger log = LoggerFactory.getLogger(MLComponent.class);

  /**
   * Cache entry that pairs a loaded model with the blob version it came from, its custom class
   * loader (null when the zip bundled no JARs), and a deadline after which getModel rechecks the
   * blob store.
   */
  private class ModelAndVersion {
    MLModel mlModel;
    /**
     * Absolute deadline on the System.nanoTime() scale rather than wall-clock time, so changes to
     * the system clock do not move it.
     */
    long timeoutNanos;
    long modelVersion;
    int timeoutSecs;
    ClassLoader modelClassLoader;
    /**
     * True when a bundled JAR has entry names containing the platform strings; such models are not
     * reloaded in place, and only their recorded version is updated.
     */
    boolean hasNativeLibs;

    ModelAndVersion(MLModel mlModel, long modelVersion, int timeoutSecs, ClassLoader modelClassLoader, boolean hasNativeLibs) {
      this.mlModel = mlModel;
      this.modelVersion = modelVersion;
      this.timeoutSecs = timeoutSecs;
      this.modelClassLoader = modelClassLoader;
      this.hasNativeLibs = hasNativeLibs;
      // The TTL starts at construction, so a freshly loaded model is not rechecked for
      // modelTimeoutSecs.
      updateVersionTimeout();
    }

    boolean isVersionTimedOut() {
      return System.nanoTime() >= this.timeoutNanos;
    }

    void updateVersionTimeout() {
      // Example: timeoutSecs 180 converts to 180,000,000,000 ns, which is added to the current
      // nanoTime.
      this.timeoutNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(timeoutSecs, TimeUnit.SECONDS);
    }
  }

  /**
   * These platform strings are built once in the static block below and matched against JAR entry
   * names in loadModel to detect native libraries.
   */
  protected static String osName;
  protected static String archName;
  protected static final String platformName;
  protected static final String simplePlatformName;

  /**
   * Metadata keys looked up in the blob's metadata through a case-insensitive map; of these,
   * loadModel reads the model type and spec keys.
   */
  public static final String ML_METADATA_MODEL_TYPE = "modelType";
  public static final String ML_METADATA_MODEL_SPEC = "modelSpec";
  public static final String ML_METADATA_MODEL_VECTORIZER = "vectorizer";
  public static final String ML_METADATA_MODEL_CLASS_NAME = "modelClassName";
  public static final String ML_METADATA_MODEL_FEATURE_FIELD = "featureField";
  public static final String ML_METADATA_MODEL_INPUT_SCHEMA = "input_schema";
  public static final String ML_METADATA_MODEL_OUTPUT_SCHEMA = "output_schema";
  public static final String ML_METADATA_MODEL_PREDICTED_LABEL_FIELD_NAME = "predictedLabelFieldName";
  public static final String ML_METADATA_MODEL_DEFAULT_PREDICTION_FIELD_NAME = "predictedLabel";
  public static final String ML_METADATA_MODEL_NUM_FEATURES = "numFeatures";
  public static final String ML_METADATA_MODEL_LABELS = "labels";
  public static final String ML_METADATA_MAX_POOLED_MODELS = "maxPooledModels";

  /**
   * 3 * 60 = 180 seconds between blob-store version checks for each cached model.
   */
  private static final int modelTimeoutSecs = 3 * 60;

  // Discover what platform (OS+Arch) is running
  static {

    // First figure out the base OS name
    if (SystemUtils.IS_OS_WINDOWS)
      osName = "Windows";
    else if (SystemUtils.IS_OS_MAC)
      osName = "Mac";
    else if (SystemUtils.IS_OS_LINUX)
      osName = "Linux";
    else
      osName = System.getProperty("os.name").replaceAll("\\W", "");

    // Next, the architecture
    String arch = System.getProperty("os.arch");
    // "amd64" maps to "x86_64" and "x86" to "i386"; any other architecture falls back to "x86_64".
    if (arch.equals("amd64"))
      archName = "x86_64";
    else if (arch.equals("x86"))
      archName = "i386";
    else
      archName = "x86_64"; // this may not work for others

    // Finally, create the platform name string
    platformName = (osName + "-" + archName + "-" + System.getProperty("sun.arch.data.model"))
        .replace(' ', '_');
    simplePlatformName = osName + "/" + archName;;
  }

  /**
   * SparkEnv captured when the first Spark-aware model is created, so a later loading thread for
   * which SparkEnv.get() returns null can be given the same environment.
   */
  private SparkEnv sparkEnv;

  /**
   * blobStore supplies model zips, metadata and versions; configurationComponent is only passed on
   * to the unzip helper.
   */
  @Inject
  public MLComponent(ConfigurationComponent configurationComponent, BlobStore blobStore) {
    this.configurationComponent = configurationComponent;
    this.blobStore = blobStore;
  }

  /**
   * Each deprecated path resolves the model (possibly loading or reloading it), builds a tuple of
   * its feature fields, and returns an empty list without calling the model when every slot is
   * null.
   */
  @Deprecated
  public List<String> prediction(String modelId, MultivaluedMap<String, String> query) throws Exception {
    MLModel mlModel = getModel(modelId);
    log.trace("Predicting on doc {} for model {}", query, modelId);
    // For a query map, a missing parameter becomes a null slot rather than an error.
    Object[] tuple = toTuple(mlModel.getFeatureFields(), query);
    return isEmptyTuple(tuple) ? Collections.EMPTY_LIST : prediction(mlModel, tuple);
  }

  @Deprecated
  public List<String> prediction(String modelId, PipelineDocument doc) throws Exception {
    MLModel mlModel = getModel(modelId);
    log.trace("Predicting on doc {} for model {}", doc, modelId);
    // Only the first value of each document field goes into the tuple.
    Object[] tuple = toTuple(mlModel.getFeatureFields(), doc);
    return isEmptyTuple(tuple) ? Collections.EMPTY_LIST : prediction(mlModel, tuple);
  }

  @Deprecated
  public List<String> prediction(String modelId, Map<String, Object> doc) throws Exception {
    MLModel mlModel = getModel(modelId);
    log.trace("Predicting on doc {} for model {}", doc, modelId);
    // The map variant throws IllegalArgumentException when a feature key is absent, and joins
    // collection values with spaces.
    Object[] tuple = toTuple(mlModel.getFeatureFields(), doc);
    return isEmptyTuple(tuple) ? Collections.EMPTY_LIST : prediction(mlModel, tuple);
  }

  /**
   * Runs the supplier with the thread context class loader switched to the model's custom loader,
   * then restores the previous loader; a model without a custom loader runs under the caller's
   * loader unchanged.
   */
  private <T> T withModelClassloader(MLModel mlModel, Supplier<T> supplier) {
    ClassLoader currentCL = null;
    try {
      // Only the lookup is done under the mlModels lock, because the plain HashMap is shared with
      // loading and reloading; the supplier runs outside the lock, so predictions on different
      // threads do not serialize.
      synchronized (mlModels) {
        ModelAndVersion mav = mlModels.get(mlModel.getId());
        if (mav != null && mav.modelClassLoader != null) {
          // ensure the current thread uses the model class loader while we make the prediction
          currentCL = Thread.currentThread().getContextClassLoader();
          Thread.currentThread().setContextClassLoader(mav.modelClassLoader);
        }
      }
      return supplier.get();
    } finally {
      // currentCL is non-null only when the loader was actually swapped, so the restore happens
      // only in that case.
      if (currentCL != null) {
        Thread.currentThread().setContextClassLoader(currentCL);
      }
    }
  }

  protected List<String> prediction(MLModel mlModel, Object[] tuple) throws Exception {
    return withModelClassloader(mlModel, () -> {
      try {
        return mlModel.prediction(tuple);
      } catch (Exception e) {
        // Checked exceptions from the model are wrapped because Supplier.get cannot throw them;
        // callers receive a RuntimeException with the original exception as its cause.
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Resolves the model the same way as the deprecated paths, but hands the MLInputOutput to the
   * model as-is instead of building a tuple.
   */
  public MLInputOutput predict(String modelId, MLInputOutput mlInput) throws Exception {
    MLModel mlModel = getModel(modelId);
    log.trace("Predicting on doc {} for model {}", mlInput, modelId);
    return withModelClassloader(mlModel, () -> {
      try {
        return mlModel.predict(mlInput);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Returns true for a zero-length tuple as well as for one whose slots are all null.
   */
  protected final boolean isEmptyTuple(Object[] tuple) {
    for (int t = 0; t < tuple.length; t++) {
      if (tuple[t] != null) return false;
    }
    return true;
  }

  /**
   * Example: fields ["title","tags"] with doc {title:"a", tags:["x","y"]} gives ["a","x y"]; a key
   * that is present with a null value yields a null slot.
   */
  public static Object[] toTuple(String[] featureFields, Map<String, Object> doc) {
    Object[] result = new Object[featureFields.length];
    for (int i = 0; i < featureFields.length; i++) {
      String featureField = featureFields[i];
      Preconditions.checkArgument(doc.containsKey(featureField), "Input doc vector is missing feature field: "+featureFields[i]);
      result[i] = flattenCollections(doc.get(featureFields[i]));
    }
    return result;
  }

  /**
   * A Collection is joined with single spaces; Number, String and null pass through unchanged; any
   * other type throws IllegalStateException.
   */
  private static Object flattenCollections(Object o) {
    if (o instanceof Collection) {
      return StringUtils.join((Collection)o, " ");
    } else if (o instanceof Number || o instanceof String || o == null) {
      return o;
    } else {
      throw new IllegalStateException("Unexpected type: "+o.getClass()+" expecting either String, Number, or Collection");
    }
  }

  public static Object[] toTuple(String[] fieldNames, PipelineDocument doc) {
    Object[] tuple = new Object[fieldNames.length];
    for (int f = 0; f < fieldNames.length; f++) {
      tuple[f] = doc.getFirstFieldValue(fieldNames[f]);
    }
    return tuple;
  }

  public static Object[] toTuple(String[] fieldNames, MultivaluedMap<String, String> query) {
    Object[] tuple = new Object[fieldNames.length];
    for (int f = 0; f < fieldNames.length; f++) {
      // Several values for one parameter are joined with a single space, and an absent parameter
      // leaves its slot null.
      List<String> obj = query.get(fieldNames[f]);
      if (obj != null)
        tuple[f] = StrUtils.join(obj, ' ');
    }
    return tuple;
  }

  /**
   * Removing and reloading under one lock means other threads never see the missing entry between
   * the two steps; getModel re-acquires the same monitor, which Java allows because monitors are
   * reentrant.
   */
  public void initModel(String modelId) throws Exception {
    log.info("Initializing ML model {} ...", modelId);
    synchronized (mlModels) {
      mlModels.remove(modelId);
      getModel(modelId); // loads the model and caches it
    }
  }

  /**
   * getModel takes the mlModels lock again inside this block, which is allowed because Java
   * monitors are reentrant.
   */
  public String[] getFeatureFields(String modelId) throws Exception {
    synchronized (mlModels) {
      MLModel mlModel = getModel(modelId);
      return mlModel.getFeatureFields();
    }
  }

  public String getPredictionField(String modelId) throws Exception {
    synchronized (mlModels) {
      MLModel mlModel = getModel(modelId);
      return mlModel.getPredictionField();
    }
  }

  /**
   * Checks only that the blob exists; it neither reads nor fills the cache.
   */
  public boolean exists(String modelId) throws IOException {
    return blobStore.getBlob(modelId).isPresent();
  }

  /**
   * Three cases are handled under the lock: a miss loads and caches the model, an expired TTL
   * triggers a version check, and otherwise the cached model is returned. Because blob loads run
   * while the lock is held, they block all other callers of this method.
   */
  public MLModel getModel(String modelId) throws Exception {
    ModelAndVersion cached;

    synchronized (mlModels) {
      cached = mlModels.get(modelId);
      if (cached == null) {
        log.info("MLModel {} not found in local cache, loading new ...", modelId);
        cached = loadModel(modelId);
        mlModels.put(modelId, cached);
      } else if (cached.isVersionTimedOut()) { // check for updates from the blob store
        log.info("Checking for updates to MLModel {} found in local cache", modelId);
        Optional<Blob> blobOpt = blobStore.getBlob(modelId);
        // If the blob has been removed after caching, this throws before the TTL is reset, so the
        // entry stays cached and the next call checks again.
        if (!blobOpt.isPresent())
          throw new IllegalArgumentException("Blob "+modelId+" not found in BlobStore! Check your configuration and try again.");

        Blob mlModelBlob = blobOpt.get();
        // Versions are compared for inequality rather than ordering, so going back to an older
        // blob version also triggers a reload.
        if (cached.modelVersion != mlModelBlob.getVersion()) {
          log.info("MLModel {} updated from version {} to {}, reloading ...", modelId, cached.modelVersion, mlModelBlob.getVersion());
          // close the current model
          if (cached.modelClassLoader != null) {
            // A model with native libs keeps running its old code; only the recorded version
            // advances, so this warning recurs only after the blob changes again.
            if (cached.hasNativeLibs) {
              log.warn("MLModel {} has native libs in the model zip file and cannot be hot reloaded from the blob store! You'll need to restart API / connectors services to pickup the changes.", modelId);
              cached.modelVersion = mlModelBlob.getVersion();
            } else {
              log.warn("MLModel {} has custom JAR files that need to be reloaded from the updated zip in the blob store.", modelId);
              // need to close the classloader so that we can reload the model from an updated zip file
              if (cached.modelClassLoader instanceof URLClassLoader) {
                ((URLClassLoader) cached.modelClassLoader).close();
              }
              // When a Spark-aware model changes, the shared context is closed and nulled so the
              // next getLocal call creates a fresh one, and every Spark-aware entry is then
              // reloaded against it.
              if (cached.mlModel instanceof SparkSQLContextAware || cached.mlModel instanceof SparkContextAware) {
                log.info("Closing the Java SparkContext and re-opening after model "+modelId+" changed ...");
                try {
                  javaSparkContext.close();
                } catch (Exception exc) {
                  log.error("Failed to close Java SparkContext due to: "+exc);
                } finally {
                  // Both fields are cleared in finally, so even a failed close leads to new
                  // contexts being created.
                  javaSparkContext = null;
                  sparkSQLContext = null;
                }

                // SparkContext has been closed, so we have to reset any other model instances too ...
                Map<String, ModelAndVersion> updatedMap = new HashMap<>();
                for (Map.Entry<String, ModelAndVersion> next : mlModels.entrySet()) {
                  ModelAndVersion mav = next.getValue();
                  if (mav.mlModel instanceof SparkSQLContextAware || mav.mlModel instanceof SparkContextAware) {
                    // The loader of the model being updated was already closed above, so only the
                    // other models' loaders are closed here.
                    if (!modelId.equals(next.getKey())) {
                      log.info("Updating ML Model "+next.getKey()+" after SparkContext refreshed due to update to "+modelId);
                      if (mav.modelClassLoader instanceof URLClassLoader) {
                        ((URLClassLoader) mav.modelClassLoader).close();
                      }
                    }
                    // The first Spark-aware reload recreates the shared context through
                    // getLocalJavaSparkContext or getLocalSparkSQLContext.
                    mav = loadModel(next.getKey());
                    updatedMap.put(next.getKey(), mav);
                    mav.updateVersionTimeout();
                  }
                  mlModels.putAll(updatedMap);
                }
                // Re-reads the entry that the loop replaced, so the TTL reset below applies to the
                // new entry.
                cached = mlModels.get(modelId);
              } else {
                // since we have closed the ModelClassLoader, we need to reload the model as the next call to predict
                // will likely result in an error if we don't!?
                cached = loadModel(modelId);
                mlModels.put(modelId, cached);
              }
            }
          } else {
            // no custom JAR files, so no need to stop the world to do a reload
            cached = loadModel(modelId);
            mlModels.put(modelId, cached);
          }
        } else {
          log.debug("Cached model {} version {} matches blob store, no updates needed ... ", modelId, cached.modelVersion);
        }

        // reset the timeout for the model
        cached.updateVersionTimeout();
      } else {
        log.debug("Cached MLModel {} still valid (TTL not reached yet).", modelId);
      }
    }

    return cached.mlModel;
  }

  /**
   * Fetches the blob, picks the implementation class from its metadata, unzips it, reads the spec
   * JSON, builds a class loader from any top-level JARs, instantiates the model, wires in Spark
   * contexts, and finally calls init.
   */
  protected ModelAndVersion loadModel(String modelId) throws Exception {
    log.info("Loading model {} from blob store", modelId);

    Optional<Blob> blobOpt = blobStore.getBlob(modelId);
    if (!blobOpt.isPresent())
      throw new IllegalArgumentException("Blob "+modelId+" not found in BlobStore! Check your configuration and try again.");

    Blob mlModelBlob = blobOpt.get();
    String modelImpl = null;

    // The metadata is copied into a CaseInsensitiveMap, so keys such as "ModelType" and
    // "modelType" both match.
    Map<String, String> metadata = new CaseInsensitiveMap<>();
    if (mlModelBlob.getMetadata() != null) {
      metadata.putAll(mlModelBlob.getMetadata());
    }

    // A missing type defaults to "spark-ml"; the three known types map to built-in classes, and
    // any other value is used as a fully qualified class name.
    String modelType = metadata.get(ML_METADATA_MODEL_TYPE);
    if (modelType == null)
      modelType = "spark-ml";

    if ("spark-ml".equals(modelType)) {
      modelImpl = SparkMLTransformerModel.class.getName();
    } else if ("spark-mllib".equals(modelType)) {
      modelImpl = SparkMLLibClassificationModel.class.getName();
    } else if (MleapModel.TYPE.equals(modelType)) {
      modelImpl = MleapModel.class.getName();
    }
    else
    {
      modelImpl = modelType;
    }

    File modelDir = unzipBlob(mlModelBlob);
    log.info("Extracted files for ML model {} of type {} into local dir: {}", modelId, modelImpl, modelDir.getAbsolutePath());

    ObjectMapper objectMapper = new ObjectMapper();
    // The default spec path is the model type plus ".json", relative to the unzipped directory;
    // for example, "spark-ml.json" for the default type.
    String modelSpecFilePath = metadata.get(ML_METADATA_MODEL_SPEC);
    if (modelSpecFilePath == null)
      modelSpecFilePath = modelType+".json";

    File modelSpecFile = new File(modelDir, modelSpecFilePath);
    if (!modelSpecFile.isFile())
      throw new FileNotFoundException("Expected model metadata JSON file "+modelSpecFile.getAbsolutePath()+" not found!");

    Map<String,Object> modelSpecJson = objectMapper.readValue(modelSpecFile, Map.class);

    // If this is a custom model class, we need to load dependency JAR files into a ClassLoader for loading
    Map<URL, JarFile> jarFileMap = new HashMap<URL, JarFile>();
    // Only JAR files directly inside the model directory are used, not those in subdirectories;
    // listFiles returns null when the directory cannot be listed, hence the null check.
    File[] jarFiles = modelDir.listFiles((f) -> f.isFile() && f.getName().endsWith(".jar"));
    if (jarFiles != null) {
      for (File jf : jarFiles) {
        // Each JarFile is opened only to scan its entry names, and all of them are closed in the
        // finally block.
        jarFileMap.put(jf.toURI().toURL(), new JarFile(jf));
      }
    }

    ClassLoader currentCL = null;
    ClassLoader customClassLoader = null;
    boolean hasNativeLibs = false;
    MLModel mlModel;
    try {
      Class<MLModel> mlModelClass;
      if (!jarFileMap.isEmpty()) {
        currentCL = Thread.currentThread().getContextClassLoader();
        for (Map.Entry<URL, JarFile> next : jarFileMap.entrySet()) {
          Enumeration<JarEntry> jarEntries = next.getValue().entries();
          while (jarEntries.hasMoreElements()) {
            JarEntry jarEntry = jarEntries.nextElement();
            String name = jarEntry.getName();
            // On 64-bit Linux, for example, any entry name containing "Linux/x86_64" or
            // "Linux-x86_64-64" marks the model as having native libs.
            if (name.contains(simplePlatformName) || name.contains(platformName)) {
              hasNativeLibs = true;
              log.warn("Found possible native lib "+name+" in JAR: "+next.getKey()+"; this model will not be hot re-deployable from the blob store!");
            }
          }
        }

        // Using this class's loader as the parent makes MLModel and the Spark-aware interfaces
        // resolve to the same classes as here, so the casts and instanceof checks below work.
        URLClassLoader ucl = new URLClassLoader(jarFileMap.keySet().toArray(new URL[0]), getClass().getClassLoader());
        log.info("Loading ML Model class " + modelImpl + " from JAR(s): " + jarFileMap.keySet());
        // The context loader is switched for the whole of construction and init, so libraries that
        // look classes up through it can find those in the model JARs; it is restored in finally.
        Thread.currentThread().setContextClassLoader(ucl);
        customClassLoader = ucl;

        mlModelClass = (Class<MLModel>) ucl.loadClass(modelImpl);
      } else {
        // Without JARs, the implementation class must already be on this class's own classpath.
        mlModelClass = (Class<MLModel>) getClass().getClassLoader().loadClass(modelImpl);
      }

      log.info("Creating new instance of {}", modelImpl);
      // newInstance requires an accessible no-argument constructor.
      mlModel = mlModelClass.newInstance();
      // The SQLContext check comes first, so a model implementing both interfaces only receives an
      // SQLContext.
      if (mlModel instanceof SparkSQLContextAware) {
        ((SparkSQLContextAware)mlModel).initSQLContext(getLocalSparkSQLContext());
        if (sparkEnv == null) sparkEnv = SparkEnv.get();
      } else if (mlModel instanceof SparkContextAware) {
        ((SparkContextAware)mlModel).initSparkContext(getLocalJavaSparkContext().sc());
        if (sparkEnv == null) sparkEnv = SparkEnv.get();
      }

      // If SparkEnv.get() returns null on this thread but an environment was captured earlier,
      // that environment is installed again before init runs.
      if (SparkEnv.get() == null && sparkEnv != null) {
        SparkEnv.set(sparkEnv);
        log.debug("Set SparkEnv {} for thread: {}", sparkEnv, Thread.currentThread().getName());
      }

      // The setCustomClassLoader hook is found by reflection, so models do not have to declare it;
      // when it is absent, this is only logged at debug level.
      if (customClassLoader != null) {
        Method setCustomClassLoaderMethod = null;
        try {
          setCustomClassLoaderMethod = mlModel.getClass().getMethod("setCustomClassLoader", ClassLoader.class);
        } catch (NoSuchMethodException nsme) {
          log.debug("setCustomClassLoader method not found on class " + mlModel.getClass().getName() + " due to: " + nsme);
        }

        if (setCustomClassLoaderMethod != null)
          setCustomClassLoaderMethod.invoke(mlModel, customClassLoader);
      }

      mlModel.init(modelId, modelDir, modelSpecJson);
    } catch (Throwable t) {
      if (customClassLoader instanceof URLClassLoader) {
        try {
          ((URLClassLoader) customClassLoader).close();
        } catch (IOException closeExc) {
          t.addSuppressed(closeExc);
        }
      }
      throw t;
    } finally {
      if (currentCL != null) {
        Thread.currentThread().setContextClassLoader(currentCL);
      }
      // The scanning JarFiles are closed on success too; the URLClassLoader opens its own handles
      // to the JARs.
      for (JarFile jarFile : jarFileMap.values()) {
        try {
          jarFile.close();
        } catch (IOException ignore) {}
      }
    }

    // The version recorded is the one from the blob fetched at the start of this method.
    return new ModelAndVersion(mlModel, mlModelBlob.getVersion(), modelTimeoutSecs, customClassLoader, hasNativeLibs);
  }

  protected File unzipBlob(Blob mlModelBlob) throws Exception {
    return ModelStorageHelper.unzipHelper(configurationComponent, mlModelBlob.open(), mlModelBlob.getId());
  }

  /**
   * Configures an in-process "local" master with the UI off, 4 shuffle partitions, and the
   * warehouse directory in java.io.tmpdir, falling back to var.dir when java.io.tmpdir is unset.
   */
  public static SparkConf localSparkConf() {
    SparkConf sparkConf = new SparkConf().setAppName("FusionLocalSparkContext");
    sparkConf.setMaster("local");
    sparkConf.set("spark.driver.host", "localhost");
    sparkConf.set("spark.sql.warehouse.dir", System.getProperty("java.io.tmpdir", System.getProperty("var.dir")));
    sparkConf.set("spark.ui.enabled", "false");
    sparkConf.set("spark.driver.allowMultipleContexts", "true");
    sparkConf.set("spark.sql.shuffle.partitions", "4");

    // make sure HADOOP_HOME gets set for the executors if it isn't configured yet
    File appHome = new File(System.getProperty("user.dir"));

    String hadoopHomeEnv = "spark.executorEnv.HADOOP_HOME";
    String exeHadoopHome = null;
    try {
      // A get with a null default returns null when the key is unset; an exception is ignored and
      // also leaves null.
      exeHadoopHome = sparkConf.get(hadoopHomeEnv, null);
    } catch (Exception ignore) {}

    // HADOOP_HOME is resolved in this order: an existing conf value, then the hadoop.home.dir
    // property, then the HADOOP_HOME variable (checked but not copied into the conf), then
    // apps/spark/hadoop under user.dir, which sets both the conf entry and the system property.
    if (exeHadoopHome == null) {
      String hadoopHome = System.getProperty("hadoop.home.dir");
      if (hadoopHome != null) {
        sparkConf.set(hadoopHomeEnv, hadoopHome);
      } else {
        hadoopHome = System.getenv("HADOOP_HOME");
        if (hadoopHome == null || hadoopHome.trim().isEmpty()) {
          // not running in proper installation ... let's set it for the user
          File hadoopHomeDir = Paths.get(appHome.getPath(), "apps/spark/hadoop").toFile();
          if (hadoopHomeDir.isDirectory()) {
            hadoopHome = hadoopHomeDir.getAbsolutePath();
            log.debug("The 'hadoop.home.dir' is not set! Setting 'spark.executorEnv.HADOOP_HOME' to: {}",
                    hadoopHome);
            sparkConf.set(hadoopHomeEnv, hadoopHome);
            System.setProperty("hadoop.home.dir", hadoopHome);
          } else {
            log.warn("The 'hadoop.home.dir' system property and the HADOOP_HOME environment variable not found!" +
                    " Cannot set 'spark.executorEnv.HADOOP_HOME' because expected directory '"
                    + hadoopHomeDir.getAbsolutePath() + "' was not found either!");
          }
        }
      }
    }

    return sparkConf;
  }

  public static JavaSparkContext localJavaSparkContextSingleton() {
    // getOrCreate returns the already active SparkContext if there is one, so repeated calls share
    // it.
    return JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(localSparkConf()));
  }

  /**
   * featureFieldConfig holds comma-separated "field" or "field:weight" entries. Example:
   * "title:2,body" with title=["a b"] and body=["c"] gives "a b a b c ".
   */
  public static String concatFieldsForQuery(String featureFieldConfig, MultivaluedMap<String, String> request) {
    StringBuffer concatValue = new StringBuffer();
    for (String featureFieldWithWeight : featureFieldConfig.split(",")) {
      appendToStringBuffer(concatValue, featureFieldWithWeight,
                           request.get(featureFieldWithWeight.split(":")[0]));
    }
    return concatValue.toString();
  }

  public static String concatFieldsForPipelineDocument(String featureFieldConfig, PipelineDocument document) {
    StringBuffer concatValue = new StringBuffer();
    for (String featureFieldWithWeight : featureFieldConfig.split(",")) {
      List<Object> values = document.getFieldValues(featureFieldWithWeight.split(":")[0]);
      // Null values are dropped, and the rest are converted with String.valueOf.
      List<String> stringValues = values.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList());
      appendToStringBuffer(concatValue, featureFieldWithWeight, stringValues);
    }
    return concatValue.toString();
  }

  public static String concatFieldsForResponseDocument(String featureFieldConfig, Map<String, Object> document) {
    StringBuffer concatValue = new StringBuffer();
    for (String featureFieldWithWeight : featureFieldConfig.split(",")) {
      String fieldName = featureFieldWithWeight.split(":")[0];
      // Absent fields are skipped entirely; the value must be null, a String, or a Collection,
      // which flattens to a String, for the cast to succeed.
      if (document.containsKey(fieldName)) {
        String value = (String)flattenCollections(document.get(fieldName));
        appendToStringBuffer(concatValue, featureFieldWithWeight, Collections.singletonList(value));
      }
    }
    return concatValue.toString();
  }

  /**
   * Joins the non-null values with spaces, repeating each value weight times when the weight is
   * above 1, then adds one trailing space; a null list appends nothing, not even the space. The
   * weight must parse as an integer, and parts after a second colon are ignored.
   */
  public static void appendToStringBuffer(StringBuffer stringBuffer, String fieldWithWeight, List<String> values) {
    String[] fieldAndWeight = fieldWithWeight.split(":");
    if (values != null) {
      if (fieldAndWeight.length == 1) {
        stringBuffer.append(values.stream().filter(Objects::nonNull).collect(Collectors.joining(" ")));
      } else if (fieldAndWeight.length >= 2) {
        Integer weight = Integer.valueOf(fieldAndWeight[1]);
        if (weight > 1) {
          stringBuffer.append(values.stream().filter(Objects::nonNull).map(f -> StringUtils.repeat(f, " ", weight)).collect(Collectors.joining(" ")));
        } else {
          stringBuffer.append(values.stream().filter(Objects::nonNull).collect(Collectors.joining(" ")));
        }
      }
      stringBuffer.append(" ");
    }
  }

  private ConfigurationComponent configurationComponent;
  private BlobStore blobStore;
  /**
   * The shared local Spark contexts are created lazily and set back to null in getModel when a
   * Spark-aware model is reloaded.
   */
  private JavaSparkContext javaSparkContext;
  private SQLContext sparkSQLContext;
  /**
   * All access to the model cache goes through synchronizing on this map.
   */
  private Map<String, ModelAndVersion> mlModels = new HashMap<>();;

  /**
   * Synchronizes on this object, which is a different monitor from mlModels.
   */
  public synchronized JavaSparkContext getLocalJavaSparkContext() {
    if (javaSparkContext == null) {
      log.info("No local SparkContext initialized yet ... creating new ...");
      log.info("Created new JavaSparkContext for local master.");
      javaSparkContext = localJavaSparkContextSingleton();
    }

    return javaSparkContext;
  }

  public synchronized SQLContext getLocalSparkSQLContext() {
    if (sparkSQLContext == null) {
      log.info("No local Spark SQLContext initialized yet ... creating new ...");
      // The SQLContext is built on the shared JavaSparkContext, so asking for it first creates
      // that context if needed.
      sparkSQLContext = SQLContext.getOrCreate(getLocalJavaSparkContext().sc());
      log.info("Created new Spark SQLContext for local cluster.");
    }

    return sparkSQLContext;
  }
}
