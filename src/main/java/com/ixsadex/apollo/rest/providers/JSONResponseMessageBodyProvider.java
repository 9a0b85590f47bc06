/*
 * Passes Solr JSON bodies through without parsing them into objects. Reading wraps the entity
 * stream with JSONResponse.create. Writing first labels the response with the JSONResponse's own
 * media type, when it has one, and then copies its content out. The broad @Produces lets this
 * provider be picked for whatever application or text type the client accepts.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.solr.response.JSONResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes Solr JSON responses ({@link JSONResponse}) as they are, without binding them.
 */
@Provider
// Any application or text type a client prefers (a browser asks for text/html) gets the response,
// labelled with its own media type.
@Produces({"application/*", "text/*"})
@Consumes({MediaType.APPLICATION_JSON, "text/json", "text/plain"})
public class JSONResponseMessageBodyProvider implements MessageBodyReader<JSONResponse>, MessageBodyWriter<JSONResponse> {

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Only the class is checked; the media type is left to the @Consumes list.
    return JSONResponse.class.isAssignableFrom(type);
  }

  @Override
  public JSONResponse readFrom(Class<JSONResponse> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                               MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
    return JSONResponse.create(entityStream);
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return JSONResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(JSONResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // The length is unknown until the content has been copied.
    return -1;
  }

  @Override
  public void writeTo(JSONResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    // This must come before write, since headers can only change until body bytes go out; the
    // JSONResponse's media type then replaces the negotiated one, e.g. text/html from a browser.
    // Without one, the negotiated type stays.
    if (response.getMediaType().isPresent()) {
      httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, response.getMediaType().get());
    }
    response.write(entityStream);
  }
}
