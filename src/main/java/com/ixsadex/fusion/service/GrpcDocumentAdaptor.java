/*
 * Presents a protobuf Document through the IDocument interface by holding the message and reading
 * from it on each call; wrap is the only way to create one, since the constructor is private.
 */
package com.ixsadex.fusion.service;

import com.ixsadex.fusion.service.proto.document.Document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrpcDocumentAdaptor implements IDocument {
  private final Document doc;

  private GrpcDocumentAdaptor(Document doc) {
    this.doc = doc;
  }

  @Override public String getId() {
    return doc.getDocId();
  }

  @Override public String getComment() {
    return doc.getComment();
  }

  /**
   * Builds a new map on each call. An unset metadata value maps to null.
   */
  @Override public Map<String, Object> getMetadata() {
    // Each ScalarValue is unpacked by GrpcDocumentUtils.fromValue, and HashMap::putAll merges
    // partial maps if the stream runs in parallel.
    return doc.getMetadataMap().entrySet().stream()
      .collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), GrpcDocumentUtils.fromValue(entry.getValue())),
        HashMap::putAll);
  }

  @Override public Map<String, List<Object>> getFieldMap() {
    return null;
  }

  public static IDocument wrap(Document grpcDocument) {
    return new GrpcDocumentAdaptor(grpcDocument);
  }
}
