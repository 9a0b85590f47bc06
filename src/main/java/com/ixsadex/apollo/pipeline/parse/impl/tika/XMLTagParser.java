/*
 * Parses an XML stream with a namespace-aware JAXP SAX parser and forwards every event to the
 * given handler. The handler is wrapped first in a decorator and then in Tika's offline handler,
 * which resolves entities to empty input. A failure to set up the parser and a failure while
 * parsing both surface as a TikaException that names the resource.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.apache.tika.sax.OfflineContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses XML and passes every element, attribute and text to the handler, so the output keeps the
 * tags (Tika's own XML parser keeps only the text). External entities and DTDs are not loaded.
 */
public class XMLTagParser {

  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
      throws IOException, TikaException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // DOCTYPE declarations are accepted. The settings that follow switch off only the loading of
      // external entities and external DTDs.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = factory.newSAXParser();
      parser.parse(stream, new OfflineContentHandler(new ContentHandlerDecorator(handler)));
    } catch (ParserConfigurationException | SAXException e) {
      // The resource name is read from the metadata and appears as null in the message when it is
      // not set.
      throw new TikaException("Could not parse XML of " + metadata.get(Metadata.RESOURCE_NAME_KEY), e);
    }
  }
}
