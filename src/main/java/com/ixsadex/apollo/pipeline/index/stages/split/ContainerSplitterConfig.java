package com.ixsadex.apollo.pipeline.index.stages.split;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.index.stages.split.commons_csv.CSVFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * General & extractor specific configs for container splitters
 */
public class ContainerSplitterConfig {

  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes.
   */
  public static final long DEFAULT_ARCHIVE_MIN_SIZE = 10L * 1024L * 1024L; // 10Mb
  public static final String SPLITTER_MIN_SIZE = "min_size";
  public static final String SPLITTERS = "splitters";

  public static final String CSV_FIELD_NAMES = "field_names";
  public static final String CSV_HEADER_LINE = "header_line";
  public static final String CSV_COMMENT = "comment";
  public static final String CSV_DELIMITER = "csv_delimiter";
  public static final String CSV_FORMAT = "csv_format";
  public static final String CSV_DEFAULT_FORMAT = "default";
  public static final String CSV_EXCEL_FORMAT = "excel";
  public static final String CSV_MYSQL_FORMAT = "mysql";
  public static final String CSV_RFC_FORMAT = "rfc";

  private long archiveMinSize = DEFAULT_ARCHIVE_MIN_SIZE;

  private String fieldNames;
  private boolean headerLine;
  private String comment;
  private String csvDelimiter;
  private String csvFormat;

  private Map<String, Object> additionalProperties = new HashMap<>();

  private CSVFormat csvParseFormat;
  private CSVFormat tsvParseFormat;
  private Map<Integer, String> fieldNamesMap = new HashMap<>();

  private List<String> splitters = new ArrayList<>();

  /**
   * Builds the default parse formats: comma CSV and tab TSV, both with '#' comments and no header.
   */
  public ContainerSplitterConfig() {
    init();
  }

  /**
   * Creates settings for container splitter extractors.
   *
   * @param archiveMinSize    minimum size of archive file in bytes to split
   * @param fieldNames        CSV/TSV field names, NULL if header line is provided or filtering isn't needed
   * @param headerLine        CSV/TSV header line present in the content
   * @param comment           CSV/TSV comment marker character to ignore lines
   * @param csvDelimiter      CSV delimiter to use if default ',' needs to be changed
   * @param csvFormat         CSV format name: default, excel, mysql or rfc
   */
  @JsonCreator
  public ContainerSplitterConfig(@JsonProperty(SPLITTER_MIN_SIZE) Long archiveMinSize,
                                 @JsonProperty(CSV_FIELD_NAMES) String fieldNames,
                                 @JsonProperty(CSV_HEADER_LINE) Boolean headerLine,
                                 @JsonProperty(CSV_COMMENT) String comment,
                                 @JsonProperty(CSV_DELIMITER) String csvDelimiter,
                                 @JsonProperty(CSV_FORMAT) String csvFormat) {

    // A null, zero or negative size keeps the default. For example, 0 leaves 10,485,760.
    if (archiveMinSize != null && archiveMinSize > 0) {
      this.archiveMinSize = archiveMinSize;
    }

    this.fieldNames = fieldNames;
    if (headerLine != null) {
      this.headerLine = headerLine;
    }
    this.comment = comment;
    this.csvDelimiter = csvDelimiter;
    this.csvFormat = csvFormat;

    // Must run last, because init reads every field assigned above.
    init();
  }

  /**
   * Rebuilds all derived state from the current fields. Every setter of a field read here calls it
   * again.
   */
  private void init() {

    // Cleared first, so a shorter name list does not leave stale higher indices behind.
    fieldNamesMap.clear();

    csvParseFormat = CSVFormat.DEFAULT;
    // TSV always starts from tab-delimited. csvFormat only chooses the CSV base, matched
    // case-insensitively; null or an unknown name keeps DEFAULT.
    tsvParseFormat = CSVFormat.TDF;

    if (CSV_EXCEL_FORMAT.equalsIgnoreCase(csvFormat)) {
      csvParseFormat = CSVFormat.EXCEL;
    } else if (CSV_MYSQL_FORMAT.equalsIgnoreCase(csvFormat)) {
      csvParseFormat = CSVFormat.MYSQL;
    } else if (CSV_DEFAULT_FORMAT.equalsIgnoreCase(csvFormat)) {
      csvParseFormat = CSVFormat.DEFAULT;
    } else if (CSV_RFC_FORMAT.equalsIgnoreCase(csvFormat)) {
      csvParseFormat = CSVFormat.RFC4180;
    }
    // '#' marks comment lines unless the comment setting overrides it.
    csvParseFormat = csvParseFormat.withCommentStart('#');
    tsvParseFormat = tsvParseFormat.withCommentStart('#');

    // A null comment keeps '#'. An empty string turns comments off. Only the first character
    // counts, so "//" becomes '/'.
    if (comment != null) {
      if (comment.length() > 0) {
        char cmt = comment.charAt(0);
        csvParseFormat = csvParseFormat.withCommentStart(cmt);
        tsvParseFormat = tsvParseFormat.withCommentStart(cmt);
      } else {
        csvParseFormat = csvParseFormat.withCommentStart(null);
        tsvParseFormat = tsvParseFormat.withCommentStart(null);
      }
    }

    csvParseFormat = csvParseFormat.withSkipHeaderRecord(!headerLine);
    tsvParseFormat = tsvParseFormat.withSkipHeaderRecord(!headerLine);

    if (headerLine) {
      // withHeader() with no names takes the column names from the first record.
      csvParseFormat = csvParseFormat.withHeader();
      tsvParseFormat = tsvParseFormat.withHeader();
    }

    // The delimiter applies to CSV only, and only its first character is used; TSV stays tab.
    if (csvDelimiter != null && csvDelimiter.length() > 0) {
      csvParseFormat = csvParseFormat.withDelimiter(csvDelimiter.charAt(0));
    }

    if (fieldNames != null && fieldNames.length() > 0) {
      // Splits on runs of whitespace and commas. "id, name  title" gives {0=id, 1=name, 2=title}.
      // A leading separator yields an empty name at index 0. Input made only of separators, such
      // as ",,", gives no names.
      String[] names = fieldNames.split("[\\s,]+");
      if (names.length > 0) {
        for (int i = 0; i < names.length; i++) {
          fieldNamesMap.put(Integer.valueOf(i), names[i]);
        }
      }
    }
  }

