/*
 * Helpers around SolrJ documents and update requests. The nested Extractor reads typed values from
 * one SolrInputDocument by EnumeratedField. It throws IOException when a required field is missing
 * or a value cannot be converted, and otherwise returns an optional fallback or null. The static
 * methods add a document and read back the version Solr assigned, delete by id and version with an
 * optional commit, and turn a cloud route exception into an exception type the caller picks.
 * Others copy fields and child documents recursively between SolrDocument and SolrInputDocument,
 * skipping named fields.
 */
package com.ixsadex.apollo.solr;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.EnumeratedField;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.ErrorType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;

public class SolrUtils {

  /**
   * Wraps one document for reading. Each type family (s String, i Integer, l Long, d Date, c
   * Collection) has three overloads: no fallback, plain fallback and Optional fallback, and the
   * first two delegate to the third.
   */
  public static class Extractor {
    private final SolrInputDocument document;

    public Extractor(SolrInputDocument document) {
      this.document = document;
    }

    public String extracts(EnumeratedField field) throws IOException {
      return extracts(field, Optional.<String>absent());
    }

    public String extracts(EnumeratedField field, String alternate) throws IOException {
      return extracts(field, Optional.of(alternate));
    }

    /**
     * The required check runs first, so a missing required field throws even when a fallback is
     * given. An absent optional field then yields the fallback if one is present, otherwise null;
     * a present field yields the toString of its value.
     */
    public String extracts(EnumeratedField field, Optional<String> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName()))
        return alternate.get();

