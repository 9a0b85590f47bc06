/*
 * Wraps a Reader and records the last size characters that pass through either read method in a
 * ring buffer, so that after consuming a stream a caller can see how it ended.
 */
package com.ixsadex.apollo.pipeline.parse.impl.text;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public class TailingReader extends FilterReader{

    /**
     * Index of the next slot to write, which is also the oldest stored character once the ring is
     * full.
     */
    private int ptr = 0;
    private int ring[];

    /**
     * Create a new filtered reader
     *
     * @param in   a Reader object providing the underlying stream
     * @param size size of the ring buffer
     */
    public TailingReader(Reader in, int size) {
        super(in);

        ring = new int[size];
        // -1 marks slots never written, and getTail stops at the first one.
        Arrays.fill(ring, -1);
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        ptr = 0;
        Arrays.fill(ring, -1);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int read = super.read(cbuf, off, len);
        if (read < 1) return read;

        for (int i = 0; i < read; i++) {
            ring[ptr] = cbuf[off + i];
            ptr = ++ptr % ring.length;
        }

        return read;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();

        ring[ptr] = c;
        ptr = ++ptr % ring.length;

        return c;
    }

    public String getTail() {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < ring.length; i++) {
            // Starting at ptr reads from oldest to newest: with size 2 and input abc, the ring
            // holds c,b and ptr is 1, giving bc.
            int c = ring[(ptr + i) % ring.length];
            if (c == -1)
                break;
            sb.append((char) c);
        }

        return sb.toString();
    }
}
