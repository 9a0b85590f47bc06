/*
 * Holds one collection rule: an ObjectName pattern, an optional MBean class filter, and maps from
 * output key to JXPath selector for attributes and for operations. Jackson builds it from JSON
 * through the annotated constructor, and code can build it through Builder.
 */
package com.ixsadex.apollo.metrics.jmx.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MBeanConfig {
  private final String mBeanPattern;
  private final String mBeanClass;
  private final Map<String, String> attributes;
  private final Map<String, String> operations;

  @JsonCreator
  public MBeanConfig(@JsonProperty("mBeanPattern") String mBeanPattern, @JsonProperty("mBeanClass") String mBeanClass, @JsonProperty("attributes") Map<String, String> attributes, @JsonProperty("operations") Map<String, String> operations) {
    this.mBeanPattern = mBeanPattern;
    this.mBeanClass = mBeanClass;
    // Missing maps become empty ones so callers can stream over them without null checks.
    if (attributes != null) {
      this.attributes = attributes;
    } else {
      this.attributes = Collections.emptyMap();
    }
    if (operations != null) {
      this.operations = operations;
    } else {
      this.operations = Collections.emptyMap();
    }
  }

  public String getMBeanPattern() {
    return mBeanPattern;
  }

  public String getMBeanClass() {
    return mBeanClass;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public Map<String, String> getOperations() {
    return operations;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * The builder passes its own maps to the config, so mappings added after build() also show up in
   * configs already built.
   */
  public static class Builder {
    private String mBeanPattern;
    private String mBeanClass;

    private Map<String, String> attributes = new HashMap<>();
    private Map<String, String> operations = new HashMap<>();

    public Builder setMBeanPattern(String mBeanPattern) {
      this.mBeanPattern = mBeanPattern;
      return this;
    }

    public Builder setMBeanClass(String mBeanClass) {
      this.mBeanClass = mBeanClass;
      return this;
    }

    /**
     * Adds an attribute selector; a repeated name replaces the earlier selector.
     */
    public Builder addMapping(String name, String attributeSelector) {
      attributes.put(name, attributeSelector);
      return this;
    }

    /**
     * Adds an operation selector under the given output key and replaces any earlier one.
     */
    public Builder addOperations(String name, String operationSelector) {
      operations.put(name, operationSelector);
      return this;
    }

    public MBeanConfig build() {
      return new MBeanConfig(mBeanPattern, mBeanClass, attributes, operations);
    }
  }
}
