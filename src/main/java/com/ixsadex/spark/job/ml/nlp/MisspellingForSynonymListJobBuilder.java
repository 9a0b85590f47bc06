/*
 * Creates a MisspellingForSynonymListJob for each run id and config. It is registered under the
 * name tokenPhraseSpellCorrection and holds no state of its own.
 */
package com.ixsadex.spark.job.ml.nlp;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ml.MisspellingForSynonymListJobConfig;

@Name("tokenPhraseSpellCorrection")
public class MisspellingForSynonymListJobBuilder implements SparkJobBuilder<MisspellingForSynonymListJobConfig> {
  public SparkJob<MisspellingForSynonymListJobConfig> buildSparkJob(String jobRunId, MisspellingForSynonymListJobConfig config) throws RESTError {
    return new MisspellingForSynonymListJob(jobRunId, config);
  }

  /**
   * Reports MisspellingForSynonymListJobConfig as the config type this builder accepts.
   */
  public Class<MisspellingForSynonymListJobConfig> getConfigClass() {
    return MisspellingForSynonymListJobConfig.class;
  }
}
