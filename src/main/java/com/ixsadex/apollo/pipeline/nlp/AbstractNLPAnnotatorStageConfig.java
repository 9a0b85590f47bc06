/*
 * Holds the settings shared by NLP annotator stages: which annotator runs, the Spark NLP model
 * locations, a JSON model configuration and whether errors should fail the stage. The constructor
 * stores each property and then validates it, so a sparknlp config without both model locations
 * cannot be built. getConfigForAnnotatorTypeAsMap parses the JSON and returns the section for the
 * chosen annotator. If the JSON has no sparknlp section, it builds one from the two model
 * properties. The nested enum reads type names case-insensitively and writes them in lower case.
 * equals and hashCode compare the five stored properties on top of the parent's state.
 */
package com.ixsadex.apollo.pipeline.nlp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base configuration for all NLP based annotator stages.
 */
public abstract class AbstractNLPAnnotatorStageConfig extends StageConfig {

  private static final long serialVersionUID = 1L;

  /**
   * These keys name the JSON properties in the constructor and getters, and the schema properties
   * on the fields, so each property has a single spelling.
   */
  protected static final String ID = "id";
  protected static final String ANNOTATOR_TYPE = "annotatorType";
  protected static final String CONFIG = "config";
  protected static final String SPARK_NLP_NER_MODEL = "sparknlpNERModel";
  protected static final String SPARK_NLP_POS_MODEL = "sparknlpPOSModel";
  protected static final String FAIL_ON_ERROR = "failOnError";

  /**
   * One mapper per instance. It takes no part in hashCode and equals below.
   */
  protected ObjectMapper objectMapper = ObjectMapperFactory.create();

  @Annotations.SchemaProperty(title = "Annotator Type", required = true, name = ANNOTATOR_TYPE, defaultValue = "sparknlp")
  protected final AnnotatorType annotatorType;

