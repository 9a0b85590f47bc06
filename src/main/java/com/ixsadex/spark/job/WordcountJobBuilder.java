package com.ixsadex.spark.job;

import com.ixsadex.apollo.Name;

/**
 * Same string as WordcountJobConfig.TYPE, so both name one job kind.
 */
@Name("wordcount")
public class WordcountJobBuilder implements SparkJobBuilder<WordcountJobConfig> {

  @Override
  public SparkJob<WordcountJobConfig> buildSparkJob(String jobId, WordcountJobConfig config) {
    return new WordcountJob(jobId, config);
  }

  public Class<WordcountJobConfig> getConfigClass() {
    return WordcountJobConfig.class;
  }
}
