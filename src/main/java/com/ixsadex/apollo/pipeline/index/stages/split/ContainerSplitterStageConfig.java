package com.ixsadex.apollo.pipeline.index.stages.split;

import static com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig.CSV_COMMENT;
import static com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig.CSV_DELIMITER;
import static com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig.CSV_FIELD_NAMES;
import static com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig.CSV_FORMAT;
import static com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig.CSV_HEADER_LINE;
import static com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig.SPLITTER_MIN_SIZE;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.commons_csv.CSVFormat;

import java.util.Map;

/**
 * Stage-level wrapper that exposes the ContainerSplitterConfig values under the same JSON property
 * names, so the stage serializes as one flat object.
 */
public class ContainerSplitterStageConfig extends StageConfig {

  private static final long serialVersionUID = 895468254605764103L;

  public static final String TYPE = "container-splitter";

  /**
   * Never null, because both constructors assign it.
   */
  private ContainerSplitterConfig splitterConfig;
  /**
   * True only when built through the JSON creator. The test constructor leaves every default in
   * place and reports false.
   */
  private boolean hasSplitterConfig;

  @VisibleForTesting
  public ContainerSplitterStageConfig(String id) {
    super(id);
    splitterConfig = new ContainerSplitterConfig();
    hasSplitterConfig = false;
  }

  /**
   * Creates container splitter stage configuration.
   *
   * @param id              stage id
   * @param archiveMinSize  minimum size of archive file in bytes to split
   * @param fieldNames      CSV/TSV field names, NULL if header line is provided or filtering isn't needed
   * @param headerLine      CSV/TSV header line present in the content
   * @param comment         CSV/TSV comment marker character to ignore lines
   * @param csvDelimiter    CSV delimiter to use if default ',' needs to be changed
   * @param csvFormat       CSV format name: default, excel, mysql or rfc
   */
  @JsonCreator
  public ContainerSplitterStageConfig(@JsonProperty("id") String id,
                                      @JsonProperty(SPLITTER_MIN_SIZE) Long archiveMinSize,
                                      @JsonProperty(CSV_FIELD_NAMES) String fieldNames,
                                      @JsonProperty(CSV_HEADER_LINE) Boolean headerLine,
                                      @JsonProperty(CSV_COMMENT) String comment,
                                      @JsonProperty(CSV_DELIMITER) String csvDelimiter,
                                      @JsonProperty(CSV_FORMAT) String csvFormat) {
    super(id);

    // Null arguments take the defaults inside ContainerSplitterConfig: a 10,485,760-byte minimum,
    // no header line, '#' comments and the DEFAULT CSV format.
    splitterConfig = new ContainerSplitterConfig(archiveMinSize, fieldNames, headerLine, comment, csvDelimiter, csvFormat);
    hasSplitterConfig = true;
  }

  public boolean hasSplitterConfig() {
    return hasSplitterConfig;
  }

  /**
   * Delegates, so the value always reflects the current splitter config, including changes made
   * through its setters.
   */
  @JsonProperty(SPLITTER_MIN_SIZE)
  public Long getArchiveMinSize() {
    return splitterConfig.getArchiveMinSize();
  }

  @JsonProperty(CSV_FIELD_NAMES)
  public String getFieldNames() {
    return splitterConfig.getFieldNames();
  }

  @JsonProperty(CSV_HEADER_LINE)
  public Boolean isHeaderLine() {
    return splitterConfig.isHeaderLine();
  }

  @JsonProperty(CSV_COMMENT)
  public String getComment() {
    return splitterConfig.getComment();
  }

  @JsonProperty(CSV_DELIMITER)
  public String getCsvDelimiter() {
    return splitterConfig.getCsvDelimiter();
  }

  @JsonProperty(CSV_FORMAT)
  public String getCsvFormat() {
    return splitterConfig.getCsvFormat();
  }

  /**
   * Commons CSV parser configuration derived from the config values
   *
   * @return CSVFormat to use in Commons CSV parser
   */
  @JsonIgnore
  public CSVFormat getCsvParseFormat() {
    return splitterConfig.getCsvParseFormat();
  }

  /**
   * Commons CSV parser configuration derived from the config values
   *
   * @return CSVFormat to use in Commons CSV parser
   */
  @JsonIgnore
  public CSVFormat getTsvParseFormat() {
    return splitterConfig.getTsvParseFormat();
  }

  /**
   * CSV/TSV field names map for that are used if header-line is missing
   *
   * @return field names map by 0 based column index
   */
  @JsonIgnore
  public Map<Integer, String> getFieldNamesMap() {
    return splitterConfig.getFieldNamesMap();
  }

  @JsonIgnore
  public ContainerSplitterConfig getSplitterConfig() {
    return splitterConfig;
  }
}
