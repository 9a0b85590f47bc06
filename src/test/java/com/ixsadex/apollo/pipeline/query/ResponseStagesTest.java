/*
 * Tests query stages that rework a Solr response or the request, together with two messaging
 * stages, each built from a JSON config by one shared query stage factory. The class setup builds
 * that factory once for nine stage classes, with a license proxy that passes only the fusion.ai.qa
 * check. stage parses and initialises a stage. answered builds a q=tv request that already carries
 * a fixed Solr JSON response, and docs and field read the documents back after a stage has run.
 * The messaging tests replace the stage's messaging client with a proxy that records each message
 * sent.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.stages.RollupRecAggregatorStage;
import com.ixsadex.apollo.pipeline.query.stages.messaging.LoggingQueryMessageStage;
import com.ixsadex.apollo.pipeline.query.stages.messaging.PagerDutyQueryMessageStage;
import com.ixsadex.apollo.pipeline.query.stages.qna.PerResultVectorsDistanceScorerStage;
import com.ixsadex.apollo.pipeline.query.stages.qna.ResponseMathExpressionQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.qna.RewritePaginationParametersStage;
import com.ixsadex.apollo.pipeline.query.stages.responses.MergeValuesAsFeatureQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.responses.ResponsePairwiseSwapQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.responses.ResponseShuffleQueryStage;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.response.JSONResponse;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.ws.rs.core.MultivaluedHashMap;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query stage types that rework the Solr response (and the QnA ones of a licensed install), built
 * by the query stage factory from their JSON configs.
 */
public class ResponseStagesTest {
  /**
   * Assigned in the class setup inside the injector's configure lambda; it can create only the
   * nine listed stage types.
   */
  private static QueryStageFactory factory;
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  /**
   * Five documents, ids a to e, so each test can see which positions a stage moved.
   */
  private static final String FIVE_DOCS = "{\"response\":{\"numFound\":5,\"start\":0,\"docs\":[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"c\"},{\"id\":\"d\"},{\"id\":\"e\"}]}}";

  @BeforeClass
  public static void startStageFactory() {
    // A licensed install: the QnA stages check fusion.ai.qa on every query.
    LicenseManager licensed = (LicenseManager) Proxy.newProxyInstance(ResponseStagesTest.class.getClassLoader(),
        new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> "fusion.ai.qa".equals(args[0]));
    // The factory uses this injector's binder, so stages receive the license proxy bound here.
    Guice.createInjector(binder -> {
      binder.bind(LicenseManager.class).toInstance(licensed);
      factory = new QueryStageFactory(ImmutableSet.of(ResponseShuffleQueryStage.class, ResponsePairwiseSwapQueryStage.class,
          MergeValuesAsFeatureQueryStage.class, RewritePaginationParametersStage.class, ResponseMathExpressionQueryStage.class,
          PerResultVectorsDistanceScorerStage.class, RollupRecAggregatorStage.class, LoggingQueryMessageStage.class, PagerDutyQueryMessageStage.class), binder);
    });
  }

  /**
   * The type inside the config selects the stage class, and init runs before the stage is
   * returned, so callers can process right away.
   */
  private static QueryStage<?> stage(String json) throws Exception {
    StageConfig config = MAPPER.readValue(json, StageConfig.class);
    QueryStage<?> stage = (QueryStage<?>) factory.createStage(config.getType(), new StageAssistFactoryParams(
        config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    stage.init();
    return stage;
  }

  /**
   * Gives a q=tv GET request an answer as if Solr had already replied with solrJson, so response
   * stages can run without a Solr server.
   */
  private static QueryRequestAndResponse answered(String solrJson) throws Exception {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "tv");
    return QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET")
        .withResponse(new MultivaluedHashMap<>(), JSONResponse.create(solrJson), 1);
  }

  /**
   * Reads the list under response.docs from the response's underlying map, casting each entry to a
   * map; a differently shaped response fails with a ClassCastException.
   */
  private static List<Map<?, ?>> docs(QueryRequestAndResponse answered) {
    Map<?, ?> response = (Map<?, ?>) ((JSONResponse) answered.response.get().getInnerResponse()).getUnderlyingObject().get("response");
    return ((List<?>) response.get("docs")).stream().map(d -> (Map<?, ?>) d).collect(Collectors.toList());
  }

  /**
   * Keeps the document order and gives null for any document that lacks the field.
   */
  private static List<Object> field(QueryRequestAndResponse answered, String name) {
    return docs(answered).stream().map(d -> d.get(name)).collect(Collectors.toList());
  }

  @Test
  public void topDocumentsAreShuffled() throws Exception {
    QueryRequestAndResponse answered = answered(FIVE_DOCS);
    // shuffleTopN is a string here; only the first three documents may move.
    stage("{\"type\":\"response-shuffle\",\"id\":\"s\",\"shuffleTopN\":\"3\"}").process(answered, DefaultContext.newContext());
    // The order is random, so only the set of the first three ids and the fixed tail are checked.
    assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(field(answered, "id").subList(0, 3)));
    assertEquals(Arrays.asList("d", "e"), field(answered, "id").subList(3, 5));
    for (Map<?, ?> doc : docs(answered).subList(0, 3)) {
      // The original position counts from 1: a was 1, b was 2 and c was 3, found from each id's
      // place in "abc".
      assertEquals("abc".indexOf((String) doc.get("id")) + 1, doc.get(ResponseShuffleQueryStage.FUSION_ORIGINAL_POSITION));
    }
  }

