/*
 * Builds aggregation functions from JSON definitions through AggregationFunctionFactory and runs
 * them over synthetic click events the way a partitioned job would. Each event goes through map,
 * the results are folded into a partition with merge, two partitions are joined with combine, and
 * finishCombine produces the final fields. One test checks several functions together over weights
 * 1 to 5, another combines an empty partition with a filled one, a table test checks one function
 * at a time with values worked out by hand, and the last checks that an unknown type is refused.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.CompositeFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.service.aggregation.functions.CollectBuilder;
import com.ixsadex.apollo.service.aggregation.functions.LogicalBuilder;
import com.ixsadex.apollo.service.aggregation.functions.QuantilesBuilder;
import com.ixsadex.apollo.service.aggregation.functions.RegexBuilder;
import com.ixsadex.apollo.service.aggregation.functions.ScriptBuilder;
import com.ixsadex.apollo.service.aggregation.functions.SimpleStatsBuilder;
import com.ixsadex.apollo.service.aggregation.functions.StreamSummaryBuilder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An aggregation definition, read as /aggregator/aggregations stores it, run over click events made
 * here in two partitions that are merged, combined and finished as the Spark job does.
 */
public class AggregationFunctionsTest {

  /**
   * Built once for the class from seven builders; the supported function types are the union of
   * what they offer.
   */
  private static AggregationFunctionFactory factory;

  @BeforeClass
  public static void loadFunctions() {
    factory = new AggregationFunctionFactory(new HashSet<>(Arrays.asList(
        new SimpleStatsBuilder(), new QuantilesBuilder(), new StreamSummaryBuilder(), new RegexBuilder(), new CollectBuilder(), new LogicalBuilder(), new ScriptBuilder())));
  }

