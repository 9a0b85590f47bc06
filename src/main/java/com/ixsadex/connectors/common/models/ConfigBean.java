package com.ixsadex.connectors.common.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named set of connector configuration values, grouped by a group name ("datasource",
 * "connectors", ...), as kept in the connectors' configuration store. Subclasses put their
 * defaults in {@link #initDefaultValues()}, which every constructor runs.
 */
public class ConfigBean {

  /**
   * A group of values; implemented by the enums of the beans.
   */
  public interface Group {
    String name();
  }

  @JsonProperty("name")
  private String name;
  @JsonProperty("readOnly")
  private boolean readOnly;
  @JsonProperty("values")
  protected Map<String, Map<String, Object>> values = new LinkedHashMap<>();
  /**
   * The store the bean was read from or is saved to, if any.
   */
  @JsonIgnore
  private Object store;

  public ConfigBean() {
    initDefaultValues();
  }

  public ConfigBean(String name) {
    this.name = name;
    initDefaultValues();
  }

  public ConfigBean(Object store) {
    this.store = store;
    initDefaultValues();
  }

  /** Puts the bean's default values; the base bean has none. */
  protected void initDefaultValues() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public Map<String, Map<String, Object>> getValues() {
    return values;
  }

  @JsonIgnore
  public Object getStore() {
    return store;
  }

  public void setStore(Object store) {
    this.store = store;
  }

  public Object get(Group group, String key) {
    Map<String, Object> groupValues = values.get(group.name());
    return groupValues == null ? null : groupValues.get(key);
  }

  /**
   * Sets a value; read-only beans refuse.
   */
  public void set(Group group, String key, Object value) {
    if (readOnly) {
      throw new IllegalStateException("Config bean '" + name + "' is read-only");
    }
    init(group, key, value);
  }

  /**
   * Sets a value even on a read-only bean, for defaults.
   */
  protected void init(Group group, String key, Object value) {
    values.computeIfAbsent(group.name(), g -> new LinkedHashMap<>()).put(key, value);
  }

  public String getString(Group group, String key) {
    return getString(group, key, null);
  }

  public String getString(Group group, String key, String defaultValue) {
    Object value = get(group, key);
    return value == null ? defaultValue : value.toString();
  }

  /**
   * @throws IllegalArgumentException if there is no value
   * @throws NumberFormatException if the value is not a number
   */
  public long getLong(Group group, String key) {
    Object value = get(group, key);
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    if (value == null) {
      throw new IllegalArgumentException("No value for " + group.name() + "." + key + " in '" + name + "'");
    }
    return Long.parseLong(value.toString().trim());
  }

  public boolean getBoolean(Group group, String key) {
    Object value = get(group, key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    return value != null && Boolean.parseBoolean(value.toString().trim());
  }
}
