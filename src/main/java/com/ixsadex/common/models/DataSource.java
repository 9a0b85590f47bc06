package com.ixsadex.common.models;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The configuration of one datasource: which connector and type crawl it, the collection and index
 * pipeline its documents go to, and the type-specific properties. The typed getters convert
 * property values that were stored as text or as another number type.
 */
public class DataSource {

    public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";

    @JsonProperty("id")
    private String id;
    @JsonProperty("connector")
    private String connector;
    @JsonProperty("type")
    private String type;
    @JsonProperty("collection")
    private String collection;
    @JsonProperty("pipeline")
    private String pipeline;
    @JsonProperty("properties")
    private Map<String, Object> properties = new LinkedHashMap<>();

    public DataSource() {
    }

    public DataSource(String id, String connector, String type) {
        this.id = id;
        this.connector = connector;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getConnector() {
        return connector;
    }

    public String getType() {
        return type;
    }

    public String getCollection() {
        return collection;
    }

    public String getPipeline() {
        return pipeline;
    }

    public void setPipeline(String pipeline) {
        this.pipeline = pipeline;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * The property, or the default when it is absent or null.
     */
    public Object getProperty(String name, Object defaultValue) {
        Object value = properties.get(name);
        return value == null ? defaultValue : value;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getString(String name) {
        return getString(name, null);
    }

    /**
     * A collection value gives its first element.
     */
    public String getString(String name, String defaultValue) {
        Object value = properties.get(name);
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            value = values.isEmpty() ? null : values.iterator().next();
        }
        return value == null ? defaultValue : value.toString();
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        Object value = properties.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }

    public long getLong(String name) {
        return getLong(name, 0L);
    }

    /**
     * @throws NumberFormatException if the value is not a number
     */
    public long getLong(String name, long defaultValue) {
        Object value = properties.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? defaultValue : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) {
        return (int) getLong(name, defaultValue);
    }

    /**
     * Security trimming is on when its property is set to anything but null or false; it may hold
     * the trimming options.
     */
    @JsonIgnore
    public boolean isSecurityTrimmingEnabled() {
        Object value = properties.get(ENABLE_SECURITY_TRIMMING);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null;
    }

    @Override
    public String toString() {
        return "DataSource{id='" + id + "', connector='" + connector + "', type='" + type
            + "', collection='" + collection + "', pipeline='" + pipeline + "'}";
    }
}
