package com.ixsadex.apollo.pipeline.index.stages.split.commons_csv;

/**
 * One record of a CSV input: its values, its number and the comment lines before it.
 */
public final class CSVRecord {
  private final org.apache.commons.csv.CSVRecord record;

  CSVRecord(org.apache.commons.csv.CSVRecord record) {
    this.record = record;
  }

  public String get(int i) {
    return record.get(i);
  }

  public int size() {
    return record.size();
  }

  /** The 1-based number of the record. */
  public long getRecordNumber() {
    return record.getRecordNumber();
  }

  /** The comment lines before the record, or null. */
  public String getComment() {
    return record.getComment();
  }

  @Override
  public String toString() {
    return record.toString();
  }
}
