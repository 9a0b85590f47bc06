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
import com.ixsadex.apollo.service.aggregation.functions.QuantilesBuilder;
import com.ixsadex.apollo.service.aggregation.functions.RegexBuilder;
import com.ixsadex.apollo.service.aggregation.functions.SimpleStatsBuilder;
import com.ixsadex.apollo.service.aggregation.functions.StreamSummaryBuilder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An aggregation definition, read as /aggregator/aggregations stores it, run over click events made
 * here in two partitions that are merged, combined and finished as the Spark job does.
 */
public class AggregationFunctionsTest {

  private static AggregationFunctionFactory factory;

  @BeforeClass
  public static void loadFunctions() {
    factory = new AggregationFunctionFactory(new HashSet<>(Arrays.asList(
        new SimpleStatsBuilder(), new QuantilesBuilder(), new StreamSummaryBuilder(), new RegexBuilder(), new CollectBuilder())));
  }

  private static Aggregatable click(String query, double weight) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("query_s", query);
    fields.put("weight_d", weight);
    fields.put("doc_id_s", weight < 4 ? "doc-a" : "doc-b");
    return new MapAggregatable(fields);
  }

  private static Aggregatable partition(CompositeFunction f, double... weights) {
    Aggregatable acc = new MapAggregatable();
    for (double w : weights) {
      acc = f.merge(acc, f.map(click("IPod  Nano", w)));
    }
    return acc;
  }

  @Test
  public void aggregatesClicksOfOneQuery() throws Exception {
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
    assertEquals(6, f.getFunctions().size());
    Aggregatable result = f.finishCombine(f.combine(partition(f, 1, 2), partition(f, 3, 4, 5)));

    assertEquals(5, ((Number) result.getFirstFieldValue("count_i")).intValue());
    assertEquals(15.0, ((Number) result.getFirstFieldValue("weight_sum_d")).doubleValue(), 1e-9);
    assertEquals(1.0, ((Number) result.getFirstFieldValue("0.weight_q_d")).doubleValue(), 1e-9);
    assertEquals(3.0, ((Number) result.getFirstFieldValue("2.weight_q_d")).doubleValue(), 0.5);
    assertEquals(5.0, ((Number) result.getFirstFieldValue("4.weight_q_d")).doubleValue(), 1e-9);
    assertEquals(Arrays.asList("ipod", "nano"), result.getFieldValues("terms_ss"));
    assertEquals(Collections.singletonList("doc-a"), result.getFieldValues("values.docs_ss"));
    assertEquals(3L, ((Number) result.getFirstFieldValue("counts.docs_ss")).longValue());
  }

  @Test
  public void unknownFunctionTypeIsRefused() {
    try {
      factory.buildFunction(new FunctionSpec("median_of_medians", Collections.singletonList("weight_d"), "m_d"), null);
      fail("an unknown function type must be refused");
    } catch (Exception expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("not supported"));
    }
  }
}
