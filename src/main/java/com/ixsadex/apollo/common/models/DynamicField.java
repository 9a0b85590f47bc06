package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.List;

/**
 * A dynamic field (name pattern such as "*_s") of a Solr schema, with the concrete fields of the
 * index that it produced.
 */
public class DynamicField extends Field {

  /** A concrete field created from the pattern and how many documents have it. */
  public static class IndexField {
    @JsonProperty("name")
    public final String name;
    @JsonProperty("numDocs")
    public final int numDocs;

    @JsonCreator
    public IndexField(@JsonProperty("name") String name, @JsonProperty("numDocs") int numDocs) {
      this.name = name;
      this.numDocs = numDocs;
    }
  }

  @Annotations.SchemaProperty(title = "Index Fields", hints = "readonly")
  @JsonProperty("indexFields")
  public List<IndexField> indexFields = new ArrayList<>();

  @JsonCreator
  public DynamicField(@JsonProperty("name") String name, @JsonProperty("type") String type) {
    super(name, type);
  }

  public DynamicField(SolrField solrField) {
    super(solrField);
  }
}
