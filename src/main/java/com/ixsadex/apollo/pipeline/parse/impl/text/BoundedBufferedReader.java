package com.ixsadex.apollo.pipeline.parse.impl.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines, cutting each at a maximum length (the rest of a long line is skipped) and stopping
 * after a maximum number of lines. A negative limit means no limit.
 */
public class BoundedBufferedReader extends BufferedReader {
  private final int maxLines;
  private final int maxLineLength;
  private int linesRead = 0;
  private boolean reachedMaxLineLength = false;

  public BoundedBufferedReader(Reader reader, int maxLines, int maxLineLength) {
    super(reader);
    this.maxLines = maxLines;
    this.maxLineLength = maxLineLength;
  }

  /**
   * The next line without its terminator ("\n", "\r" or "\r\n"), or null at the end of the input
   * or once the line limit is reached.
   */
  @Override
  public String readLine() throws IOException {
    if (maxLines >= 0 && linesRead >= maxLines) {
      return null;
    }
    reachedMaxLineLength = false;
    StringBuilder line = new StringBuilder();
    int c = read();
    if (c == -1) {
      return null;
    }
    while (c != -1 && c != '\n' && c != '\r') {
      if (maxLineLength < 0 || line.length() < maxLineLength) {
        line.append((char) c);
      } else {
        reachedMaxLineLength = true;
      }
      c = read();
    }
    if (c == '\r') {
      mark(1);
      if (read() != '\n') {
        reset();
      }
    }
    linesRead++;
    return line.toString();
  }

  /**
   * Whether the line last read was cut.
   */
  public boolean reachedMaxLineLength() {
    return reachedMaxLineLength;
  }
}
