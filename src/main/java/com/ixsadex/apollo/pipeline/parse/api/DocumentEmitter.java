package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * Receives the documents a parse produces, and the diagnostics recorded while choosing parsers.
 */
public interface DocumentEmitter {
  void emitDocument(PipelineDocument document, ParserContext context);

  default void emitDiagnostic(ParserDiagnostic diagnostic) {
  }
}
