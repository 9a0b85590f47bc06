/*
 * Holds media types used by the REST API beyond those in MediaType. Each type is kept twice: as a
 * String constant, which can be used inside annotations, and as a parsed MediaType for building
 * requests and responses.
 */
package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MediaType;

/**
 * Media types the REST API uses besides those of {@link MediaType}.
 */
public final class ExtraMediaTypes {

  public static final String PIPELINE_DOCUMENT = "application/vnd.ixsadex-document";
  /**
   * valueOf parses each string when the class loads, so a malformed type here would fail class
   * initialization.
   */
  public static final MediaType PIPELINE_DOCUMENT_TYPE = MediaType.valueOf(PIPELINE_DOCUMENT);

  public static final String SOLR_XML_DOCUMENT = "application/vnd.solr-document";
  public static final MediaType SOLR_XML_DOCUMENT_TYPE = MediaType.valueOf(SOLR_XML_DOCUMENT);

  public static final String APPLICATION_ZIP = "application/zip";
  public static final MediaType APPLICATION_ZIP_TYPE = MediaType.valueOf(APPLICATION_ZIP);

  public static final String AUDIO_WAV = "audio/wav";
  public static final MediaType AUDIO_WAV_TYPE = MediaType.valueOf(AUDIO_WAV);

  /**
   * Re-exposes the standard HTML type so callers can find every type in one place.
   */
  public static final MediaType TEXT_HTML_TYPE = MediaType.TEXT_HTML_TYPE;

  /**
   * A private constructor, so the class holds constants only and cannot be instantiated.
   */
  private ExtraMediaTypes() {
  }
}
