package com.ixsadex.apollo.query_rewrite;

import static org.junit.Assert.assertEquals;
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
      rules.add((Rule) mapper.readValue(json, QueryRewrite.class));
    }

    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "shoes");
    params.add("defType", "edismax");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    rules.forEach(rule -> rule.applyToRequest(query));

    assertEquals(Arrays.asList("*:* -({!terms v=$block_list_b1 f=brand})"), query.request.getParam("fq"));
    assertEquals("acme,zeta", query.request.getFirstParam("block_list_b1"));
    assertEquals("shoes", query.request.getFirstParam(Rule.ORIG_Q_PARAM));
    assertEquals("lucene", query.request.getFirstParam("defType"));
    assertEquals("({!term f=sku v=$rules_item_b2_0})^=1000000.0 OR ({!term f=sku v=$rules_item_b2_1})^=999999.0",
        query.request.getFirstParam("rules_ordered_q"));
    assertTrue(query.request.getFirstParam("q"), query.request.getFirstParam("q").contains("edismax"));

    QueryRequestAndResponse answered = query.withResponse(new MultivaluedHashMap<>(),
        JSONResponse.create("{\"response\":{\"numFound\":1,\"docs\":[{\"id\":\"s1\"}]}}"), 3);
    RulesAugmentResponseStageConfig config = new RulesAugmentResponseStageConfig("augment", null, null);
    RulesAugmentResponseStage stage = new RulesAugmentResponseStage(
        new StageAssistFactoryParams("augment", DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config), mapper, null);
    Context context = DefaultContext.newContext();
    context.put("lw.rules", rules);
    stage.process(answered, context);

    Map<String, Object> tree = ((JSONResponse) answered.response.get().getInnerResponse()).getUnderlyingObject();
    assertEquals(Arrays.asList("{\"url\":\"http://x/sale.png\",\"zone\":\"top\"}"), ((Map<?, ?>) tree.get("fusion")).get("banner"));
  }
}
