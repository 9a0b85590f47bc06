package com.ixsadex.apollo.graphs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tinkerpop.blueprints.Element;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A graph element backed by the fields of a Solr document: properties are the document's fields,
 * and the id is the "id" field (or "entity_id_s").
 */
public abstract class SolrElement implements Element {

  protected final Map<String, Object> properties;
  protected final String id;

  protected SolrElement(Map<String, Object> properties, String id) {
    this.properties = properties;
    this.id = id;
  }

  /** The id held by a document's fields: "id", else "entity_id_s"; null when neither is set. */
  public static String getElementID(Map<String, Object> properties) {
    Object id = properties.get("id");
    if (id == null || id.toString().isEmpty()) {
      id = properties.get("entity_id_s");
    }
    return id == null || id.toString().isEmpty() ? null : id.toString();
  }

  /**
   * Adds the values of a field of an element to the set (one value or each of a collection) and
   * returns the set.
   */
  public static Set<String> addFieldValuesToSet(Set<String> set, Element element, String fieldName) {
    if (set == null) {
      set = new HashSet<>();
    }
    Object value = element == null ? null : element.getProperty(fieldName);
    if (value instanceof Collection) {
      for (Object v : (Collection<?>) value) {
        if (v != null) {
          set.add(v.toString());
        }
      }
    } else if (value != null) {
      set.add(value.toString());
    }
    return set;
  }

  @JsonProperty("properties")
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getProperty(String key) {
    return (T) properties.get(key);
  }

  @Override
  public Set<String> getPropertyKeys() {
    return new HashSet<>(properties.keySet());
  }

  @Override
  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T removeProperty(String key) {
    return (T) properties.remove(key);
  }

  @Override
  @JsonProperty("id")
  public Object getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o != null && getClass() == o.getClass() && id != null && id.equals(((SolrElement) o).id));
  }

  @Override
  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + id + "]";
  }
}
