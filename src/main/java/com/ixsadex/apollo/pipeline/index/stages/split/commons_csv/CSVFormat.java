package com.ixsadex.apollo.pipeline.index.stages.split.commons_csv;

/**
 * The CSV dialect of the container splitter, as an immutable value with fluent withers. It wraps
 * the Apache Commons CSV format of the same name.
 */
public final class CSVFormat {
  public static final CSVFormat DEFAULT = new CSVFormat(org.apache.commons.csv.CSVFormat.DEFAULT);
  public static final CSVFormat EXCEL = new CSVFormat(org.apache.commons.csv.CSVFormat.EXCEL);
  public static final CSVFormat MYSQL = new CSVFormat(org.apache.commons.csv.CSVFormat.MYSQL);
  public static final CSVFormat RFC4180 = new CSVFormat(org.apache.commons.csv.CSVFormat.RFC4180);
  /** Tab-delimited. */
  public static final CSVFormat TDF = new CSVFormat(org.apache.commons.csv.CSVFormat.TDF);

  private final org.apache.commons.csv.CSVFormat format;

  private CSVFormat(org.apache.commons.csv.CSVFormat format) {
    this.format = format;
  }

  org.apache.commons.csv.CSVFormat toCommonsFormat() {
    return format;
  }

  /** Lines starting with the character are comments; null turns comments off. */
  public CSVFormat withCommentStart(Character commentStart) {
    return new CSVFormat(format.withCommentMarker(commentStart));
  }

  public CSVFormat withDelimiter(char delimiter) {
    return new CSVFormat(format.withDelimiter(delimiter));
  }

  /** The first record names the columns. */
  public CSVFormat withHeader() {
    return new CSVFormat(format.withHeader());
  }

  public CSVFormat withSkipHeaderRecord(boolean skipHeaderRecord) {
    return new CSVFormat(format.withSkipHeaderRecord(skipHeaderRecord));
  }

  public char getDelimiter() {
    return format.getDelimiter();
  }

  @Override
  public String toString() {
    return format.toString();
  }
}
