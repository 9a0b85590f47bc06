package com.ixsadex.apollo.common.models.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;
import java.util.List;
import org.junit.Test;

/**
 * An experiment's metrics, read from the experiment's JSON, each become the Spark jobs that compute
 * them: SQL jobs over the signals for the built-in and custom SQL metrics, and a ground-truth job
 * followed by a ranking-metrics job for relevance.
 */
public class ExperimentMetricsTest {

  @Test
  public void metricsBecomeTheirSparkJobs() throws Exception {
    Experiment experiment = ObjectMapperFactory.create().readValue("{\"id\":\"colors\",\"baseSignalsCollection\":\"shop\","
        + "\"variants\":[{\"id\":\"a\",\"name\":\"red\"},{\"id\":\"b\",\"name\":\"blue\"}],\"metrics\":["
        + "{\"type\":\"ctr\",\"name\":\"CTR per query\",\"primary\":true},"
        + "{\"type\":\"sql\",\"name\":\"carts\",\"jobId\":\"cart-job\",\"sql\":\"SELECT count(*) AS value, variant_id FROM ${inputCollection} GROUP BY variant_id\"},"
        + "{\"type\":\"relevance\",\"name\":\"ndcg\"}]}", Experiment.class);

    List<ExperimentMetric> metrics = experiment.getMetrics();
    ExperimentSQLJobConfig ctr = (ExperimentSQLJobConfig) metrics.get(0).getSparkJobConfigs(experiment).get(0);
    assertEquals("colors-CTR_per_query", ctr.getId());
    assertEquals("colors", ctr.getExperimentId());
    assertTrue(ctr.getSql(), ctr.getSql().contains("c.type = 'click'"));

    ExperimentSQLJobConfig custom = (ExperimentSQLJobConfig) metrics.get(1).getSparkJobConfigs(experiment).get(0);
    assertEquals("cart-job", custom.getId());
    assertTrue(custom.getSql().startsWith("SELECT count(*) AS value"));

    List<SparkJobConfig> relevance = metrics.get(2).getSparkJobConfigs(experiment);
    assertEquals(2, relevance.size());
    assertEquals("colors-groundTruth-ndcg", relevance.get(0).getId());
    assertEquals("colors-rankingMetrics-ndcg", relevance.get(1).getId());
  }
}
