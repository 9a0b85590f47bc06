/*
 * Reads experiments from JSON with the application's object mapper and turns each metric into its
 * Spark job configs through getSparkJobConfigs. The first test checks job ids and SQL for CTR,
 * custom SQL and relevance metrics. The second finds the metric type map bound by
 * ExperimentGuiceModule, checks its names, and checks the SQL made for conversion rate, MRR and
 * response time.
 */
package com.ixsadex.apollo.common.models.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;
import com.google.inject.spi.Element;
import com.google.inject.spi.Elements;
import com.google.inject.spi.InstanceBinding;
import com.ixsadex.apollo.experiment.ExperimentGuiceModule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * An experiment's metrics, read from the experiment's JSON, each become the Spark jobs that compute
 * them: SQL jobs over the signals for the built-in and custom SQL metrics, and a ground-truth job
 * followed by a ranking-metrics job for relevance.
 */
public class ExperimentMetricsTest {

  @Test
  public void metricsBecomeTheirSparkJobs() throws Exception {
    // The type field of each metric selects its subclass, so this must be the mapper from
    // ObjectMapperFactory.
    Experiment experiment = ObjectMapperFactory.create().readValue("{\"id\":\"colors\",\"baseSignalsCollection\":\"shop\","
        + "\"variants\":[{\"id\":\"a\",\"name\":\"red\"},{\"id\":\"b\",\"name\":\"blue\"}],\"metrics\":["
        + "{\"type\":\"ctr\",\"name\":\"CTR per query\",\"primary\":true},"
        + "{\"type\":\"sql\",\"name\":\"carts\",\"jobId\":\"cart-job\",\"sql\":\"SELECT count(*) AS value, variant_id FROM ${inputCollection} GROUP BY variant_id\"},"
        + "{\"type\":\"relevance\",\"name\":\"ndcg\"}]}", Experiment.class);

    List<ExperimentMetric> metrics = experiment.getMetrics();
    ExperimentSQLJobConfig ctr = (ExperimentSQLJobConfig) metrics.get(0).getSparkJobConfigs(experiment).get(0);
    // The id joins experiment id and metric name, with spaces as underscores: "CTR per query"
    // becomes CTR_per_query.
    assertEquals("colors-CTR_per_query", ctr.getId());
    assertEquals("colors", ctr.getExperimentId());
    assertTrue(ctr.getSql(), ctr.getSql().contains("c.type = 'click'"));

    ExperimentSQLJobConfig custom = (ExperimentSQLJobConfig) metrics.get(1).getSparkJobConfigs(experiment).get(0);
    // A custom SQL metric keeps its given jobId as the job id and its SQL as written.
    assertEquals("cart-job", custom.getId());
    assertTrue(custom.getSql().startsWith("SELECT count(*) AS value"));

    List<SparkJobConfig> relevance = metrics.get(2).getSparkJobConfigs(experiment);
    // Relevance gives two jobs in order, ground truth then ranking metrics, each with id
    // experiment-kind-name.
    assertEquals(2, relevance.size());
    assertEquals("colors-groundTruth-ndcg", relevance.get(0).getId());
    assertEquals("colors-rankingMetrics-ndcg", relevance.get(1).getId());
  }

  // the experiment module binds every metric type by its name, as the API's
  // injector gets it; the conversion, MRR and response time metrics become SQL jobs over the signals
  @Test
  public void theModuleBindsTheMetricTypesAndEachBecomesItsJob() throws Exception {
    Map<String, Class<? extends ExperimentMetric>> types = null;
    // Elements.getElements records the module's bindings without building an injector; the last
    // instance binding of raw type Map is taken.
    for (Element element : Elements.getElements(new ExperimentGuiceModule())) {
      if (element instanceof InstanceBinding
          && ((InstanceBinding<?>) element).getKey().getTypeLiteral().getRawType() == Map.class) {
        types = (Map<String, Class<? extends ExperimentMetric>>) ((InstanceBinding<?>) element).getInstance();
      }
    }
    // Exactly these six names, no more, no fewer.
    assertEquals(new HashSet<>(Arrays.asList("ctr", "conversion-rate", "sql", "mrr", "relevance", "response-time")), types.keySet());
    assertEquals(ResponseTimeExperimentMetric.class, types.get("response-time"));

    Experiment experiment = ObjectMapperFactory.create().readValue("{\"id\":\"colors\",\"baseSignalsCollection\":\"shop\","
        + "\"variants\":[{\"id\":\"a\"},{\"id\":\"b\"}],\"metrics\":["
        + "{\"type\":\"conversion-rate\",\"name\":\"carts\",\"signalType\":\"cart\"},"
        + "{\"type\":\"mrr\",\"name\":\"mrr\"},"
        + "{\"type\":\"response-time\",\"name\":\"slow\",\"stat\":\"percentile_95\"}]}", Experiment.class);
    List<String> sql = new ArrayList<>();
    for (ExperimentMetric metric : experiment.getMetrics()) {
      sql.add(((ExperimentSQLJobConfig) metric.getSparkJobConfigs(experiment).get(0)).getSql());
    }
    // The signalType of the conversion metric ends up in the filter on the signal type.
    assertTrue(sql.get(0), sql.get(0).contains("c.`type` = 'cart'"));
    assertTrue(sql.get(1), sql.get(1).contains("click_pos("));
    // The stat percentile_95 becomes the 0.95 fraction passed to percentile over query_time.
    assertTrue(sql.get(2), sql.get(2).contains("percentile(query_time, 0.95"));
  }
}