  @Test
  public void twoPositionsAreSwapped() throws Exception {
    QueryRequestAndResponse answered = answered(FIVE_DOCS);
    // Positions count from 1, so "2, 4" swaps b and d.
    stage("{\"type\":\"response-pairwise-swap\",\"id\":\"p\",\"positionsToSwap\":\"2, 4\"}").process(answered, DefaultContext.newContext());
    assertEquals(Arrays.asList("a", "d", "c", "b", "e"), field(answered, "id"));
    // Only the two swapped documents get an original position: d, now second, came from 4, and b,
    // now fourth, came from 2.
    assertEquals(Arrays.asList(null, 4, null, 2, null), field(answered, ResponsePairwiseSwapQueryStage.FUSION_ORIGINAL_POSITION));
  }

  @Test
  public void contextWeightsBecomeALtrFeature() throws Exception {
    // Document a already has a bm25 feature and sku s1; document b has sku s2 and no features.
    QueryRequestAndResponse answered = answered("{\"response\":{\"numFound\":2,\"docs\":[{\"id\":\"a\",\"sku\":\"s1\",\"[features]\":\"bm25=1.5\"},{\"id\":\"b\",\"sku\":\"s2\"}]}}");
    Context context = DefaultContext.newContext();
    // The join map from the context gives s1 the weight 0.75 and gives s2 nothing.
    context.put("weights", Collections.singletonMap("s1", 0.75));
    stage("{\"type\":\"response-doc-weights-to-ltr-feature\",\"id\":\"w\",\"contextKey\":\"weights\",\"joinField\":\"sku\",\"featureName\":\"recWeight\"}")
        .process(answered, context);
    // The new feature is appended after a's existing one with a comma; b, missing from the map,
    // gets 0.0 as its only feature.
    assertEquals(Arrays.asList("bm25=1.5,recWeight=0.75", "recWeight=0.0"), field(answered, "[features]"));
  }

  @Test
  public void moreRowsAreFetchedAndTheOriginalPageIsCutBack() throws Exception {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", "tv");
    // The caller asks for the page of two rows that starts at offset 1.
    params.add("start", "1");
    params.add("rows", "2");
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    Context context = DefaultContext.newContext();
    // The stage widens the request to 50 rows from offset 0 and leaves a function in the context
    // under RESPONSE_TRANSFORMER.
    stage("{\"type\":\"fusion-reranking\",\"id\":\"r\",\"rowsFromSolrToRerank\":50}").process(query, context);
    assertEquals("50", query.request.getFirstParam("rows"));
    assertEquals("0", query.request.getFirstParam("start"));
    // Applying that function to a five-document answer cuts it back to the requested page: offset
    // 1, two rows, so b and c.
    QueryRequestAndResponse answered = (QueryRequestAndResponse) context.getProperty(Context.RESPONSE_TRANSFORMER, Function.class)
        .apply(answered(FIVE_DOCS));
    assertEquals(Arrays.asList("b", "c"), field(answered, "id"));
  }

  @Test
  public void expressionIsComputedPerDocument() throws Exception {
    QueryRequestAndResponse answered = answered("{\"response\":{\"numFound\":2,\"docs\":[{\"id\":\"a\",\"score\":5.0,\"sim\":0.8},{\"id\":\"b\",\"score\":10.0,\"sim\":0.2}]}}");
    // max_score is not in the response; the test's numbers need it to be 10.0, the larger of the
    // two scores.
    stage("{\"type\":\"response-math-expression\",\"id\":\"m\",\"expression\":\"0.5 * score / max_score + 0.5 * sim\",\"resultFieldName\":\"ensemble\"}")
        .process(answered, DefaultContext.newContext());
    // Worked: a gives 0.5*5/10 + 0.5*0.8 = 0.25 + 0.4 = 0.65, and b gives 0.5*10/10 + 0.5*0.2 =
    // 0.5 + 0.1 = 0.6.
    assertEquals(Arrays.asList(0.65, 0.6), field(answered, "ensemble"));
  }

