package com.ixsadex.apollo.rest.providers;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes pipeline documents in the {@code application/vnd.ixsadex-document} media type:
 * one document is a JSON object, several are a JSON array of them. A body holding one object read
 * as an {@code Iterable<PipelineDocument>} gives a list of one. Documents read and written are
 * counted in two meters.
 */
@Provider
@Consumes(ExtraMediaTypes.PIPELINE_DOCUMENT)
@Produces(ExtraMediaTypes.PIPELINE_DOCUMENT)
public class PipelineDocumentMessageBodyProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

  private final ObjectMapper mapper;
  private final Meter read;
  private final Meter written;

  @Inject
  public PipelineDocumentMessageBodyProvider(ObjectMapper mapper, MetricRegistry metricRegistry) {
    this.mapper = mapper;
    this.read = metricRegistry.meter(MetricRegistry.name(PipelineDocumentMessageBodyProvider.class, "read"));
    this.written = metricRegistry.meter(MetricRegistry.name(PipelineDocumentMessageBodyProvider.class, "written"));
  }

  private static boolean isDocuments(Class<?> type, Type genericType) {
    if (PipelineDocument.class.isAssignableFrom(type)) {
      return true;
    }
    if (!Iterable.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) {
      return false;
    }
    Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
    return element instanceof Class && PipelineDocument.class.isAssignableFrom((Class<?>) element);
  }

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return isDocuments(type, genericType);
  }

  @Override
  public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                         MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
    List<PipelineDocument> docs = new ArrayList<>();
    try (JsonParser parser = mapper.getFactory().createParser(entityStream)) {
      JsonToken token = parser.nextToken();
      if (token == JsonToken.START_ARRAY) {
        while (parser.nextToken() == JsonToken.START_OBJECT) {
          docs.add(mapper.readValue(parser, PipelineDocument.class));
        }
      } else if (token == JsonToken.START_OBJECT) {
        docs.add(mapper.readValue(parser, PipelineDocument.class));
      }
    }
    read.mark(docs.size());
    if (PipelineDocument.class.isAssignableFrom(type)) {
      return docs.isEmpty() ? null : docs.get(0);
    }
    return docs;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return isDocuments(type, genericType);
  }

  @Override
  public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  @Override
  public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    if (o instanceof PipelineDocument) {
      mapper.writeValue(entityStream, o);
      written.mark();
      return;
    }
    List<PipelineDocument> docs = new ArrayList<>();
    for (Object doc : (Iterable<?>) o) {
      docs.add((PipelineDocument) doc);
    }
    mapper.writeValue(entityStream, docs);
    written.mark(docs.size());
  }
}
