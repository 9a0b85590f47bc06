package com.ixsadex.apollo.pipeline.index;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What indexing through a pipeline returns: the documents that left the last stage (when they
 * were collected) and the per-stage statistics (when they were asked for).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IndexPipelineStatResponse {
  private final List<PipelineDocument> docs;
  private final Map<String, Object> stats;

  @JsonCreator
  public IndexPipelineStatResponse(@JsonProperty("docs") List<PipelineDocument> docs,
                                   @JsonProperty("stats") Map<String, Object> stats) {
    this.docs = docs == null ? Collections.emptyList() : docs;
    this.stats = stats;
  }

  @JsonProperty("docs")
  public List<PipelineDocument> getDocs() {
    return docs;
  }

  @JsonProperty("stats")
  public Map<String, Object> getStats() {
    return stats;
  }
}
