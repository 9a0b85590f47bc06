/*
 * Holds a JSON response as a mutable map tree parsed by Jackson, with a JXPath context over the
 * same tree for reads and writes by path. Getters for documents, params, highlighting and facets
 * return Kryo deep copies, so callers' edits reach the tree only through the matching update
 * method, which stores a fresh copy. Appended values go into one fusion map that is attached to
 * the tree on first use. write serializes the current tree with the same mapper.
 */
package com.ixsadex.apollo.solr.response;

import com.esotericsoftware.kryo.Kryo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;

public class JSONResponse extends QueryableResponse {

  private static final ObjectMapper mapper = new ObjectMapper();
  /**
   * Makes Jackson build a HashMap with String keys and untyped values, so nested objects arrive as
   * maps and arrays as lists.
   */
  private static final JavaType type =
      mapper.getTypeFactory().constructMapLikeType(HashMap.class, String.class, Object.class);
  /**
   * Built once: application/json with a charset parameter taken from DEFAULT_CHARSET.
   */
  private static final MediaType mediaType = new MediaType(
      MediaType.APPLICATION_JSON_TYPE.getType(),
      MediaType.APPLICATION_JSON_TYPE.getSubtype(),
      Collections.singletonMap(MediaType.CHARSET_PARAMETER, DEFAULT_CHARSET.toString()));
  private static final Optional<MediaType> mediaTypeOptional = Optional.of(mediaType);

  private final Map<String, Object> tree;
  /**
   * getAndSet returns false only for the first append, so the fusion map is put into the tree
   * once.
   */
  private final AtomicBoolean hasFusionElement = new AtomicBoolean(false);
  /**
   * The same instance sits in the tree after the first append, so later puts show up in serialized
   * output without re-inserting it.
   */
  private final Map<String, Object> fusion = new HashMap<>();

  public JSONResponse() {
    this(new HashMap());
  }

  public JSONResponse(Map<String, Object> tree) {
    // The context and the field share one tree, so JXPath writes are seen by write and
    // getUnderlyingObject.
    super(JXPathContext.newContext(tree));
    this.tree = tree;
  }

  public static JSONResponse create(String json) throws IOException {
    Map<String, Object> tree = mapper.readValue(json, type);
    return new JSONResponse(tree);
  }

  public static JSONResponse create(InputStream is) throws IOException {
    Map<String, Object> tree = mapper.readValue(is, type);
    return new JSONResponse(tree);
  }

  @Override
  public void appendString(String name, String value) {
    // A "fusion" key already present in the parsed JSON is replaced by this map on the first
    // append.
    if (!hasFusionElement.getAndSet(true))
      tree.put(FUSION_NODE, fusion);
    fusion.put(name, value);
  }

  @Override
  public void appendStringList(String name, List<String> values) {
    if (!hasFusionElement.getAndSet(true))
      tree.put(FUSION_NODE, fusion);
    fusion.put(name, values);
  }

  public void appendObject(String name, Object value) {
    if (!hasFusionElement.getAndSet(true))
      tree.put(FUSION_NODE, fusion);
    fusion.put(name, value);
  }

  public void appendMultiMap(String name, MultivaluedMap<String,String> params) {
    if (!hasFusionElement.getAndSet(true))
      tree.put(FUSION_NODE, fusion);

    // Stores the multimap object itself; Jackson serializes it when write is called.
    fusion.put(name, params);
  }

  @Override
  public void write(OutputStream os) throws IOException {
    mapper.writeValue(os, tree);
  }

  @Override
  public Map<String, Object> getUnderlyingObject() {
    return tree;
  }

  public Optional<String> getContentType() {
    // Fixed type without a charset parameter; getMediaType carries the charset.
    return Optional.of("application/json");
  }

  public Optional<String> getContentCharset() {
    return Optional.of(DEFAULT_CHARSET.toString());
  }

  public Optional<MediaType> getMediaType() {
    return mediaTypeOptional;
  }

  public Optional<Long> getQTime() {
    // NOTE: be nice and handle if the qtime is a String instead of number
    Optional<Object> qTimeOptional = query("/responseHeader/QTime");
    // castToLong accepts numeric strings, so a QTime of "12" becomes 12.
    return OptionalUtils.castToLong(qTimeOptional);
  }

  public Optional<Long> getTotalTime() {
    // NOTE: be nice and handle if the totalTime is a String instead of number
    Optional<Object> totalTimeOptional = query("/responseHeader/totalTime");
    return OptionalUtils.castToLong(totalTimeOptional);
  }

  public boolean setTotalTime(Long totalTime) {
    Preconditions.checkNotNull(totalTime);
    // Writes only when a responseHeader exists; otherwise it returns false and leaves the tree
    // unchanged.
    if (query("/responseHeader").isPresent()) {
      jxPathContext.setValue("/responseHeader/totalTime", totalTime);
      return true;
    }
    return false;
  }

  public Optional<Long> getNumFound() {
    Optional<Object> numFoundOptional = query("/response/numFound"); // result of a standard query
    if (!numFoundOptional.isPresent()) {
      // Grouped responses keep counts per grouping field; getValue returns the first matches value
      // found under any of them.
      numFoundOptional = query("/grouped/*/matches"); // result of a grouped query
    }
    return OptionalUtils.castToLong(numFoundOptional);
  }

  public void setNumFound(Long numFound) {
    Preconditions.checkNotNull(numFound);
    jxPathContext.setValue("/response/numFound", numFound);
  }

