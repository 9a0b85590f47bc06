/*
 * Describes a user-supplied Spark job that Jackson builds from JSON through the annotated
 * constructor and writes back through the annotated getters, while the schema annotations give
 * each field its form title, default and blob reference. The constructor turns the list arguments
 * into read-only views, replacing null or empty input with an empty list. The exception is
 * envOptions, whose elements are copied into a LinkedList held by the instance. Scalar fields are
 * stored as given, so resourceName, mainClass and the two Boolean flags may be null even where the
 * schema marks them required or defaulted. DEFAULT_SPARK_CONFIG and DEFAULT_SPARK_CONFIG_STRING
 * state the same six Spark settings in two forms.
 */
package com.ixsadex.spark.job.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.conf.SparkConfigurationConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Generic spark job.
 */
@Annotations.Schema(
    type = "script",
    title = "Custom Spark Job",
    description = "Use this job when you want to run a custom spark job."
)
@JsonTypeName(CustomSparkJobConfig.TYPE)
public class CustomSparkJobConfig extends SparkJobConfig {

  private static final long serialVersionUID = -7559189022020791981L;

  public static final String TYPE = "custom_spark_job";

  /**
   * Arrays.asList gives a fixed-size list: set works, but add or remove throws
   * UnsupportedOperationException, so callers that want to extend the defaults must copy the list
   * first. The constructor does not fall back to it; a job built with no sparkConfig gets an empty
   * list.
   */
  public static final List<KeyValue> DEFAULT_SPARK_CONFIG = Arrays.asList(
      new KeyValue(SparkConfigurationConstants.SPARK_EXECUTOR_MEMORY, "2g"),
      new KeyValue(SparkConfigurationConstants.SPARK_DRIVER_MEMORY, "2g"),
      new KeyValue(SparkConfigurationConstants.SPARK_LOGCONF, "true"),
      new KeyValue(SparkConfigurationConstants.SPARK_EVENTLOG_ENABLED, "true"),
      new KeyValue(SparkConfigurationConstants.SPARK_EVENTLOG_COMPRESS, "true"),
      new KeyValue(SparkConfigurationConstants.SPARK_SCHEDULER_MODE, "FAIR")
  );

  /**
   * Holds the same six pairs as DEFAULT_SPARK_CONFIG as JSON array text, because an annotation
   * value must be a compile-time constant and cannot be a List; an edit to one must be repeated in
   * the other or the two disagree.
   */
  public static final String DEFAULT_SPARK_CONFIG_STRING = "[" +
      "{\"key\": \"" + SparkConfigurationConstants.SPARK_EXECUTOR_MEMORY + "\", \"value\" : \"2g\"}," +
      "{\"key\": \"" + SparkConfigurationConstants.SPARK_DRIVER_MEMORY + "\", \"value\" : \"2g\"}," +
      "{\"key\": \"" + SparkConfigurationConstants.SPARK_LOGCONF + "\", \"value\" : \"true\"}," +
      "{\"key\": \"" + SparkConfigurationConstants.SPARK_EVENTLOG_ENABLED + "\", \"value\" : \"true\"}," +
      "{\"key\": \"" + SparkConfigurationConstants.SPARK_EVENTLOG_COMPRESS + "\", \"value\" : \"true\"}," +
      "{\"key\": \"" + SparkConfigurationConstants.SPARK_SCHEDULER_MODE + "\", \"value\": \"FAIR\"}" +
      "]";

  /**
   * The schema marks this as required with a minimum length of 1, but the constructor accepts null
   * or an empty name without complaint.
   */
  @SchemaProperty(
      title = "Blob Resource (JAR or python file)",
      description = "Name of the resource uploaded to Blob store. This should match with the Blob name",
      required = true
  )
  @StringProperty(
      minLength = 1,
      blobType = BlobResourceType.SPARK_FILE,
      reference = FusionResourceType.BLOB
  )
  protected final String resourceName;

  @SchemaProperty(
      title = "Main class name",
      description = "Application's main class (for Java/Scala)"
  )
  private final String mainClass;

  @SchemaProperty(
      title = "Additional Files",
      description = "Blob resource (files) to be placed in the working directory of each executor"
  )
  @StringProperty(
      minLength = 1,
      blobType = BlobResourceType.SPARK_FILE,
      reference = FusionResourceType.BLOB
  )
  protected final List<String> files;

  @SchemaProperty(
      title = "Python Files",
      description = "Blob resource (.zip, .egg, .py files) to place on the PYTHONPATH for Python apps"
  )
  @StringProperty(
      minLength = 1,
      blobType = BlobResourceType.SPARK_FILE,
      reference = FusionResourceType.BLOB
  )
  protected final List<String> pythonFiles;

  /**
   * The defaultValue is the JSON text of DEFAULT_SPARK_CONFIG_STRING; the field itself gets no
   * default from the constructor.
   */
  @SchemaProperty(
      title = "Spark Settings",
      description = "Spark configuration settings.",
      defaultValue = DEFAULT_SPARK_CONFIG_STRING,
      hints = "advanced"
  )
  protected final List<KeyValue> sparkConfig;