      if (!document.containsKey(field.getFieldName()))
        return null;
      return document.getFieldValue(field.getFieldName()).toString();
    }

    public Integer extracti(EnumeratedField field) throws IOException {
      return extracti(field, Optional.<Integer>absent());
    }

    public Integer extracti(EnumeratedField field, Integer alternate) throws IOException {
      return extracti(field, Optional.of(alternate));
    }

    public Integer extracti(EnumeratedField field, Optional<Integer> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName()))
        return alternate.get();
      if (!document.containsKey(field.getFieldName()))
        return null;
      try {
        // The value goes through String.valueOf before parsing, so both a stored number and a
        // numeric string work: "42" gives 42. A value like "4.2", or one outside the int range,
        // raises NumberFormatException, which is rethrown as IOException naming the field's pretty
        // name.
        return Integer.parseInt(String.valueOf(document.getFieldValue(field.getFieldName())));
      } catch (NumberFormatException nfe) {
        throw new IOException("Exception parsing " + field.getPrettyName() + ": " + nfe);
      }
    }

    public Long extractl(EnumeratedField field) throws IOException {
      return extractl(field, Optional.<Long>absent());
    }

    public Long extractl(EnumeratedField field, Long alternate) throws IOException {
      return extractl(field, Optional.of(alternate));
    }

    public Long extractl(EnumeratedField field, Optional<Long> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName()))
        return alternate.get();
      if (!document.containsKey(field.getFieldName()))
        return null;
      try {
        // Same as the Integer path but with long range, so "3000000000" parses here while extracti
        // would reject it.
        return Long.parseLong(String.valueOf(document.getFieldValue(field.getFieldName())));
      } catch (NumberFormatException nfe) {
        throw new IOException("Exception parsing " + field.getPrettyName() + ": " + nfe);
      }
    }

    public Date extractd(EnumeratedField field) throws IOException {
      return extractd(field, Optional.<Date>absent());
    }

    public Date extractd(EnumeratedField field, Date alternate) throws IOException {
      return extractd(field, Optional.of(alternate));
    }

    public Date extractd(EnumeratedField field, Optional<Date> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName()))
        return alternate.get();
      if (!document.containsKey(field.getFieldName()))
        return null;
      try {
        // This is a cast, not a conversion: a stored date given as text fails with
        // ClassCastException. That exception is caught and rethrown as IOException.
        return (Date) document.getFieldValue(field.getFieldName());
      } catch (Exception e) {
        throw new IOException("Exception getting " + field.getPrettyName() + ": " + e);
      }
    }

    public Collection<? extends Object> extractc(EnumeratedField field) throws IOException {
      return extractc(field, Optional.<Collection<? extends Object>>absent());
    }

    public Collection<? extends Object> extractc(EnumeratedField field, Collection<? extends Object> alternate) throws IOException {
      return extractc(field, Optional.of(alternate));
    }

    public Collection<? extends Object> extractc(EnumeratedField field, Optional<Collection<? extends Object>> alternate) throws IOException {
      validateFieldRequired(field);
      if (alternate.isPresent() && !document.containsKey(field.getFieldName()))
        return alternate.get();
      if (!document.containsKey(field.getFieldName()))
        return null;
      // Unlike the other families, which read a single value, this returns every value of the
      // field.
      return document.getFieldValues(field.getFieldName());
    }


    /**
     * Throws only when the field is both absent and required. An absent optional field passes and
     * falls through to the fallback or null handling.
     */
    private void validateFieldRequired(EnumeratedField field) throws IOException {
      if (!document.containsKey(field.getFieldName()) && field.isRequired())
        throw new IOException("Missing '" + field.getPrettyName() + "' field.");
    }
  }
  /**
   * Scans the per-node throwables of the route exception. The first RemoteSolrException with HTTP
   * code 409 builds exceptionClazz with errorType and msg. E must have a public (ErrorType,
   * String, Throwable) constructor, otherwise the reflection exceptions propagate. The route
   * exception becomes the cause in both outcomes.
   */
  public static<E extends SolrStoredFusionException> E convertRouteExceptionToException(CloudSolrClient.RouteException e, Class<E> exceptionClazz, ErrorType errorType, String msg, ErrorType generalErrorType, String generalMsg)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
    final NamedList<Throwable> throwables = e.getThrowables();
    if (null != throwables) {
      for (Iterator<Map.Entry<String, Throwable>> iterator = throwables.iterator(); iterator.hasNext(); ) {
        final Map.Entry<String, Throwable> throwableEntry = iterator.next();
        if (throwableEntry.getValue() instanceof HttpSolrClient.RemoteSolrException) {
          final HttpSolrClient.RemoteSolrException remoteSolrException = (HttpSolrClient.RemoteSolrException) throwableEntry.getValue();
          // A 409 (version conflict) from any shard maps to the specific error type
          if (409 == remoteSolrException.code())
            return exceptionClazz.getConstructor(ErrorType.class, String.class, Throwable.class).newInstance(errorType, msg, e);
        }
      }
    }
    // Reached when there are no throwables, none are remote Solr exceptions, or none carries code
    // 409.
    return exceptionClazz.getConstructor(ErrorType.class, String.class, Throwable.class).newInstance(generalErrorType, generalMsg, e);
  }

  // Returns adds version
  public static Optional<Long> addAndCommitDocument (SolrClient solrClient, SolrInputDocument solrDocument, boolean commit) throws IOException, SolrServerException {
    // The version is read from the add response before any commit. If the commit then fails, the
    // add has already been sent and the exception surfaces without the version.
    final Optional<Long> version = addAndReturnVersion(solrClient, solrDocument);
    if (commit)
      solrClient.commit();
    return version;
  }

  public static Optional<Long> addAndReturnVersion(SolrClient solrClient, SolrInputDocument solrDocument) throws IOException, SolrServerException {
    SolrClient server = solrClient;
    final UpdateRequest updateRequest = new UpdateRequest();
    updateRequest.add(solrDocument);
    // Asking for versions makes Solr list each added document's _version_ under "adds" in the
    // response.
    updateRequest.setParam("versions", Boolean.TRUE.toString());
    final UpdateResponse resp = updateRequest.process(server);
    final Object addsObj = resp.getResponse().get("adds");
    if (addsObj instanceof NamedList) {
      NamedList<Object> addsNl = (NamedList<Object>) addsObj;
      // Only one document was added, so the first entry's value is its version. If "adds" is
      // missing or the value is not a Long, the result is absent rather than an error.
      final Object verObj = addsNl.getVal(0);
      if (verObj instanceof Long)
        return Optional.of((Long)verObj);
    }
    return Optional.absent();
  }

  public static void removeAndCommitDocument (SolrClient server, String id, long version, boolean commit) throws IOException, SolrServerException {
    final UpdateRequest deleteUpdateRequest = new UpdateRequest();
    // The version goes with the delete so Solr can apply its optimistic concurrency check against
    // the stored document.
    deleteUpdateRequest.deleteById(id, version);
    deleteUpdateRequest.process(server);
    if (commit)
      server.commit();
  }

  /**
   * The skip set must be a non-null Optional; pass Optional.absent() to copy every field. The same
   * skip set is passed down the recursion, so a skipped name is dropped at every nesting level,
   * not only at the top.
   */
  public static SolrInputDocument convertToSolrInputDocument(SolrDocument solrDocument, Optional<Set<String>> optionalSkipFieldNameSet) {
    Preconditions.checkNotNull(optionalSkipFieldNameSet);
    SolrInputDocument solrInputDocument = new SolrInputDocument();
    for (String fieldName: solrDocument.getFieldNames()) {
      if (optionalSkipFieldNameSet.isPresent() && optionalSkipFieldNameSet.get().contains(fieldName))
        continue;
      solrInputDocument.setField(fieldName, solrDocument.getFieldValue(fieldName));
    }
    // through recursion, convert all children
    if (solrDocument.hasChildDocuments()) {
      for (SolrDocument childDocument : solrDocument.getChildDocuments()) {
        solrInputDocument.addChildDocument(convertToSolrInputDocument(childDocument, optionalSkipFieldNameSet));
      }
    }
    return solrInputDocument;
  }

  public static SolrDocument convertToSolrDocument(SolrInputDocument solrInputDocument, Optional<Set<String>> optionalSkipFieldNameSet) {
    Preconditions.checkNotNull(optionalSkipFieldNameSet);
    SolrDocument solrDocument = new SolrDocument();
    for (String fieldName: solrInputDocument.getFieldNames()) {
      if (optionalSkipFieldNameSet.isPresent() && optionalSkipFieldNameSet.get().contains(fieldName))
        continue;
      // getValue returns the whole field value, so a multi-valued input field carries all of its
      // values into the SolrDocument.
      solrDocument.setField(fieldName, solrInputDocument.getField(fieldName).getValue());
    }
    // through recursion, convert all children
    if (solrInputDocument.hasChildDocuments()) {
      for (SolrInputDocument childDocument : solrInputDocument.getChildDocuments()) {
        solrDocument.addChildDocument(convertToSolrDocument(childDocument, optionalSkipFieldNameSet));
      }
    }
    return solrDocument;
  }
}
