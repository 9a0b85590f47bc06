/*
 * Stands in when archiving is off: archivingOn returns false, and the write paths pass data
 * through unchanged so indexing goes on without storing anything. The read and metadata methods
 * throw the unchecked NotImplementedException, while the delete and processing methods do nothing.
 */
package com.ixsadex.apollo.archiving;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

public class NoopArchivingComponentImpl implements ArchivingComponent {
  @Override
  public ArchiveMetadata archive(InputStream in, ArchiveMetadata metadata) throws IOException {
    throw new NotImplementedException("method not implemented");
  }

  @Override
  public Iterable<PipelineDocument> archive(Iterable<PipelineDocument> docs, String collectionId, String pipelineId)
          throws IOException {
    // Returns the given iterable itself, so no tracking resources exist to leak if it is not
    // exhausted.
    return docs;
  }

  @Override
  public RawDocumentInputStream read(String rawDocumentName, String collectionId, int version) throws IOException {
    throw new NotImplementedException("method not implemented");
  }

  @Override
  public InputStream archiveAndRead(InputStream in, ArchiveMetadata metadata) throws IOException {
    // Returns the same stream, so its closing stays with the caller.
    return in;
  }

  @Override
  public ArchiveMetadata getMetadata(String rawDocumentName, String collectionId, int version) throws IOException {
    throw new NotImplementedException("method not implemented");
  }

  @Override
  public int currentVersion(ArchiveMetadata archiveMetadata) throws IOException {
    throw new NotImplementedException("method not implemented");
  }

  @Override
  public void delete(String collectionId, String datasourceId) throws IOException {
    // noop
  }

  @Override
  public void deleteOldVersions(String rawDocumentName, String collectionId) throws IOException {
    // noop
  }

  @Override
  public void processCollection(String collId, MetadataStore.Processor proc) throws IOException {
    // noop
  }

  @Override
  public ArchivedPipelineDocuments readSignals(String rawDocumentName, String collectionId, int version) throws IOException {
    throw new NotImplementedException("method not implemented");
  }


  @Override
  public List<String> findPurgeVersionCandidates() {
    // An empty list means a purge pass finds nothing to remove.
    return Collections.emptyList();
  }

  @Override
  public boolean archivingOn() {
    return false;
  }
}
