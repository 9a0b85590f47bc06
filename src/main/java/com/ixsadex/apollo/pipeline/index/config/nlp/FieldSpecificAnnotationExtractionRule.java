/*
 * Describes one rule that copies annotations of a chosen type, whose labels match a regular
 * expression, from a source field into a target field. Jackson builds it through the annotated
 * constructor, which rejects missing or empty values and compiles the label pattern once, so the
 * getters hand back only values that passed those checks.
 */
package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.pipeline.nlp.ExtractableAnnotationType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FieldSpecificAnnotationExtractionRule {

   /**
    * These constants are both the JSON property names and the schema property names, so the two
    * stay the same.
    */
   private static final String EXTRACTED_ANNOTATION_TYPE = "extractedAnnotationType";
   private static final String LABEL_PATTERN = "labelPattern";
   private static final String TARGET_FIELD_NAME = "targetFieldName";
   private static final String SOURCE_FIELD_NAME = "sourceFieldName";

   @Annotations.SchemaProperty(
      title = "Source Field Name",
      required = true,
      name = SOURCE_FIELD_NAME)
   private final String sourceFieldName;

   @Annotations.SchemaProperty(
      title = "Annotation Type to Extract",
      required = true,
      name = EXTRACTED_ANNOTATION_TYPE,
      defaultValue = "named_entity"
   )
   private final ExtractableAnnotationType extractedAnnotationType;

   @Annotations.SchemaProperty(
      title = "Label Pattern",
      name = LABEL_PATTERN,
      description = "Extract all annotations with labels that match this regular expression",
      required = true,
      defaultValue = ".*")
   private final Pattern labelPattern;

   @Annotations.SchemaProperty(
      title = "Target Field Name",
      required = true,
      name = TARGET_FIELD_NAME)
   private final String targetFieldName;

   @JsonCreator
   public FieldSpecificAnnotationExtractionRule(
      @JsonProperty(SOURCE_FIELD_NAME) String sourceFieldName,
      @JsonProperty(EXTRACTED_ANNOTATION_TYPE) ExtractableAnnotationType extractedAnnotationType,
      @JsonProperty(LABEL_PATTERN) String labelPattern,
      @JsonProperty(TARGET_FIELD_NAME) String targetFieldName
   ) throws RESTValidationError {
      // Guava throws IllegalArgumentException for a null or empty string and NullPointerException
      // for a null type; a string of only spaces still passes, since isNotEmpty checks length, not
      // content. All checks run before any field is set.
      Preconditions.checkArgument(StringUtils.isNotEmpty(sourceFieldName));
      Preconditions.checkNotNull(extractedAnnotationType);
      Preconditions.checkArgument(StringUtils.isNotEmpty(labelPattern));
      Preconditions.checkArgument(StringUtils.isNotEmpty(targetFieldName));

      this.sourceFieldName = sourceFieldName;
      this.extractedAnnotationType = extractedAnnotationType;
      this.targetFieldName = targetFieldName;
      // The pattern text is compiled once here instead of at use time; of the calls in this
      // constructor, only parseRegex can raise the declared RESTValidationError, and it receives
      // the property name along with the text.
      this.labelPattern = SchemaValidator.parseRegex(LABEL_PATTERN, labelPattern);
   }

   @JsonProperty(SOURCE_FIELD_NAME)
   public String getSourceFieldName() {
      return sourceFieldName;
   }

   @JsonProperty(EXTRACTED_ANNOTATION_TYPE)
   public ExtractableAnnotationType getExtractedAnnotationType() {
      return extractedAnnotationType;
   }

   @JsonProperty(TARGET_FIELD_NAME)
   public String getTargetFieldName() {
      return targetFieldName;
   }

   /**
    * Returns the compiled Pattern, not the original string; the schema default of .* matches any
    * label.
    */
   @JsonProperty(LABEL_PATTERN)
   public Pattern getLabelPattern() {
      return labelPattern;
   }
}
