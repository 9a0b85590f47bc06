/*
 * Reads and writes pipeline documents as JSON for the vendor document type, using the injected
 * ObjectMapper. Each body that is read and written marks a meter with its document count. Reading
 * looks at the first JSON token to choose between an empty result, an array or a single document,
 * and it fully buffers the body into a list. Readability comes from the base class, using
 * isMediaTypeCompatible, while writability checks only the Iterable's type argument. Writing
 * copies the iterable into a list before it serializes it.
 */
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
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Pipeline documents as JSON ("application/vnd.ixsadex-document"): a body holds one document or an
 * array of them; documents are written as an array. Counts the documents read and written.
 */
@Provider
@Consumes(ExtraMediaTypes.PIPELINE_DOCUMENT)
@Produces(ExtraMediaTypes.PIPELINE_DOCUMENT)
public class PipelineDocumentMessageBodyProvider extends AbstractPipelineDocumentMessageBodyReader
    implements MessageBodyWriter<Iterable<PipelineDocument>> {

  private final ObjectMapper mapper;
  private final Meter docsRead;
  private final Meter docsWritten;

  @Inject
  public PipelineDocumentMessageBodyProvider(ObjectMapper mapper, MetricRegistry metricRegistry) {
    this.mapper = mapper;
    // Both names are built from this class name plus "read" or "written"; the registry returns the
    // meter already registered under a name, so several provider instances add to the same counts.
    this.docsRead = metricRegistry.meter(MetricRegistry.name(PipelineDocumentMessageBodyProvider.class, "read"));
    this.docsWritten = metricRegistry.meter(MetricRegistry.name(PipelineDocumentMessageBodyProvider.class, "written"));
  }

  @Override
  public boolean isMediaTypeCompatible(MediaType mediaType) {
    return ExtraMediaTypes.PIPELINE_DOCUMENT_TYPE.isCompatible(mediaType);
  }

  @Override
  public Iterable<PipelineDocument> readFrom(Class<Iterable<PipelineDocument>> type, Type genericType, Annotation[] annotations,
                                             MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
                                             InputStream entityStream) throws IOException {
    JsonParser parser = mapper.getFactory().createParser(entityStream);
    JsonToken first = parser.nextToken();
    // An empty or whitespace-only body has no token: the result is an empty list, and the meter is
    // not marked.
    if (first == null) {
      return Collections.emptyList();
    }
    List<PipelineDocument> docs = new ArrayList<>();
    if (first == JsonToken.START_ARRAY) {
      // Reading goes on while elements start objects and ends at the closing bracket; [{...}, 5,
      // {...}] yields one document, because the 5 ends the loop.
      while (parser.nextToken() == JsonToken.START_OBJECT) {
        // readValue binds the object that starts at the current token and leaves the parser on its
        // END_OBJECT, so the next nextToken moves to the following element.
        docs.add(mapper.readValue(parser, PipelineDocument.class));
      }
    } else {
      // Binds the value that starts at the first token; nothing after that value is read.
      docs.add(mapper.readValue(parser, PipelineDocument.class));
    }
    // Marked once per body with its count, e.g. an array of 3 objects adds 3.
    docsRead.mark(docs.size());
    return docs;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    if (!Iterable.class.isAssignableFrom(type) || !(genericType instanceof ParameterizedType)) {
      return false;
    }
    Type actualType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
    // Accepts Iterable of PipelineDocument or a subclass, while the reader accepts any type
    // argument that a PipelineDocument can be assigned to, such as Object; a raw Iterable has no
    // ParameterizedType and is rejected.
    return actualType instanceof Class && PipelineDocument.class.isAssignableFrom((Class<?>) actualType);
  }

  @Override
  public long getSize(Iterable<PipelineDocument> docs, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // The length is unknown until the list has been serialized.
    return -1;
  }

  @Override
  public void writeTo(Iterable<PipelineDocument> docs, Class<?> type, Type genericType, Annotation[] annotations,
                      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    List<PipelineDocument> list = new ArrayList<>();
    // The list gives Jackson a collection to write and gives the meter its count; the meter is
    // marked only when writeValue returns without an exception.
    docs.forEach(list::add);
    mapper.writeValue(entityStream, list);
    docsWritten.mark(list.size());
  }
}
