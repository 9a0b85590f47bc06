/*
 * Reads and writes Solr XML request and response bodies as sequences of PipelineDocument for a
 * JAX-RS runtime. Reading creates one StAX parser per request from a statically held factory. A
 * root doc element yields a one-element list, while a root add element yields a lazy iterable that
 * parses each doc only as it is iterated and carries a close action that closes the parser.
 * Writing converts each document to a SolrInputDocument and emits it through ClientUtils, wrapping
 * the output in add only when there is more than one document. LoggingIterator wraps both
 * directions to report item counts.
 */
package com.ixsadex.apollo.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.AbstractIterator;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.handler.loader.XMLLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Solr style xml
 * That is, either a single doc tag (for one doc) or
 * an add tag (for more than one doc)
 */
@Provider
@Consumes("application/vnd.solr-document")
@Produces("application/vnd.solr-document")
public class SolrXMLDocumentEntityProvider extends AbstractPipelineDocumentMessageBodyReader implements MessageBodyWriter<Iterable<PipelineDocument>> {

  /**
   * Static, so every instance reads through the factory built by the most recent constructor call.
   */
  private static XMLInputFactory inputFactory;
  private static final Logger log = LoggerFactory.getLogger(SolrXMLDocumentEntityProvider.class);

  @Inject
  public SolrXMLDocumentEntityProvider(MetricRegistry metricRegistry) {
    inputFactory = XMLInputFactory.newInstance();
    // no DTDs or external entities in request bodies
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
  }

  @Override
  public boolean isMediaTypeCompatible(MediaType mediaType) {
    return ExtraMediaTypes.SOLR_XML_DOCUMENT_TYPE.isCompatible(mediaType);
  }

