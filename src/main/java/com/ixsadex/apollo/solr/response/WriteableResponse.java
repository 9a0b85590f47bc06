package com.ixsadex.apollo.solr.response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A search response that can write itself to a stream. Borrowed minimal form (owner: apollo.other).
 */
public interface WriteableResponse {
  Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

  void write(OutputStream out) throws IOException;
}
