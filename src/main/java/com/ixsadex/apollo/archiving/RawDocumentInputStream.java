/*
 * Streams a stored raw document as one continuous byte sequence by reading its chunks in turn from
 * a chunked archiver. The first read opens chunk 1. After that, whenever the open chunk runs out
 * and is not flagged last, the stream moves to the next chunk. If a chunk is missing, it either
 * reads the same chunk number once more or retries it with backoff, depending on whether the
 * archiver's current version matches the metadata's.
 */
package com.ixsadex.apollo.archiving;

import com.ixsadex.apollo.common.error.ArchivingErrors;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawDocumentInputStream extends InputStream implements WithMetadata {
    private static final Logger LOG = LoggerFactory.getLogger(RawDocumentInputStream.class);

    static int MAX_RETRIES = 10;

    private final ChunkedArchivingComponent archiver;
    private final ArchiveMetadata metadata;

    private ChunkInputStream in;
    /**
     * Number of the chunk held in in. It is pre-incremented before each open, so the first chunk
     * read is 1.
     */
    private int currentChunk = 0;

    public RawDocumentInputStream(ArchivingComponent archiver, ArchiveMetadata metadata) throws ArchivingException {
        ArchivingChecks.checkPreCondition(archiver instanceof ChunkedArchivingComponent,
                "ChunkedArchivingComponent is required");
        this.archiver = (ChunkedArchivingComponent)archiver;
        this.metadata = metadata;
    }

    @Override
    public int read() throws IOException {
        // Report EOF if the archive is in deleted state
        if (metadata.getState() == 1) {
            return -1; // EOF
        }

        // If not initialized, initialize
        init();

        int result = in.read();
        // At the end of a chunk the stream either reports the end of the document or opens the
        // next chunk and returns the result of a single read on it.
        if (result == -1) {
            // Check if there is another chunk
            if (in.isLast()) {
                return -1; // EOF
            }

            // Next chunk
            nextChunk();
            return in.read();
        }

        return result;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into the buffer array.
     */
    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        ArchivingChecks.checkArgument(buffer, "Null buffer not allowed");
        // A zero-length buffer always fails, because off must be below buffer.length even when len
        // is 0. For a 10-byte buffer, off 10 with len 0 is rejected.
        ArchivingChecks.checkPreCondition(off >= 0 && len >= 0 && len <= buffer.length - off && off < buffer.length,
                "Invalid offset or length");

        // Report EOF if the archive is in deleted state
        if (metadata.getState() == 1) {
            return -1; // EOF
        }

        // If not initialized, initialize
        init();

        int count = in.read(buffer, off, len);
        if (count == -1) {
            // Check if there is another chunk
            if (in.isLast()) {
                return -1; // EOF
            }

            // Next chunk
            nextChunk();
            return in.read(buffer, off, len);
        }

        return count;
    }

    private void init() throws IOException {
        if (in != null) return;
        nextChunk();
    }

    /**
     * Closes the current chunk and opens chunk currentChunk+1. The completeness check reads one
     * more byte from the current stream, and it short-circuits when in is null, as on the first
     * call.
     */
    private void nextChunk() throws IOException {
        // Check it is called only if the previous chunk has been read entirely
        ArchivingChecks.checkPostCondition(in == null || in.read() == -1, "Chunk " + currentChunk +
                " was not read entirely");

        // Close current chunk input stream, if any
        if (in != null) {
            in.close();
        }

        try {
            in = archiver.readChunk(metadata, ++currentChunk);
        }
        catch (ArchivingException ae) {
            if (ae.getArchivingError() != ArchivingErrors.ChunkNotExist) {
                throw ae;
            }

            // currentChunk already holds the new number here. When the versions are equal, that
            // number is read once more without waiting; otherwise it goes through
            // waitForNextChunk.
            if (archiver.currentVersion(metadata) == metadata.getVersion()) {
                in = archiver.readChunk(metadata, currentChunk);
            }
            else {
                in = waitForNextChunk();
            }
        }
    }

    /**
     * Retries readChunk for currentChunk only while it fails with ChunkNotExist. Delays start at
     * 10 ms and are capped at 1000 ms, for up to MAX_RETRIES retries, which is 11 attempts with
     * the default of 10.
     */
    private ChunkInputStream waitForNextChunk() throws ArchivingException {
        RetryPolicy retryPolicy = new RetryPolicy()
                .retryIf((result, failure) -> {
                    return (failure instanceof ArchivingException)
                            && ((ArchivingException)failure).getArchivingError() == ArchivingErrors.ChunkNotExist;
                })
                .withBackoff(10, 1000, TimeUnit.MILLISECONDS)
                .withMaxRetries(MAX_RETRIES);

        SyncFailsafe<ChunkInputStream> fs = Failsafe.with(retryPolicy);
        try {
            return fs.get(ctx -> archiver.readChunk(metadata, currentChunk));
        } catch(FailsafeException fe) {
            // Failsafe wraps the final failure. An ArchivingException cause is rethrown unwrapped
            // so callers still see its archiving error code.
            if (fe.getCause() instanceof ArchivingException) {
                throw (ArchivingException)fe.getCause();
            }
            throw fe;
        }
    }


    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    @Override
    public ArchiveMetadata getMetadata() {
        return metadata;
    }
}
