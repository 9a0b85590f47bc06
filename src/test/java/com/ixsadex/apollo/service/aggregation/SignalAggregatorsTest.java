/*
 * Tests four signal aggregators. Each aggregator is built from an AggregationType parsed from
 * inline JSON and given hand-made signals spread over two partitions of a shared local Spark
 * context. The collected pairs are checked by group key. startSpark must run first: it writes a
 * Guice injector into a static field by reflection and only then creates the context that every
 * aggregate call uses, and stopSpark releases it. The signals come from signal or ranked, so each
 * test controls exactly which fields are present.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.service.aggregation.aggregators.ClickAggregator;
import com.ixsadex.apollo.service.aggregation.aggregators.EventMinerAggregator;
import com.ixsadex.apollo.service.aggregation.aggregators.QualityAggregator;
import com.ixsadex.apollo.service.aggregation.aggregators.SpecialFieldsAggregator;
import com.google.inject.Guice;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "click", "em", "quality" and "special" signal aggregators, run as the aggregation Spark job runs them (map, key,
 * combine, finish) in Spark local mode over signals made here.
 */
public class SignalAggregatorsTest {

  /**
   * A fixed instant, used both as each definition's referenceTime and as the timestamp of the
   * signals, so results do not depend on the wall clock.
   */
  private static final long NOW = 1_700_000_000_000L;
  private static JavaSparkContext sc;

