/*
 * Serializes a collection response as a JSON array whose elements have passed through the
 * redactor. isWriteable accepts only parameterized collection types whose first type argument is a
 * class assignable to clazz. writeTo runs each item through the mapper as clazz, lets the redactor
 * work on the result, and writes the whole list in one call.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Writes a collection of entities of the given type as a JSON array, each element a redacted copy
 * (see {@link RedactingMessageBodyWriter}).
 */
public abstract class RedactingCollectionMessageBodyWriter<T> implements MessageBodyWriter<Collection<T>> {

  protected final MessageBodyRedactor<T> redactor;
  protected final Class<T> clazz;
  protected final ObjectMapper mapper;

  protected RedactingCollectionMessageBodyWriter(MessageBodyRedactor<T> redactor, Class<T> clazz, ObjectMapper mapper) {
    this.redactor = redactor;
    this.clazz = clazz;
    this.mapper = mapper;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // A raw Collection carries no element type to check, so it is refused.
    if (!Collection.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) {
      return false;
    }
    Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
    // A wildcard or type variable such as List<? extends Foo> is not a Class, so it is refused
    // even when its bound matches.
    return element instanceof Class && clazz.isAssignableFrom((Class<?>) element);
  }

  @Override
  public long getSize(Collection<T> t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // -1 tells the JAX-RS runtime that the length is unknown.
    return -1;
  }

  @Override
  public void writeTo(Collection<T> entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // entity must not be null, because size() is read first; the output keeps the input's
    // iteration order.
    List<T> redacted = new ArrayList<>(entity.size());
    for (T item : entity) {
      // The redactor works on what convertValue returns as clazz, not on the item the resource
      // handed over.
      T copy = mapper.convertValue(item, clazz);
      redactor.redactEntity(copy);
      redacted.add(copy);
    }
    // An empty collection is written as "[]".
    mapper.writeValue(entityStream, redacted);
  }
}
