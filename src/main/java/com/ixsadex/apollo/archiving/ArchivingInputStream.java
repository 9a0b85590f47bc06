package com.ixsadex.apollo.archiving;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives the wrapped stream chunk by chunk as it is read. The session starts in the constructor,
 * finishes only when the source hits EOF, and is discarded on any failure. Callers must read to
 * the end or close the stream.
 */
public class ArchivingInputStream extends FilterInputStream implements WithMetadata{

  private static final Logger LOG = LoggerFactory.getLogger(ArchivingInputStream.class);

  private final int archiverChunkSize;

  private boolean reachedEOF = false;
  private boolean invalid = false;
  private final ChunkedArchivingComponent archiver;
  private final ArchiveMetadata metadata;


  private int chunkSize = 0;
  private byte[] chunk;

  private int chunkNumber = 0;
  private int count = 0;

  public ArchivingInputStream(InputStream input, ArchivingComponent archivingComponent, ArchiveMetadata metadata) throws IOException {
    super(input);
    ArchivingChecks.checkPreCondition(archivingComponent instanceof ChunkedArchivingComponent, "ChunkedArchivingComponent is required");
    this.archiver = (ChunkedArchivingComponent) archivingComponent;
    // startSession runs before any read, so the session is open as soon as the stream exists.
    archiver.startSession(metadata);
    this.metadata = metadata;
    archiverChunkSize = archiver.getChunkSize();
  }

  @Override
  public int read() throws IOException {
    // This also covers the initial state where count and chunkSize are both 0, so the first read
    // fetches a chunk.
    if (count >= chunkSize) {
      if (readArchiveChunk() == 0) {
        return -1;
      }
    }
    // The mask maps the byte to 0..255, so a 0xFF byte is not mistaken for -1 (EOF).
    return chunk[count++] & 0xFF;
  }

  @Override
  public int read(byte[] b, final int off, int len) throws IOException {
    ArchivingChecks.checkArgument(b, "buffer");
    ArchivingChecks.checkPreCondition(off >= 0 && off < b.length && len >= 0
            && off + len <= b.length, "invalid offset or length");
    if (len == 0) {
      return 0;
    }
    if (count < chunkSize) {
      // We still have some remaining data in the buffer, just return it
      int min = Ints.min(len, chunkSize - count);
      System.arraycopy(chunk, count, b, off, min);
      count += min;
      return min;
    }
    if (reachedEOF) {
      return -1;
    }
    // Large requests skip the internal buffer: the bytes are read into and archived from the
    // caller's array. At most archiverChunkSize bytes are read. For example, with 16 MiB chunks a
    // 20 MiB request returns at most 16 MiB.
    if (len >= archiverChunkSize) {
      // somebody requests large buffer, just fill it and archive directly.
      int n;
      try {
        n = IOUtils.read(in, b, off, archiverChunkSize);
        archiver.archiveChunk(b, metadata, off, n, ++chunkNumber, archiverChunkSize);
        LOG.debug("Prefetched and archived chunk {} for {} version {}, using given buffer",
                chunkNumber, metadata.getRawDocumentName(), metadata.getVersion());
      } catch (IOException | RuntimeException ex) {
        invalidate();
        throw ex;
      }
      // A short read means the source is exhausted. An empty final chunk is still archived, and 0
      // bytes is reported as -1 to follow the InputStream contract.
      if (n < archiverChunkSize) {
        reachedEOF();
        return n == 0 ? -1 : n;
      }
      return n;
    }
    if (readArchiveChunk() == 0) {
      return -1; // reached eof
    }
    // readArchiveChunk has just reset count to 0, so copying starts at the beginning of the new
    // chunk.
    int min = Ints.min(len, chunkSize);
    System.arraycopy(chunk, count, b, off, min);
    count += min;
    return min;
  }

  @Override
  public long skip(long toSkip) throws IOException {
      if (count < chunkSize) {
        // We still have some remaining data in the buffer, just skip it
        int skipped = (int)(Longs.min(chunkSize - count, toSkip));
        count += skipped;
        return skipped;
      }
      if (reachedEOF) {
        return 0;
      }
      // This reads a chunk first, probably should not do it
      if (readArchiveChunk() == 0) {
        return 0; // reached eof
      }
      int skipped = (int)(Longs.min(chunkSize, toSkip));
      count += skipped;
      return skipped;
  }

  @Override
  public void close() throws IOException {
    // When the stream is neither invalidated nor at EOF, close drains the rest of the source so
    // the whole document is archived. The loop ends on a short chunk, which already finished the
    // session and closed the source.
    if(invalid || reachedEOF) {
      // invalidated or eof is already reached
      return;
    }
    // read the rest of the stream so that it gets archived completely
    // TODO: need something smarter
    while ((readArchiveChunk() == chunk.length)) {}
  }

  /**
   * Reads chunk to the internal buffer and archives it.
   *
   * @return number of bytes read in chunk
   *
   * @throws IOException //TODO: how to handle exceptions, retry?
   */
  private int readArchiveChunk() throws IOException{
    if (reachedEOF) {
      return 0;
    }
    // Chunk numbers start at 1 because of the pre-increment, and a zero-length final chunk is
    // archived too. The buffer is allocated once and reused.
    count = 0;
    if (chunk == null) {
      chunk = new byte[archiverChunkSize];
    }
    int n;
    try {
      n = IOUtils.read(in, chunk, 0, chunk.length);
      archiver.archiveChunk(chunk, metadata, 0, n, ++chunkNumber, chunk.length);
      LOG.debug("Prefetched and archived chunk {} for {} version {} using internal buffer",
              chunkNumber, metadata.getRawDocumentName(), metadata.getVersion());
    } catch (IOException | RuntimeException ex) {
      invalidate();
      throw ex;
    }
    // Any chunk shorter than the buffer marks EOF, so the source is never read again after a short
    // read.
    chunkSize = n;
    if (n < chunk.length) {
      reachedEOF();
    }
    return n;
  }

  /**
   * finishSession runs before the source is closed. The flag is set last, so if finishSession
   * throws, EOF is not recorded.
   */
  private void reachedEOF() throws IOException {
    if (reachedEOF) //probably unnecessary check
      return;
    // A failed finish discards the session, so later reads see no stale state.
    try {
      archiver.finishSession(metadata);
      in.close();
    } catch (IOException | RuntimeException ex) {
      invalidate();
      throw ex;
    }
    reachedEOF = true;
  }

  @Override
  public synchronized void mark(int readlimit) {
    // Not supported
  }

  @Override
  public synchronized void reset() throws IOException {
    // This throws an unchecked IllegalStateException, not an IOException.
    throw new IllegalStateException("Mark and reset are not supported");
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  /**
   * Calling this twice does nothing the second time. Discard errors are only logged, so the
   * exception that triggered invalidation is the one that propagates.
   */
  public void invalidate() {
    if (invalid) {
      return;
    }
    invalid = true;
    try {
      archiver.discardSession(metadata);
    } catch (IOException e) {
      LOG.warn("Error while discarding archiving session for " + metadata.getRawDocumentName() + " version " + metadata.getVersion(), e);
    }
    IOUtils.closeQuietly(in);
  }

  @Override
  public ArchiveMetadata getMetadata() {
    return metadata;
  }
}
