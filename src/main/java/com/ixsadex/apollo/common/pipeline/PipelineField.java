/*
 * Holds one value of a field with an optional string metadata map and annotation list. Both
 * collections stay null until needed. The constructors and setters store copies, and the
 * four-argument constructor copies only non-empty input. getMetadata and getAnnotations create an
 * empty collection on first call and return the live one, which the add methods write through.
 * PipelineDocument groups these objects by name, so changing a name here does not move the object
 * within a document's map.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One value of a named field of a PipelineDocument, with optional string metadata and NLP
 * annotations. A multi-valued field is a list of PipelineFields sharing a name.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PipelineField {
  private String name;
  private Object value;
  private Map<String, String> metadata;
  private List<Annotation> annotations;

  public PipelineField() {
  }

  public PipelineField(String name, Object value) {
    this(name, value, null, null);
  }

  public PipelineField(String name, Object value, List<Annotation> annotations) {
    this(name, value, null, annotations);
  }

  public PipelineField(String name, Object value, Map<String, String> metadata, List<Annotation> annotations) {
    this.name = name;
    this.value = value;
    if (metadata != null && !metadata.isEmpty()) {
      // Copied so later changes to the caller's map do not reach this field; an empty map is
      // stored as null.
      this.metadata = new HashMap<>(metadata);
    }
    if (annotations != null && !annotations.isEmpty()) {
      this.annotations = new ArrayList<>(annotations);
    }
  }

  /** Copy with its own metadata map and annotation list; the value object is shared. */
  public PipelineField(PipelineField other) {
    this(other.name, other.value, other.metadata, other.annotations);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Map<String, String> getMetadata() {
    // Creating the map here lets callers add entries directly. Callers that only read can use
    // getMetadata(key), which allocates nothing.
    if (metadata == null) {
      metadata = new HashMap<>();
    }
    return metadata;
  }

  public String getMetadata(String key) {
    return metadata == null ? null : metadata.get(key);
  }

  public void setMetadata(Map<String, String> metadata) {
    // Stores a copy, and null clears the metadata.
    this.metadata = metadata == null ? null : new HashMap<>(metadata);
  }

  public void addMetadata(String key, String value) {
    getMetadata().put(key, value);
  }

  public List<Annotation> getAnnotations() {
    if (annotations == null) {
      annotations = new ArrayList<>();
    }
    return annotations;
  }

  public void setAnnotations(List<Annotation> annotations) {
    this.annotations = annotations == null ? null : new ArrayList<>(annotations);
  }

  public void addAnnotation(Annotation annotation) {
    getAnnotations().add(annotation);
  }

  public void addAnnotations(List<Annotation> annotations) {
    if (annotations != null) {
      getAnnotations().addAll(annotations);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PipelineField)) return false;
    PipelineField that = (PipelineField) o;
    // Going through the getters turns a null collection into an empty one, so a field with no
    // metadata equals one with an empty map. The comparison therefore allocates those collections
    // on both fields.
    return Objects.equals(name, that.name) && Objects.equals(value, that.value)
        && Objects.equals(getMetadata(), that.getMetadata())
        && Objects.equals(getAnnotations(), that.getAnnotations());
  }

  @Override
  public int hashCode() {
    // Only name and value are hashed; fields that differ only in metadata or annotations share a
    // hash and are told apart by equals.
    return Objects.hash(name, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(name).append('=').append(value);
    if (metadata != null && !metadata.isEmpty()) {
      sb.append(" metadata=").append(metadata);
    }
    if (annotations != null && !annotations.isEmpty()) {
      sb.append(" annotations=").append(annotations);
    }
    return sb.toString();
  }
}
