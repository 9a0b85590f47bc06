package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.HashMap;
import java.util.Map;

/**
 * A link found in a parsed document: its kind (e.g. "a", "img", "other"), the document it was
 * found in, where it points, its title and anchor text, rel attribute and other attributes.
 */
public class Link {
  public String type;
  public String sourceUri;
  public String targetUri;
  public String title;
  public String anchor;
  public String rel;
  public Map<String, Object> params;

  public Link(String type, String sourceUri, String targetUri, String title, String anchor, String rel,
              Map<String, ?> params) {
    this.type = type;
    this.sourceUri = sourceUri;
    this.targetUri = targetUri;
    this.title = title;
    this.anchor = anchor;
    this.rel = rel;
    this.params = params == null ? new HashMap<>() : new HashMap<>(params);
  }

  /**
   * A document describing this link, with the target URI as id. Absent attributes are left out;
   * other attributes become "params.NAME" fields.
   */
  public PipelineDocument toPipelineDocument() {
    PipelineDocument doc = new PipelineDocument(targetUri);
    addIfPresent(doc, "type", type);
    addIfPresent(doc, "sourceUri", sourceUri);
    addIfPresent(doc, "targetUri", targetUri);
    addIfPresent(doc, "title", title);
    addIfPresent(doc, "anchor", anchor);
    addIfPresent(doc, "rel", rel);
    for (Map.Entry<String, Object> e : params.entrySet()) {
      if (e.getValue() != null) {
        doc.addField("params." + e.getKey(), e.getValue());
      }
    }
    return doc;
  }

  private static void addIfPresent(PipelineDocument doc, String field, String value) {
    if (value != null && !value.isEmpty()) {
      doc.addField(field, value);
    }
  }

  @Override
  public String toString() {
    return "Link{type='" + type + "', sourceUri='" + sourceUri + "', targetUri='" + targetUri + "', title='" + title
        + "', anchor='" + anchor + "', rel='" + rel + "', params=" + params + "}";
  }
}
