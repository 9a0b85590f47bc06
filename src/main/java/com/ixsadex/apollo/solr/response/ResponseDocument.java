package com.ixsadex.apollo.solr.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One document of a search response and its position in the results. Borrowed minimal form
 * (owner: apollo.other).
 */
public class ResponseDocument {
  private final Map<String, Object> fields;
  private final long position;

  public ResponseDocument(Map<String, Object> fields, long position) {
    this.fields = fields == null ? new LinkedHashMap<>() : fields;
    this.position = position;
  }

  public Map<String, Object> getFieldsAsMap() {
    return fields;
  }

  public long getPosition() {
    return position;
  }
}