  @Test
  public void documentVectorsAreScoredAgainstTheQueryVector() throws Exception {
    QueryRequestAndResponse answered = answered("{\"response\":{\"numFound\":2,\"docs\":[{\"id\":\"a\",\"vec\":[1.0,0.0]},{\"id\":\"b\",\"vec\":[3.0,4.0]}]}}");
    Context context = DefaultContext.newContext();
    // The query vector is read from the context key named in the config, as a double array.
    context.put("qvec", new double[]{0.0, 1.0});
    stage("{\"type\":\"per-result-vectors-distance\",\"id\":\"v\",\"queryVectorContextKey\":\"qvec\",\"documentVectorField\":\"vec\","
        + "\"keepDocumentVectorField\":false,\"distanceType\":\"cosine_similarity\",\"documentDistanceResultField\":\"sim\",\"failOnError\":true}")
        .process(answered, context);
    // Cosine similarity with (0,1): a=(1,0) is orthogonal, giving 0.0, and b=(3,4) gives 4/5 =
    // 0.8.
    assertEquals(Arrays.asList(0.0, 0.8), field(answered, "sim"));
    // keepDocumentVectorField false removes the vec field once it has been scored.
    assertFalse(docs(answered).get(0).containsKey("vec"));
  }

  @Test
  public void signalDocumentsAreRolledUpIntoWeightedResults() throws Exception {
    Context context = DefaultContext.newContext();
    // The signals come in as a search response stored in the context under "signals"; document x
    // appears twice.
    context.setProperty("signals", MAPPER.readValue("{\"responseHeader\":{\"status\":0},\"response\":{\"numFound\":3,\"docs\":["
        + "{\"doc_id\":\"x\",\"weight\":1.0},{\"doc_id\":\"y\",\"weight\":5.0},{\"doc_id\":\"x\",\"weight\":2.0}]}}", SearchAPI.SearchResponse.class));
    // The Solr answer passed to process is not checked; the rolled-up results go into the context
    // under "recs".
    stage("{\"type\":\"rollup-rec-aggr\",\"id\":\"r\",\"key\":\"signals\",\"resultKey\":\"recs\",\"rollupField\":\"doc_id\",\"weightField\":\"weight\","
        + "\"weightFunction\":\"sum\",\"sort\":true,\"maxRows\":10}").process(answered(FIVE_DOCS), context);
    List<DocumentResult> recs = new ArrayList<>((List<DocumentResult>) context.get("recs"));
    // With sum, x rolls up to 1.0 + 2.0 = 3.0 and y stays 5.0, so the sort puts y before x.
    assertEquals(Arrays.asList("y", "x"), recs.stream().map(DocumentResult::getDocId).collect(Collectors.toList()));
    assertEquals(3.0, recs.get(1).getWeight(), 1e-9);
  }

  /** The messaging service of the API, recording what the stages send. */
  private static MessagingClientResource recording(List<Message> sent) {
    // Every method of the proxy treats its first argument as a list of messages, adds them to
    // sent, and returns an empty MessageResponse.
    return (MessagingClientResource) Proxy.newProxyInstance(ResponseStagesTest.class.getClassLoader(),
        new Class<?>[]{MessagingClientResource.class}, (proxy, method, args) -> {
          sent.addAll((List<Message>) args[0]);
          return new MessageResponse();
        });
  }

  @Test
  public void aMessageIsSentPerQuery() throws Exception {
    List<Message> sent = new ArrayList<>();
    LoggingQueryMessageStage stage = (LoggingQueryMessageStage) stage("{\"type\":\"logging-message\",\"id\":\"l\",\"from\":\"search\",\"to\":[\"ops\"],"
        + "\"messageSubjectTemplate\":\"query\",\"messageBodyTemplate\":\"searched\",\"responseKey\":\"sent\",\"logLevel\":\"warn\"}");
    // whenReady gives the stage the recording client in place of the API's messaging service.
    stage.whenReady(recording(sent));
    Context context = DefaultContext.newContext();
    stage.process(answered(FIVE_DOCS), context);
    // One process call sends exactly one message.
    assertEquals(1, sent.size());
    // The configured logLevel travels with the message as its "level" service parameter.
    assertEquals("warn", sent.get(0).getMessageServiceParams().get("level"));
    // The messaging response is stored in the context under the configured responseKey "sent".
    assertTrue(context.get("sent") instanceof MessageResponse);
  }

  @Test
  public void pagerDutyIncidentIsRenderedFromTheQuery() throws Exception {
    List<Message> sent = new ArrayList<>();
    PagerDutyQueryMessageStage stage = (PagerDutyQueryMessageStage) stage("{\"type\":\"pagerduty-message\",\"id\":\"p\",\"eventType\":\"trigger\","
        + "\"incidentDescription\":\"bad query: <q>\",\"incidentKey\":\"search\",\"client\":\"shop\",\"clientURL\":\"http://shop\",\"responseKey\":\"paged\"}");
    // The recording client replaces the messaging service, so the rendered incident can be read
    // back from sent.
    stage.whenReady(recording(sent));
    stage.process(answered(FIVE_DOCS), DefaultContext.newContext());
    // The <q> placeholder in the description is filled with the request's q value, tv.
    assertEquals("bad query: tv", sent.get(0).getMessageServiceParams().get("incidentDescription_s"));
    // The configured event type is passed as the eventType_s service parameter.
    assertEquals("trigger", sent.get(0).getMessageServiceParams().get("eventType_s"));
  }
}
