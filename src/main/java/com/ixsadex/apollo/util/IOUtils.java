package com.ixsadex.apollo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stream helpers, and zip streams that ignore close() until enableClose() is called, so that the
 * code reading or writing one entry cannot close the whole archive.
 */
public class IOUtils {

  private IOUtils() {
  }

  /**
   * Reads a stream to its end and drops the bytes, so the connection behind it can be reused.
   * Callers drain in finally blocks and response handlers, so a read failure comes back unchecked.
   */
  public static long drainInputStream(InputStream is) {
    if (is == null) {
      return 0;
    }
    byte[] buffer = new byte[8192];
    long total = 0;
    int n;
    try {
      while ((n = is.read(buffer)) != -1) {
        total += n;
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return total;
  }

  /** Reads a reader to its end and drops the characters. */
  public static long drainReader(Reader reader) throws IOException {
    if (reader == null) {
      return 0;
    }
    char[] buffer = new char[8192];
    long total = 0;
    int n;
    while ((n = reader.read(buffer)) != -1) {
      total += n;
    }
    return total;
  }

  public static class NotClosableZipInputStream extends ZipInputStream {
    private boolean closeEnabled = false;

    public NotClosableZipInputStream(InputStream in) {
      super(in);
    }

    /** Lets the next close() really close the stream. */
    public void enableClose() {
      closeEnabled = true;
    }

    @Override
    public void close() throws IOException {
      if (closeEnabled) {
        super.close();
      }
    }
  }

  public static class NotClosableZipOutputStream extends ZipOutputStream {
    private boolean closeEnabled = false;

    public NotClosableZipOutputStream(OutputStream out) {
      super(out);
    }

    /** Lets the next close() really finish and close the archive. */
    public void enableClose() {
      closeEnabled = true;
    }

    @Override
    public void close() throws IOException {
      if (closeEnabled) {
        super.close();
      } else {
        flush();
      }
    }
  }
}
