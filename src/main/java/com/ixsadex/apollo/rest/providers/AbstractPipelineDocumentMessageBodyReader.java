package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * Base of the providers that read a request body of some document format as a stream of pipeline
 * documents: they accept an {@code Iterable<PipelineDocument>} parameter for the media types that
 * {@link #isMediaTypeCompatible(MediaType)} accepts.
 */
public abstract class AbstractPipelineDocumentMessageBodyReader implements MessageBodyReader<Iterable<PipelineDocument>> {

  public abstract boolean isMediaTypeCompatible(MediaType mediaType);

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    if (!Iterable.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) {
      return false;
    }
    Type actualType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
    return actualType instanceof Class
        && ((Class<?>) actualType).isAssignableFrom(PipelineDocument.class)
        && isMediaTypeCompatible(mediaType);
  }
}
