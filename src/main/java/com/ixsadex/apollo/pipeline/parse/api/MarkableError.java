package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * An error that can describe itself on the document emitted in place of what failed to parse.
 */
public interface MarkableError {
  void accept(PipelineDocument document);
}
