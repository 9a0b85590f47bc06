/*
 * Assigns every document and every query to the one Solr collection named at construction,
 * ignoring the refresh flag, the document and the query params.
 */
package com.ixsadex.apollo.partitioning;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * No partitions: everything goes to and comes from one Solr collection.
 */
public class DefaultDocumentAssignmentStrategy extends DocumentAssignmentStrategy {
  private final List<String> solrCollection;

  public DefaultDocumentAssignmentStrategy(String solrCollectionName) {
    // Wrapped once in an immutable one-element list, which both list methods return.
    this.solrCollection = Collections.singletonList(solrCollectionName);
  }

  @Override
  public List<String> getPartitions(boolean refresh) {
    return solrCollection;
  }

  @Override
  public String getOrCreatePartitionForDoc(PipelineDocument doc) {
    return solrCollection.get(0);
  }

  @Override
  public List<String> getPartitionsForQuery(MultivaluedMap<String, String> params) {
    return solrCollection;
  }
}
