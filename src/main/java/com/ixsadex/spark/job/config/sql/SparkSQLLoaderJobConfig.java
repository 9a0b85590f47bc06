/*
 * Holds the settings for a Spark job that reads rows from a SparkSQL data source, can transform
 * them with Scala and/or SQL, and writes them to a Solr collection or to an index pipeline.
 * Jackson builds each instance through the annotated constructor, which trims and validates the
 * input and copies the given lists into lists this object owns. The @JsonProperty getters write
 * the values back out under the same names, and NON_EMPTY inclusion leaves out null and empty
 * values. Feeding that output back into the constructor gives the same values, because trimmed
 * strings, positive optimize counts and dash-prefixed shell keys all pass through unchanged.
 * equals, hashCode and toString cover these fields together with the superclass state.
 */
package com.ixsadex.spark.job.config.sql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Schema(
  type = "parallel-bulk-loader",
  title = "Parallel Bulk Loader",
  description = "Use this job when you want to load data into Fusion from a SparkSQL compliant datasource, and send this data to Solr directly or to an index pipeline for additional ETL processing."
)
@JsonTypeName(SparkSQLLoaderJobConfig.TYPE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class SparkSQLLoaderJobConfig extends SparkJobConfig implements Serializable {

  public static final String TYPE = "parallel-bulk-loader";

  /**
   * Used with find(), so the signature may appear anywhere in the script, but it must sit on one
   * line because '.' does not match line breaks. The parameter name is free, and only one optional
   * whitespace character is allowed around each colon and before '='. For example, "def
   * transform(df: Dataset[Row]) : Dataset[Row] = {" matches, while "def  transform(...)" with two
   * spaces does not.
   */
  private static final Pattern transformScalaFuncRegex =
    Pattern.compile("def transform\\((.*)\\:\\s?Dataset\\[Row\\]\\)\\s?\\:\\s?Dataset\\[Row\\]\\s?=.*");

  /**
   * Required: the constructor throws when it is null and stores it trimmed, so "  parquet "
   * becomes "parquet"; a blank value passes as "".
   */
  @SchemaProperty(
    title = "Format",
    description = "Specifies the input data source format; common examples include: parquet, json, ",
    required = true
  )
  private final String format;

  /**
   * Stored exactly as given, without trimming or checks.
   */
  @SchemaProperty(
    title = "Path",
    description = "Path to load; for data sources that support multiple paths, separate by commas"
  )
  private final String path;

  /**
   * Owned list filled by copying the constructor argument, so it is never null; the getter returns
   * this same list object rather than a copy.
   */
  @SchemaProperty(
    title = "Read Options",
    description = "Options passed to the data source to configure the read operation; options differ for every data source so refer to the documentation for more information."
  )
  private final List<KeyValue> readOptions = new LinkedList<>();

  /**
   * Stored as given; no value is checked for this field.
   */
  @SchemaProperty(
    title = "Output Collection",
    description = "Solr Collection to send the documents loaded from the input data source.",
    required = true
  )
  private final String outputCollection;

  /**
   * When this is non-null, even as an empty string, atomicUpdates must be false or the constructor
   * throws.
   */
  @SchemaProperty(
    title = "Send to Index Pipeline",
    description = "Send the documents loaded from the input data source to an index pipeline instead of going directly to Solr."
  )
  private final String outputIndexPipeline;

  @SchemaProperty(
    hints = {"advanced"},
    title = "Send to Parser",
    description = "Parser to send the documents to while sending to index pipeline. (Defaults to same as index pipeline)"
  )
  private final String outputParser;

  @SchemaProperty(
    hints = {"advanced"},
    title = "Define Fields in Solr?",
    defaultValue = "true",
    description = "If true, define fields in Solr using the input schema; if a SQL transform is defined, the fields to define are based on the transformed DataFrame schema instead of the input."
  )
  private final boolean defineFieldsUsingInputSchema;

  @SchemaProperty(
    hints = {"advanced"},
    title = "Send as Atomic Updates?",
    defaultValue = "false",
    description = "Send documents to Solr as atomic updates; only applies if sending directly to Solr and not an index pipeline."
  )
  private final boolean atomicUpdates;

  /**
   * Trimmed, and a blank value becomes null; it must be set whenever any read option value
   * contains "$lastTimestamp".
   */
  @SchemaProperty(
    title = "Timestamp Field Name",
    description = "Name of the field that holds a timestamp for each document; only required if using timestamps to filter new rows from the input source.",
    hints = {"advanced"}
  )
  private final String timestampFieldName;

  @SchemaProperty(
    hints= {"advanced"},
    title = "Clear Existing Documents",
    defaultValue = "false",
    description = "If true, delete any documents indexed in Solr by previous runs of this job. Default is false."
  )
  private final boolean clearDatasource;

  /**
   * Stored as given; null means no value was configured.
   */
  @SchemaProperty(
    title = "Output Partitions",
    description = "Partition the input DataFrame into partitions before writing out to Solr or Fusion",
    hints = {"advanced"}
  )
  private final Integer outputPartitions;

  /**
   * Only positive values are kept, so 0 or -3 become null and 5 stays 5.
   */
  @SchemaProperty(
    title = "Optimize",
    description = "Optimize the Solr collection down to the specified number of segments after writing to Solr.",
    hints = {"advanced"}
  )
  private final Integer optimizeOutput;

  @SchemaProperty(
    title = "Cache After Read",
    defaultValue = "false",
    description = "Cache input data in memory (and disk as needed) after reading; default is false, setting to " +
                  "true may help stability of the job by reading all data from the input source first before " +
                  "transforming or writing to Solr. This could make the job run slower as it adds an intermediate " +
                  "write operation.",
    hints = { "hidden" }
  )
  private final boolean cacheAfterRead;

  @SchemaProperty(
    title = "Write Options",
    description = "Options used when writing output to Solr directly or to an index profile.",
    hints = {"advanced"}
  )
  private final List<KeyValue> writeOptions = new LinkedList<>();

  /**
   * Trimmed, with blank turned into null; a non-blank script must match transformScalaFuncRegex.
   */
  @SchemaProperty(
    title = "Transform Scala",
    description = "Optional Scala script used to transform the results returned by the data source before indexing. You must define your transform script in a method with signature: def transform(inputDF: Dataset[Row]) : Dataset[Row]",
    hints = {"advanced", "lengthy", "code/scala"}
  )
  private final String transformScala;

  @SchemaProperty(
    title = "Spark ML PipelineModel ID",
    description = "The ID of the Spark ML PipelineModel stored in the Fusion blob store.",
    hints = {"advanced"}
  )
  @StringProperty(reference = FusionResourceType.BLOB, blobType = BlobResourceType.ML_MODEL)
  private final String mlModelId;

  /**
   * Trimmed, with blank turned into null; a non-blank query must contain "_input" according to a
   * case-sensitive substring test.
   */
  @SchemaProperty(
    title = "Transform SQL",
    description = "Optional SQL used to transform the results returned by the data source before indexing." +
      " The input DataFrame returned from the data source will be registered as a temp table named '_input'." +
      " The Scala transform is applied before the SQL transform if both are provided, which allows you to " +
      "define custom UDFs in the Scala script for use in your transformation SQL.",
    hints = {"advanced", "lengthy", "code/sql"}
  )
  private final String transformSql;

  @SchemaProperty(
    title = "Spark Settings",
    description = "Spark configuration settings.",
    hints = {"advanced"}
  )
  private final List<KeyValue> sparkConfig = new LinkedList<>();

  /**
   * Keys are normalised so that each one starts with a dash; see the constructor loop.
   */
  @SchemaProperty(
    title = "Spark Shell Options",
    description = "Additional options to pass to the Spark shell when running this job.",
    hints = {"advanced"}
  )
  private final List<KeyValue> shellOptions = new LinkedList<>();

  /**
   * Protected, unlike the other fields; it is copied from the constructor argument whenever that
   * argument is non-null.
   */
  @SchemaProperty(
    title = "Env Options",
    description = "Additional environment variables to set for Spark driver before running this job",
    hints = {"advanced"}
  )
  protected final List<KeyValue> envOptions = new LinkedList<>();

  /**
   * All JSON input goes through here. An IllegalArgumentException is thrown when format is missing, when the read options
   * use $lastTimestamp without a timestamp field, when the SQL lacks "_input", when the Scala
   * lacks the transform signature, or when atomic updates are combined with an index pipeline.
   */
  @JsonCreator
  public SparkSQLLoaderJobConfig(
    @JsonProperty("id") String id,
    @JsonProperty("format") String format,
    @JsonProperty("path") String path,
    @JsonProperty("readOptions") List<KeyValue> readOptions,
    @JsonProperty("outputCollection") String outputCollection,
    @JsonProperty("outputIndexPipeline") String outputIndexPipeline,
    @JsonProperty("outputPartitions") Integer outputPartitions,
    @JsonProperty("timestampFieldName") String timestampFieldName,
    @JsonProperty("clearDatasource") boolean clearDatasource,
    @JsonProperty("defineFieldsUsingInputSchema") boolean defineFieldsUsingInputSchema,
    @JsonProperty("atomicUpdates") boolean atomicUpdates,
    @JsonProperty("writeOptions") List<KeyValue> writeOptions,
    @JsonProperty("transformSql") String transformSql,
    @JsonProperty("transformScala") String transformScala,
    @JsonProperty("sparkConfig") List<KeyValue> sparkConfig,
    @JsonProperty("shellOptions") List<KeyValue> shellOptions,
    @JsonProperty("mlModelId") String mlModelId,
    @JsonProperty("cacheAfterRead") boolean cacheAfterRead,
    @JsonProperty("optimizeOutput") Integer optimizeOutput,
    @JsonProperty("outputParser") String outputParser,
    @JsonProperty("envOptions") List<KeyValue> envOptions
  ) {
    super(id);
    this.outputCollection = outputCollection;
    this.outputIndexPipeline = outputIndexPipeline;
    this.outputParser = outputParser;
    // The null check has to come before trim() so that a missing format gives the intended message
    // instead of a NullPointerException.
    if (format == null)
      throw new IllegalArgumentException("The 'format' property is required!");
    this.format = format.trim();
    this.path = path;
    // A null or empty argument leaves the owned list empty rather than null.
    if (readOptions != null && !readOptions.isEmpty()) {
      this.readOptions.addAll(readOptions);
    }
    // "  ts  " becomes "ts", and "   " becomes null, so the macro check below treats a blank name
    // as missing.
    this.timestampFieldName = 
        timestampFieldName != null && !timestampFieldName.trim().isEmpty() ? timestampFieldName.trim() : null;
    // Runs after timestampFieldName has been normalised. Only option values are searched, not
    // keys, and null values are skipped. For example, the value "updated > $lastTimestamp" with no
    // timestamp field throws.
    if (this.timestampFieldName == null && !this.readOptions.isEmpty()) {
      // need to check to see if the read options reference lastTimestamp macro but no timestampFieldName specified
      for (KeyValue kv : this.readOptions) {
        if (kv.value != null && kv.value.contains("$lastTimestamp")) {
          throw new IllegalArgumentException("Read options use the 'lastTimestamp' macro, but no timestampFieldName was configured!");
        }
      }
    }

    // make sure the transformSql has a reference to the placeholder view we register for incoming rows
    String sql = transformSql != null && !transformSql.trim().isEmpty() ? transformSql.trim() : null;
    // Blank or missing SQL is stored as null, so callers only need to test for null.
    if (sql != null) {
      if (!sql.contains("_input")) {
        throw new IllegalArgumentException("Transform SQL should have a reference to the temp view named '_input' " +
            "needed for transforming input rows!");
      }
      this.transformSql = sql;
    } else {
      this.transformSql = null;
    }

    // validate that the scala function defined in the script has the expected signature
    String scalaFunc = transformScala != null && !transformScala.trim().isEmpty() ? transformScala.trim() : null;
    // Matching runs on the trimmed script, and the trimmed text is what gets stored.
    if (scalaFunc != null) {
      Matcher matcher = transformScalaFuncRegex.matcher(scalaFunc);
      if (!matcher.find())
        throw new IllegalArgumentException("Transform Scala script must define a function with signature: " +
            "def transform(inputDF: Dataset[Row]) : Dataset[Row]");
      this.transformScala = scalaFunc;
    } else {
      this.transformScala = null;
    }

    if (sparkConfig != null && !sparkConfig.isEmpty()) {
      this.sparkConfig.addAll(sparkConfig);
    }

    // A key without a leading dash is replaced by a new KeyValue with "--" prepended, so "master"
    // becomes "--master". Keys such as "-v" or "--conf" keep the original object. Entry order is
    // preserved.
    if (shellOptions != null && !shellOptions.isEmpty()) {
      for (KeyValue kvp : shellOptions) {
        if (!kvp.key.startsWith("-")) {
          this.shellOptions.add(new KeyValue("--" + kvp.key, kvp.value));
        } else {
          this.shellOptions.add(kvp);
        }
      }
    }

    // Copied into the owned list in order; a null argument leaves it empty.
    if (writeOptions != null && !writeOptions.isEmpty()) {
      this.writeOptions.addAll(writeOptions);
    }

    this.outputPartitions = outputPartitions;
    this.clearDatasource = clearDatasource;
    this.defineFieldsUsingInputSchema = defineFieldsUsingInputSchema;
    this.cacheAfterRead = cacheAfterRead;
    // Relies on outputIndexPipeline having been assigned earlier in the constructor; the field is
    // read here, not the parameter, so that assignment must stay above this check.
    if (this.outputIndexPipeline != null && atomicUpdates)
      throw new IllegalArgumentException("Sending atomic updates to an index profile is not a supported configuration!");

    this.atomicUpdates = atomicUpdates;
    this.mlModelId = mlModelId;
    // Null or non-positive input is normalised to null, which NON_EMPTY inclusion then leaves out
    // of the JSON.
    this.optimizeOutput = optimizeOutput != null && optimizeOutput > 0 ? optimizeOutput : null;
    // Unlike the other lists, there is no emptiness test here; an empty argument still leaves the
    // owned list empty.
    if (envOptions != null) {
      this.envOptions.addAll(envOptions);
    }
  }

  @JsonProperty("clearDatasource")
  public boolean getClearDatasource() {
    return clearDatasource;
  }

  @JsonProperty("atomicUpdates")
  public boolean getAtomicUpdates() {
    return atomicUpdates;
  }

  @JsonProperty("defineFieldsUsingInputSchema")
  public boolean getDefineFieldsUsingInputSchema() {
    return defineFieldsUsingInputSchema;
  }

  @JsonProperty("cacheAfterRead")
  public boolean getCacheAfterRead() {
    return cacheAfterRead;
  }

  @JsonProperty("format")
  public String getFormat() {
    return format;
  }

  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  @JsonProperty("readOptions")
  public List<KeyValue> getReadOptions() {
    return readOptions;
  }

  @JsonProperty("outputCollection")
  public String getOutputCollection() {
    return outputCollection;
  }

  @JsonProperty("timestampFieldName")
  public String getTimestampFieldName() {
    return timestampFieldName;
  }

  @JsonProperty("outputPartitions")
  public Integer getOutputPartitions() {
    return outputPartitions;
  }

  @JsonProperty("writeOptions")
  public List<KeyValue> getWriteOptions() {
    return writeOptions;
  }

  @JsonProperty("outputIndexPipeline")
  public String getOutputIndexPipeline() {
    return outputIndexPipeline;
  }

  @JsonProperty("outputParser")
  public String getOutputParser() { return outputParser; }

  @JsonProperty("transformSql")
  public String getTransformSql() {
    return transformSql;
  }

  @JsonProperty("transformScala")
  public String getTransformScala() {
    return transformScala;
  }

  @JsonProperty("sparkConfig")
  public List<KeyValue> getSparkConfig() {
    return sparkConfig;
  }

  @JsonProperty("shellOptions")
  public List<KeyValue> getShellOptions() {
    return shellOptions;
  }

  @JsonProperty("mlModelId")
  public String getMLModelId() { return mlModelId; }

  @JsonProperty("optimizeOutput")
  public Integer getOptimizeOutput() { return optimizeOutput; }

  @JsonProperty("envOptions")
  public List<KeyValue> getEnvOptions() { return envOptions; }

  @Override
  public String toString() {
    // Prints the full Scala and SQL transform text along with the inherited additionalProperties
    // and id, so the output can be long.
    return "SparkSQLLoaderJobConfig{" +
      "format='" + format + '\'' +
      ", path='" + path + '\'' +
      ", readOptions=" + readOptions +
      ", outputCollection='" + outputCollection + '\'' +
      ", outputIndexPipeline='" + outputIndexPipeline + '\'' +
      ", outputParser='" + outputParser + '\'' +
      ", defineFieldsUsingInputSchema=" + defineFieldsUsingInputSchema +
      ", cacheAfterRead=" + cacheAfterRead +
      ", atomicUpdates=" + atomicUpdates +
      ", timestampFieldName='" + timestampFieldName + '\'' +
      ", clearDatasource=" + clearDatasource +
      ", outputPartitions=" + outputPartitions +
      ", optimizeOutput=" + optimizeOutput +
      ", writeOptions=" + writeOptions +
      ", transformScala='" + transformScala + '\'' +
      ", mlModelId='" + mlModelId + '\'' +
      ", transformSql='" + transformSql + '\'' +
      ", sparkConfig=" + sparkConfig +
      ", shellOptions=" + shellOptions +
      ", additionalProperties=" + additionalProperties +
      ", envOptions=" + envOptions +
      ", id='" + id + '\'' +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SparkSQLLoaderJobConfig)) return false;
    // Delegates the inherited state, including id, to the superclass before comparing the fields
    // declared here.
    if (!super.equals(o)) return false;
    SparkSQLLoaderJobConfig that = (SparkSQLLoaderJobConfig) o;
    // Lists are compared with List.equals, so the same options in a different order make two
    // configs unequal.
    return defineFieldsUsingInputSchema == that.defineFieldsUsingInputSchema &&
           atomicUpdates == that.atomicUpdates &&
           clearDatasource == that.clearDatasource &&
           cacheAfterRead == that.cacheAfterRead &&
           Objects.equals(format, that.format) &&
           Objects.equals(path, that.path) &&
           Objects.equals(readOptions, that.readOptions) &&
           Objects.equals(outputCollection, that.outputCollection) &&
           Objects.equals(outputIndexPipeline, that.outputIndexPipeline) &&
           Objects.equals(outputParser, that.outputParser) &&
           Objects.equals(timestampFieldName, that.timestampFieldName) &&
           Objects.equals(outputPartitions, that.outputPartitions) &&
           Objects.equals(optimizeOutput, that.optimizeOutput) &&
           Objects.equals(writeOptions, that.writeOptions) &&
           Objects.equals(transformScala, that.transformScala) &&
           Objects.equals(mlModelId, that.mlModelId) &&
           Objects.equals(transformSql, that.transformSql) &&
           Objects.equals(sparkConfig, that.sparkConfig) &&
           Objects.equals(shellOptions, that.shellOptions) &&
           Objects.equals(envOptions, that.envOptions);
  }

  @Override
  public int hashCode() {
    // Hashes super.hashCode() and the same fields that equals compares, keeping the two methods
    // consistent for configs that are equal.
    return Objects.hash(super.hashCode(), format, path, readOptions, outputCollection,
            outputIndexPipeline, outputParser, defineFieldsUsingInputSchema, atomicUpdates, timestampFieldName,
            clearDatasource, cacheAfterRead, outputPartitions, optimizeOutput, writeOptions, transformScala,
            mlModelId, transformSql, sparkConfig, shellOptions, envOptions);
  }
}
