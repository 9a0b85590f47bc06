package com.ixsadex.apollo.partitioning;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Decides which Solr collection(s) of a Fusion collection documents go to and queries read from:
 * the collection itself, or one of its partitions.
 */
public abstract class DocumentAssignmentStrategy {

  /**
   * All Solr collections that hold the collection's documents; with refresh, read again from Solr
   * rather than from what is known.
   */
  public abstract List<String> getPartitions(boolean refresh) throws Exception;

  /** The Solr collection a document goes to, created first when needed. */
  public abstract String getOrCreatePartitionForDoc(PipelineDocument doc) throws Exception;

  /** The Solr collections a query with these parameters must search. */
  public abstract List<String> getPartitionsForQuery(MultivaluedMap<String, String> params) throws Exception;

  /** Removes one partition. Strategies without partitions refuse. */
  public void deletePartition(String partition) throws Exception {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " has no partitions to delete");
  }

  /** Periodic upkeep (creating upcoming partitions, dropping expired ones); none by default. */
  public void doScheduledMaintenanceOnPartitions() throws Exception {
  }
}
