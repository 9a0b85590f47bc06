package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named usage metric: a gauge (a current level, e.g. number of collections) or a rate (a count
 * over the reporting period, e.g. number of requests).
 */
public class MetricValue {
  public enum Type {
    GAUGE, RATE
  }

  private final String name;
  private final Type type;
  private Object value;

  @JsonCreator
  public MetricValue(@JsonProperty("name") String name,
                     @JsonProperty("type") Type type,
                     @JsonProperty("value") Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public static MetricValue gauge(String name, Object value) {
    return new MetricValue(name, Type.GAUGE, value);
  }

  public static MetricValue rate(String name, long value) {
    return new MetricValue(name, Type.RATE, value);
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("type")
  public Type getType() {
    return type;
  }

  @JsonProperty("value")
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return name + "(" + type + ")=" + value;
  }
}
