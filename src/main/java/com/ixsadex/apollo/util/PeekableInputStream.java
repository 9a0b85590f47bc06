package com.ixsadex.apollo.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A buffered stream whose first bytes can be looked at without consuming them.
 */
public class PeekableInputStream extends BufferedInputStream {

  private PeekableInputStream(InputStream in) {
    super(in);
  }

  public static PeekableInputStream wrap(InputStream in) {
    return in instanceof PeekableInputStream ? (PeekableInputStream) in : new PeekableInputStream(in);
  }

  /**
   * Up to max bytes from the current position; fewer when the stream ends first. The position
   * does not move.
   */
  public synchronized byte[] peek(int max) throws IOException {
    mark(max);
    byte[] bytes = new byte[max];
    int total = 0;
    try {
      int n;
      while (total < max && (n = read(bytes, total, max - total)) != -1) {
        total += n;
      }
    } finally {
      reset();
    }
    return total == max ? bytes : Arrays.copyOf(bytes, total);
  }
}
