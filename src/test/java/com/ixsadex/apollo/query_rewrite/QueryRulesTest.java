/*
 * Tests Rule objects made from rewrite JSON directly, with no Solr or stores behind them. Each
 * rule applies itself to a request with applyToRequest or to a response with applyToResponse. The
 * tests then check the exact parameter strings and response tree that result. The first test then
 * hands the rules to the augment stage through the lw.rules context key, the same key the rules
 * processing stage fills.
 */
package com.ixsadex.apollo.query_rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.RulesAugmentResponseStageConfig;
import com.ixsadex.apollo.pipeline.query.stages.RulesAugmentResponseStage;
import com.ixsadex.apollo.solr.response.JSONResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.ws.rs.core.MultivaluedHashMap;
import org.junit.Test;

/**
 * Business rules read from their stored JSON rewrite a request (block list, boost list), and the
 * rules-augment stage then adds the matched rules' response values (a banner) to the Solr response.
 * The other rule types change the request or the response as their type says.
 */
public class QueryRulesTest {

  @Test
  public void rulesRewriteTheRequestAndAugmentTheResponse() throws Exception {
    ObjectMapper mapper = ObjectMapperFactory.create();
    List<Rule> rules = new ArrayList<>();
    for (String json : Arrays.asList(
        "{\"type\":\"block_list\",\"id\":\"b1\",\"name\":\"rule 1\",\"search_terms\":[\"shoes\"],\"field_name\":\"brand\",\"field_values\":[\"acme\",\"zeta\"]}",
        "{\"type\":\"boost_list\",\"id\":\"b2\",\"name\":\"rule 2\",\"search_terms\":[\"shoes\"],\"field_name\":\"sku\",\"field_values\":[\"s1\",\"s2\"]}",
        "{\"type\":\"banner\",\"id\":\"b3\",\"name\":\"rule 3\",\"search_terms\":[\"shoes\"],\"banner_url\":\"http://x/sale.png\",\"zone\":\"top\"}")) {
      // These type values deserialize to Rule subclasses of QueryRewrite, which the cast relies
      // on.
      rules.add((Rule) mapper.readValue(json, QueryRewrite.class));
    }

    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "shoes");
    params.add("defType", "edismax");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    // Rules are applied in list order, so the parameters the boost rule adds follow the block
    // rule's.
    rules.forEach(rule -> rule.applyToRequest(query));

    assertEquals(Arrays.asList("*:* -({!terms v=$block_list_b1 f=brand})"), query.request.getParam("fq"));
    // The blocked values are passed as one comma-joined parameter, named from the rule type and
    // id, which the filter refers to.
    assertEquals("acme,zeta", query.request.getFirstParam("block_list_b1"));
    assertEquals("shoes", query.request.getFirstParam(Rule.ORIG_Q_PARAM));
    // defType is switched to lucene and the original edismax query is kept inside the new q, with
    // the user text saved under ORIG_Q_PARAM.
    assertEquals("lucene", query.request.getFirstParam("defType"));
    // Boost values get constant scores that fall by one in list order, 1000000.0 for s1 and
    // 999999.0 for s2, so the order of field_values is the order of ranking.
    assertEquals("({!term f=sku v=$rules_item_b2_0})^=1000000.0 OR ({!term f=sku v=$rules_item_b2_1})^=999999.0",
        query.request.getFirstParam("rules_ordered_q"));
    assertTrue(query.request.getFirstParam("q"), query.request.getFirstParam("q").contains("edismax"));

    QueryRequestAndResponse answered = query.withResponse(new MultivaluedHashMap<>(),
        JSONResponse.create("{\"response\":{\"numFound\":1,\"docs\":[{\"id\":\"s1\"}]}}"), 3);
    RulesAugmentResponseStageConfig config = new RulesAugmentResponseStageConfig("augment", null, null);
    RulesAugmentResponseStage stage = new RulesAugmentResponseStage(
        new StageAssistFactoryParams("augment", DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config), mapper, null);
    Context context = DefaultContext.newContext();
    // The augment stage reads the matched rules from this key.
    context.put("lw.rules", rules);
    stage.process(answered, context);

