/*
 * Reads a Solr XML response body into an XMLResponse and writes one back out. readFrom takes the
 * charset from the media type's charset parameter, or UTF-8 when there is none, reads the whole
 * stream into a string, and passes the string and the charset to XMLResponse.create. writeTo puts
 * the response's own media type, when it has one, into Content-Type before writing the body. Both
 * type checks accept XMLResponse and its subclasses.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.solr.response.XMLResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Reads and writes Solr XML responses ({@link XMLResponse}); the charset comes from the media type,
 * UTF-8 when it names none.
 */
@Provider
// Any application or text type a client prefers (a browser asks for text/html) gets the response,
// labelled with its own media type.
@Produces({"application/*", "text/*"})
@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
public class XMLResponseMessageBodyProvider implements MessageBodyReader<XMLResponse>, MessageBodyWriter<XMLResponse> {

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return XMLResponse.class.isAssignableFrom(type);
  }

  @Override
  public XMLResponse readFrom(Class<XMLResponse> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                              MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
    // For example, "text/xml;charset=ISO-8859-1" is read as ISO-8859-1, and plain
    // "application/xml" or a null media type is read as UTF-8.
    String name = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
    // An unknown or malformed charset name makes Charset.forName throw an unchecked exception
    // here, before the try, so it is not wrapped.
    Charset charset = name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
    try {
      return (XMLResponse) XMLResponse.create(IOUtils.toString(entityStream, charset), charset);
    } catch (IOException e) {
      // Stream I/O errors keep their own type instead of being relabelled as parse failures.
      throw e;
    } catch (Exception e) {
      // Any other failure, such as a parse error, becomes the IOException that readFrom declares.
      throw new IOException("Could not parse the Solr XML response", e);
    }
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return XMLResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(XMLResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // -1 leaves the length unknown to the runtime.
    return -1;
  }

  @Override
  public void writeTo(XMLResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    // putSingle replaces whatever Content-Type was negotiated. It has to happen before write,
    // because headers can only change before the body reaches the stream.
    if (response.getMediaType().isPresent()) {
      httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, response.getMediaType().get());
    }
    response.write(entityStream);
  }
}
