/*
 * Wraps a parsed search response behind one set of read and update methods for header timing, hit
 * counts, documents, groups, highlighting and facets. Subclasses supply the raw document field
 * maps. This class turns those maps into ResponseDocument objects with positions derived from the
 * response's start offset, and turns edited documents back into maps. Serialization goes through
 * the subclass's write method into a byte array, which toString then decodes.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator for Solr "standard" response objects, e.g. QueryResponse, JSONResponse.
 */
public abstract class AbstractResponse implements WriteableResponse {

  protected final static Logger LOG = LoggerFactory.getLogger(AbstractResponse.class);

  /**
   * Key under which appended values are gathered; JSONResponse stores its fusion map under this
   * top-level key.
   */
  public static final String FUSION_NODE = "fusion";

  public abstract void appendString(String name, String value);

  public abstract void appendStringList(String name, List<String> values);

  public abstract void appendMultiMap(String name, MultivaluedMap<String, String> params);

  public abstract Object getUnderlyingObject();

  public abstract Optional<Long> getQTime();

  public abstract Optional<Long> getTotalTime();

  public abstract boolean setTotalTime(Long totalTime);

  public abstract Optional<Long> getNumFound();

  public abstract void setNumFound(Long numFound);

  public abstract Optional<Long> getStart();

  public abstract void setStart(Long start);

  public abstract Map<String,Object> getResponseHeaderParams();

  public abstract boolean updateResponseHeaderParams(Map<String,Object> responseHeader);

  /**
   * Each document's position is the response start offset, or 0 when absent, plus its index in the
   * list; with start 20 the third document gets position 22.
   */
  public List<ResponseDocument> getDocuments() {
    List<Map<String, Object>> documentFieldValues = getDocumentFieldValues();
    List<ResponseDocument> responseDocuments = Lists.newArrayList();
    for (int i = 0; i < documentFieldValues.size(); i++) {
      responseDocuments.add(new ResponseDocument(documentFieldValues.get(i), getStart().or(0l) + i));
    }
    return responseDocuments;
  }

  protected abstract List<Map<String,Object>> getDocumentFieldValues();

  public void updateDocuments(List<ResponseDocument> updatedDocuments) {
    // Only the field maps are passed back, in list order; the positions held by the
    // ResponseDocument objects are dropped.
    List<Map<String,Object>> documentFieldValues = updatedDocuments.stream().map(doc -> doc.getFieldsAsMap()).collect(Collectors.toList());
    updateDocumentFieldValues(documentFieldValues);
  }

  protected abstract void updateDocumentFieldValues(List<Map<String,Object>> updatedDocuments);

  public abstract boolean isGrouped();

  public abstract List<String> getGroupValues();

  public List<ResponseDocument> getDocumentsForGroupValue(String groupValue) {
    List<Map<String, Object>> documentFieldValues = getDocumentFieldValuesForGroupValue(groupValue);
    // If the group value is not in getGroupValues, indexOf yields -1, so positions become start
    // minus one.
    int groupValueRelativePosition = getGroupValues().indexOf(groupValue);
    List<ResponseDocument> responseDocuments = Lists.newArrayList();
    for (int i = 0; i < documentFieldValues.size(); i++) {
      // Every document in a group gets the same position, start plus the group's index: with start
      // 10 and the group at index 2, all its documents get 12.
      responseDocuments.add(new ResponseDocument(documentFieldValues.get(i), getStart().or(0l) + groupValueRelativePosition));
    }
    return responseDocuments;
  }

  protected abstract List<Map<String,Object>> getDocumentFieldValuesForGroupValue(String groupValue);

  public void updateDocumentsForGroupValue(String groupValue, List<ResponseDocument> updatedDocuments) {
    List<Map<String,Object>> documentFieldValues = updatedDocuments.stream().map(doc -> doc.getFieldsAsMap()).collect(Collectors.toList());
    updateDocumentFieldValuesForGroupValue(groupValue, documentFieldValues);
  }

  protected abstract void updateDocumentFieldValuesForGroupValue(String groupValue, List<Map<String,Object>> updatedDocuments);

  // highlighting snippets: doc_id -> field_name -> highlighted_fields[]
  public abstract Map<String,Map<String,Object>> getHighlighting();

  public abstract void updateHighlighting(Map<String,Map<String,Object>> updatedHighlighting);

  // facets: facet_name -> values
  public abstract Map<String,Map<String,Object>> getFacets();

  public abstract void updateFacets(Map<String,Map<String,Object>> updatedFacets);

  /**
   * Retrieves the ids for all documents in the response.
   *
   * @return a list of document ids
   */
  public List<String> getDocIds() {
    // Uses the field named "id" as the document id.
    return getDocIds("id");
  }

  /**
   * Retrieves the docIds using the supplied docIdField.
   *
   * @param docIdField the name of the field used as the doc id in the response.
   *
   * @return a list of document ids
   */
  public List<String> getDocIds(String docIdField) {
    List<Map<String, Object>> documents = getDocumentFieldValues();
    List<String> docIds = Lists.newArrayList();
    // A document without the field is not skipped; String.valueOf turns the missing value into the
    // text "null".
    documents.stream().forEach(document -> docIds.add(String.valueOf(document.get(docIdField))));
    // For grouped responses, ids from the flat document list come first, then each group's ids in
    // group order; duplicates are kept.
    if (isGrouped()) {
      for (String groupValue : getGroupValues()) {
        getDocumentFieldValuesForGroupValue(groupValue).stream().forEach(document -> docIds.add(String.valueOf(document.get(docIdField))));
      }
    }
    return docIds;
  }

  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The bytes come from the subclass's write implementation, so the format matches what write
    // produces.
    write(baos);
    byte[] ba = baos.toByteArray();
    baos.close();
    return ba;
  }

  public String toString() {
    try {
      // Decodes the bytes with DEFAULT_CHARSET, which should match the charset write encodes with.
      return new String(toByteArray(), DEFAULT_CHARSET);
    } catch (IOException ioex) {
      LOG.warn("Could not convert AbstractResponse to string", ioex);
    }
    // Reached only when serialization failed; returns Object's default text after logging the
    // warning.
    return super.toString();
  }
}
