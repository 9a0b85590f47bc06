/*
 * Holds a document's id, comment, metadata and fields in its own hash maps, which the getters
 * return directly, so callers edit the document in place; copyOf and empty are the only ways to
 * build one.
 */
package com.ixsadex.fusion.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MutableDocument implements IDocument {
  private String id;
  private String comment;
  private Map<String, Object> metadata = new HashMap<>();
  private Map<String, List<Object>> fields = new HashMap<>();

  private MutableDocument(String id, String comment, Map<String, Object> metadata,
      Map<String, List<Object>> fields) {
    this.id = id;
    this.comment = comment;
    this.metadata.putAll(metadata);
    // Each field's value list is copied into a new ArrayList, so the copy's lists accept add and
    // changes to them leave the source lists untouched.
    fields.forEach((k,vs) -> {
      List list = this.fields.put(k, new ArrayList<>(vs));
    });
  }

  @Override public String getId() {
    return id;
  }

  @Override public String getComment() {
    return comment;
  }

  @Override public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override public Map<String, List<Object>> getFieldMap() {
    return fields;
  }

  public static IDocument copyOf(IDocument document) {
    return new MutableDocument(
        document.getId(),
        document.getComment(),
        document.getMetadata(),
        document.getFieldMap());
  }

  public static IDocument empty() {
    return new MutableDocument(null, null, Collections.emptyMap(), Collections.emptyMap());
  }
}
