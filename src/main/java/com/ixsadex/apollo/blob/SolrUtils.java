/*
 * Adds one document through a SolrJ client and reads back the version Solr assigned, and copies
 * documents between the result form (SolrDocument) and the indexing form (SolrInputDocument). Both
 * copy methods recurse into child documents and apply one optional set of field names to skip at
 * every level. No state is shared between calls.
 */
package com.ixsadex.apollo.blob;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;

public class SolrUtils {

  /**
   * Returns the added document's version when the response carries one as a Long, otherwise
   * absent; request and transport failures propagate as exceptions.
   */
  public static Optional<Long> addAndReturnVersion(SolrClient server, SolrInputDocument solrDocument)
      throws IOException, SolrServerException {
    final UpdateRequest updateRequest = new UpdateRequest();
    updateRequest.add(solrDocument);
    // Asking for versions makes Solr reply with an "adds" list mapping document id to version,
    // which is what this method reads.
    updateRequest.setParam("versions", Boolean.TRUE.toString());
    final UpdateResponse resp = updateRequest.process(server);
    final Object addsObj = resp.getResponse().get("adds");
    if (addsObj instanceof NamedList) {
      final NamedList addsNl = (NamedList) addsObj;
      // Only one document was added, so the first entry holds its version.
      final Object verObj = addsNl.getVal(0);
      if (verObj instanceof Long) {
        return Optional.of((Long) verObj);
      }
    }
    return Optional.absent();
  }

  public static SolrInputDocument convertToSolrInputDocument(SolrDocument solrDocument,
      Optional<Set<String>> optionalSkipFieldNameSet) {
    // Pass Optional.absent() rather than null to copy every field.
    Preconditions.checkNotNull(optionalSkipFieldNameSet);
    SolrInputDocument solrInputDocument = new SolrInputDocument();
    for (String fieldName : solrDocument.getFieldNames()) {
      // Children reuse the same set, so a skipped name is dropped at every nesting depth.
      if (optionalSkipFieldNameSet.isPresent() && optionalSkipFieldNameSet.get().contains(fieldName)) {
        continue;
      }
      solrInputDocument.setField(fieldName, solrDocument.getFieldValue(fieldName));
    }
    if (solrDocument.hasChildDocuments()) {
      for (SolrDocument childDocument : solrDocument.getChildDocuments()) {
        solrInputDocument.addChildDocument(convertToSolrInputDocument(childDocument, optionalSkipFieldNameSet));
      }
    }
    return solrInputDocument;
  }

  public static SolrDocument convertToSolrDocument(SolrInputDocument solrInputDocument,
      Optional<Set<String>> optionalSkipFieldNameSet) {
    Preconditions.checkNotNull(optionalSkipFieldNameSet);
    SolrDocument solrDocument = new SolrDocument();
    for (String fieldName : solrInputDocument.getFieldNames()) {
      if (optionalSkipFieldNameSet.isPresent() && optionalSkipFieldNameSet.get().contains(fieldName)) {
        continue;
      }
      // For a multi-valued field, the whole collection of values is copied as one value.
      solrDocument.setField(fieldName, solrInputDocument.getField(fieldName).getValue());
    }
    if (solrInputDocument.hasChildDocuments()) {
      for (SolrInputDocument childDocument : solrInputDocument.getChildDocuments()) {
        solrDocument.addChildDocument(convertToSolrDocument(childDocument, optionalSkipFieldNameSet));
      }
    }
    return solrDocument;
  }

}