    Map<String, Object> tree = ((JSONResponse) answered.response.get().getInnerResponse()).getUnderlyingObject();
    // The banner comes back as a JSON string with its url and zone, in a list under the top-level
    // section that also holds redirects and response values.
    assertEquals(Arrays.asList("{\"url\":\"http://x/sale.png\",\"zone\":\"top\"}"), ((Map<?, ?>) tree.get("fusion")).get("banner"));
  }

  // the request side of the bury, filter, attribute boost, facet and param rules
  @Test
  public void ruleTypesRewriteTheRequest() throws Exception {
    QueryRequestAndResponse query = ruled(
        "{\"type\":\"bury_list\",\"id\":\"u1\",\"name\":\"bury\",\"search_terms\":[\"shoes\"],\"field_name\":\"sku\",\"field_values\":[\"s9\"]}",
        "{\"type\":\"filter_list\",\"id\":\"f1\",\"name\":\"only\",\"search_terms\":[\"shoes\"],\"field_name\":\"brand\",\"field_values\":[\"acme\",\"zeta\"]}",
        "{\"type\":\"boost_attributes\",\"id\":\"a1\",\"name\":\"red\",\"search_terms\":[\"shoes\"],\"boost_param\":\"bq\",\"boost_query\":\"color:red^5\"}",
        "{\"type\":\"set_facets\",\"id\":\"c1\",\"name\":\"facets\",\"search_terms\":[\"shoes\"],\"facet_data\":[{\"fieldName\":\"brand\",\"minCount\":2}]}",
        "{\"type\":\"set_params\",\"id\":\"p1\",\"name\":\"params\",\"search_terms\":[\"shoes\"],\"params\":[{\"key\":\"rows\",\"value\":\"5\",\"policy\":\"replace\"},{\"key\":\"debug\",\"policy\":\"remove\"}]}");
    // A buried value gets the tiny constant score 0.001, placed ahead of the filter list's first
    // value, which scores 1000000.0.
    assertTrue(query.request.getFirstParam("rules_ordered_q"), query.request.getFirstParam("rules_ordered_q").startsWith(
        "({!term f=sku v=$rules_item_u1_0})^=0.001 OR ({!term f=brand v=$rules_item_f1_0})^=1000000.0"));
    assertEquals("s9", query.request.getFirstParam("rules_item_u1_0"));
    assertEquals(Arrays.asList("{!terms v=$filter_list_f1 f=brand}"), query.request.getParam("fq"));
    assertEquals("acme,zeta", query.request.getFirstParam("filter_list_f1"));
    assertEquals("color:red^5", query.request.getFirstParam("bq"));
    assertEquals("true", query.request.getFirstParam("facet"));
    // The facet field gets an ex local parameter naming brand, and the rule's minCount becomes the
    // per-field f.brand.facet.mincount.
    assertEquals(Arrays.asList("{!ex=\"brand\"}brand"), query.request.getParam("facet.field"));
    assertEquals("2", query.request.getFirstParam("f.brand.facet.mincount"));
    assertEquals("5", query.request.getFirstParam("rows"));
    // The set_params rule replaced rows and removed the debug=true that ruled adds.
    assertFalse(query.request.hasParam("debug"));
  }

  // the response side of the pin, redirect, response value and facet rules
  @Test
  public void ruleTypesChangeTheResponse() throws Exception {
    List<Rule> rules = rules(
        "{\"type\":\"pinned\",\"id\":\"n1\",\"name\":\"pin\",\"search_terms\":[\"shoes\"],\"field_name\":\"id\",\"pinned_values\":[{\"value\":\"d3\",\"position\":1}]}",
        "{\"type\":\"redirect\",\"id\":\"r1\",\"name\":\"go\",\"search_terms\":[\"shoes\"],\"redirect_url\":\"http://x/shoes\"}",
        "{\"type\":\"response_value\",\"id\":\"v1\",\"name\":\"val\",\"search_terms\":[\"shoes\"],\"response_values\":[{\"key\":\"note\",\"value\":\"sale\"}]}",
        "{\"type\":\"set_facets\",\"id\":\"c1\",\"name\":\"facets\",\"search_terms\":[\"shoes\"],\"facet_data\":[{\"fieldName\":\"brand\",\"boostValues\":[\"zeta\"]}]}");
    // The request has no parameters, since applyToResponse is called on each rule directly without
    // matching the query.
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(new MultivaluedHashMap<>(), new MultivaluedHashMap<>(), "GET")
        .withResponse(new MultivaluedHashMap<>(), JSONResponse.create("{\"response\":{\"numFound\":3,\"start\":0,\"docs\":["
            + "{\"id\":\"d1\"},{\"id\":\"d2\"},{\"id\":\"d3\"}]},\"facet_counts\":{\"facet_queries\":{},"
            + "\"facet_fields\":{\"brand\":[\"acme\",5,\"zeta\",2]}}}"), 3);
    rules.forEach(rule -> rule.applyToResponse(query));
    Map<String, Object> tree = ((JSONResponse) query.response.get().getInnerResponse()).getUnderlyingObject();
    // Pinned position 1 puts d3 first, at index 0 of the docs list.
    assertEquals("d3", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) tree.get("response")).get("docs")).get(0)).get("id"));
    assertEquals(Arrays.asList("http://x/shoes"), ((Map<?, ?>) tree.get("fusion")).get("redirect"));
    assertEquals(Arrays.asList("sale"), ((Map<?, ?>) tree.get("fusion")).get("note"));
    // The boosted facet value moves to the front with its count, so the pairs become zeta 2 then
    // acme 5.
    assertEquals(Arrays.asList("zeta", 2, "acme", 5), ((Map<?, ?>) ((Map<?, ?>) tree.get("facet_counts")).get("facet_fields")).get("brand"));
  }

  /**
   * Each JSON string is read as a QueryRewrite and cast to Rule, keeping the given order.
   */
  private static List<Rule> rules(String... json) throws Exception {
    ObjectMapper mapper = ObjectMapperFactory.create();
    List<Rule> rules = new ArrayList<>();
    for (String rule : json) {
      rules.add((Rule) mapper.readValue(rule, QueryRewrite.class));
    }
    return rules;
  }

  private static QueryRequestAndResponse ruled(String... json) throws Exception {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "shoes");
    // debug=true is added so the set_params remove policy has a parameter to remove.
    params.add("debug", "true");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    rules(json).forEach(rule -> rule.applyToRequest(query));
    return query;
  }
}
