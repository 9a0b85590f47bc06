/*
 * Tests the aggregation functions without Spark. run parses a definition, builds a
 * CompositeFunction from a factory loaded with the function builders, and drives map, merge,
 * combine and finishCombine by hand. It alternates events between two partial results to mimic two
 * partitions. CLICKS gives three events whose weights, ranks, positions and ages yield the
 * expected numbers.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.CompositeFunction;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.service.aggregation.functions.CatBuilder;
import com.ixsadex.apollo.service.aggregation.functions.CovarianceBuilder;
import com.ixsadex.apollo.service.aggregation.functions.DecayBuilder;
import com.ixsadex.apollo.service.aggregation.functions.LogicalBuilder;
import com.ixsadex.apollo.service.aggregation.functions.NoopBuilder;
import com.ixsadex.apollo.service.aggregation.functions.PosWeightBuilder;
import com.ixsadex.apollo.service.aggregation.functions.ScriptBuilder;
import com.ixsadex.apollo.service.aggregation.functions.SigmoidBuilder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signal functions an aggregation definition names (decay_sum, sigmoid, pos_weight, cat and
 * ucat, covariance and correlation, expr, when, noop), run over click events made here as the
 * aggregation job runs them: mapped, merged per partition, combined and finished.
 */
public class SignalFunctionsTest {

  private static final long NOW = 1_700_000_000_000L;
  /**
   * A long, so 30 * DAY (2,592,000,000 ms) does not overflow int.
   */
  private static final long DAY = 24L * 3600 * 1000;
  /**
   * Built once for the class and shared by every test; each run builds its own CompositeFunction
   * from it.
   */
  private static AggregationFunctionFactory factory;

  @BeforeClass
  public static void loadFunctions() {
    factory = new AggregationFunctionFactory(new HashSet<>(Arrays.asList(new DecayBuilder(), new SigmoidBuilder(),
        new PosWeightBuilder(), new CatBuilder(), new CovarianceBuilder(), new ScriptBuilder(), new LogicalBuilder(),
        new NoopBuilder(), new com.ixsadex.apollo.service.aggregation.functions.SimpleStatsBuilder())));
  }

