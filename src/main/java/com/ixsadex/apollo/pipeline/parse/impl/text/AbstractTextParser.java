/*
 * Turns byte input into characters for text parsers. The sniffing check on the first bytes and the
 * full parse both decode with the charset chosen by charsetOf, then call the subclass's abstract
 * String or Reader variant with the same context and config.
 */
package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Base of the parsers of character data: decodes the bytes with the context's charset (UTF-8 when
 * none is known) and hands text to the subclass.
 */
public abstract class AbstractTextParser<T extends ParserStageConfig> implements Parser<T> {

  protected abstract boolean isParseable(String peek, ParserContext context, T parserConfig);

  protected abstract boolean parse(Reader reader, ParserContext context, T parserConfig, Emitter emitter) throws IOException;

  @Override
  public boolean isParseable(byte[] firstBytes, ParserContext parserContext, T parserConfig) {
    // Bytes that do not decode, such as a multi-byte character cut off at the end of the sample,
    // become replacement characters instead of failing.
    return isParseable(new String(firstBytes, charsetOf(parserContext)), parserContext, parserConfig);
  }

  @Override
  public boolean parse(InputStream inputStream, ParserContext parserContext, T parserConfig, Emitter emitter) throws IOException {
    Reader reader = new InputStreamReader(inputStream, charsetOf(parserContext));
    return parse(reader, parserContext, parserConfig, emitter);
  }

  protected Charset charsetOf(ParserContext context) {
    Optional<String> charset = context.getCharset();
    try {
      // A legal but unsupported name makes isSupported return false and so also falls back to
      // UTF-8, as does an empty Optional.
      if (charset.isPresent() && Charset.isSupported(charset.get())) {
        return Charset.forName(charset.get());
      }
    } catch (IllegalArgumentException e) {
      // an illegal charset name; fall back to UTF-8
    }
    return StandardCharsets.UTF_8;
  }
}
