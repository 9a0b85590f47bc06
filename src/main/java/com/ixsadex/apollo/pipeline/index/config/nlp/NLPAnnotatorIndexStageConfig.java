/*
 * Configures an indexing stage that runs an NLP annotator over the listed source fields, can index
 * the annotations, and applies rules that pull annotated text into other fields. The annotator
 * type, model names, raw config and error flag go to the base class through the super constructor,
 * while this class adds the source list, the extraction rules and the indexing flag. The string
 * constants double as JSON and schema property names, and equals and hashCode combine the base
 * class results with the three fields added here.
 */
package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.nlp.AbstractNLPAnnotatorStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.util.Collections;
import java.util.List;

@Annotations.Schema(
   type = NLPAnnotatorIndexStageConfig.TYPE,
   title = "NLP Annotator",
   description = "Annotate text using NLP",
   category = "Natural Language Processing",
   categoryPriority = 5)
@JsonTypeName(NLPAnnotatorIndexStageConfig.TYPE)
public class NLPAnnotatorIndexStageConfig extends AbstractNLPAnnotatorStageConfig {

   private static final long serialVersionUID = -1238947237483263L;
   public static final String TYPE = "nlp-annotator";

   /**
    * Used as the JSON names in the constructor and getters; the last two also name the schema
    * properties.
    */
   public static final String SOURCE = "source";
   public static final String INDEX_ANNOTATIONS = "indexAnnotations";
   public static final String EXTRACTOR_RULES = "extractorRules";

   @Annotations.SchemaProperty(
      title = "Source Fields",
      description = "Input fields to annotate",
      required = true)
   @Annotations.ArrayProperty(minItems = 1)
   private final List<String> source;

   @Annotations.SchemaProperty(
      title = "Extractor Rules",
      name = NLPAnnotatorIndexStageConfig.EXTRACTOR_RULES,
      description = "Define rules to extract annotated text into separate fields",
      required = false
   )
   private final List<FieldSpecificAnnotationExtractionRule> extractorRules;

   /**
    * Primitive boolean, so it is never null; the constructor maps an omitted value to false.
    */
   @Annotations.SchemaProperty(
      title = "Index Annotations?",
      defaultValue = "false",
      name = NLPAnnotatorIndexStageConfig.INDEX_ANNOTATIONS,
      hints = {"advanced", "hidden"},
      description = "Index annotations as overlapping tokens using pre-analyzed fields")
   private final boolean indexAnnotations;

   public NLPAnnotatorIndexStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty(SOURCE) List<String> source,
      @JsonProperty(EXTRACTOR_RULES) List<FieldSpecificAnnotationExtractionRule> extractorRules,
      @JsonProperty(INDEX_ANNOTATIONS) Boolean indexAnnotations,
      @JsonProperty("annotatorType") AnnotatorType annotatorType,
      @JsonProperty("sparknlpNERModel") String sparknlpNERModel,
      @JsonProperty("sparknlpPOSModel") String sparknlpPOSModel,
      @JsonProperty("config") String config,
      @JsonProperty("failOnError") Boolean failOnError
   ) throws RESTValidationError {
      // The declared RESTValidationError can come only from this base constructor call; the lines
      // below just replace nulls.
      super(id, annotatorType, sparknlpNERModel, sparknlpPOSModel, config, failOnError);
      // Source becomes an empty list when absent, or else a read-only view of the given list;
      // extractor rules also default to empty but keep the given list without a read-only wrapper.
      this.source = source == null ? Collections.emptyList() : Collections.unmodifiableList(source);
      this.indexAnnotations = indexAnnotations == null ? false : indexAnnotations;
      this.extractorRules = extractorRules == null ? Collections.emptyList() : extractorRules;
   }

   @JsonProperty(SOURCE)
   public List<String> getSource() {
      return source;
   }

   @JsonProperty(INDEX_ANNOTATIONS)
   public boolean getIndexAnnotations() {
      return indexAnnotations;
   }

   @JsonProperty(EXTRACTOR_RULES)
   public List<FieldSpecificAnnotationExtractionRule> getExtractorRules() {
      return this.extractorRules;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((extractorRules == null) ? 0 : extractorRules.hashCode());
      // 1231 and 1237 are the values Boolean.hashCode returns for true and false; the fields are
      // folded in the same order equals compares them.
      result = prime * result + (indexAnnotations ? 1231 : 1237);
      result = prime * result + ((source == null) ? 0 : source.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // The base class comparison runs before the class check, so the base equals is what handles
      // null or an object of another type first.
      if (!super.equals(obj))
         return false;
      if (getClass() != obj.getClass())
         return false;
      NLPAnnotatorIndexStageConfig other = (NLPAnnotatorIndexStageConfig) obj;
      // Each list check treats two nulls as equal; since the constructor never stores null, in
      // practice this compares the lists element by element.
      if (extractorRules == null) {
         if (other.extractorRules != null)
            return false;
      } else if (!extractorRules.equals(other.extractorRules))
         return false;
      if (indexAnnotations != other.indexAnnotations)
         return false;
      if (source == null) {
         if (other.source != null)
            return false;
      } else if (!source.equals(other.source))
         return false;
      return true;
   }
}
