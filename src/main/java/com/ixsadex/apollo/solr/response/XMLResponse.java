/*
 * Wraps a parsed XML response DOM and answers the response interface with XPath queries. The
 * queries run through a JXPath context built on that same DOM, so reads and edits share one tree.
 * Reading header values, documents, highlighting and facets goes to an XMLToObjects instance bound
 * to the context. Writing back goes to ObjectsToXML static helpers that attach values under a
 * chosen element. Values added by the append methods go into a named list under the root, created
 * on first use. write serializes the whole document, including any edits.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.solr.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Solr response in XML (wt=xml), kept as a DOM and queried with XPath. Reads go through
 * {@link XMLToObjects}, updates through {@link ObjectsToXML}.
 */
public class XMLResponse extends QueryableResponse {
  /**
   * Every header and main-result lookup below builds on these two paths.
   */
  private static final String HEADER = "/response/lst[@name='responseHeader']";
  private static final String RESULT = "/response/result[@name='response']";

  private final Document document;
  private final Charset charset;
  private final XMLToObjects xmlToObjects;

  protected XMLResponse(Document document, Charset charset) {
    // The context wraps this document itself, so DOM edits made below show up in later XPath
    // lookups.
    super(JXPathContext.newContext(document));
    this.document = document;
    this.charset = charset;
    this.xmlToObjects = new XMLToObjects(jxPathContext);
  }

  public static AbstractResponse create(String xml, Charset charset) throws Exception {
    // The string is turned into bytes with the given charset, and getMediaType later reports that
    // same charset.
    return new XMLResponse(XmlUtils.parseXmlDocument(xml.getBytes(charset)), charset);
  }

  private Element root() {
    return document.getDocumentElement();
  }

  private Element node(String xpath) {
    Object node = jxPathContext.selectSingleNode(xpath);
    // Text, attribute and missing results all come back as null, so callers need only a null
    // check.
    return node instanceof Element ? (Element) node : null;
  }

  /** The named child list of the root, created when missing. */
  private Element fusionList() {
    // Looked up on every append, so repeated appends reuse one list instead of each adding its
    // own.
    Element fusion = node("/response/lst[@name='" + FUSION_NODE + "']");
    if (fusion == null) {
      fusion = document.createElement("lst");
      fusion.setAttribute("name", FUSION_NODE);
      root().appendChild(fusion);
    }
    return fusion;
  }

  @Override
  public void appendString(String name, String value) {
    ObjectsToXML.attachValue(fusionList(), name, value);
  }

  @Override
  public void appendStringList(String name, List<String> values) {
    ObjectsToXML.attachValue(fusionList(), name, values);
  }

  @Override
  public void appendMultiMap(String name, javax.ws.rs.core.MultivaluedMap<String, String> params) {
    ObjectsToXML.attachValue(fusionList(), name, params);
  }

  @Override
  public Object getUnderlyingObject() {
    return document;
  }

  @Override
  public void write(OutputStream os) throws IOException {
    try {
      // IOExceptions pass through unchanged; any other serialization failure is wrapped, so
      // callers only ever see IOException.
      os.write(XmlUtils.serializeXmlDocument(document));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot write XML response", e);
    }
  }

  @Override
  public Optional<MediaType> getMediaType() {
    // The charset is the one given at construction, not anything read from the document's XML
    // declaration.
    return Optional.of(MediaType.valueOf("application/xml;charset=" + charset.name()));
  }

  private Optional<Long> number(String xpath) {
    Element el = node(xpath);
    if (el == null) {
      return Optional.absent();
    }
    // Absent when the trimmed text is not a whole number, for example "12.5" or an empty element.
    try {
      return Optional.of(Long.valueOf(el.getTextContent().trim()));
    } catch (NumberFormatException e) {
      return Optional.absent();
    }
  }

  private Optional<Long> attribute(String xpath, String name) {
    Element el = node(xpath);
    if (el == null || !el.hasAttribute(name)) {
      return Optional.absent();
    }
    try {
      return Optional.of(Long.valueOf(el.getAttribute(name).trim()));
    } catch (NumberFormatException e) {
      return Optional.absent();
    }
  }

  /**
   * Replaces rather than duplicates: a header child with the same name is removed first, whatever
   * its element type. With no header the method returns false and leaves the document unchanged.
   */
  private boolean setHeaderValue(String name, Long value) {
    Element header = node(HEADER);
    if (header == null) {
      return false;
    }
    Element old = node(HEADER + "/*[@name='" + name + "']");
    if (old != null) {
      header.removeChild(old);
    }
    ObjectsToXML.attachValue(header, name, value);
    return true;
  }

  @Override
  public Optional<Long> getQTime() {
    return number(HEADER + "/int[@name='QTime']");
  }

  @Override
  public Optional<Long> getTotalTime() {
    // Any element type is accepted, unlike QTime, which must be an int.
    return number(HEADER + "/*[@name='totalTime']");
  }

  @Override
  public boolean setTotalTime(Long totalTime) {
    Preconditions.checkNotNull(totalTime);
    return setHeaderValue("totalTime", totalTime);
  }

