/*
 * Builds query stages through a QueryStageFactory that knows nine stage classes, with a licence
 * manager bound through Guice. It runs each stage on a request that has only q, and optionally a
 * canned Solr JSON response, then checks the request params, the response documents or context
 * values. No Solr runs here; responses are parsed from JSON strings. The factory's manager grants
 * only what the none licence grants, and the refusal test shows result sorting is not among those
 * grants. So the other sorting tests build their stage directly, with a manager that grants that
 * one capability.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.license.NoneLicense;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.pipeline.query.stages.AdvancedBoostStage;
import com.ixsadex.apollo.pipeline.query.stages.LandingPageQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.ReturnQueryParamsStage;
import com.ixsadex.apollo.pipeline.query.stages.SolrFacetQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.qna.QueryEscapingQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.qna.ResultDocumentFieldSortingStage;
import com.ixsadex.apollo.pipeline.query.stages.qna.StopFilterQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.responses.ResponseDocExcludeQueryStage;
import com.ixsadex.apollo.pipeline.query.stages.responses.ResponseFieldRedactionQueryStage;
import com.ixsadex.apollo.solr.response.JSONResponse;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.ws.rs.core.MultivaluedHashMap;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query stage types built by the query stage factory from their JSON configs and run on queries.
 */
public class QueryStagesTest {
  /**
   * Assigned inside the Guice module in startStageFactory and shared by every test through stage.
   */
  private static QueryStageFactory factory;
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();

  @BeforeClass
  public static void startStageFactory() {
    // The factory is built inside the module because it takes the binder; the injector the call
    // returns is not kept.
    Guice.createInjector(binder -> {
      binder.bind(LicenseManager.class).toInstance(unlicensed());
      factory = new QueryStageFactory(ImmutableSet.of(StopFilterQueryStage.class, QueryEscapingQueryStage.class,
          LandingPageQueryStage.class, ResponseDocExcludeQueryStage.class, ResponseFieldRedactionQueryStage.class,
          ResultDocumentFieldSortingStage.class, SolrFacetQueryStage.class, ReturnQueryParamsStage.class,
          AdvancedBoostStage.class), binder);
    });
  }

  /** An install without a licence: the manager answers from the none licence. */
  public static LicenseManager unlicensed() {
    // Every call on the proxy, whatever its method, is answered by the none licence's isCapable
    // with the call's first argument.
    NoneLicense none = new NoneLicense();
    return (LicenseManager) Proxy.newProxyInstance(QueryStagesTest.class.getClassLoader(),
        new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> none.isCapable((String) args[0]));
  }

