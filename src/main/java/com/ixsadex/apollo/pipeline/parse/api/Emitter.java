package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * What a parser emits into: documents, errors, and nested streams (such as archive entries) that
 * are to be parsed in turn, possibly with a document whose fields the nested documents inherit.
 */
public interface Emitter extends DocumentEmitter, ErrorHandler {
  void emitStream(InputStream stream, ParserContext context) throws IOException;

  void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext context) throws IOException;
}