  /**
   * Runs after every additional property is set, so splitters always reflects the latest
   * "splitters" value. That value must be a String, or the cast fails.
   */
  private void initAdditionalProperties() {

    splitters.clear();

    String splitterList = (String) additionalProperties.get(SPLITTERS);
    if (splitterList != null && !splitterList.trim().isEmpty()) {
      // "  a, b c " becomes [a, b, c].
      splitters.addAll(Arrays.asList(splitterList.trim().split("[\\s,]+")));
    }
  }

  @JsonProperty(SPLITTER_MIN_SIZE)
  public Long getArchiveMinSize() {
    return archiveMinSize;
  }

  @JsonProperty(CSV_FIELD_NAMES)
  public String getFieldNames() {
    return fieldNames;
  }

  @JsonProperty(CSV_HEADER_LINE)
  public Boolean isHeaderLine() {
    return headerLine;
  }

  @JsonProperty(CSV_COMMENT)
  public String getComment() {
    return comment;
  }

  @JsonProperty(CSV_DELIMITER)
  public String getCsvDelimiter() {
    return csvDelimiter;
  }

  public void setArchiveMinSize(long archiveMinSize) {
    this.archiveMinSize = archiveMinSize;
  }

  public void setFieldNames(String fieldNames) {
    this.fieldNames = fieldNames;
    init();
  }

  public void setHeaderLine(boolean headerLine) {
    this.headerLine = headerLine;
    init();
  }

  public void setComment(String comment) {
    this.comment = comment;
    init();
  }

  public void setCsvDelimiter(String csvDelimiter) {
    this.csvDelimiter = csvDelimiter;
    init();
  }

  public void setCsvFormat(String csvFormat) {
    this.csvFormat = csvFormat;
    init();
  }

  @JsonProperty(CSV_FORMAT)
  public String getCsvFormat() {
    return csvFormat;
  }

  /**
   * Collects every JSON key without a matching property, including "splitters".
   */
  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);

    initAdditionalProperties();
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    // Live map. Changes made through it do not refresh splitters.
    return additionalProperties;
  }

  /**
   * Commons CSV parser configuration derived from the config values
   *
   * @return CSVFormat to use in Commons CSV parser
   */
  @JsonIgnore
  public CSVFormat getCsvParseFormat() {
    return csvParseFormat;
  }

  /**
   * Commons CSV parser configuration derived from the config values
   *
   * @return CSVFormat to use in Commons CSV parser
   */
  @JsonIgnore
  public CSVFormat getTsvParseFormat() {
    return tsvParseFormat;
  }

  /**
   * CSV/TSV field names map for that are used if header-line is missing
   *
   * @return field names map by 0 based column index
   */
  @JsonIgnore
  public Map<Integer, String> getFieldNamesMap() {
    // Live map, cleared and refilled in place by init.
    return fieldNamesMap;
  }

  @JsonIgnore
  public List<String> getSplitters() {
    return splitters;
  }

  /**
   * Get a boolean property.
   *
   * @param name         property name
   * @param defaultValue used when no property with the name is present
   * @return boolean property value or the default value if property not present
   */
  @JsonIgnore
  public boolean getBooleanProperty(String name, boolean defaultValue) {

    Object o = additionalProperties.get(name);

    if (o == null) {
      return defaultValue;
    } else if (o instanceof Boolean) {
      return (Boolean) o;
    }

    // Any text other than "true" in some letter case, such as "yes" or 1, reads as false.
    return Boolean.parseBoolean(String.valueOf(o).toLowerCase(Locale.US));
  }

  /**
   * Get a long/int property.
   *
   * @param name         property name
   * @param defaultValue used when no property with the name is present
   * @return long/int property value or the default value if property not present
   */
  @JsonIgnore
  public long getLongProperty(String name, long defaultValue) {

    Object o = additionalProperties.get(name);

    if (o == null) {
      return defaultValue;
    } else if (o instanceof Number) {
      // Decimal values are truncated, so 2.9 becomes 2.
      return ((Number) o).longValue();
    }

    // Unparseable text such as "10MB" returns the default instead of failing.
    try {
      return Long.parseLong(String.valueOf(o));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Get a double/float property.
   *
   * @param name         property name
   * @param defaultValue used when no property with the name is present
   * @return double/float property value or the default value if property not present
   */
  @JsonIgnore
  public double getDoubleProperty(String name, double defaultValue) {

    Object o = additionalProperties.get(name);

    if (o == null) {
      return defaultValue;
    } else if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }

    try {
      return Double.parseDouble(String.valueOf(o));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Get a String property.
   *
   * @param name         property name
   * @param defaultValue used when no property with the name is present
   * @return String property value or the default value if property not present
   */
  @JsonIgnore
  public String getStringProperty(String name, String defaultValue) {

    Object o = additionalProperties.get(name);

    if (o == null) {
      return defaultValue;
    }

    // Non-string values are converted to text, so 5 becomes "5".
    return String.valueOf(o);
  }

}
