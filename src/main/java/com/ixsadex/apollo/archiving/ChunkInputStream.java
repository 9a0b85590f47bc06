/*
 * Wraps the stream for one archived chunk, recording its size and whether it is the last chunk;
 * reads pass straight through.
 */
package com.ixsadex.apollo.archiving;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ChunkInputStream extends FilterInputStream {
  private final int size;
  private final boolean last;

  public ChunkInputStream(InputStream in, int size, boolean last) {
    super(in);
    this.size = size;
    this.last = last;
  }

  public int getSize() {
    return size;
  }

  public boolean isLast() {
    return last;
  }
}
