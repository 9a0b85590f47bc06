/*
 * Holds one extracted span as an immutable value: its text, its entity type, and its start and end
 * offsets. Equality and hashing cover all four fields, so the same text found at two positions
 * yields two distinct entities, and a set drops only exact repeats.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import java.util.Objects;

/**
 * A piece of text found to be an entity of some type, with its start and end offsets in the
 * field value.
 */
public class ExtractedEntity {
  private final String text;
  private final String entityType;
  private final int startIndex;
  private final int endIndex;

  public ExtractedEntity(String text, String entityType, int startIndex, int endIndex) {
    this.text = text;
    this.entityType = entityType;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public String getText() {
    return text;
  }

  public String getEntityType() {
    return entityType;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof rather than a class comparison, so a subclass instance can equal a base
    // instance with the same four fields.
    if (!(o instanceof ExtractedEntity)) return false;
    ExtractedEntity that = (ExtractedEntity) o;
    // The int offsets are compared first. Objects.equals lets a null text or type compare equal
    // only to another null.
    return startIndex == that.startIndex && endIndex == that.endIndex && Objects.equals(text, that.text)
        && Objects.equals(entityType, that.entityType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, entityType, startIndex, endIndex);
  }

  @Override
  public String toString() {
    // For example, type "CITY", text "Paris" and offsets 10 and 15 give "CITY:Paris[10,15]".
    return entityType + ":" + text + "[" + startIndex + "," + endIndex + "]";
  }
}
