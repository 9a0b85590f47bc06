/*
 * Immutable Jackson-bound carrier that pairs a PipelineDocument with two identifiers, all three
 * set once through the creator.
 */
package com.ixsadex.apollo.pipeline.index;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

public class IndexPipelineInputDoc {
  private final String rawDocId;
  private final PipelineDocument doc;
  /**
   * Named docID in JSON, while the other id is rawDocId; the names are case-sensitive, so input
   * must match these spellings.
   */
  private final String docID;

  @JsonCreator
  public IndexPipelineInputDoc(@JsonProperty("rawDocId") String rawDocId,
      @JsonProperty("doc") PipelineDocument doc,
      @JsonProperty("docID") String docID) {
    this.rawDocId = rawDocId;
    this.doc = doc;
    this.docID = docID;
  }

  @JsonProperty("rawDocId")
  public String getRawDocId() {
    return rawDocId;
  }

  @JsonProperty("doc")
  public PipelineDocument getDoc() {
    return doc;
  }

  @JsonProperty("docID")
  public String getDocID() {
    return docID;
  }
}
