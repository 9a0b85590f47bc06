/*
 * Read view of a document: id, comment, metadata values and multi-valued named fields.
 */
package com.ixsadex.fusion.service;

import java.util.List;
import java.util.Map;

public interface IDocument {
  String getId();

  String getComment();

  Map<String, Object> getMetadata();

  Map<String, List<Object>> getFieldMap();
}
