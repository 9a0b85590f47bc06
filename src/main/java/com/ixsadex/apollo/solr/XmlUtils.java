/*
 * Every parse goes through a fresh builder from newBuilder. Writing uses a default transformer
 * with UTF-8 and no indentation. Snippets are parsed as whole documents and then imported into the
 * target document.
 */
package com.ixsadex.apollo.solr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Parsing and writing of Solr XML config files (solrconfig.xml, schema). External entities and
 * DTD loading are off.
 */
public class XmlUtils {

  private XmlUtils() {
  }

  /**
   * A new factory and builder are made per call, since DocumentBuilder instances are not
   * thread-safe; no parser state carries between parses.
   */
  private static DocumentBuilder newBuilder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, prefixed names are kept exactly as written.
    factory.setNamespaceAware(false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // These are parser-specific feature names; a parser that doesn't support one makes setFeature
    // throw, which fails every parse.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return factory.newDocumentBuilder();
  }

  public static Document parseXmlDocument(byte[] data) throws Exception {
    return newBuilder().parse(new ByteArrayInputStream(data));
  }

  public static byte[] serializeXmlDocument(Document doc) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // No indentation is added, so the whitespace in the output is only what the parsed tree
    // already held.
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    transformer.transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  /**
   * Parses an XML fragment with a single root element and imports it into doc; the returned node
   * still has to be inserted.
   */
  public static Node parseXmlSnippetAndAdoptToDocument(byte[] snippet, Document doc) throws Exception {
    Document snippetDoc = parseXmlDocument(snippet);
    // This is a deep import: the copy belongs to doc but has no parent yet, and the snippet's own
    // document is discarded.
    return doc.importNode(snippetDoc.getDocumentElement(), true);
  }
}