  /**
   * score_d is exactly 3 * weight + 1, a linear function of the weight, so its correlation with
   * weight_d is 1; the position is stored both as rank_i and as the string params.position_s.
   */
  private static Aggregatable click(String doc, double weight, int position, long time) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("query_s", "ipod");
    fields.put("type_s", "click");
    fields.put("doc_id_s", doc);
    fields.put("weight_d", weight);
    fields.put("rank_i", position);
    fields.put("score_d", 3 * weight + 1);
    fields.put("params.position_s", String.valueOf(position));
    fields.put("timestamp_tdt", DateUtils.solrFormat(time));
    return new MapAggregatable(fields);
  }

  private static Aggregatable run(String aggregates, Aggregatable... events) throws Exception {
    // Wraps the given aggregates in a definition grouped on query_s, with NOW as its
    // referenceTime.
    AggregationType type = new ObjectMapper().readValue("{\"id\":\"clicks\",\"groupingFields\":[\"query_s\"],"
        + "\"params\":{\"referenceTime\":" + NOW + "},\"aggregates\":[" + aggregates + "]}", AggregationType.class);
    CompositeFunction f = factory.buildCompositeFunction(type);
    Aggregatable first = new MapAggregatable();
    Aggregatable second = new MapAggregatable();
    for (int i = 0; i < events.length; i++) {
      Aggregatable mapped = f.map(events[i]);
      // map returns null for an event that a filter such as when rejects, and that event is
      // skipped.
      if (mapped == null) {
        continue; // filtered out
      }
      // Events at even indexes go to the first partial and odd ones to the second; with three
      // events the first holds events 0 and 2 and the second holds event 1.
      if (i % 2 == 0) {
        first = f.merge(first, mapped);
      } else {
        second = f.merge(second, mapped);
      }
    }
    // The two partials are combined before finishCombine, so functions that keep counts or sums
    // must merge them correctly across partitions.
    return f.finishCombine(f.combine(first, second));
  }

  private static double num(Aggregatable result, String field) {
    // Reads the first value as a double; a field that is absent throws NullPointerException.
    return ((Number) result.getFirstFieldValue(field)).doubleValue();
  }

  /**
   * Doc a with weight 1 at position 1, 30 days old; b with weight 2 at position 3, now; a with
   * weight 4 at position 0, now.
   */
  private static final Aggregatable[] CLICKS = {
      click("a", 1, 1, NOW - 30 * DAY), click("b", 2, 3, NOW), click("a", 4, 0, NOW)};

  @Test
  public void weightsAreDecayedPositionedAndSquashed() throws Exception {
    Aggregatable result = run(
        "{\"type\":\"decay_sum\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"decay_d\"},"
            + "{\"type\":\"pos_weight\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"pos_d\"},"
            + "{\"type\":\"sigmoid\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"sig_d\",\"params\":{\"slope\":0.1}}",
        CLICKS);
    // 1 click 30 days (one half-life) old, 2 + 4 now
    assertEquals(6.5, num(result, "decay_d"), 1e-9);
    assertEquals(3, (int) num(result, "decay_count_i"));
    // position 1 is weighed 0.7, position 3 1.2, no position 1.0
    assertEquals(0.7 + 2.4 + 4.0, num(result, "pos_d"), 1e-9);
    // squashed once the weights are summed: tanh(0.1 * 7)
    assertEquals(Math.tanh(0.7), num(result, "sig_d"), 1e-9);
  }

  @Test
  public void valuesAreJoinedAndCorrelated() throws Exception {
    Aggregatable result = run(
        "{\"type\":\"cat\",\"sourceFields\":[\"doc_id_s\"],\"targetField\":\"docs_t\",\"params\":{\"separator\":\",\"}},"
            + "{\"type\":\"ucat\",\"sourceFields\":[\"doc_id_s\"],\"targetField\":\"udocs_t\"},"
            + "{\"type\":\"covariance\",\"sourceFields\":[\"weight_d\",\"rank_i\"],\"targetField\":\"cov_d\"},"
            + "{\"type\":\"correlation\",\"sourceFields\":[\"weight_d\",\"score_d\"],\"targetField\":\"corr_d\"}",
        CLICKS);
    // cat joins values in event order with its separator; ucat keeps each value once and, with no
    // separator given, joins with a space.
    assertEquals("a,a,b", result.getFirstFieldValue("docs_t"));
    assertEquals("a b", result.getFirstFieldValue("udocs_t"));
    // sample covariance of the weights (1, 2, 4) and ranks (1, 3, 0)
    assertEquals(-7.0 / 6, num(result, "weight_d.rank_i.cov_d"), 1e-9);
    // score_d is a linear function of weight_d
    assertEquals(1.0, num(result, "weight_d.score_d.corr_d"), 1e-9);
  }

  @Test
  public void valueTooLongForCatLeavesRoomForLaterValues() throws Exception {
    Aggregatable result = run("{\"type\":\"cat\",\"sourceFields\":[\"doc_id_s\"],\"targetField\":\"docs_t\","
        + "\"params\":{\"separator\":\",\",\"maxStringLength\":5}}",
        click("aa", 1, 1, NOW), click("x", 1, 1, NOW), click("bbbbbb", 1, 1, NOW), click("y", 1, 1, NOW), click("cc", 1, 1, NOW));
    // The first partial takes aa, then skips bbbbbb as too long and appends cc to reach exactly 5
    // characters; the second partial's x and y do not appear in the result.
    assertEquals("aa,cc", result.getFirstFieldValue("docs_t"));
  }

  @Test
  public void covarianceCountsRowsOfBothPartitions() throws Exception {
    // one click in each partition
    Aggregatable result = run("{\"type\":\"covariance\",\"sourceFields\":[\"weight_d\",\"rank_i\"],\"targetField\":\"cov_d\"}",
        CLICKS[0], CLICKS[1]);
    // sample covariance of the weights (1, 2) and ranks (1, 3)
    assertEquals(1.0, num(result, "weight_d.rank_i.cov_d"), 1e-9);
  }

  @Test
  public void configuredDefaultWeightIsUsed() throws Exception {
    Aggregatable result = run("{\"type\":\"pos_weight\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"pos_d\","
        + "\"params\":{\"weightField\":\"boost_d\",\"defaultWeight\":2}}", CLICKS);
    // no click has boost_d, so each weighs 2: at position 1 (0.7), 3 (1.2) and none (1.0)
    assertEquals(1.4 + 2.4 + 2.0, num(result, "pos_d"), 1e-4);
  }

  @Test
  public void scriptsComputeAndFilter() throws Exception {
    // Both the when and expr entries are mappers, so they run per event in map: when drops the
    // event of weight 1, and expr stores double_d = 4 and 8 on the two events that remain.
    Aggregatable result = run(
        "{\"type\":\"when\",\"sourceFields\":[\"weight_d\"],\"mapper\":true,\"params\":{\"expr\":\"weight_d > 1\"}},"
            + "{\"type\":\"expr\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"double_d\",\"mapper\":true,\"params\":{\"expr\":\"weight_d * 2\"}},"
            + "{\"type\":\"count\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"count_i\"},"
            + "{\"type\":\"sum\",\"sourceFields\":[\"double_d\"],\"targetField\":\"double_sum_d\"},"
            + "{\"type\":\"noop\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"nothing_d\"}",
        CLICKS);
    // the click of weight 1 is filtered out; expr doubles the weights of the other two
    assertEquals(2, (int) num(result, "count_i"));
    assertEquals(12.0, num(result, "double_sum_d"), 1e-9);
    // noop writes nothing to its target field.
    assertNull(result.getFirstFieldValue("nothing_d"));
  }
}
