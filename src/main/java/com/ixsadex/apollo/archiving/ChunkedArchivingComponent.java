package com.ixsadex.apollo.archiving;

import java.io.IOException;

/**
 * Api to write and read data in chunks
 */
public interface ChunkedArchivingComponent extends ArchivingComponent {
  /**
   * @return -- default chunk size
   */
  int getChunkSize();

  /**
   * Start archiving session for given metadata.
   *
   * @param metadata -- archiving metadata
   * @throws IOException
   */
  void startSession(ArchiveMetadata metadata) throws IOException;

  /**
   * Archives one chunk of data from raw document stream. Saves chunk data into archiving storage.
   *
   *
   * @param data array containing the the chunk to be stored
   * @param metadata
   * @param offset offset of the chunk in the data array
   * @param len actual length of stored data
   * @param chunkNumber chunk number
   * @param declaredLen declared chunk length
   * @throws IOException
   */
  void archiveChunk(byte[] data, ArchiveMetadata metadata, int offset, int len, int chunkNumber, int declaredLen) throws IOException;

  /**
   * Ends archiving session.
   *
   * @param metadata -- archiving metadata
   * @throws IOException
   */
  void finishSession(ArchiveMetadata metadata) throws IOException;

  /**
   * Drops archiving session in case of error
   * @param metadata
   * @throws IOException
   */
  void discardSession(ArchiveMetadata metadata) throws IOException;

  /**
   * Reads one chunk of data and returns it as inputStream
   *
   * @param metadata -- raw document metadata
   * @param chunkNumber -- chunk number
   * @return -- returns chunk input stream
   * @throws IOException
   */
  ChunkInputStream readChunk(ArchiveMetadata metadata, int chunkNumber) throws IOException;

  /**
   * Identify the current version value for the raw document identified by <code>archiveMetadata</code>.
   *
   * @param archiveMetadata -- raw document metadata
   * @return -- current version of the raw document
   */
  @Override
  int currentVersion(ArchiveMetadata archiveMetadata) throws IOException;
}
