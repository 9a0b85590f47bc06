package com.ixsadex.spark.job;

import com.ixsadex.apollo.spark.SparkJobConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(WordcountJobConfig.TYPE)
public class WordcountJobConfig extends SparkJobConfig {
  public static final String TYPE = "wordcount";
  /**
   * Path handed unchanged to textFile by WordcountJob; not checked for null here.
   */
  private final String file;

  /**
   * Read from JSON keys "id" and "file"; the type is always TYPE.
   */
  @JsonCreator
  public WordcountJobConfig(
      @JsonProperty("id") String id,
      @JsonProperty("file") String file) {
    super(id, TYPE);
    this.file = file;
  }

  @JsonProperty("file")
  public String getFile() {
    return file;
  }
}
