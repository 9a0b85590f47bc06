/*
 * Keeps only the most recent sizeInBytes bytes written, overwriting the oldest, and toString
 * returns them oldest first, decoded as UTF-8. All methods synchronize on the stream, so writes
 * and snapshots from different threads do not interleave.
 */
package com.ixsadex.apollo.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CircularOutputStream extends OutputStream {
    private final int sizeInBytes;
    private byte[] buffer;
    private int pos; // next position to write to
    private boolean isBufferFull;

    public CircularOutputStream(int sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
        reset();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        buffer[pos] = (byte) b;
        pos = (pos + 1) % buffer.length;
        // Once pos wraps to 0 the buffer stays marked full until reset.
        isBufferFull = isBufferFull || pos == 0;
    }

    @Override
    public synchronized String toString() {
        if (! isBufferFull) {
            return new String(buffer, 0, pos, StandardCharsets.UTF_8);
        } else {
            byte[] res = new byte[buffer.length];

            // Oldest byte sits at pos. With size 4 and "ABCDE" written, the buffer holds "EBCD"
            // with pos 1; copying "BCD" and then "E" gives "BCDE".
            System.arraycopy(buffer, pos, res, 0, buffer.length - pos);
            System.arraycopy(buffer, 0, res, buffer.length - pos, pos);

            return new String(res, StandardCharsets.UTF_8);
        }
    }

    public synchronized void reset() {
        buffer = new byte[sizeInBytes];
        pos = 0;
        isBufferFull = false;
    }
}
