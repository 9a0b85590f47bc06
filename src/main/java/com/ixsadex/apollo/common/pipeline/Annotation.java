/*
 * Represents a labelled stretch of text as a type, start and end character offsets and a map of
 * string features, with the label stored under the "label" feature key. Annotations are mutable
 * beans with setters for Jackson, and the Builder gives a fluent way to make one: withLabel and
 * withFeature fill a map that create copies into the new annotation. Sorting uses start, end, type
 * and label, while equality uses all features.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A typed span of a field's text: [start, end) character offsets plus string features. The
 * label (for example a part-of-speech tag or entity name) is kept as the "label" feature.
 * Annotations order by start, end, type, then label.
 */
public class Annotation implements Comparable<Annotation> {
  public static final String LABEL_FEATURE = "label";

  private String type;
  private long start;
  private long end;
  /**
   * Never null: the constructors start with an empty map and setFeatures replaces a null argument
   * with a new one.
   */
  private Map<String, String> features = new HashMap<>();

  public Annotation() {
  }

  public Annotation(String type, long start, long end, Map<String, String> features) {
    this.type = type;
    this.start = start;
    this.end = end;
    if (features != null) {
      this.features.putAll(features);
    }
  }

  public static Builder newAnnotation() {
    return new Builder();
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public long getStart() {
    return start;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public long getEnd() {
    return end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public Map<String, String> getFeatures() {
    return features;
  }

  public void setFeatures(Map<String, String> features) {
    // Copies the given map, so later changes to the argument do not reach this annotation;
    // getFeatures, by contrast, hands out the live map.
    this.features = features == null ? new HashMap<>() : new HashMap<>(features);
  }

  public void addFeatures(Map<String, String> features) {
    if (features != null) {
      this.features.putAll(features);
    }
  }

  @JsonIgnore
  public String getLabel() {
    return features.get(LABEL_FEATURE);
  }

  @JsonIgnore
  public Range<Integer> getCharRange() {
    // The long offsets are narrowed to int for Guava's Range; start 3 and end 7 give [3..7),
    // covering characters 3 to 6.
    return Range.closedOpen((int) start, (int) end);
  }

  @Override
  public int compareTo(Annotation o) {
    // Types and labels compare with nulls first; features other than the label are not compared,
    // so two annotations that differ only in such a feature compare as 0 yet are not equal.
    return ComparisonChain.start()
        .compare(start, o.start)
        .compare(end, o.end)
        .compare(type, o.type, Ordering.natural().nullsFirst())
        .compare(getLabel(), o.getLabel(), Ordering.natural().nullsFirst())
        .result();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Annotation)) return false;
    Annotation that = (Annotation) o;
    return start == that.start && end == that.end && Objects.equals(type, that.type)
        && Objects.equals(features, that.features);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, start, end, features);
  }

  @Override
  public String toString() {
    return "Annotation{type='" + type + "', start=" + start + ", end=" + end + ", features=" + features + "}";
  }

  public static class Builder {
    private String type;
    private long start;
    private long end;
    private final Map<String, String> features = new HashMap<>();

    public Builder withType(String type) {
      this.type = type;
      return this;
    }

    public Builder withCharOffsets(long start, long end) {
      this.start = start;
      this.end = end;
      return this;
    }

    public Builder withLabel(String label) {
      features.put(LABEL_FEATURE, label);
      return this;
    }

    public Builder withFeature(String key, String value) {
      features.put(key, value);
      return this;
    }

    public Annotation create() {
      return new Annotation(type, start, end, features);
    }
  }
}
