package com.ixsadex.apollo.pipeline.index.stages.split;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * Receives each document a splitter cuts out of a container.
 */
public interface SplitterCallback {
  void write(PipelineDocument document);
}
