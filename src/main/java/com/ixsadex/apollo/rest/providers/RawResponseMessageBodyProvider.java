/*
 * JAX-RS reads any application or text body whose target type is WriteableResponse or a subtype by
 * wrapping the stream in a RawResponse, together with its media type and charset. It writes
 * RawResponse bodies by streaming them out unchanged. A response's own media type, when it has
 * one, overrides Content-Type. Each written response is closed afterwards.
 */
package com.ixsadex.apollo.rest.providers;

import com.google.common.base.Optional;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces({ "application/*", "text/*" })
@Consumes({ "application/*", "text/*" })
public class RawResponseMessageBodyProvider implements MessageBodyReader<WriteableResponse>, MessageBodyWriter<RawResponse> {

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return WriteableResponse.class.isAssignableFrom(type);
  }

  @Override
  public WriteableResponse readFrom(
      Class<WriteableResponse> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType,
      MultivaluedMap<String, String> httpHeaders,
      InputStream entityStream)
      throws IOException, WebApplicationException {
    if (mediaType != null) {
      // For "text/plain; charset=UTF-8" this yields "UTF-8". Charset.forName throws for a name the
      // JVM doesn't support.
      String charset = mediaType.getParameters().get("charset");
      if (charset != null) {
        return RawResponse.create(entityStream, Optional.of(mediaType), Optional.of(Charset.forName(charset)));
      } else {
        return RawResponse.create(entityStream, Optional.of(mediaType), Optional.absent());
      }
    } else {
      // Without a media type there is also no charset parameter, so both are absent.
      return RawResponse.create(entityStream, Optional.absent(), Optional.absent());
    }
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return RawResponse.class.isAssignableFrom(type);
  }

  // Returning -1 tells JAX-RS the length is unknown, so no Content-Length is computed ahead of
  // streaming.
  @Override
  public long getSize(RawResponse rawResponse, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Size is unknown :-)
    return -1;
  }

  @Override
  public void writeTo(RawResponse rawResponse,
      Class<?> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType,
      MultivaluedMap<String, Object> httpHeaders,
      OutputStream entityStream)
      throws IOException, WebApplicationException {
    if (rawResponse.getMediaType().isPresent()) {
      // putSingle replaces any Content-Type already chosen. It must happen before the first byte
      // is written, while headers can still change.
      httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, rawResponse.getMediaType().get());
    }

    // The finally block closes the response even when writing throws.
    try {
      rawResponse.write(entityStream);
    } finally {
      // Close the response
      rawResponse.close();
    }
  }
}
