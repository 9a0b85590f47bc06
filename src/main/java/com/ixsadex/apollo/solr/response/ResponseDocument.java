package com.ixsadex.apollo.solr.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result document of a response: its fields and its position in the whole result list
 * (response start plus index). Ranking features live in the "[features]" field in Solr's
 * feature-logger form "name1=1.0,name2=0.5".
 */
public class ResponseDocument {
  public static final String FEATURES_FIELD = "[features]";

  private final Map<String, Object> fields;
  private final long absolutePosition;

  public ResponseDocument(Map<String, Object> fields, long absolutePosition) {
    this.fields = fields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fields);
    this.absolutePosition = absolutePosition;
  }

  public long getAbsolutePosition() {
    return absolutePosition;
  }

  public Object getField(String name) {
    return fields.get(name);
  }

  public Object getFieldOrDefault(String name, Object defaultValue) {
    return fields.getOrDefault(name, defaultValue);
  }

  public boolean containsField(String name) {
    return fields.containsKey(name);
  }

  public void putField(String name, Object value) {
    fields.put(name, value);
  }

  public Object removeField(String name) {
    return fields.remove(name);
  }

  /** The fields, in order; changes to the map change the document. */
  public Map<String, Object> getFieldsAsMap() {
    return fields;
  }

  /** Features parsed from the "[features]" field; empty when there is none. */
  public LinkedHashMap<String, Double> getFeatures() {
    LinkedHashMap<String, Double> features = new LinkedHashMap<>();
    Object value = fields.get(FEATURES_FIELD);
    if (value instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        if (e.getValue() instanceof Number) {
          features.put(String.valueOf(e.getKey()), ((Number) e.getValue()).doubleValue());
        }
      }
    } else if (value != null) {
      for (String pair : value.toString().split(",")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          try {
            features.put(pair.substring(0, eq).trim(), Double.valueOf(pair.substring(eq + 1).trim()));
          } catch (NumberFormatException e) {
            // not a feature value, skip it
          }
        }
      }
    }
    return features;
  }

  /** Writes the features back to the "[features]" field. */
  public void setFeatures(LinkedHashMap<String, Double> features) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Double> e : features.entrySet()) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    fields.put(FEATURES_FIELD, sb.toString());
  }

  @Override
  public String toString() {
    return "ResponseDocument{position=" + absolutePosition + ", fields=" + fields + "}";
  }
}
