/*
 * Stores archive metadata for raw documents: it hands out new versions, marks versions saved,
 * reports current and existing versions, records purge progress, lists purge candidates and
 * deletes by collection and datasource. Reads return a MetadataRecord, whose metadata is a JSON
 * string, and processCollection pushes each value for a collection to a Processor callback.
 */
package com.ixsadex.apollo.archiving;

import java.io.IOException;
import java.util.List;

public interface MetadataStore {
  int obtainNewVersion(String rawDocumentName, String collectionId, String datasource) throws IOException;

  MetadataRecord readMetadata(String rawDocumentName, String collectionId) throws IOException;

  boolean markVersionSaved(String datasource, int version, String rawDocumentName, String collectionId) throws IOException;

  int currentVersion(String rawDocumentName) throws IOException;

  int[] existingVersions(String datasourceId) throws IOException;

  void saveLastPurgedVersion(String rawDocumentName, int lastPurgedVersion) throws IOException;

  List<String> findPurgeVersionCandidates() throws IOException;

  void deleteByQuery(String collection, String datasource) throws IOException;

  void processCollection(String collectionId, Processor processor) throws IOException;

  /**
   * An immutable snapshot of a stored row: version, metadata JSON, update timestamp, state and
   * last purged version, all as public final fields.
   */
  class MetadataRecord {
    public final int version;
    public final String metadataJson;
    public final long updateTs;
    public final int state;
    public final int lastPurgeVersion;

    /**
     * A record built without an explicit state gets state 0.
     */
    public MetadataRecord(int version, String metadataJson, long updateTs, int lastPurgeVersion) {
      this(version, metadataJson, updateTs, 0, lastPurgeVersion);
    }

    public MetadataRecord(int version, String metadataJson, long updateTs, int state, int lastPurgeVersion) {
      this.version = version;
      this.metadataJson = metadataJson;
      this.updateTs = updateTs;
      this.state = state;
      this.lastPurgeVersion = lastPurgeVersion;
    }
  }

  /**
   * Callback that processCollection calls once for each value it reads.
   */
  interface Processor {
    void process(String value);
  }
}