  /**
   * The type string picks the stage class; init runs here, before any test calls process.
   */
  private static QueryStage<?> stage(String json) throws Exception {
    StageConfig config = MAPPER.readValue(json, StageConfig.class);
    QueryStage<?> stage = (QueryStage<?>) factory.createStage(config.getType(), new StageAssistFactoryParams(
        config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    stage.init();
    return stage;
  }

  /**
   * A null solrJson leaves the request with no response; otherwise the JSON is attached as the
   * response with empty headers.
   */
  private static QueryRequestAndResponse query(String q, String solrJson) throws Exception {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.add("q", q);
    QueryRequestAndResponse query = QueryRequestAndResponse.newRequest(params, new MultivaluedHashMap<>(), "GET");
    return solrJson == null ? query : query.withResponse(new MultivaluedHashMap<>(), JSONResponse.create(solrJson), 1);
  }

  /**
   * Assumes a JSONResponse whose "response" map holds a "docs" list.
   */
  private static List<?> docs(QueryRequestAndResponse answered) {
    Map<?, ?> response = (Map<?, ?>) ((JSONResponse) answered.response.get().getInnerResponse()).getUnderlyingObject().get("response");
    return (List<?>) response.get("docs");
  }

  @Test
  public void stopWordsAreFilteredFromTheQuery() throws Exception {
    // The double space and the capitalised "What" test that matching trims the listed words and
    // ignores case; the kept words keep their case and end up one space apart.
    QueryRequestAndResponse q = query("What is  the price of a Kettle", null);
    stage("{\"type\":\"stop-filter-query-stage\",\"id\":\"s\",\"inputParam\":\"q\",\"stopWords\":\"what, is,the,of,a\"}").process(q, DefaultContext.newContext());
    assertEquals("price Kettle", q.request.getFirstParam("q"));
  }

  @Test
  public void querySyntaxIsEscaped() throws Exception {
    // Each of +, (, ), : and / gets a backslash while spaces and digits stay; the expected string
    // doubles the backslashes for Java.
    QueryRequestAndResponse q = query("c++ (beta): 2/3", null);
    stage("{\"type\":\"query-escaping-query-stage\",\"id\":\"e\",\"inputParam\":\"q\"}").process(q, DefaultContext.newContext());
    assertEquals("c\\+\\+ \\(beta\\)\\: 2\\/3", q.request.getFirstParam("q"));
  }

  @Test
  public void matchingQueryGetsItsLandingPage() throws Exception {
    Context context = DefaultContext.newContext();
    // The regex rule's captured word fills %s, so "shoes sale" gives /offers/shoes; the exact rule
    // for "returns" does not match this query.
    stage("{\"type\":\"landing-pages\",\"id\":\"l\",\"queryParam\":\"q\",\"matchCount\":1,\"rules\":[{\"keyword\":\"(\\\\w+) sale\",\"mode\":\"regex\",\"url\":\"/offers/%s\"},"
        + "{\"keyword\":\"returns\",\"mode\":\"exact\",\"url\":\"/help/returns\"}]}").process(query("shoes sale", null), context);
    assertEquals(Collections.singletonList("/offers/shoes"), context.get(LandingPageQueryStage.LANDING_PAGES_PROPERTY));
  }

  @Test
  public void matchingDocumentsAreDroppedFromTheResults() throws Exception {
    // The pattern "none" matches doc 1 and doc 3, whose multivalued stock holds "none", so one
    // document stays and 2 is stored as the removed count.
    QueryRequestAndResponse answered = query("tv", "{\"response\":{\"numFound\":3,\"docs\":[{\"id\":\"1\",\"stock\":\"none\"},"
        + "{\"id\":\"2\",\"stock\":\"many\"},{\"id\":\"3\",\"stock\":[\"none\",\"old\"]}]}}");
    Context context = DefaultContext.newContext();
    stage("{\"type\":\"result-doc-exclusion\",\"id\":\"x\",\"matchRules\":[{\"field\":\"stock\",\"pattern\":\"none\"}]}").process(answered, context);
    assertEquals(1, docs(answered).size());
    assertEquals(Integer.valueOf(2), context.get(ResponseDocExcludeQueryStage.CONTEXT_KEY_NUM_REMOVED));
  }

  @Test
  public void matchingFieldsAreRedacted() throws Exception {
    QueryRequestAndResponse answered = query("staff", "{\"response\":{\"numFound\":2,\"docs\":[{\"id\":\"1\",\"ssn\":\"123-45-6789\"},{\"id\":\"2\",\"ssn\":\"n/a\"}]}}");
    // Only doc 1's value fits the digit pattern, so doc 1 loses the whole field while doc 2 keeps
    // "n/a".
    stage("{\"type\":\"result-field-redaction\",\"id\":\"r\",\"filters\":[{\"field\":\"ssn\",\"pattern\":\"\\\\d{3}-\\\\d{2}-\\\\d{4}\",\"exclusive\":true}]}")
        .process(answered, DefaultContext.newContext());
    assertFalse(((Map<?, ?>) docs(answered).get(0)).containsKey("ssn"));
    assertEquals("n/a", ((Map<?, ?>) docs(answered).get(1)).get("ssn"));
  }

  @Test
  public void resultSortingIsRefusedWithoutALicence() throws Exception {
    // init succeeds without the licence; the refusal comes only when process runs.
    QueryStage<?> sorting = stage("{\"type\":\"result-doc-field-sorting\",\"id\":\"o\",\"sortField\":\"price\",\"sortOrder\":\"asc\"}");
    try {
      sorting.process(query("tv", "{\"response\":{\"numFound\":0,\"docs\":[]}}"), DefaultContext.newContext());
      fail("sorted without a licence");
    } catch (UnsupportedOperationException expected) {
      assertEquals("Required licensed capability not found: fusion.ai.qa", expected.getMessage());
    }
  }

  // a document without the sort field sorts as if the field held 0
  @Test
  public void documentsLackingTheSortFieldAreSortedToo() throws Exception {
    // Ascending with the missing price as 0 gives 0 (id 2), 2 (id 3), 5 (id 1).
    QueryRequestAndResponse answered = query("tv", "{\"response\":{\"numFound\":3,\"docs\":[{\"id\":\"1\",\"price\":5},"
        + "{\"id\":\"2\"},{\"id\":\"3\",\"price\":2}]}}");
    sortingStage("{\"type\":\"result-doc-field-sorting\",\"id\":\"o\",\"sortField\":\"price\",\"sortOrder\":\"asc\"}")
        .process(answered, DefaultContext.newContext());
    assertEquals(Arrays.asList("2", "3", "1"), docs(answered).stream().map(d -> ((Map<?, ?>) d).get("id")).collect(Collectors.toList()));
  }

  // without failOnError a sort that fails leaves the results as they came, as its default of false says
  @Test
  public void aFailedSortLeavesTheResultsWhenFailOnErrorIsLeftOut() throws Exception {
    // "high" is not a number, so the sort cannot compare it; the test only checks that both
    // documents remain.
    QueryRequestAndResponse answered = query("tv", "{\"response\":{\"numFound\":2,\"docs\":[{\"id\":\"1\",\"price\":\"high\"},"
        + "{\"id\":\"2\",\"price\":2}]}}");
    sortingStage("{\"type\":\"result-doc-field-sorting\",\"id\":\"o\",\"sortField\":\"price\",\"sortOrder\":\"asc\"}")
        .process(answered, DefaultContext.newContext());
    assertEquals(2, docs(answered).size());
  }

  /**
   * The stage is built directly rather than through the factory so that it can get a manager that
   * answers true only for the one capability the sorting stage asks for.
   */
  private static QueryStage<?> sortingStage(String json) throws Exception {
    StageConfig config = MAPPER.readValue(json, StageConfig.class);
    LicenseManager licensed = (LicenseManager) Proxy.newProxyInstance(QueryStagesTest.class.getClassLoader(),
        new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> "fusion.ai.qa".equals(args[0]));
    QueryStage<?> stage = new ResultDocumentFieldSortingStage(new StageAssistFactoryParams(
        config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config), licensed);
    stage.init();
    return stage;
  }

  @Test
  public void facetParametersAreAdded() throws Exception {
    QueryRequestAndResponse q = query("tv", null);
    // The leading space in " bl" is expected to be trimmed; per-field options take the form
    // f.<field>.facet.<option>, and facet.field keeps the config order.
    stage("{\"type\":\"facet\",\"id\":\"f\",\"fieldFacets\":[{\"field\":\"brand\",\"limit\":5,\"minCount\":1},{\"field\":\"color\",\"prefix\":\" bl\"}]}")
        .process(q, DefaultContext.newContext());
    assertEquals("true", q.request.getFirstParam("facet"));
    assertEquals(Arrays.asList("brand", "color"), q.request.getParam("facet.field"));
    assertEquals("5", q.request.getFirstParam("f.brand.facet.limit"));
    assertEquals("bl", q.request.getFirstParam("f.color.facet.prefix"));
  }

  @Test
  public void queryParamsAreReturnedInTheResponse() throws Exception {
    // No response was attached, yet the returned request has one, holding the request params under
    // query-params as a map of lists, printed {q=[tv]}.
    QueryRequestAndResponse answered = stage("{\"type\":\"return-queryparams\",\"id\":\"r\"}")
        .process(query("tv", null), DefaultContext.newContext());
    Map<?, ?> fusion = (Map<?, ?>) ((JSONResponse) answered.response.get().getInnerResponse()).getUnderlyingObject().get("fusion");
    assertEquals("{q=[tv]}", String.valueOf(fusion.get("query-params")));
  }

  @Test
  public void documentsFromTheContextAreBoosted() throws Exception {
    Context context = DefaultContext.newContext();
    // Each DocumentResult's score becomes the constant-score weight of its boost clause, so d1
    // gets ^=2.0 and d2 gets ^=1.0.
    context.put("recs", Arrays.asList(new DocumentResult("d1", 2.0), new DocumentResult("d2", 1.0)));
    QueryRequestAndResponse q = query("tv", null);
    stage("{\"type\":\"adv-boost\",\"id\":\"b\",\"boostingMethod\":\"query-param\",\"boostingParam\":\"bq\",\"key\":\"recs\",\"boostFieldName\":\"id\"}")
        .process(q, context);
    assertEquals(Arrays.asList("({!field f='id' v='d1'})^=2.0", "({!field f='id' v='d2'})^=1.0"), q.request.getParam("bq"));
    // The stage also sets defType to edismax and leaves q untouched.
    assertEquals("edismax", q.request.getFirstParam("defType"));
    assertEquals("tv", q.request.getFirstParam("q"));
  }
}
