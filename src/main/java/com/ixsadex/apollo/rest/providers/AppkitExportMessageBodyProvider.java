/*
 * Reads and writes the appkit app export container as JSON for the vendor media type named in the
 * annotations. It uses its own mapper from the factory rather than the one the Jackson provider
 * resolves. Media type matching is left to the @Consumes and @Produces annotations: the
 * readability and writability checks look only at the class. Serialization is streamed straight
 * into the response, with no length known in advance.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * The appkit app export ("application/vnd.ixsadex-appkit-export+json"): the app and its editing
 * sessions as JSON.
 */
@Provider
@Produces(AppkitExportMessageBodyProvider.APPKIT_EXPORT)
@Consumes(AppkitExportMessageBodyProvider.APPKIT_EXPORT)
public class AppkitExportMessageBodyProvider implements MessageBodyReader<AppkitCommonClientResource.AppkitAppExportContainer>,
    MessageBodyWriter<AppkitCommonClientResource.AppkitAppExportContainer> {
  public static final String APPKIT_EXPORT = "application/vnd.ixsadex-appkit-export+json";

  /**
   * Created once per provider instance and shared by all requests; an ObjectMapper that is no
   * longer being configured can be used from several threads.
   */
  private final ObjectMapper mapper = ObjectMapperFactory.create();

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Matches the container class and any subclass, whatever the media type.
    return AppkitCommonClientResource.AppkitAppExportContainer.class.isAssignableFrom(type);
  }

  @Override
  public AppkitCommonClientResource.AppkitAppExportContainer readFrom(Class<AppkitCommonClientResource.AppkitAppExportContainer> type,
      Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
      InputStream entityStream) throws IOException {
    // Binds the whole body to the requested class, so a subclass given as type is what is built.
    return mapper.readValue(entityStream, type);
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return AppkitCommonClientResource.AppkitAppExportContainer.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(AppkitCommonClientResource.AppkitAppExportContainer container, Class<?> type, Type genericType,
                      Annotation[] annotations, MediaType mediaType) {
    // A value of -1 means the length is unknown, so the runtime works out the Content-Length, or
    // leaves it out, itself.
    return -1;
  }

  @Override
  public void writeTo(AppkitCommonClientResource.AppkitAppExportContainer container, Class<?> type, Type genericType,
                      Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
                      OutputStream entityStream) throws IOException {
    // The container is written as a single JSON value directly to the entity stream.
    mapper.writeValue(entityStream, container);
  }
}