  /**
   * Every event has the same query, so the grouping field never splits the test data.
   */
  private static Aggregatable click(String query, double weight) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("query_s", query);
    fields.put("weight_d", weight);
    // Weights 1, 2 and 3 give doc-a and 4 and 5 give doc-b, so doc-a is the more frequent id.
    fields.put("doc_id_s", weight < 4 ? "doc-a" : "doc-b");
    return new MapAggregatable(fields);
  }

  /**
   * Folds the mapped events into an accumulator that starts empty; with no weights the result is
   * an empty MapAggregatable.
   */
  private static Aggregatable partition(CompositeFunction f, double... weights) {
    Aggregatable acc = new MapAggregatable();
    for (double w : weights) {
      // The query has two spaces in it, which the \s+ split and replace regexes collapse.
      acc = f.merge(acc, f.map(click("IPod  Nano", w)));
    }
    return acc;
  }

  @Test
  public void aggregatesClicksOfOneQuery() throws Exception {
    // The Java string "\\\\s+" becomes "\\s+" in the JSON, which reads as the regex \s+.
    AggregationType type = new ObjectMapper().readValue("{\"id\":\"click-weights\",\"groupingFields\":[\"query_s\"],"
        + "\"aggregates\":["
        + "{\"type\":\"split\",\"sourceFields\":[\"query_s\"],\"targetField\":\"terms_ss\",\"mapper\":true,\"params\":{\"regex\":\"\\\\s+\",\"lower\":true}},"
        + "{\"type\":\"ucollect\",\"sourceFields\":[\"terms_ss\"],\"targetField\":\"terms_ss\"},"
        + "{\"type\":\"topk\",\"sourceFields\":[\"doc_id_s\"],\"targetField\":\"docs_ss\",\"params\":{\"k\":1}},"
        + "{\"type\":\"count\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"count_i\"},"
        + "{\"type\":\"sum\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"weight_sum_d\"},"
        + "{\"type\":\"quantiles\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"weight_q_d\",\"params\":{\"quantiles\":4}}]}",
        AggregationType.class);
    assertTrue(factory.getSupportedFunctions().containsAll(Arrays.asList("count", "sum", "quantiles", "topk", "split", "ucollect")));

    CompositeFunction f = factory.buildCompositeFunction(type);
    // One function per entry in aggregates, in the definition.
    assertEquals(6, f.getFunctions().size());
    // Partitions [1, 2] and [3, 4, 5] are combined before finishCombine, so the counts cross
    // partitions.
    Aggregatable result = f.finishCombine(f.combine(partition(f, 1, 2), partition(f, 3, 4, 5)));

    // Five events in all: two plus three.
    assertEquals(5, ((Number) result.getFirstFieldValue("count_i")).intValue());
    // 1 + 2 + 3 + 4 + 5 = 15.
    assertEquals(15.0, ((Number) result.getFirstFieldValue("weight_sum_d")).doubleValue(), 1e-9);
    // With quantiles 4 the points are keyed 0 to 4; point 0 is the minimum, 1.
    assertEquals(1.0, ((Number) result.getFirstFieldValue("0.weight_q_d")).doubleValue(), 1e-9);
    // Point 2 is the median, 3; the wider tolerance allows for an approximate estimate.
    assertEquals(3.0, ((Number) result.getFirstFieldValue("2.weight_q_d")).doubleValue(), 0.5);
    // Point 4 is the maximum, 5.
    assertEquals(5.0, ((Number) result.getFirstFieldValue("4.weight_q_d")).doubleValue(), 1e-9);
    // split lowercases "IPod  Nano" into ipod and nano on every event, and ucollect keeps each
    // term once.
    assertEquals(Arrays.asList("ipod", "nano"), result.getFieldValues("terms_ss"));
    // topk with k 1 keeps doc-a, which occurs three times against doc-b's two.
    assertEquals(Collections.singletonList("doc-a"), result.getFieldValues("values.docs_ss"));
    // The count beside the top value is doc-a's 3.
    assertEquals(3L, ((Number) result.getFirstFieldValue("counts.docs_ss")).longValue());
  }

  @Test
  public void quantilesOfAPartitionCombinedIntoAnEmptyOne() throws Exception {
    CompositeFunction f = factory.buildCompositeFunction(new ObjectMapper().readValue("{\"id\":\"q\",\"groupingFields\":[\"query_s\"],"
        + "\"aggregates\":[{\"type\":\"quantiles\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"weight_q_d\",\"params\":{\"quantiles\":4}}]}",
        AggregationType.class));
    // The empty partition must not shift the quantiles of weights 1, 2 and 3.
    Aggregatable result = f.finishCombine(f.combine(partition(f), partition(f, 1, 2, 3)));
    assertEquals(1.0, ((Number) result.getFirstFieldValue("0.weight_q_d")).doubleValue(), 1e-9);
    // Point 4 is 3, the largest weight of the filled partition.
    assertEquals(3.0, ((Number) result.getFirstFieldValue("4.weight_q_d")).doubleValue(), 1e-9);
  }

  /** Aggregates the weights 1 to 5 (doc-a below 4, doc-b above) in two partitions; a filtered event is left out. */
  private static Aggregatable aggregate(String aggregates) throws Exception {
    // The given aggregates are joined inside a definition with id table that groups on query_s.
    CompositeFunction f = factory.buildCompositeFunction(new ObjectMapper().readValue(
        "{\"id\":\"table\",\"groupingFields\":[\"query_s\"],\"aggregates\":[" + aggregates + "]}", AggregationType.class));
    Aggregatable[] parts = {new MapAggregatable(), new MapAggregatable()};
    for (int w = 1; w <= 5; w++) {
      Aggregatable mapped = f.map(click("IPod  Nano", w));
      // map returns null for an event that a mapper filters out, and such an event is not merged.
      if (mapped != null) {
        // w % 2 sends the even weights 2 and 4 to parts[0] and the odd weights 1, 3 and 5 to
        // parts[1].
        parts[w % 2] = f.merge(parts[w % 2], mapped);
      }
    }
    // parts[0] is combined first, so collected lists start with the values of weights 2 and 4.
    return f.finishCombine(f.combine(parts[0], parts[1]));
  }

  private static String fn(String type, String source, String target, String more) {
    // more is appended as it is after targetField, so it must start with a comma or be empty.
    return "{\"type\":\"" + type + "\",\"sourceFields\":[\"" + source + "\"],\"targetField\":\"" + target + "\"" + more + "}";
  }

  // the functions not run above, one row each
  @Test
  public void everyFunctionGivesItsValue() throws Exception {
    // Sums w_d into out_d; only the script row appends it.
    String sum = "," + fn("sum", "w_d", "out_d", "");
    // Each row holds the aggregates JSON, the field to read and the expected value. Over weights 1
    // to 5 with mean 3 the squared deviations are 4, 1, 0, 1 and 4, so the variance is 10 / 5 = 2,
    // divided by n and not by n - 1, and the stddev is the square root of 2. The fourth powers of
    // the deviations sum to 34, so the kurtosis is 5 * 34 / 10² - 3 = -1.3, and the skewness is 0
    // because the weights are symmetric around 3. 1 * 2 * 3 * 4 * 5 = 120 gives the geoMean and
    // the sumOfLogs. collect lists parts[0] (weights 2 and 4: doc-a, doc-b) before parts[1] (1, 3,
    // 5: doc-a, doc-a, doc-b). A count of 10 after copy means each of the five events then holds
    // two doc_id_s values, the unless row leaves only weights 1 to 3, and the script row sums the
    // squares to 55.
    Object[][] table = {
        {fn("mean", "weight_d", "out_d", ""), "out_d", 3.0},
        {fn("geoMean", "weight_d", "out_d", ""), "out_d", Math.pow(120, 0.2)},
        {fn("stddev", "weight_d", "out_d", ""), "out_d", Math.sqrt(2)},
        {fn("variance", "weight_d", "out_d", ""), "out_d", 2.0},
        {fn("max", "weight_d", "out_d", ""), "out_d", 5.0},
        {fn("min", "weight_d", "out_d", ""), "out_d", 1.0},
        {fn("sumOfLogs", "weight_d", "out_d", ""), "out_d", Math.log(120)},
        {fn("sumOfSquares", "weight_d", "out_d", ""), "out_d", 55.0},
        {fn("skewness", "weight_d", "out_d", ""), "out_d", 0.0},
        {fn("kurtosis", "weight_d", "out_d", ""), "out_d", 5 * 34.0 / 100 - 3},
        {fn("cardinality", "doc_id_s", "out_l", ""), "out_l", 2L},
        {fn("histogram", "weight_d", "h_d", ""), "counts.h_d", Arrays.asList(1, 1, 1, 1, 1)},
        {fn("collect", "doc_id_s", "out_ss", ""), "out_ss", Arrays.asList("doc-a", "doc-b", "doc-a", "doc-a", "doc-b")},
        {fn("copy", "doc_id_s", "", ",\"mapper\":true") + "," + fn("count", "doc_id_s", "n_i", ""), "n_i", 10},
        {fn("unless", "weight_d", "", ",\"mapper\":true,\"params\":{\"expr\":\"weight_d > 3\"}") + ","
            + fn("count", "weight_d", "n_i", ""), "n_i", 3},
        {fn("delete", "doc_id_s", "", ",\"mapper\":true") + "," + fn("count", "doc_id_s", "n_i", ""), "n_i", 0},
        {fn("replace", "query_s", "q_s", ",\"params\":{\"regex\":\"\\\\s+\",\"replace\":\"_\"}"), "q_s", "IPod_Nano"},
        {fn("script", "weight_d", "w_d", ",\"mapper\":true,\"params\":{\"mergeScript\":\"event.setField('w_d', weight_d * weight_d)\"}")
            + sum, "out_d", 55.0}};
    for (Object[] row : table) {
      Aggregatable result = aggregate((String) row[0]);
      Object expected = row[2];
      List<Object> values = result.getFieldValues((String) row[1]);
      // A list expectation is compared with all of the field's values, anything else with the
      // first value only.
      Object actual = expected instanceof List ? values : result.getFirstFieldValue((String) row[1]);
      if (expected instanceof Double) {
        assertEquals(row[0].toString(), (Double) expected, ((Number) actual).doubleValue(), 1e-9);
      } else if (expected instanceof Long || expected instanceof Integer) {
        assertEquals(row[0].toString(), ((Number) expected).longValue(), ((Number) actual).longValue());
      } else {
        // Strings are compared with equals.
        assertEquals(row[0].toString(), expected, actual);
      }
    }
  }

  @Test
  public void unknownFunctionTypeIsRefused() {
    try {
      // The spec names a type that no registered builder supports; the second argument is null.
      factory.buildFunction(new FunctionSpec("median_of_medians", Collections.singletonList("weight_d"), "m_d"), null);
      fail("an unknown function type must be refused");
    } catch (Exception expected) {
      // Any exception passes as long as its message contains "not supported".
      assertTrue(expected.getMessage(), expected.getMessage().contains("not supported"));
    }
  }
}
