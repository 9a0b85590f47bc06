package com.ixsadex.fusion.service;

import com.ixsadex.fusion.service.proto.document.Document;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
   * Builds a new map on each call. Collectors.toMap throws on null values, so an unset metadata
   * value fails here.
   */
  @Override public Map<String, Object> getMetadata() {
    return doc.getMetadataMap().entrySet().stream()
      .collect(Collectors.toMap(Map.Entry::getKey, entry -> GrpcDocumentUtils.fromValue(entry.getValue())));
  }

  @Override public Map<String, List<Object>> getFieldMap() {
    return null;
  }

  /**
   * Wraps the message without copying it.
   */
  public static IDocument wrap(Document grpcDocument) {
    return new GrpcDocumentAdaptor(grpcDocument);
  }
}