  @SchemaProperty(
      title = "Spark args",
      description = "Additional options to pass to the Spark Submit when running this job.",
      hints = "advanced"
  )
  protected final List<String> submitArgs;

  @SchemaProperty(
      title = "Java options",
      description = "Java options to pass to Spark driver/executor",
      hints = "advanced"
  )
  protected final List<KeyValue> javaOptions;

  /**
   * The default "true" exists only in the schema; JSON without this property leaves the field
   * null, so callers that unbox the Boolean must handle null. The same holds for deleteOnExit.
   */
  @SchemaProperty(
      title = "Verbose reporting",
      description = "Enables verbose reporting for SparkSubmit",
      defaultValue = "true",
      hints = "advanced"
  )
  protected final Boolean verboseReporting;

  @SchemaProperty(
          title = "Delete launcher dir",
          description = "Remove all temp files on exit",
          defaultValue = "true",
          hints = "advanced"
  )
  protected final Boolean deleteOnExit;

  /**
   * Initialized at declaration so it is never null. The constructor fills it, and the getter hands
   * out this same mutable LinkedList, so an add by a caller changes the config itself.
   */
  @SchemaProperty(
          title = "ENV properties",
          description = "Set environment variables for driver",
          hints = "advanced"
  )
  protected final List<KeyValue> envOptions = new LinkedList();

  @JsonCreator
  public CustomSparkJobConfig(@JsonProperty("id") String id,
                              @JsonProperty("resourceName") String resourceName,
                              @JsonProperty("sparkConfig") List<KeyValue> sparkConfig,
                              @JsonProperty("submitArgs") List<String> submitArgs,
                              @JsonProperty("javaOptions") List<KeyValue> javaOptions,
                              @JsonProperty("mainClass") String mainClass,
                              @JsonProperty("verboseReporting") Boolean verboseReporting,
                              @JsonProperty("files") List<String> files,
                              @JsonProperty("pythonFiles") List<String> pythonFiles,
                              @JsonProperty("deleteOnExit") Boolean deleteOnExit,
                              @JsonProperty("envOptions") List<KeyValue> envOptions) {
    super(id);
    this.resourceName = resourceName;
    // unmodifiableList wraps the caller's list without copying it, so writes through the getter
    // are rejected but later changes the caller makes to its own list still show. Example: passing
    // either null or an empty ArrayList leaves getSparkConfig() returning an empty list.
    this.sparkConfig = nonNullOrEmpty(sparkConfig) ? Collections.unmodifiableList(sparkConfig) : Collections.emptyList();
    this.submitArgs = nonNullOrEmpty(submitArgs) ? Collections.unmodifiableList(submitArgs) : Collections.emptyList();
    this.javaOptions = nonNullOrEmpty(javaOptions) ? Collections.unmodifiableList(javaOptions) : Collections.emptyList();
    this.mainClass = mainClass;
    this.verboseReporting = verboseReporting;
    this.files = nonNullOrEmpty(files) ? Collections.unmodifiableList(files) : Collections.emptyList();
    this.pythonFiles = nonNullOrEmpty(pythonFiles) ? Collections.unmodifiableList(pythonFiles) : Collections.emptyList();
    this.deleteOnExit = deleteOnExit;
    // Unlike the other lists, envOptions is copied element by element; a null argument leaves the
    // field as an empty list, not null.
    if (envOptions != null) {
      this.envOptions.addAll(envOptions);
    }
  }

  @JsonProperty("resourceName")
  public String getResourceName() {
    return resourceName;
  }

  @JsonProperty("mainClass")
  public String getMainClass() {
    return mainClass;
  }

  @JsonProperty("sparkConfig")
  public List<KeyValue> getSparkConfig() {
    return sparkConfig;
  }

  @JsonProperty("submitArgs")
  public List<String> getSubmitArgs() {
    return submitArgs;
  }

  @JsonProperty("javaOptions")
  public List<KeyValue> getJavaOptions() {
    return javaOptions;
  }

  @JsonProperty("verboseReporting")
  public Boolean getVerboseReporting() {
    return verboseReporting;
  }

  @JsonProperty("files")
  public List<String> getFiles() {
    return files;
  }

  @JsonProperty("pythonFiles")
  public List<String> getPythonFiles() {
    return pythonFiles;
  }

  @JsonProperty("deleteOnExit")
  public Boolean  deleteOnExit() {
    return deleteOnExit;
  }

  @JsonProperty("envOptions")
  public List<KeyValue> getEnvOptions() { return envOptions; }

  /**
   * Null-or-empty test used by the constructor for each list argument; it takes a raw List so that
   * it accepts any element type.
   */
  public boolean nonNullOrEmpty(List l){
    return l != null && ! l.isEmpty();
  }
}
