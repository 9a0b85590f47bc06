package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Writes one entity of the given type as JSON with its secrets redacted. The redactor works on a
 * copy made through the mapper, so the object the resource returned keeps its values.
 */
public abstract class RedactingMessageBodyWriter<T> implements MessageBodyWriter<T> {

  protected final MessageBodyRedactor<T> redactor;
  protected final Class<T> clazz;
  protected final ObjectMapper mapper;

  protected RedactingMessageBodyWriter(MessageBodyRedactor<T> redactor, Class<T> clazz, ObjectMapper mapper) {
    this.redactor = redactor;
    this.clazz = clazz;
    this.mapper = mapper;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return clazz.isAssignableFrom(type);
  }

  @Override
  public long getSize(T t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  /**
   * A redacted copy of the entity.
   */
  protected T redacted(T entity) {
    T copy = mapper.convertValue(entity, clazz);
    redactor.redactEntity(copy);
    return copy;
  }

  @Override
  public void writeTo(T entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    mapper.writeValue(entityStream, redacted(entity));
  }
}