  @Override
  public Optional<Long> getNumFound() {
    Optional<Long> numFound = attribute(RESULT, "numFound");
    // When the main result list or its numFound attribute is missing, the count falls back to the
    // matches value of the first grouping list.
    return numFound.isPresent() ? numFound : number("/response/lst[@name='grouped']/lst/int[@name='matches']");
  }

  @Override
  public void setNumFound(Long numFound) {
    Preconditions.checkNotNull(numFound);
    Element result = node(RESULT);
    // Without a main result list the call changes nothing and reports nothing.
    if (result != null) {
      result.setAttribute("numFound", numFound.toString());
    }
  }

  @Override
  public Optional<Long> getStart() {
    return attribute(RESULT, "start");
  }

  @Override
  public void setStart(Long start) {
    Preconditions.checkNotNull(start);
    Element result = node(RESULT);
    if (result != null) {
      result.setAttribute("start", start.toString());
    }
  }

  @Override
  public Map<String, Object> getResponseHeaderParams() {
    Element params = node(HEADER + "/lst[@name='params']");
    return params == null ? new java.util.HashMap<>() : xmlToObjects.getResponseHeaderParams(params);
  }

  @Override
  public boolean updateResponseHeaderParams(Map<String, Object> responseHeaderParams) {
    Preconditions.checkNotNull(responseHeaderParams);
    Element header = node(HEADER);
    if (header == null) {
      return false;
    }
    // A header without a params list gets an empty one appended first, so the attach call always
    // has a target.
    Element params = node(HEADER + "/lst[@name='params']");
    if (params == null) {
      params = document.createElement("lst");
      params.setAttribute("name", "params");
      header.appendChild(params);
    }
    ObjectsToXML.attachResponseHeaderParams(params, responseHeaderParams);
    return true;
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValues() {
    Element result = node(RESULT);
    // A fresh empty list when there is no main result list.
    return result == null ? new ArrayList<>() : xmlToObjects.getDocuments(result);
  }

  @Override
  protected void updateDocumentFieldValues(List<Map<String, Object>> updatedDocuments) {
    Preconditions.checkNotNull(updatedDocuments);
    Element result = node(RESULT);
    if (result != null) {
      ObjectsToXML.attachDocuments(result, updatedDocuments);
    }
  }

  @Override
  public boolean isGrouped() {
    return node("/response/lst[@name='grouped']") != null;
  }

  @Override
  public List<String> getGroupValues() {
    return iterate("/response/lst[@name='grouped']/lst/arr[@name='groups']/lst/*[@name='groupValue']");
  }

  private Element groupDocList(String groupValue) {
    // Selects the doclist of the group whose groupValue child equals the given value; the first
    // match wins.
    return node("/response/lst[@name='grouped']/lst/arr[@name='groups']/lst[*[@name='groupValue']="
        + xpathLiteral(groupValue) + "]/result[@name='doclist']");
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValuesForGroupValue(String groupValue) {
    Element docList = groupDocList(groupValue);
    return docList == null ? new ArrayList<>() : xmlToObjects.getDocuments(docList);
  }

  @Override
  protected void updateDocumentFieldValuesForGroupValue(String groupValue, List<Map<String, Object>> updatedDocuments) {
    Preconditions.checkNotNull(updatedDocuments);
    Element docList = groupDocList(groupValue);
    if (docList == null) {
      // A missing main result list is skipped silently on update, but a missing group is an error.
      throw new IllegalArgumentException("Could not update docs for groupValue=" + groupValue
          + ", cannot update docs for groupValue that does not exist");
    }
    ObjectsToXML.attachDocuments(docList, updatedDocuments);
  }

  /**
   * With create false, a missing section gives null. With create true, an empty named list is
   * appended to the root, so an update always has a place to write.
   */
  private Element section(String name, boolean create) {
    Element el = node("/response/lst[@name='" + name + "']");
    if (el == null && create) {
      el = document.createElement("lst");
      el.setAttribute("name", name);
      root().appendChild(el);
    }
    return el;
  }

  @Override
  public Map<String, Map<String, Object>> getHighlighting() {
    Element el = section("highlighting", false);
    return el == null ? new java.util.HashMap<>() : xmlToObjects.getHighlighting(el);
  }

  @Override
  public void updateHighlighting(Map<String, Map<String, Object>> updatedHighlighting) {
    Preconditions.checkNotNull(updatedHighlighting);
    // Creates the highlighting section when absent, so updating a response that had none adds one.
    ObjectsToXML.attachHighlighting(section("highlighting", true), updatedHighlighting);
  }

  @Override
  public Map<String, Map<String, Object>> getFacets() {
    Element el = section("facet_counts", false);
    return el == null ? new java.util.HashMap<>() : xmlToObjects.getFacets(el);
  }

  @Override
  public void updateFacets(Map<String, Map<String, Object>> updatedFacets) {
    Preconditions.checkNotNull(updatedFacets);
    // Like highlighting, a missing facet_counts section is created before the facets are attached.
    ObjectsToXML.attachFacets(section("facet_counts", true), updatedFacets);
  }

  /** The root node, for callers that edit the DOM directly. */
  public Node getRootNode() {
    // Edits made on this node change what write later serializes and what the XPath reads return.
    return root();
  }
}
