package com.ixsadex.apollo.pipeline.nlp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The kinds of NLP annotations that stages can pull out of annotated text. Written in JSON in
 * lower case, e.g. "named_entity".
 */
public enum ExtractableAnnotationType {
  NAMED_ENTITY("NAMED_ENTITY"),
  PART_OF_SPEECH("PART_OF_SPEECH"),
  SENTENCE("SENTENCE"),
  TOKEN("TOKEN");

  private final String annotationTypeStringIdentifier;

  ExtractableAnnotationType(String annotationTypeStringIdentifier) {
    this.annotationTypeStringIdentifier = annotationTypeStringIdentifier;
  }

  /** The type name the annotations carry. */
  public String getAnnotationTypeStringIdentifier() {
    return annotationTypeStringIdentifier;
  }

  @JsonValue
  @Override
  public String toString() {
    return name().toLowerCase();
  }

  @JsonCreator
  public static ExtractableAnnotationType forValue(String value) {
    for (ExtractableAnnotationType type : values()) {
      if (type.name().equalsIgnoreCase(value) || type.annotationTypeStringIdentifier.equalsIgnoreCase(value)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown annotation type: " + value);
  }
}
