package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.solr.response.JSONResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Reads a Solr JSON response body into a {@link JSONResponse} and writes one back as it is.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JSONResponseMessageBodyProvider implements MessageBodyReader<JSONResponse>, MessageBodyWriter<JSONResponse> {

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return JSONResponse.class.isAssignableFrom(type);
  }

  @Override
  public JSONResponse readFrom(Class<JSONResponse> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                              MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
    String name = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
    Charset charset = name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
    try {
      return (JSONResponse) JSONResponse.create(entityStream);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read the JSON response", e);
    }
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return JSONResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(JSONResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  @Override
  public void writeTo(JSONResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    response.write(entityStream);
  }
}