  @BeforeClass
  public static void startSpark() throws Exception {
    // The executors' injector holds the aggregators and functions; its ZooKeeper-backed parts
    // (configuration, search clusters) are not needed to aggregate signals given in memory.
    Field injector = com.ixsadex.spark.job.SparkJobInjector.class.getDeclaredField("injector");
    // The field is static, as set(null, ...) shows; setAccessible lets the test write it whatever
    // its declared access.
    injector.setAccessible(true);
    // The binder lambda makes AggregationFunctionFactory an eager singleton, so it is built as
    // soon as the injector is created rather than on first lookup.
    injector.set(null, Guice.createInjector(new AggregatorFunctionLoadingModule(), new AggregatorLoadingModule(),
        binder -> binder.bind(AggregationFunctionFactory.class).asEagerSingleton()));
    // local[2] gives two threads to match the two partitions made in aggregate; the UI is turned
    // off so no web port is bound, and the driver host is pinned to loopback.
    sc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("SignalAggregatorsTest")
        .set("spark.ui.enabled", "false").set("spark.driver.host", "127.0.0.1"));
  }

  @AfterClass
  public static void stopSpark() {
    // Spark allows one active context per JVM, so stopping it lets later test classes create their
    // own.
    sc.stop();
  }

  /**
   * Builds a click signal with count 1 and weight 1.0; a null doc leaves doc_id_s absent rather
   * than present with a null value, as for a signal with no document.
   */
  private static Aggregatable signal(String user, String session, String query, String doc, long time) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("user_id_s", user);
    fields.put("session_id_s", session);
    fields.put("query_s", query);
    if (doc != null) {
      fields.put("doc_id_s", doc);
    }
    fields.put("type_s", "click");
    fields.put("count_i", 1);
    fields.put("weight_d", 1.0);
    fields.put("timestamp_tdt", DateUtils.solrFormat(time));
    return new MapAggregatable(fields);
  }

  private static Map<String, Aggregatable> aggregate(EventAggregator aggregator, Aggregatable... signals) {
    // Two partitions make the aggregator combine partial results across partitions;
    // Collectors.toMap throws IllegalStateException on a duplicate key, so each group must come
    // out once.
    return aggregator.aggregate(sc.parallelize(Arrays.asList(signals), 2)).collect().stream()
        .collect(Collectors.toMap(t -> t._1, t -> t._2));
  }

  private static AggregationType type(String json) throws Exception {
    // A new ObjectMapper per call; Jackson reads the id, groupingFields, aggregator, params and
    // aggregates of the definition.
    return new ObjectMapper().readValue(json, AggregationType.class);
  }

  @Test
  public void clicksAreAggregatedPerQueryAndDocument() throws Exception {
    AggregationType clicks = type("{\"id\":\"click\",\"groupingFields\":[\"query_s\",\"doc_id_s\"],\"aggregator\":\"click\","
        + "\"params\":{\"referenceTime\":" + NOW + "}}");

    // Grouping on query_s then doc_id_s gives the keys ipod,d1 (two signals), ipod,d2 (one) and
    // nano,d2 (one).
    Map<String, Aggregatable> result = aggregate(new ClickAggregator("click", clicks, sc),
        signal("u1", "s1", "ipod", "d1", NOW), signal("u2", "s2", "ipod", "d1", NOW),
        signal("u3", "s3", "ipod", "d2", NOW), signal("u3", "s3", "nano", "d2", NOW));

    assertEquals(3, result.size());
    // two fresh clicks at no known position, each of weight 1
    Aggregatable ipodD1 = result.get("ipod,d1");
    assertEquals(2.0, ((Number) ipodD1.getFirstFieldValue("weight_d")).doubleValue(), 1e-9);
    assertEquals(2, ((Number) ipodD1.getFirstFieldValue("decay_count_i")).intValue());
    assertEquals(1.0, ((Number) result.get("nano,d2").getFirstFieldValue("weight_d")).doubleValue(), 1e-9);
    // aggr_id_s carries the id the aggregator was built with.
    assertEquals("click", result.get("nano,d2").getFirstFieldValue("aggr_id_s"));
  }

  @Test
  public void sessionsAreMinedForCooccurringEntities() throws Exception {
    // Grouped per user, with sessions cut at maxSessionTime; keys of the result take the form
    // value:field for each of the key field names.
    AggregationType em = type("{\"id\":\"em\",\"groupingFields\":[\"user_id_s\"],\"aggregator\":\"em\","
        + "\"params\":{\"referenceTime\":" + NOW + ",\"maxSessionTime\":300,\"keyFieldNames\":\"user_id,query,doc_id\"}}");

    Map<String, Aggregatable> result = aggregate(new EventMinerAggregator("em", em, sc),
        // u1 searches ipod and clicks d1 within a minute; an hour later a new session searches nano
        signal("u1", "s1", "ipod", null, NOW), signal("u1", "s1", "ipod", "d1", NOW + 60_000),
        signal("u1", "s2", "nano", "d2", NOW + 3_600_000),
        // u2 searches ipod and clicks d1
        signal("u2", "s3", "ipod", "d1", NOW));

    Aggregatable ipod = result.get("ipod:query");
    // d1 was clicked after ipod in two sessions, s1 of u1 and s3 of u2, so its count is 2.
    assertEquals(Arrays.asList("d1"), ipod.getFieldValues("out_clicks_ss"));
    assertEquals("[2]", ipod.getFieldValues("out_clicks_counts_is").toString());
    assertEquals(Arrays.asList("u1", "u2"), ipod.getFieldValues("in_user_ids_ss"));
    // Both of u1's sessions count, though they are an hour apart.
    assertEquals(Arrays.asList("ipod", "nano"), result.get("u1:user_id").getFieldValues("out_queries_ss"));
    assertEquals(Arrays.asList("ipod"), result.get("d1:doc_id").getFieldValues("in_queries_ss"));
    assertEquals(Arrays.asList("nano"), result.get("d2:doc_id").getFieldValues("in_queries_ss"));
  }

  /**
   * Builds a ranked result tagged ideal or served through type_s, with no user, session or
   * timestamp.
   */
  private static Aggregatable ranked(String tag, String query, String doc, int position) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("type_s", tag);
    fields.put("query_s", query);
    fields.put("doc_id_s", doc);
    fields.put("position_i", position);
    return new MapAggregatable(fields);
  }

  @Test
  public void servedResultsAreScoredAgainstTheIdealOnes() throws Exception {
    // The definition has no groupingFields, yet the result is keyed by the query; n=2 limits every
    // measure to the top two ranks, and tagA and tagB pick out the ideal and the served lists by
    // type_s.
    AggregationType quality = type("{\"id\":\"quality\",\"aggregator\":\"quality\","
        + "\"params\":{\"referenceTime\":" + NOW + ",\"rankField\":\"position_i\",\"n\":2,"
        + "\"tagA\":\"type_s:ideal\",\"tagB\":\"type_s:served\"},"
        + "\"aggregates\":[{\"type\":\"precision\",\"targetField\":\"precision_d\",\"params\":{\"n\":2}},"
        + "{\"type\":\"recall\",\"targetField\":\"recall_d\",\"params\":{\"n\":2}},"
        + "{\"type\":\"mrr\",\"targetField\":\"mrr_d\",\"params\":{\"n\":2}},"
        + "{\"type\":\"map\",\"targetField\":\"map_d\",\"params\":{\"n\":2}},"
        + "{\"type\":\"ndcg\",\"targetField\":\"ndcg_d\",\"params\":{\"n\":2}}]}");

    Map<String, Aggregatable> result = aggregate(new QualityAggregator("quality", quality, sc),
        ranked("ideal", "ipod", "d1", 1), ranked("ideal", "ipod", "d2", 2),
        ranked("served", "ipod", "d3", 1), ranked("served", "ipod", "d1", 2));

    // of the 2 served results one (d1) is ideal, and it finds one of the 2 ideal documents
    Aggregatable ipod = result.get("ipod");
    assertEquals(0.5, ((Number) ipod.getFirstFieldValue("precision_d")).doubleValue(), 1e-9);
    assertEquals(0.5, ((Number) ipod.getFirstFieldValue("recall_d")).doubleValue(), 1e-9);
    // the first served result is ranked at position 1
    assertEquals(1.0, ((Number) ipod.getFirstFieldValue("mrr_d")).doubleValue(), 1e-9);
    // the hit at rank 2 averages precision 1/2 over 2 ideal documents; its gain 1/log2(3) of the ideal 1 + 1/log2(3)
    assertEquals(0.25, ((Number) ipod.getFirstFieldValue("map_d")).doubleValue(), 1e-9);
    // hit is 1/log2(3), about 0.6309, so the expected nDCG is 0.6309 / 1.6309, about 0.3869.
    double hit = 1 / (Math.log(3) / Math.log(2));
    assertEquals(hit / (1 + hit), ((Number) ipod.getFirstFieldValue("ndcg_d")).doubleValue(), 1e-9);
  }

  @Test
  public void otherFieldsAreCarriedOverAndSpecialOnesLeftOut() throws Exception {
    // specialFields is a space-separated list of fields that the aggregator does not carry into
    // its output.
    AggregationType special = type("{\"id\":\"special\",\"groupingFields\":[\"query_s\"],\"aggregator\":\"special\","
        + "\"params\":{\"referenceTime\":" + NOW + ",\"specialFields\":\"doc_id_s session_id_s timestamp_tdt weight_d count_i\"}}");

    Map<String, Aggregatable> result = aggregate(new SpecialFieldsAggregator("special", special, sc),
        signal("u1", "s1", "ipod", "d1", NOW), signal("u2", "s2", "ipod", "d2", NOW));

    Aggregatable ipod = result.get("ipod");
    // Compared as sets, since the order of values merged from the two partitions is not fixed.
    assertEquals(new HashSet<>(Arrays.asList("u1", "u2")), new HashSet<>(ipod.getFieldValues("user_id_s")));
    // A field left out yields an empty list rather than null.
    assertTrue(ipod.getFieldValues("doc_id_s").isEmpty());
    assertTrue(ipod.getFieldValues("session_id_s").isEmpty());
    // no decayed weight to position: each click counts its default weight 0.1
    assertEquals(0.2, ((Number) ipod.getFirstFieldValue("weight_d")).doubleValue(), 1e-9);
  }
}