  @Override
  public Iterable<PipelineDocument> readFrom(Class<Iterable<PipelineDocument>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {

    try {
      XMLStreamReader parser = inputFactory.createXMLStreamReader(entityStream);

      // A newly created reader starts at START_DOCUMENT, so any other event means the stream is
      // not usable as a whole document.
      if (parser.getEventType() != XMLStreamConstants.START_DOCUMENT) {
        throw new XmlParsingException("XML stream parser not positioned at the beginning of the XML document!");
      }


      if (!parser.hasNext()) {
        throw new XmlParsingException("Invalid XML document! Root element not found.");
      }

      int next = parser.next();

      // scan forward to first element ...
      while (next != XMLStreamConstants.START_ELEMENT){
        // Mapping an exhausted stream to END_DOCUMENT makes the loop throw a parsing error instead
        // of calling next() past the end. A prolog holding a comment and whitespace is simply
        // skipped until the root element.
        next = parser.hasNext() ? parser.next() : XMLStreamConstants.END_DOCUMENT;
        if (next == XMLStreamConstants.END_DOCUMENT) {
          throw new XmlParsingException("Reached end of document before seeing any Solr XML elements!");
        }
      }

      String localName = parser.getLocalName();

      if ("doc".equals(localName)) {
        // single solr doc ...
        XMLLoader loader = new XMLLoader();
        // readDoc consumes the whole doc element from the current START_ELEMENT.
        SolrInputDocument doc = loader.readDoc(parser);
        PipelineDocument pipelineDocument = PipelineDocumentUtils.convertSolrInputDocumentToPipelineDocument(doc);
        return Collections.singletonList(pipelineDocument);
      } else if ("add".equals(localName)) {
        // Parsing is deferred: the parser stays open after readFrom returns and advances only when
        // the caller iterates. computeNext cannot throw checked exceptions, so stream errors are
        // rethrown unchecked.
        Iterator<PipelineDocument> iterator = new AbstractIterator<PipelineDocument>() {
          @Override
          protected PipelineDocument computeNext() {
            try {
              if (seekToNextElement(parser, "doc")) {
                XMLLoader loader = new XMLLoader();
                SolrInputDocument doc = loader.readDoc(parser);
                return PipelineDocumentUtils.convertSolrInputDocumentToPipelineDocument(doc);
              } else {
                // endOfData marks the iterator finished once no further doc element remains.
                return endOfData();
              }
            } catch (XMLStreamException e) {
              throw new XmlParsingException("Error parsing XML", e);
            }
          }
        };

        // A failure while closing the parser is logged rather than propagated, so closing never
        // throws.
        return new CloseableIteratorIterable<>(new LoggingIterator(iterator, "Read {} items from SolrXml stream"), () -> {
          try {
            parser.close();
          } catch (XMLStreamException e) {
            log.warn("Closing parser", e);
          }
        });
      } else {
        // Any other root, for example delete, is rejected.
        throw new XmlParsingException("Unexpected <"+localName+"> element found while parsing Solr XML document!");
      }
    } catch (XMLStreamException e) {
      throw new XmlParsingException("Error parsing XML", e);
    }
  }

  /**
   * Unchecked so it can escape computeNext, which cannot declare XMLStreamException.
   */
  private static class XmlParsingException extends RuntimeException {
    public XmlParsingException(String message) {
      super(message);
    }

    public XmlParsingException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Returns true with the parser positioned on the matching START_ELEMENT, ready for readDoc, or
   * false at the end of the stream. Matching uses the local name only, at any nesting depth.
   */
  protected boolean seekToNextElement(XMLStreamReader parser, String localName) throws XMLStreamException {
    if (!parser.hasNext())
      return false;

    // moves the XML stream to the next element with the given name
    for (int next = parser.next(); next != XMLStreamConstants.END_DOCUMENT; next = parser.hasNext() ? parser.next() : XMLStreamConstants.END_DOCUMENT){
      if (next == XMLStreamConstants.START_ELEMENT && localName.equals(parser.getLocalName())){
        return true;
      }
    }

    // hit end doc
    return false;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // List<PipelineDocument> is accepted. A raw List or a wildcard argument is not a Class, so it
    // gives false. Because the check asks whether the argument type can hold a PipelineDocument,
    // Iterable<Object> also passes.
    if (Iterable.class.isAssignableFrom(type) && (genericType instanceof ParameterizedType)) {
      Type actualType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
      if (actualType instanceof Class) {
        return isMediaTypeCompatible(mediaType) && ((Class) actualType).isAssignableFrom(PipelineDocument.class);
      } else {
        return false;
      }
    }

    return false;
  }

  @Override
  public long getSize(Iterable<PipelineDocument> pipelineDocuments, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // -1 tells the JAX-RS runtime that the length is not known in advance.
    return -1;
  }

  @Override
  public void writeTo(Iterable<PipelineDocument> pipelineDocuments, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {

    Iterator<PipelineDocument> iterator = new LoggingIterator(pipelineDocuments.iterator(), "Wrote {} items to SolrXml stream");

    // An empty iterable produces an empty body, with no add wrapper.
    if (!iterator.hasNext()) {
      return;
    }

    PipelineDocument firstDoc = iterator.next();
    // Peeking one element ahead decides the wrapper. A single document is written bare, which
    // matches the doc branch of readFrom.
    boolean moreThanOne = iterator.hasNext();

    if (moreThanOne)
      entityStream.write("<add>".getBytes("UTF-8"));

    write(firstDoc, entityStream);

    while (iterator.hasNext()) {
      write(iterator.next(), entityStream);
    }

    if (moreThanOne)
      entityStream.write("</add>".getBytes("UTF-8"));
  }

  /**
   * Conversion runs outside the try, so conversion errors propagate. A failure while writing one
   * document is logged and the remaining documents are still written.
   */
  private void write(PipelineDocument doc, OutputStream entityStream) {
    SolrInputDocument solrInputDocument = PipelineDocumentUtils.convertPipelineDocumentToSolr(doc);
    try {
      writeXML(solrInputDocument, entityStream);
    } catch (Exception e) {
      log.warn("Exception writing SolrXML", e);
    }
  }

  private void writeXML(SolrInputDocument doc, OutputStream entityStream) throws Exception {
    // A new writer is created for each document. Without the flush, its buffered output could land
    // after a later raw write such as the closing add tag.
    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(entityStream, "UTF-8"));
    ClientUtils.writeXML(doc, bufferedWriter);
    // flush only; the entity stream stays open for further documents
    bufferedWriter.flush();
  }

}
