/*
 * Models one schema field in the form that is exchanged as JSON. Every flag is a nullable Boolean,
 * where null means unset. It can be built from JSON (name and type only) or from a SolrField, and
 * toSolrField turns it back into a SolrField with defaults applied to unset flags. The copy-field
 * lists and numDocs are not filled by either constructor and must be set separately by whoever
 * builds the object.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a collection's Solr schema as shown and edited through the schema API: its Solr
 * definition, the copy-field rules from and to it, and how many documents have it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Field {
  @Annotations.SchemaProperty(title = "Name", required = true)
  @JsonProperty("name")
  public String name;

  @Annotations.SchemaProperty(title = "Field Type", required = true)
  @JsonProperty("type")
  public String type;

  /**
   * Null is left out of the JSON by NON_NULL and is treated as true by toSolrField, which matches
   * the declared default.
   */
  @Annotations.SchemaProperty(title = "Indexed", defaultValue = "true")
  @JsonProperty("indexed")
  public Boolean indexed;

  @Annotations.SchemaProperty(title = "Stored", defaultValue = "true")
  @JsonProperty("stored")
  public Boolean stored;

  @Annotations.SchemaProperty(title = "Multi-valued", defaultValue = "false")
  @JsonProperty("multiValued")
  public Boolean multiValued;

  @Annotations.SchemaProperty(title = "Required", defaultValue = "false")
  @JsonProperty("required")
  public Boolean required;

  @Annotations.SchemaProperty(title = "Omit Norms", hints = "advanced")
  @JsonProperty("omitNorms")
  public Boolean omitNorms;

  @Annotations.SchemaProperty(title = "Term Vectors", hints = "advanced")
  @JsonProperty("termVectors")
  public Boolean termVectors;

  @Annotations.SchemaProperty(title = "Term Positions", hints = "advanced")
  @JsonProperty("termPositions")
  public Boolean termPositions;

  @Annotations.SchemaProperty(title = "Term Offsets", hints = "advanced")
  @JsonProperty("termOffsets")
  public Boolean termOffsets;

  /**
   * Both lists start empty, not null, so callers can add to them without a null check.
   */
  @Annotations.SchemaProperty(title = "Copy To", description = "Fields this field's values are copied to")
  @JsonProperty("copyDests")
  public List<String> copyDests = new ArrayList<>();

  @Annotations.SchemaProperty(title = "Copied From", description = "Fields whose values are copied to this field", hints = "readonly")
  @JsonProperty("copySources")
  public List<String> copySources = new ArrayList<>();

  /**
   * Stays null, and so is left out of the JSON, until something sets it.
   */
  @Annotations.SchemaProperty(title = "Number of Documents", hints = "readonly")
  @JsonProperty("numDocs")
  public Integer numDocs;

  /**
   * Only name and type are set here. Jackson then fills the other public fields from the remaining
   * JSON properties, and any flag missing from the JSON stays null.
   */
  @JsonCreator
  public Field(@JsonProperty("name") String name, @JsonProperty("type") String type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Copies only the Solr definition. copyDests and copySources stay empty and numDocs stays null.
   */
  public Field(SolrField solrField) {
    this.name = solrField.name;
    this.type = solrField.type;
    this.indexed = solrField.indexed;
    this.stored = solrField.stored;
    this.multiValued = solrField.multiValued;
    this.required = solrField.required;
    this.omitNorms = solrField.omitNorms;
    this.termVectors = solrField.termVectors;
    this.termPositions = solrField.termPositions;
    this.termOffsets = solrField.termOffsets;
  }

  /** The Solr definition of this field; unset flags are false, except indexed and stored. */
  public SolrField toSolrField() {
    // Indexed and stored default to true, and every other flag defaults to false. For example, new
    // Field("title", "text") gives indexed=true, stored=true and multiValued=false. An explicit
    // false is kept as false.
    SolrField solrField = new SolrField(name, type, indexed == null || indexed, stored == null || stored,
        multiValued != null && multiValued);
    solrField.required = required != null && required;
    solrField.omitNorms = omitNorms != null && omitNorms;
    solrField.termVectors = termVectors != null && termVectors;
    solrField.termPositions = termPositions != null && termPositions;
    solrField.termOffsets = termOffsets != null && termOffsets;
    return solrField;
  }

  @Override
  public String toString() {
    // Uses the runtime class name, so a DynamicField prints as "DynamicField{...}".
    return getClass().getSimpleName() + "{name='" + name + "', type='" + type + "', indexed=" + indexed + ", stored="
        + stored + ", multiValued=" + multiValued + ", copyDests=" + copyDests + ", copySources=" + copySources
        + ", numDocs=" + numDocs + "}";
  }
}