  public Optional<Long> getStart() {
    // NOTE: be nice and handle if the start is a String instead of number
    Optional<Object> startField = query("/response/start");
    return OptionalUtils.castToLong(startField);
  }

  public void setStart(Long start) {
    Preconditions.checkNotNull(start);
    jxPathContext.setValue("/response/start", start);
  }

  /**
   * TODO: seems wasteful to create a copy of the params map every time this method is called ...
   */
  public Map<String,Object> getResponseHeaderParams() {
    // Unchecked cast of whatever sits at the path; a non-empty map is deep-copied and anything
    // else yields a new empty map.
    Map<String,Object> params = (Map<String,Object>)jxPathContext.getValue("/responseHeader/params");
    if (params != null && !params.isEmpty())
      return KRYO.get().copy(params); // make a copy
    else
      return Maps.newHashMap(); // empty
  }

  public boolean updateResponseHeaderParams(Map<String,Object> responseHeaderParams) {
    Preconditions.checkNotNull(responseHeaderParams);
    // Returns false without touching the tree when there is no response header.
    if (jxPathContext.getValue("responseHeader") == null)
      return false;
    Map<String,Object> copy = KRYO.get().copy(responseHeaderParams); // make a copy for our internal
    // Old params are removed before the copy is stored in their place.
    jxPathContext.removeAll("/responseHeader/params");
    jxPathContext.setValue("/responseHeader/params", copy);
    return true;
  }

  protected List<Map<String,Object>> getDocumentFieldValues() {
    List<Map<String,Object>> docs = (List<Map<String,Object>>)jxPathContext.getValue("/response/docs");
    if (docs != null && !docs.isEmpty()) {
      return KRYO.get().copy(docs); // make a copy
    }
    else {
      return Lists.newArrayList(); // empty
    }
  }

  public boolean isGrouped() {
    return (jxPathContext.getValue("/grouped") != null);
  }

  public List<String> getGroupValues() {
    // Collects the text of every groupValue under all grouping fields, in document order.
    return iterate("/grouped/*/groups/groupValue");
  }

  protected List<Map<String,Object>> getDocumentFieldValuesForGroupValue(String groupValue) {
    // The group value is quoted by xpathLiteral so quotes inside it stay literal; O'Brien becomes
    // "O'Brien" in double quotes.
    List<Map<String,Object>> docs = (List<Map<String,Object>>)jxPathContext.getValue("/grouped/*/groups[@groupValue="+xpathLiteral(groupValue)+"]/doclist/docs");
    if (docs != null && !docs.isEmpty()) {
      return KRYO.get().copy(docs); // make a copy
    }
    else {
      return Lists.newArrayList(); // empty
    }
  }

  protected void updateDocumentFieldValuesForGroupValue(String groupValue, List<Map<String,Object>> updatedDocuments) {
    Preconditions.checkNotNull(updatedDocuments);
    List<Map<String,Object>> copy = KRYO.get().copy(updatedDocuments); // make a copy for our internal
    try {
      jxPathContext.setValue("/grouped/*/groups[@groupValue="+xpathLiteral(groupValue)+"]/doclist/docs", copy);
    } catch (JXPathException e) {
      // JXPath fails when no group matches the value; the failure is reported as an
      // IllegalArgumentException.
      throw new IllegalArgumentException("Could not update docs for groupValue=" + groupValue + ", cannot update docs for groupValue that does not exist");
    }
  }

  protected void updateDocumentFieldValues(List<Map<String,Object>> updatedDocuments) {
    Preconditions.checkNotNull(updatedDocuments);
    List<Map<String,Object>> copy = KRYO.get().copy(updatedDocuments);
    // Removes the old list and then stores the deep copy, so later caller edits to
    // updatedDocuments do not reach the tree.
    jxPathContext.removeAll("/response/docs"); // few docs? should be ok to remove and re-add
    jxPathContext.setValue("/response/docs", copy);
  }

  // highlighting snippets; keyed by the doc id
  public Map<String,Map<String,Object>> getHighlighting() {
    Map<String,Map<String,Object>> highlighting = (Map<String,Map<String,Object>>)jxPathContext.getValue("/highlighting");
    if (highlighting == null) {
      return Maps.newHashMap();
    }
    return KRYO.get().copy(highlighting); // make a copy
  }

  public void updateHighlighting(Map<String,Map<String,Object>> updatedHighlighting) {
    Preconditions.checkNotNull(updatedHighlighting);
    Map<String,Map<String,Object>> copy = KRYO.get().copy(updatedHighlighting);
    jxPathContext.removeAll("/highlighting");
    jxPathContext.setValue("/highlighting", copy);
  }

  // facets keyed by name
  public Map<String,Map<String,Object>> getFacets() {
    // Facets are read from the facet_counts node; a missing node gives an empty map.
    Map<String,Map<String,Object>> facets = (Map<String,Map<String,Object>>)jxPathContext.getValue("/facet_counts");
    if (facets == null) {
      return Maps.newHashMap();
    }
    return KRYO.get().copy(facets); // make a copy
  }

  public void updateFacets(Map<String,Map<String,Object>> updatedFacets) {
    Preconditions.checkNotNull(updatedFacets);
    Map<String,Map<String,Object>> copy = KRYO.get().copy(updatedFacets);
    jxPathContext.removeAll("/facet_counts");
    jxPathContext.setValue("/facet_counts", copy);
  }

  /* per-thread Kryo instances used for the deep copies above */
  private static final ThreadLocal<Kryo> KRYO = new ThreadLocal<Kryo>() {
    @Override protected Kryo initialValue() {
      return new Kryo();
    }
  };
}
