/*
 * Maps one schema field to and from JSON. Known attributes land in the public fields; any key
 * without a matching field goes through the any-setter into an insertion-ordered map, which the
 * any-getter writes back out, so unknown attributes survive a read-write round trip. Boxed
 * Booleans keep an unstated flag (null) apart from false, and null members are dropped on output.
 * The copy constructor carries every attribute and extra across into a map of the copy's own,
 * though the values inside are shared with the original.
 */
package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Function;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A field of a Solr schema, as the Schema API reads and writes it. Flags that Solr leaves out stay
 * null; other attributes are kept in additional properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrField {

  /**
   * Keys a field by its name, for example to build a name-indexed map; a null name gives a null
   * key.
   */
  public static final Function<SolrField, String> KEY_FUNCTION = new Function<SolrField, String>() {
    @Override
    public String apply(SolrField input) {
      return input.name;
    }
  };

  public String name;
  public String type;
  public Boolean indexed;
  public Boolean stored;
  public Boolean multiValued;
  public Boolean required;
  public Boolean omitNorms;
  public Boolean termVectors;
  public Boolean termPositions;
  public Boolean termOffsets;
  public Boolean docValues;

  /**
   * Insertion order is kept so the extras are written back in the order they were read.
   */
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  public SolrField() {
  }

  public SolrField(String name, String type, Boolean indexed, Boolean stored, Boolean multiValued) {
    this.name = name;
    this.type = type;
    this.indexed = indexed;
    this.stored = stored;
    this.multiValued = multiValued;
  }

  /**
   * Copies every attribute of another field.
   */
  public SolrField(SolrField other) {
    this(other.name, other.type, other.indexed, other.stored, other.multiValued);
    this.required = other.required;
    this.omitNorms = other.omitNorms;
    this.termVectors = other.termVectors;
    this.termPositions = other.termPositions;
    this.termOffsets = other.termOffsets;
    this.docValues = other.docValues;
    this.additionalProperties.putAll(other.additionalProperties);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    // Returns the live map, not a copy, so changes to it change this field and what Jackson
    // writes.
    return additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    // A repeated key replaces the earlier value.
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    // getClass keeps the runtime class name, so a SolrDynamicField prints under its own name.
    return getClass().getSimpleName() + " [name=" + name + ", type=" + type + ", indexed=" + indexed
        + ", stored=" + stored + ", multiValued=" + multiValued + "]";
  }
}
