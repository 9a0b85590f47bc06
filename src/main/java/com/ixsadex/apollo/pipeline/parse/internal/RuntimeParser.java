package com.ixsadex.apollo.pipeline.parse.internal;

import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A SPI that implements the specific parsing operation for a parser type.
 */
public interface RuntimeParser {
  /**
   * @param bytes the bytes
   * @param context the context
   * @return true if this parser can parse the given bytes
   */
  boolean isParseable(byte[] bytes, ParserContext context);

  /**
   * Parses the stream and sends results through the emitter. The context is passed as metadata.
   */
  boolean parse(InputStream data, ParserContext metadata, Emitter emitter) throws IOException;

  /**
   * Media types this parser handles by default, and below, those it ignores.
   */
  List<String> getDefaultMediaTypes();

  List<String> getIgnoredMediaTypes();

  /**
   * Path patterns this parser matches by default.
   */
  List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns();
  /**
   * Return the identifier of this RuntimeParser type, this is the same identifier that would be seen
   * in the discriminator field of a configuration for this parser.
   * @return this parser's identifier
   */
  String getId();
}
