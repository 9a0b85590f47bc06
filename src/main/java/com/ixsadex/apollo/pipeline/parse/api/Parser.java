/*
 * Contract for a parser typed by its stage configuration: isParseable judges a stream from its
 * first bytes and parse sends results to an Emitter, while the init, ignored media type and path
 * pattern hooks default to no-op or empty.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public interface Parser<T extends ParserStageConfig>  {

    boolean isParseable(byte[] firstBytes, ParserContext parserContext, T parserConfig);
    boolean parse(InputStream inputStream, ParserContext parserContext, T parserConfig, Emitter emitter) throws IOException;

    List<String> getDefaultMediaTypes();

    default List<String> getIgnoredMediaTypes() { return Collections.emptyList(); }

    default void init(T parserConfig) {}

    default List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns() {
        return Collections.emptyList();
    }
}
