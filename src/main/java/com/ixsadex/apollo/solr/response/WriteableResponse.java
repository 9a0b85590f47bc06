package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;

/**
 * A search response that can be streamed back to a client as is.
 */
public interface WriteableResponse {

  /** Charset of responses that do not say otherwise. */
  Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

  void write(OutputStream os) throws IOException;

  /** Media type of what write produces, when known. */
  Optional<MediaType> getMediaType();
}
