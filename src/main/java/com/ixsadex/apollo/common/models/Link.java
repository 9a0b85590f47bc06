package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A link found in a document: its kind (a, img, link, ...), the page it was found on, its target,
 * title, anchor text, rel and extra attributes. Borrowed form (owner: apollo.common).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Link implements Serializable {
  private static final long serialVersionUID = 1L;

  public final String type;
  public final String sourceUri;
  public final String targetUri;
  public final String title;
  public final String anchor;
  public final String rel;
  public final Map<String, Object> params;

  @JsonCreator
  public Link(@JsonProperty("type") String type, @JsonProperty("sourceUri") String sourceUri,
              @JsonProperty("targetUri") String targetUri, @JsonProperty("title") String title,
              @JsonProperty("anchor") String anchor, @JsonProperty("rel") String rel,
              @JsonProperty("params") Map<String, ?> params) {
    this.type = type;
    this.sourceUri = sourceUri;
    this.targetUri = targetUri;
    this.title = title;
    this.anchor = anchor;
    this.rel = rel;
    this.params = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
  }

  /**
   * A document with the link's target as id and its parts as fields.
   */
  public PipelineDocument toPipelineDocument() {
    PipelineDocument doc = new PipelineDocument(targetUri);
    addIfSet(doc, "link_type", type);
    addIfSet(doc, "source_uri", sourceUri);
    addIfSet(doc, "target_uri", targetUri);
    addIfSet(doc, "title", title);
    addIfSet(doc, "anchor", anchor);
    addIfSet(doc, "rel", rel);
    params.forEach((key, value) -> addIfSet(doc, "param_" + key, value == null ? null : String.valueOf(value)));
    return doc;
  }

  private static void addIfSet(PipelineDocument doc, String field, String value) {
    if (value != null && !value.isEmpty()) {
      doc.addField(field, value);
    }
  }

  @Override
  public String toString() {
    return "Link{" + type + " " + targetUri + "}";
  }
}
