package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource.AppkitAppExportContainer;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes an exported Appkit app (the app and its editing sessions) as the JSON of the
 * Appkit export media type.
 */
@Provider
@Consumes(AppkitClientResource.APPKIT_EXPORT)
@Produces(AppkitClientResource.APPKIT_EXPORT)
public class AppkitExportMessageBodyProvider implements MessageBodyReader<AppkitAppExportContainer>, MessageBodyWriter<AppkitAppExportContainer> {

  private final ObjectMapper mapper = ObjectMapperFactory.create();

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return AppkitAppExportContainer.class.isAssignableFrom(type);
  }

  @Override
  public AppkitAppExportContainer readFrom(Class<AppkitAppExportContainer> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
    return mapper.readValue(entityStream, AppkitAppExportContainer.class);
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return AppkitAppExportContainer.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(AppkitAppExportContainer container, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  @Override
  public void writeTo(AppkitAppExportContainer container, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    mapper.writeValue(entityStream, container);
  }
}
