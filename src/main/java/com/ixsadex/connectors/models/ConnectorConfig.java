/*
 * Holds a connector's configuration, read from JSON by Jackson, with static helpers that parse one
 * config or a list and write a config back to JSON. The @JsonCreator constructor sends every
 * collection through its setter, which clears the field's own collection and copies the input into
 * it, so the collection fields are never null and keep the same instances for the object's
 * lifetime. The getters return those live collections, so changes made through them change the
 * config. The version is checked only when read: getVersion throws if it is null or empty, and
 * validate compares it with the app.version setting that fusionVersion returns.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;
import com.ixsadex.fusion.plugin.helper.PluginVersion;
import com.netflix.config.ConfigurationManager;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for storing the configuration data for a connector.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorConfig implements PluginConfiguration {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorConfig.class);
  private String name;
  private String version;
  private String connectorClass;
  private String jobClass;
  private String fetcherClass;
  /**
   * Values are Objects, so nested JSON structures in dbConfig keep whatever types Jackson gives
   * them.
   */
  private Map<String, Object> dbConfig = new HashMap<String, Object>();

  private List<String> listeners = new ArrayList<String>();
  private List<String> excludes = new ArrayList<String>();
  private List<String> depends = new ArrayList<String>();
  private List<String> natives = new ArrayList<String>();

  private Map<String, String> environment = new HashMap<String, String>();
  private Map<String, String> types = new HashMap<String, String>();
  /**
   * Filled from the JSON property "metadata" by the creator constructor, not from a property named
   * buildInfo.
   */
  private Map<String, String> buildInfo = new HashMap<>();

  /**
   * Leaves version null and every collection empty, so getVersion and validate throw until
   * setVersion gives a non-empty value.
   */
  public ConnectorConfig(String name, String connectorClass) {
    this.name = name;
    this.connectorClass = connectorClass;
  }

  @JsonCreator
  public ConnectorConfig(@JsonProperty("name") String name, // component ID
                         @JsonProperty("version") String version, // component version
                         @JsonProperty("connectorClass") String connectorClass,
                         @JsonProperty("jobClass") String jobClass,
                         @JsonProperty("fetcherClass") String fetcherClass,
                         @JsonProperty("dbConfig") Map<String, Object> dbConfig,
                         @JsonProperty("listeners") List<String> listeners,
                         @JsonProperty("excludes") List<String> excludes,
                         @JsonProperty("depends") List<String> depends,
                         @JsonProperty("natives") List<String> natives,
                         @JsonProperty("environment") Map<String, String> environment,
                         @JsonProperty("types") Map<String, String> types,
                         @JsonProperty("metadata") Map<String, String> buildInfo) {
    this.name = name;
    this.connectorClass = connectorClass;
    this.jobClass = jobClass;
    this.fetcherClass = fetcherClass;
    // The version is stored unchecked here; a missing version is only reported later, when
    // getVersion is called.
    setVersion(version);
    setListeners(listeners);
    setDbConfig(dbConfig);
    setExcludes(excludes);
    setDepends(depends);
    setNatives(natives);
    setEnvironment(environment);
    setTypes(types);
    setBuildInfo(buildInfo);
  }

  @Override
  public String getName() {
    return name;
  }

  @JsonIgnore
  public String fusionVersion() {
    // Throws a not-found error when app.version is unset or empty, so validate fails when the
    // application version is not configured.
    String version = ConfigurationManager.getConfigInstance().getString("app.version");
    if (Strings.isNullOrEmpty(version)) {
      throw PluginManagerExceptions.notFoundError("Fusion's version can not be null");
    }

    return ConfigurationManager.getConfigInstance().getString("app.version");
  }

  @Override
  public PluginConfiguration validate() {
    // The comparison is done by PluginVersion.validateEqualVersion; any mismatch becomes a version
    // error, and on success the same instance is returned so the call can be chained.
    if (!PluginVersion.validateEqualVersion(getVersion(), fusionVersion())) {
      throw PluginManagerExceptions.versionError("Plugin's version does not match Fusion's version.");
    }

    return this;
  }

  public void setName(String id) {
    this.name = id;
  }

  @Override
  public String getVersion() {
    // An empty string is rejected the same way as null, so code that reads the version never gets
    // an empty value.
    if (Strings.isNullOrEmpty(version)) {
      throw PluginManagerExceptions.versionError("Plugin's version can not be null or empty check the plugin zip.");
    }

    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }


  public String getConnectorClass() {
    return connectorClass;
  }

  public void setConnectorClass(String connectorClass) {
    this.connectorClass = connectorClass;
  }

  public String getJobClass() {
    return jobClass;
  }

  public void setJobClass(String jobClass) {
    this.jobClass = jobClass;
  }

  public String getFetcherClass() {
    return fetcherClass;
  }

  public void setFetcherClass(String fetcherClass) {
    this.fetcherClass = fetcherClass;
  }

  public Map<String, String> getTypes() {
    return types;
  }

  /**
   * Replaces the content rather than the map: types becomes a copy of the argument, or empty for
   * null, and a map passed in later is not linked to this config.
   */
  public void setTypes(Map<String, String> types) {
    this.types.clear();
    if (types != null)
      this.types.putAll(types);
  }

  /**
   * Returns the internal map itself, so entries added by a caller show up in blobMetadata output.
   */
  public Map<String, String> getBuildInfo() { return buildInfo; }

  public void setBuildInfo(Map<String, String> buildInfo) {
    this.buildInfo.clear();
    if (buildInfo != null) {
      this.buildInfo.putAll(buildInfo);
    }
  }

  /**
   * Writes straight into the live map, and a type that is already present has its class replaced.
   */
  public void addType(String type, String typeClass) {
    types.put(type, typeClass);
  }

  public List<String> getExcludes() {
    return excludes;
  }

  public void setExcludes(List<String> excludes) {
    this.excludes.clear();
    if (excludes != null)
      this.excludes.addAll(excludes);
  }

  public List<String> getNatives() {
    return natives;
  }

  public void setNatives(List<String> natives) {
    this.natives.clear();
    if (natives != null)
      this.natives.addAll(natives);
  }

  /**
   * Returns null on any serialization failure. This includes getVersion throwing during
   * serialization, so a config without a version cannot be written to JSON.
   */
  public static String toJSON(ConnectorConfig cfg) {
    ObjectMapper mapper = new ObjectMapper();
    StringWriter sw = new StringWriter();
    try {
      mapper.writeValue(sw, cfg);
    } catch (Exception e) {
      return null;
    }
    return sw.toString();
  }

  /**
   * A null string and a string that fails to parse both return null, without logging, so callers
   * cannot tell the two cases apart.
   */
  public static ConnectorConfig fromJSON(String json) {
    if (json == null) {
      return null;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, ConnectorConfig.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A concrete subclass keeps ConnectorConfig as the element type through its generic superclass,
   * which Jackson can read. A plain List class literal would lose it to type erasure and give maps
   * instead of configs.
   */
  private static class ConfigList extends ArrayList<ConnectorConfig> {

    private static final long serialVersionUID = -6930271541020380389L;
  }

  /**
   * On null input or a parse failure this returns Collections.emptyList(), which cannot be
   * modified, so callers must not add to the result.
   */
  public static List<ConnectorConfig> listFromJSON(InputStream json) {
    if (json == null) {
      return Collections.emptyList();
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, ConfigList.class);
    } catch (Exception e) {
      logger.warn("Invalid config json:, {}", e);
      return Collections.emptyList();
    }
  }

  /**
   * Logs the parse failure as a warning and returns null, unlike the String overload, which
   * returns null silently.
   */
  public static ConnectorConfig fromJSON(InputStream json) {
    if (json == null) {
      return null;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readValue(json, ConnectorConfig.class);
    } catch (Exception e) {
      logger.warn("Invalid config json:, " + e.toString());
      return null;
    }
  }

  public List<String> getDepends() {
    return depends;
  }

  /**
   * Same clear-then-copy rule as the other collection setters: null empties the list and
   * duplicates in the argument are kept.
   */
  public void setDepends(List<String> depends) {
    this.depends.clear();
    if (depends != null)
      this.depends.addAll(depends);
  }

  public Map<String, String> getEnvironment() {
    return environment;
  }

  public void setEnvironment(Map<String, String> environment) {
    this.environment.clear();
    if (environment != null)
      this.environment.putAll(environment);
  }

  public Map<String, Object> getDbConfig() {
    return dbConfig;
  }

  public void setDbConfig(Map<String, Object> dbConfig) {
    this.dbConfig.clear();
    if (dbConfig != null)
      this.dbConfig.putAll(dbConfig);
  }

  public List<String> getListeners() {
    return listeners;
  }

  public void setListeners(List<String> listeners) {
    this.listeners.clear();
    if (listeners != null)
      this.listeners.addAll(listeners);
  }

  /**
   * Reads the fields directly rather than through getVersion, so printing a config with no version
   * shows null instead of throwing.
   */
  @Override
  public String toString() {
    return "ConnectorConfig [name=" + name + ", version=" + version + ", connectorClass=" + connectorClass
        + ", jobClass=" + jobClass + ", fetcherClass=" + fetcherClass + ", dbConfig=" + dbConfig + ", listeners="
        + listeners + ", excludes=" + excludes + ", depends=" + depends + ", natives=" + natives + ", environment="
        + environment + ", types=" + types + ", buildInfo=" + buildInfo + "]";
  }
}
