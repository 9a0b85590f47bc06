/*
 * Wraps an unparsed response body as an input stream plus an optional media type, so write can
 * pass it on to a client byte for byte. The constructors and create factories work out the media
 * type, folding an optional charset into it. Every document, header, grouping, highlighting and
 * facet accessor returns an empty or absent value. Every mutator does nothing or returns false, so
 * generic response-editing code finds nothing to change. write drains the stream and close
 * releases it.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.IOUtils;

/**
 * A response passed through untouched, in whatever format it came (e.g. CSV, a file download,
 * or text that could not be parsed). It has no documents or header of its own: reads give empty
 * values, and changes are ignored. The stream can be written only once.
 */
public class RawResponse extends AbstractResponse implements Closeable {
  /**
   * This object owns the stream: write consumes it and close closes it, so the body cannot be
   * replayed after a write.
   */
  private final InputStream rawResponse;
  private final Optional<MediaType> mediaType;

  public RawResponse(InputStream rawResponse, Optional<MediaType> mediaType) {
    this.rawResponse = rawResponse;
    this.mediaType = mediaType;
  }

  public RawResponse(InputStream rawResponse, String mimeType, String charset) {
    this(rawResponse, mediaTypeOf(mimeType, charset));
  }

  /**
   * A null mime type gives an absent media type whatever the charset, so a charset without a mime
   * type is dropped. MediaType.valueOf throws IllegalArgumentException on a malformed type.
   */
  private static Optional<MediaType> mediaTypeOf(String mimeType, String charset) {
    if (mimeType == null) {
      return Optional.absent();
    }
    MediaType type = MediaType.valueOf(mimeType);
    // For example, "text/csv" with "ISO-8859-1" gives text/csv;charset=ISO-8859-1.
    return Optional.of(charset == null ? type : type.withCharset(charset));
  }

  public static RawResponse create(InputStream is, Optional<MediaType> mediaType, Optional<Charset> charset) {
    Optional<MediaType> type = mediaType;
    // The charset is applied only when a media type is also present; a charset on its own is
    // recorded nowhere.
    if (mediaType.isPresent() && charset.isPresent()) {
      type = Optional.of(mediaType.get().withCharset(charset.get().name()));
    }
    return new RawResponse(is, type);
  }

  public static RawResponse create(String resp, Optional<MediaType> mediaType, Optional<Charset> charset) {
    // The string is encoded with the given charset, or with UTF-8 when there is none. In that case
    // the media type gets no charset parameter, even though the bytes are UTF-8.
    Charset cs = charset.isPresent() ? charset.get() : StandardCharsets.UTF_8;
    return create(new ByteArrayInputStream(resp.getBytes(cs)), mediaType, charset);
  }

  public InputStream getRawResponse() {
    return rawResponse;
  }

  @Override
  public Optional<MediaType> getMediaType() {
    return mediaType;
  }

  @Override
  public void write(OutputStream os) throws IOException {
    // Copies up to the end of the stream and closes neither stream. A second call reads from a
    // stream that has already been consumed.
    IOUtils.copy(rawResponse, os);
  }

  @Override
  public void close() throws IOException {
    rawResponse.close();
  }

  @Override
  public void appendString(String name, String value) {
  }

  @Override
  public void appendStringList(String name, List<String> values) {
  }

  @Override
  public void appendMultiMap(String name, MultivaluedMap<String, String> params) {
  }

  @Override
  public Object getUnderlyingObject() {
    return rawResponse;
  }

  @Override
  public Optional<Long> getQTime() {
    return Optional.absent();
  }

  @Override
  public Optional<Long> getTotalTime() {
    return Optional.absent();
  }

  @Override
  public boolean setTotalTime(Long totalTime) {
    return false;
  }

  @Override
  public Optional<Long> getNumFound() {
    return Optional.absent();
  }

  @Override
  public void setNumFound(Long numFound) {
  }

  @Override
  public Optional<Long> getStart() {
    return Optional.absent();
  }

  @Override
  public void setStart(Long start) {
  }

  @Override
  public Map<String, Object> getResponseHeaderParams() {
    // A fresh map on every call, so callers can fill it without changing this response.
    return new HashMap<>();
  }

  @Override
  public boolean updateResponseHeaderParams(Map<String, Object> responseHeader) {
    return false;
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValues() {
    // Always empty, so base-class document handling sees no documents to read or rewrite.
    return Collections.emptyList();
  }

  @Override
  protected void updateDocumentFieldValues(List<Map<String, Object>> updatedDocuments) {
  }

  @Override
  public boolean isGrouped() {
    return false;
  }

  @Override
  public List<String> getGroupValues() {
    return Collections.emptyList();
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValuesForGroupValue(String groupValue) {
    return Collections.emptyList();
  }

  @Override
  protected void updateDocumentFieldValuesForGroupValue(String groupValue, List<Map<String, Object>> updatedDocuments) {
  }

  @Override
  public Map<String, Map<String, Object>> getHighlighting() {
    return new HashMap<>();
  }

  @Override
  public void updateHighlighting(Map<String, Map<String, Object>> updatedHighlighting) {
  }

  @Override
  public Map<String, Map<String, Object>> getFacets() {
    return new HashMap<>();
  }

  @Override
  public void updateFacets(Map<String, Map<String, Object>> updatedFacets) {
  }
}
