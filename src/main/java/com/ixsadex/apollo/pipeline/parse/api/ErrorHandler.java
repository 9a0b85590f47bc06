package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;

/**
 * Receives the errors of a parse.
 */
public interface ErrorHandler {
  void emitError(IOException parsingException, ParserContext context);
}
