/*
 * Describes one rule for pulling annotations of a given type, whose labels match a regex, into a
 * named target parameter, optionally joined into a single value. The constructor validates inputs
 * and compiles the label regex through SchemaValidator. Because Pattern has no value equality of
 * its own, equals compares the regex source and flags, and hashCode uses the source.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.pipeline.nlp.ExtractableAnnotationType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AnnotationExtractionRule {

  private static final String EXTRACTED_ANNOTATION_TYPE = "extractedAnnotationType";
  private static final String LABEL_PATTERN = "labelPattern";
  private static final String TARGET_PARAM_NAME = "targetParamName";
  private static final String FLATTEN_LIST = "flattenList";

  @Annotations.SchemaProperty(title = "Annotation Type to Extract",
      required = true,
      name = EXTRACTED_ANNOTATION_TYPE,
      defaultValue = "named_entity")
  private final ExtractableAnnotationType extractedAnnotationType;

  @Annotations.SchemaProperty(title = "Label Pattern",
      name = LABEL_PATTERN,
      description = "Extract all annotations with labels that match this regular expression",
      required = true,
      defaultValue = ".*")
  private final Pattern labelPattern;

  @Annotations.SchemaProperty(title = "Target Parameter Name",
      required = true,
      description = "",
      name = TARGET_PARAM_NAME)
  private final String targetParamName;

  @Annotations.SchemaProperty(title = "Flatten Multiple",
      required = false,
      description = "Flatten multiple values into a single value by joining on space",
      name = FLATTEN_LIST)
  private final boolean flattenList;

  @JsonCreator
  public AnnotationExtractionRule(@JsonProperty(EXTRACTED_ANNOTATION_TYPE) ExtractableAnnotationType extractedAnnotationType,
                                  @JsonProperty(LABEL_PATTERN) String labelPattern,
                                  @JsonProperty(TARGET_PARAM_NAME) String targetFieldName,
                                  @JsonProperty(FLATTEN_LIST) Boolean flattenList) throws RESTValidationError{
    // Guava Preconditions throw NullPointerException for a null type and IllegalArgumentException
    // for a null or empty pattern or target name. A whitespace-only string still passes
    // isNotEmpty.
    Preconditions.checkNotNull(extractedAnnotationType);
    Preconditions.checkArgument(StringUtils.isNotEmpty(labelPattern));
    Preconditions.checkArgument(StringUtils.isNotEmpty(targetFieldName));
    this.extractedAnnotationType = extractedAnnotationType;
    this.targetParamName = targetFieldName;
    // The regex is compiled here, with "labelPattern" passed as the field name. An invalid pattern
    // ends construction with the RESTValidationError the constructor declares.
    this.labelPattern = SchemaValidator.parseRegex("labelPattern", labelPattern); 
    // A missing flattenList from JSON means false, so the getter returns a primitive that is never
    // null.
    this.flattenList = (flattenList == null? false : flattenList);
  }

  @JsonProperty(EXTRACTED_ANNOTATION_TYPE)
  public ExtractableAnnotationType getExtractedAnnotationType() {
    return extractedAnnotationType;
  }

  @JsonProperty(TARGET_PARAM_NAME)
  public String getTargetParamName() {
    return targetParamName;
  }

  @JsonProperty(LABEL_PATTERN)
  public Pattern getLabelPattern() {
    return labelPattern;
  }

  @JsonProperty(FLATTEN_LIST)
  public boolean getFlattenList() {
    return flattenList;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result =
        prime * result + ((extractedAnnotationType == null) ? 0 : extractedAnnotationType.hashCode());
    // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
    result = prime * result + (flattenList ? 1231 : 1237);
    // Hashes only the regex source string. Patterns that differ only in flags collide but compare
    // unequal, which still keeps equal rules hashing alike.
    result = prime * result + ((labelPattern == null) ? 0 : labelPattern.pattern().hashCode());
    result = prime * result + ((targetParamName == null) ? 0 : targetParamName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AnnotationExtractionRule other = (AnnotationExtractionRule) obj;
    // The annotation type is compared by identity rather than with equals.
    if (extractedAnnotationType != other.extractedAnnotationType)
      return false;
    if (flattenList != other.flattenList)
      return false;
    // Compares the regex by source text and flags, since Pattern instances compiled separately
    // from the same text would otherwise never be equal.
    if (labelPattern == null) {
      if (other.labelPattern != null)
        return false;
    } else if (other.labelPattern == null
        || !labelPattern.pattern().equals(other.labelPattern.pattern())
        || labelPattern.flags() != other.labelPattern.flags())
      return false;
    if (targetParamName == null) {
      if (other.targetParamName != null)
        return false;
    } else if (!targetParamName.equals(other.targetParamName))
      return false;
    return true;
  }
}
