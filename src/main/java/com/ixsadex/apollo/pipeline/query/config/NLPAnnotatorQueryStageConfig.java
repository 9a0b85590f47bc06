/*
 * Holds the settings for a query stage that, per its schema, annotates a request parameter using
 * NLP and can extract the annotated text into separate parameters. The annotator type, model
 * names, config and failOnError go to AbstractNLPAnnotatorStageConfig. This class adds only the
 * input parameter name and the extraction rules. Jackson builds it for the "nlp-annotator-query"
 * type, and the stage reports "fusion.ai" as its required licensed capability.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.pipeline.nlp.AbstractNLPAnnotatorStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.util.Collections;
import java.util.List;

@Annotations.Schema(
    type = NLPAnnotatorQueryStageConfig.TYPE,
    title = "NLP Annotator",
    description = "Annotate a query using NLP",
    category = "Advanced",
    categoryPriority = 2
)
@JsonTypeName(value = NLPAnnotatorQueryStageConfig.TYPE)
public class NLPAnnotatorQueryStageConfig extends AbstractNLPAnnotatorStageConfig implements RequiresLicensedCapability {
  private static final long serialVersionUID = 1L;

  public static final String TYPE = "nlp-annotator-query";

  /**
   * These constants name the properties in the schema, in the constructor and in the getters, so a
   * single edit keeps all three in step.
   */
  public static final String INPUT_PARAMETER = "inputParam";

  public static final String EXTRACTOR_RULES = "extractorRules";

  @Annotations.SchemaProperty(
      title = "Input parameter to annotate",
      description = "Name of the request parameter to annotate using NLP",
      name = INPUT_PARAMETER,
      defaultValue = "q")
  @Annotations.StringProperty(minLength = 1)
  private final String inputParam;

  @Annotations.SchemaProperty(
      title = "Extractor Rules",
      name = EXTRACTOR_RULES,
      description = "Define rules to extract annotated text into separate parameters",
      required = false)
  private final List<AnnotationExtractionRule> extractorRules;

  /**
   * Nothing after the super call throws RESTValidationError, so any such error comes from the
   * superclass constructor.
   */
  @JsonCreator
  public NLPAnnotatorQueryStageConfig(@JsonProperty("id") String id,
                                      @JsonProperty(INPUT_PARAMETER) String inputParameter,
                                      @JsonProperty(EXTRACTOR_RULES) List<AnnotationExtractionRule> extractorRules,
                                      @JsonProperty("annotatorType") AnnotatorType annotatorType,
                                      @JsonProperty("sparknlpNERModel") String sparknlpNERModel,
                                      @JsonProperty("sparknlpPOSModel") String sparknlpPOSModel,
                                      @JsonProperty("config") String config,
                                      @JsonProperty("failOnError") Boolean failOnError)
      throws RESTValidationError {
    super(id, annotatorType, sparknlpNERModel, sparknlpPOSModel, config, failOnError);
    // Not defaulted to "q" here. A missing value stays null.
    this.inputParam = inputParameter;
    // A null list becomes the immutable empty list. A non-null list is kept as the same reference
    // without a wrapper, so changes made through getExtractorRules reach this config's state.
    this.extractorRules = (extractorRules == null) ? Collections.emptyList() : extractorRules;
  }

  @JsonProperty(INPUT_PARAMETER)
  public String getInputParam() {
    return this.inputParam;
  }

  @JsonIgnore
  @Override
  public final String getRequiredLicensedCapability() {
    return "fusion.ai";
  }

  @JsonProperty(EXTRACTOR_RULES)
  public List<AnnotationExtractionRule> getExtractorRules() {
    return extractorRules;
  }
}