  @Annotations.SchemaProperty(title = "Spark NLP NER Model", description = "If Spark NLP annotator is used, specify the blobstore location of the NER model", required = false, name = SPARK_NLP_NER_MODEL)
  @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.SPARK_NLP_MODEL, reference = FusionResourceType.BLOB)
  protected final String sparknlpNERModel;

  @Annotations.SchemaProperty(title = "Spark NLP POS Model", description = "If Spark NLP annotator is used, specify the blobstore location of the POS model", required = false, name = SPARK_NLP_POS_MODEL)
  @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.SPARK_NLP_MODEL, reference = FusionResourceType.BLOB)
  protected final String sparknlpPOSModel;

  @Annotations.SchemaProperty(title = "Fail on Error", description = "Flag to indicate if this stage should throw an exception if an error occurs while generating a prediction for a document.", required = false, name = FAIL_ON_ERROR, defaultValue = "false")
  protected final boolean failOnError;

  /**
   * The default holds only an opennlp section of model paths, so a sparknlp stage using this
   * default gets its sparknlp section built from the two model properties.
   */
  public static final String DEFAULT_ANNOTATOR_CONFIG =
      "{\n" +
      "  \"opennlp\": {\n" +
      "    \"posModelLocation\": \"nlp/models/en-pos-maxent.bin\",\n" +
      "    \"chunkerModelLocation\": \"nlp/models/en-chunker.bin\",\n" +
      "    \"tokenizerModelLocation\": \"nlp/models/en-token.bin\",\n" +
      "    \"sentenceModelLocation\": \"nlp/models/en-sent.bin\",\n" +
      "    \"tokenNameFinderModelLocations\": {\n" +
      "        \"MONEY\": \"nlp/models/en-ner-money.bin\",\n" +
      "        \"PERCENT\": \"nlp/models/en-ner-percentage.bin\",\n" +
      "        \"PERSON\": \"nlp/models/en-ner-person.bin\",\n" +
      "        \"LOCATION\": \"nlp/models/en-ner-location.bin\",\n" +
      "        \"TIME\": \"nlp/models/en-ner-time.bin\",\n" +
      "        \"DATE\": \"nlp/models/en-ner-date.bin\",\n" +
      "        \"ORG\": \"nlp/models/en-ner-organization.bin\"\n" +
      "    }\n" +
      "  }\n" +
      "}\n";

  @Annotations.SchemaProperty(title = "Model Configuration", description = "Advanced configuration for NLP implementations", hints = { "code", "hidden" }, defaultValue = DEFAULT_ANNOTATOR_CONFIG)
  protected final String config;

  public AbstractNLPAnnotatorStageConfig(
      @JsonProperty(ID) String id,
      @JsonProperty(ANNOTATOR_TYPE) AnnotatorType annotatorType,
      @JsonProperty(SPARK_NLP_NER_MODEL) String sparknlpNERModel,
      @JsonProperty(SPARK_NLP_POS_MODEL) String sparknlpPOSModel,
      @JsonProperty(CONFIG) String config,
      @JsonProperty(FAIL_ON_ERROR) Boolean failOnError) throws RESTValidationError {
    super(id);
    this.annotatorType = annotatorType;
    this.config = config;
    // A missing failOnError in the JSON arrives as null and is treated as false.
    this.failOnError = (failOnError == null) ? false : failOnError.booleanValue();
    this.sparknlpNERModel = sparknlpNERModel;
    this.sparknlpPOSModel = sparknlpPOSModel;
    // Validation runs last because it reads the fields assigned above.
    validate();
  }

  /**
   * Only the sparknlp type needs model locations; null, empty or whitespace-only values are
   * rejected. The NER model is checked first, so when both are missing only the NER error is
   * reported. Other types pass unchecked.
   */
  private void validate() throws RESTValidationError {
    if (annotatorType == AnnotatorType.sparknlp) {
      if (StringUtils.isBlank(sparknlpNERModel)) {
        throw new RESTValidationError(new ValidationError(SPARK_NLP_NER_MODEL, "", "value.required"));
      }

      if (StringUtils.isBlank(sparknlpPOSModel)) {
        throw new RESTValidationError(new ValidationError(SPARK_NLP_POS_MODEL, "", "value.required"));
      }
    }
  }

  @JsonProperty(CONFIG)
  public String getConfig() {
    return config;
  }

  @JsonProperty(ANNOTATOR_TYPE)
  public AnnotatorType getAnnotatorType() {
    return annotatorType;
  }

  @JsonProperty(FAIL_ON_ERROR)
  public Boolean getFailOnError() {
    return failOnError;
  }

  @JsonProperty(SPARK_NLP_NER_MODEL)
  public String getSparknlpNERModel() {
    return sparknlpNERModel;
  }

  @JsonProperty(SPARK_NLP_POS_MODEL)
  public String getSparknlpPOSModel() {
    return sparknlpPOSModel;
  }

  /**
   * Parses the JSON stored in the {@code config} property to get the map of properties for a specific annotator type.
   *
   * @return The map of configuration properties for the specified annotator type.
   */
  @JsonIgnore
  public Map<String, Object> getConfigForAnnotatorTypeAsMap() {
    try {
      Map<String, Object> configMap = objectMapper.readValue(config, Map.class);
      // Example: with the default config and type sparknlp, the parsed map has only "opennlp", so
      // a "sparknlp" entry of posModelLocation and nerModelLocation is added. A config that
      // already has a sparknlp section keeps it, and the model properties are then ignored.
      if (!configMap.containsKey(AnnotatorType.sparknlp.toString())) {
        // fall back to the dedicated Spark NLP model properties
        Map<String, String> sparkNLPConfig = Maps.newHashMap();
        sparkNLPConfig.put("posModelLocation", sparknlpPOSModel);
        sparkNLPConfig.put("nerModelLocation", sparknlpNERModel);
        configMap.put(AnnotatorType.sparknlp.toString(), sparkNLPConfig);
      }

      // The check looks up the key with toString and the lookup below uses name(); both give the
      // same key because the constant names are already lower case.
      Preconditions.checkArgument(configMap.containsKey(annotatorType.toString()),
          "Config JSON is missing "+annotatorType.toString()+" property!");
      return (Map<String, Object>) configMap.get(annotatorType.name());
    } catch (Exception exc) {
      // Parse errors and the failed precondition both reach the caller wrapped in a
      // RuntimeException.
      throw new RuntimeException(exc);
    }
  }

  public static enum AnnotatorType {
    sparknlp,
    opennlp;

    /**
     * Matching ignores case, so "SparkNLP" and "OPENNLP" both resolve; null or any other text
     * throws an IllegalArgumentException with no message.
     */
    @JsonCreator public static AnnotatorType create(String value) {
      for(AnnotatorType type : AnnotatorType.values()) {
        if (type.toString().equalsIgnoreCase(value))
          return type;
      }
      throw new IllegalArgumentException();
    }
    @Override @JsonValue public String toString() {
      // Lower-casing changes nothing for the current constants but keeps the JSON value lower
      // case.
      return super.toString().toLowerCase();
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((annotatorType == null) ? 0 : annotatorType.hashCode());
    result = prime * result + ((config == null) ? 0 : config.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (failOnError ? 1231 : 1237);
    result = prime * result + ((sparknlpNERModel == null) ? 0 : sparknlpNERModel.hashCode());
    result = prime * result + ((sparknlpPOSModel == null) ? 0 : sparknlpPOSModel.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // Exact class equality means two different subclasses are never equal, even with identical
    // properties.
    if (getClass() != obj.getClass())
      return false;
    AbstractNLPAnnotatorStageConfig other = (AbstractNLPAnnotatorStageConfig) obj;
    // Enum constants are singletons, so comparing references is enough.
    if (annotatorType != other.annotatorType)
      return false;
    if (config == null) {
      if (other.config != null)
        return false;
    } else if (!config.equals(other.config))
      return false;
    if (failOnError != other.failOnError)
      return false;
    if (sparknlpNERModel == null) {
      if (other.sparknlpNERModel != null)
        return false;
    } else if (!sparknlpNERModel.equals(other.sparknlpNERModel))
      return false;
    if (sparknlpPOSModel == null) {
      if (other.sparknlpPOSModel != null)
        return false;
    } else if (!sparknlpPOSModel.equals(other.sparknlpPOSModel))
      return false;
    return true;
  }

}
