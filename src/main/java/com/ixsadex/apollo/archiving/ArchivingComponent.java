package com.ixsadex.apollo.archiving;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Main archiving service. Provides api to write and read raw and derived data.
 */
public interface ArchivingComponent {

  /**
   * Archives the raw document content from the given stream
   *
   * @param in -- stream of the content
   * @param metadata -- archive metadata for the content
   * @return -- archive metadata with version obtained from the store
   * @throws IOException
   */
  ArchiveMetadata archive(InputStream in, ArchiveMetadata metadata) throws IOException;

  /**
   * Archives the given pipeline documents for the given collection and pipeline and
   * returns an iterable over the documents. Once this method is called the client should
   * exhaust the iterable, otherwise the temporary resources used to track the progress
   * of reading may be leaked.
   *
   * @param docs  The original iterable of signal docs
   * @param collectionId   id of the collection
   * @param pipelineId index time pipeline id
   *
   * @return iterable over the documents, the caller should exhaust it
   * @throws IOException
   */
  Iterable<PipelineDocument> archive(Iterable<PipelineDocument> docs, String collectionId, String pipelineId) throws IOException;

  /**
   * Reads the raw document data saved by archive for a given collection id,
   * raw document name and a raw document version
   *
   * @param rawDocumentName
   * @param collectionId
   * @param version document version id
   * @return InputStream of raw document, it should be closed by the client
   * @throws IOException
   */
  RawDocumentInputStream read(String rawDocumentName, String collectionId, int version) throws IOException;

  /**
   * Saves the raw document data to the archive and returns a stream to read
   * that data again.
   *
   * @param in raw doc input stream
   * @param metadata doc metadata
   * @return InputStream of the raw document bytes
   * @throws IOException
   */
  InputStream archiveAndRead(InputStream in, ArchiveMetadata metadata) throws IOException;

  /**
   * Returns the archive metadata for a given raw document
   * @param rawDocumentName
   * @param collectionId collection identifier
   * @param version raw document version
   * @return archive metadata
   */
  ArchiveMetadata getMetadata(String rawDocumentName, String collectionId, int version) throws IOException;

  /**
   * Identify the current version value for the raw document identified by <code>archiveMetadata</code>
   *
   * @param archiveMetadata -- raw document metadata
   * @return -- current version of the raw document
   */
  int currentVersion(ArchiveMetadata archiveMetadata) throws IOException;

  /**
   * Deletes all raw documents versions but the current one
   *
   * @param collectionId collection identifier
   * @param rawDocumentName raw document identifier
   * @throws IOException
   */
  void deleteOldVersions(String rawDocumentName, String collectionId) throws IOException;

  /**
   * Deletes raw documents for the collection id and datasource specified.
   *
   * @param collectionId collection identifier
   * @param datasourceId datasource identifier
   * @throws IOException
   */
  void delete(String collectionId, String datasourceId) throws IOException;

  /**
   * Go through rows belonging to the collection and process its metadata.
   *
   * @param collectionId collection identifier
   * @param processor processor implementation
   * @throws IOException
   */
  void processCollection(String collectionId, MetadataStore.Processor processor) throws IOException;

  /**
   * Returns indexed pipeline documents for a signal of raw document
   *
   * @param rawDocumentName
   * @param collectionId
   * @param version
   * @return archived pipeline documents with their metadata
   * @throws IOException
   */
  ArchivedPipelineDocuments readSignals(String rawDocumentName, String collectionId, int version) throws IOException;

  /**
   * Returns candidates for purging old versions. The no-op implementation returns an empty list.
   */
  List<String> findPurgeVersionCandidates() throws IOException;

  /**
   * @return true if archiving is turned on
   */
  boolean archivingOn();

  /**
   * Pairs the archived documents with their metadata. The iterable is kept as given and is not
   * copied or consumed here.
   */
  class ArchivedPipelineDocuments {
    private final Iterable<PipelineDocument> pipelineDocuments;
    private final ArchiveMetadata metadata;

    public ArchivedPipelineDocuments(Iterable<PipelineDocument> pipelineDocuments, ArchiveMetadata metadata) {
      this.pipelineDocuments = pipelineDocuments;
      this.metadata = metadata;
    }

    public Iterable<PipelineDocument> getPipelineDocuments() { return pipelineDocuments; }

    public ArchiveMetadata getMetadata() { return metadata; }
  }

}
