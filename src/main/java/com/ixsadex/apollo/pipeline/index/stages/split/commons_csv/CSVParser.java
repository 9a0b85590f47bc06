/*
 * Reads CSV records lazily through the Apache Commons CSV parser. The constructor turns this
 * package's format into the Commons format, and iteration wraps each Commons record in this
 * package's record type. Close the parser when done so the underlying reader is released.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.commons_csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the records of a CSV input lazily.
 */
public final class CSVParser implements Iterable<CSVRecord>, Closeable {
  private final org.apache.commons.csv.CSVParser parser;

  public CSVParser(Reader reader, CSVFormat format) throws IOException {
    this.parser = new org.apache.commons.csv.CSVParser(reader, format.toCommonsFormat());
  }

  /** Column name to index, when the format reads a header; otherwise null. */
  public Map<String, Integer> getHeaderMap() {
    return parser.getHeaderMap();
  }

  @Override
  public Iterator<CSVRecord> iterator() {
    Iterator<org.apache.commons.csv.CSVRecord> records = parser.iterator();
    // Wraps a record only when next is called, so nothing is buffered here.
    return new Iterator<CSVRecord>() {
      @Override
      public boolean hasNext() {
        return records.hasNext();
      }

      @Override
      public CSVRecord next() {
        return new CSVRecord(records.next());
      }
    };
  }

  @Override
  public void close() throws IOException {
    parser.close();
  }
}
