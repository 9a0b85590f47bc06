package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.experiment.ExperimentSQLSparkJob;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.catalog.SQLSupport;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;
import com.ixsadex.spark.job.config.GroundTruthSparkJobConfig;
import com.ixsadex.spark.job.config.dataexplorer.LevenshteinSpellCheckingJobConfig;
import com.ixsadex.spark.job.config.dataexplorer.SIPJobConfig;
import com.ixsadex.spark.job.config.recommender.QuerySimilarityJobConfig;
import com.ixsadex.spark.job.config.sql.SparkSQLLoaderJobConfig;
import com.ixsadex.spark.job.dataexplorer.LevenshteinSpellCheckingJob;
import com.ixsadex.spark.job.dataexplorer.SIPJobBuilder;
import com.ixsadex.spark.job.ranking.GroundTruthSparkJob;
import com.ixsadex.spark.job.recommender.QuerySimilarityJob;
import com.ixsadex.spark.job.sql.DefaultSolrDAO;
import com.ixsadex.spark.job.sql.SparkSQLLoader;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.sql.DefaultSolrDataFrameProvider;
import com.ixsadex.spark.sql.SolrPushdownStrategy;
import com.ixsadex.spark.sql.SqlEngineJdbcTest;
import com.ixsadex.spark.util.FusionUtil;
import com.google.inject.servlet.GuiceFilter;
import com.ixsadex.apollo.service.ApiGuiceContextListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.DispatcherType;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerFactory;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;

import scala.Option;

/**
 * Through the started API (its webapp listener on a Jetty of the test's own, Spark in
 * local mode as the API runs it): aggregations defined as Spark job configurations of type
 * aggregation and run through the Spark jobs resource aggregate the signals posted to a collection
 * into its signals_aggr collection. The same API runs jobs through /jobs (a Spark job, a scheduled
 * task), the start-up registrars' tasks and messages sent now or on a schedule. The licensed signal jobs read the
 * signals from Solr and write their collections, finding them through the started API, as the sip job
 * does with the documents of a collection; a custom job runs in a driver the API launches;
 * a query pipeline's catalog query stage runs its SQL in a SQL engine the test starts. An
 * integration test (failsafe, its own JVM): the
 * API installs its configuration for the whole process.
 */
public class SignalAggregationIT {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static MiniSolrCloudCluster solr;
  private static Server jetty;
  private static String v1;

  @BeforeClass
  public static void start() throws Exception {
    solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().setContext("/solr").build());
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    System.setProperty("curator.zk.connect", solr.getZkServer().getZkHost());
    System.setProperty("com.ixsadex.apollo.solr.zk.connect", solr.getZkServer().getZkAddress());
    System.setProperty("var.dir", tmp.newFolder("var").getPath());
    // where the API's Spark launchers write the logs of the drivers they start
    System.setProperty("LOG_DIR", tmp.newFolder("log").getPath());
    System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
    System.setProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
    // the API's system properties of conf/fusion-default.properties (api.systemProps)
    System.setProperty("fusion.spark.mode", "local");
    System.setProperty("fusion.spark.driver.type", "local");
    System.setProperty("spark.executor.extraJavaOptions", "-Dfusion.spark.local=true");
    System.setProperty("spark.driver.extraJavaOptions", "-Dfusion.spark.local=true");
    System.setProperty("spark.ui.enabled", "false");
    System.setProperty("spark.driver.host", "127.0.0.1");
    jetty = new Server(port);
    ServletContextHandler api = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    api.setContextPath("/api");
    api.addEventListener(new ApiGuiceContextListener());
    api.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    api.addServlet(DefaultServlet.class, "/");
    jetty.setHandler(api);
    jetty.start();
    v1 = "http://127.0.0.1:" + port + "/api/v1";
  }

  @AfterClass
  public static void stop() throws Exception {
    if (jetty != null) jetty.stop();
    if (solr != null) solr.shutdown();
  }

  private static String call(String method, String url, String body) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod(method);
    conn.setRequestProperty("Accept", "application/json");
    if (body != null) {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = conn.getResponseCode();
    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
    String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
    assertTrue(method + " " + url + " gave " + code + ": " + text, code < 300);
    return text;
  }

  private static String aggregation(String id, String definition) {
    return "{\"type\":\"aggregation\",\"id\":\"" + id + "\",\"inputCollection\":\"books_signals\",\"definition\":{\"id\":\""
        + id + "\",\"sourceCatchup\":false,\"outputCollection\":\"books_signals_aggr\"," + definition + "}}";
  }

  private static SolrDocumentList aggregated(String id) throws Exception {
    return solr.getSolrClient().query("books_signals_aggr",
        new SolrQuery("aggr_id_s:" + id).addSort("doc_id_s", SolrQuery.ORDER.asc)).getResults();
  }

  /** Waits until the job (or its history) shows the status. */
  private static void awaitStatus(String job, String status) throws Exception {
    String view = "";
    for (int i = 0; i < 300 && !view.contains("\"status\":\"" + status + "\""); i++) {
      Thread.sleep(100);
      view = call("GET", job, null);
    }
    assertTrue(view, view.contains("\"status\":\"" + status + "\""));
  }

  @Test
  public void postedSignalsAreAggregatedByAggregationJobs() throws Exception {
    call("POST", v1 + "/collections", "{\"id\":\"books\"}");
    // Without a licence the collection's own signal jobs stay off; aggregation jobs are basic
    // Spark jobs a user defines and runs: one in SQL (written through the Solr data source), one
    // with the click aggregator (written through the _system index pipeline).
    HttpURLConnection defaultJob = (HttpURLConnection) new URL(v1 + "/spark/configurations/books_click_signals_aggregation").openConnection();
    assertEquals(404, defaultJob.getResponseCode());
    call("POST", v1 + "/spark/configurations", aggregation("sql",
        "\"sql\":\"SELECT SUM(count_i) AS aggr_count_i, query AS query_s, doc_id AS doc_id_s FROM books_signals GROUP BY query, doc_id\""));
    call("POST", v1 + "/spark/configurations", aggregation("click", "\"aggregator\":\"click\",\"groupingFields\":[\"query\",\"doc_id\"]"));
    assertTrue(call("GET", v1 + "/spark/configurations/sql", null).contains("books_signals_aggr"));

    call("POST", v1 + "/signals/books?commit=true", "["
        + "{\"type\":\"click\",\"params\":{\"query\":\"hobbit\",\"docId\":\"b1\"}},"
        + "{\"type\":\"click\",\"params\":{\"query\":\"hobbit\",\"docId\":\"b1\"}},"
        + "{\"type\":\"click\",\"params\":{\"query\":\"hobbit\",\"docId\":\"b2\"}}]");
    for (String job : new String[] {"sql", "click"}) {
      String status = call("POST", v1 + "/spark/jobs/" + job + "?sync=true", null);
      assertTrue(status, status.contains("\"state\":\"finished\""));
    }

      // the click job again, started through /jobs (Spark back-end), watched to its end and kept in the history
      call("POST", v1 + "/jobs/spark:click/actions", "{\"action\":\"START\",\"comment\":\"test\"}");
      awaitStatus(v1 + "/jobs/spark:click", "success");
      awaitStatus(v1 + "/jobs/spark:click/history", "success");
      // a task made through /tasks fires on its schedule (this API leads the jobs) and is listed with the jobs
      call("POST", v1 + "/tasks", "{\"type\":\"rest-call\",\"id\":\"ping\",\"callParams\":{\"uri\":\"" + v1 + "/system/ping/zk\"}}");
      call("PUT", v1 + "/jobs/task:ping/schedule",
          "{\"enabled\":true,\"triggers\":[{\"type\":\"cron\",\"enabled\":true,\"expression\":\"0/2 * * * * ?\"}]}");
      awaitStatus(v1 + "/jobs/task:ping", "success");
      String jobs = call("GET", v1 + "/jobs", null);
      assertTrue(jobs, jobs.contains("task:ping") && jobs.contains("spark:click"));
      assertTrue(call("GET", v1 + "/jobs/_schema", null).contains("triggers"));
      call("DELETE", v1 + "/jobs/task:ping/schedule", null);
      // the start-up registrars' tasks, each with its schedule
      String registered = call("GET", v1 + "/tasks?hidden=true", null);
      for (String task : new String[] {"delete-old-system-logs", "delete-old-job-history", "refresh-autocomplete", "refresh-autocomplete-blob"}) {
        assertTrue(registered, registered.contains("\"id\":\"" + task + "\""));
      }
      assertTrue(call("GET", v1 + "/jobs/task:delete-old-job-history/schedule", null).contains("0 25 4 ? * SUN"));
      // a message sent now through the log service; one scheduled a day ahead is kept in
      // system_messages, its schedule goes through the old scheduler API, and the scheduler's call sends it
      assertTrue(call("POST", v1 + "/messaging/send", "[{\"id\":\"m-now\",\"type\":\"log\",\"subject\":\"Crawl done\","
          + "\"body\":\"42 documents\"}]").contains("\"errorCode\":0"));
      call("POST", v1 + "/messaging/send", "[{\"id\":\"m-later\",\"type\":\"log\",\"subject\":\"Nightly\",\"body\":\"All good\","
          + "\"schedule\":{\"id\":\"m-later\",\"repeatUnit\":\"day\",\"interval\":1,\"active\":true,\"startTime\":" + (System.currentTimeMillis() + 86400_000L) + "}}]");
      assertTrue(call("GET", v1 + "/messaging/scheduled", null).contains("m-later"));
      assertTrue(call("GET", v1 + "/scheduler/schedules", null).contains("service://messaging/send/log/m-later"));
      for (int i = 0; i < 100 && solr.getSolrClient().query("system_messages", new SolrQuery("id:m-later")).getResults().isEmpty(); i++) {
        Thread.sleep(100); // the store's buffered add
        solr.getSolrClient().commit("system_messages");
      }
      assertTrue(call("PUT", v1 + "/messaging/send/log/m-later", null).contains("\"errorCode\":0"));

    solr.getSolrClient().commit("books_signals_aggr");
    SolrDocumentList sql = aggregated("sql");
    assertEquals(2, sql.getNumFound());
    assertEquals(2L, ((Number) sql.get(0).getFirstValue("aggr_count_i")).longValue());
    assertEquals(1L, ((Number) sql.get(1).getFirstValue("aggr_count_i")).longValue());
    SolrDocumentList clicks = aggregated("click");
    assertEquals(2, clicks.getNumFound());
    assertEquals(2, ((Number) clicks.get(0).getFirstValue("decay_count_i")).intValue());
    assertEquals("click@query_s-doc_id_s", clicks.get(0).getFirstValue("aggr_type_s"));
    // the API's Spark context stops on request
    call("DELETE", v1 + "/spark/driver", null);
  }

  /**
   * The ground_truth and levenshtein job types, which need a licence to start through
   * the API: the jobs the API's builders make run here on a local Spark context, looking their
   * collections up through the started API, reading the signals from Solr and writing their output
   * collections.
   */
  @Test
  public void licensedSignalJobsReadAndWriteCollections() throws Exception {
    call("POST", v1 + "/collections", "{\"id\":\"shop\"}");
    // the scoped collections an app makes for its main collection
    call("POST", v1 + "/collections?relatedObjects=false&defaultFeatures=false", "{\"id\":\"shop_query_rewrite_staging\","
        + "\"type\":\"QUERY_REWRITE\",\"relatedCollectionId\":\"shop\",\"solrParams\":{\"numShards\":1,\"replicationFactor\":1,"
        + "\"configTemplate\":\"solr/conf/query_rewrite.zip\"}}");
    call("POST", v1 + "/collections?relatedObjects=false&defaultFeatures=false", "{\"id\":\"shop_spell\"}");
    // two searches for lamp, each followed by a click: on the second result, then on the first
    call("POST", v1 + "/signals/shop?commit=true", "["
        + "{\"id\":\"r1\",\"type\":\"response\",\"params\":{\"query\":\"lamp\",\"doc_ids_s\":\"A,B,C\"}},"
        + "{\"id\":\"r2\",\"type\":\"response\",\"params\":{\"query\":\"lamp\",\"doc_ids_s\":\"A,B,C\"}},"
        + "{\"id\":\"r3\",\"type\":\"response\",\"params\":{\"query\":\"lamps\",\"doc_ids_s\":\"A\"}},"
        + "{\"type\":\"click\",\"params\":{\"query\":\"lamp\",\"docId\":\"B\",\"fusionQueryId\":\"r1\"}},"
        + "{\"type\":\"click\",\"params\":{\"query\":\"lamp\",\"docId\":\"A\",\"fusionQueryId\":\"r2\"}}]");
    ObjectMapper mapper = ObjectMapperFactory.create();
    String zkHost = solr.getZkServer().getZkAddress();
    JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(
        new SparkConf().setMaster("local[1]").setAppName("signal-jobs")));
    try {
      GroundTruthSparkJobConfig groundTruth = mapper.readValue("{\"type\":\"ground_truth\",\"id\":\"gt\","
          + "\"signalsCollection\":\"shop_signals\",\"joinKeySearchLogs\":\"id\",\"joinKeySignals\":\"fusion_query_id\","
          + "\"searchLogsAddOpts\":{},\"signalsAddOpts\":{},\"filterQueries\":[],\"topQueriesLimit\":10}",
          GroundTruthSparkJobConfig.class);
      SparkJobResult result = new GroundTruthSparkJob("gt-run", groundTruth, FusionUtil.getApiZKConnection(),
          new SolrCollection(zkHost, "shop_signals", Option.empty()),
          new SolrCollection(zkHost, "shop_query_rewrite_staging", Option.empty())).run(sc);
      // both searched queries are counted; "lamps", never clicked, gets no ground truth
      assertEquals(2, result.getAdditionalProperties().get("queries"));
      assertEquals(Long.valueOf(2), result.getDocsWritten());
      // A: clicked once, skipped once; B: clicked once (skipped never: the other click was above it)
      SolrDocumentList truth = solr.getSolrClient().query("shop_query_rewrite_staging",
          new SolrQuery("type:ground_truth").addSort("docId", SolrQuery.ORDER.asc)).getResults();
      assertEquals(2, truth.getNumFound());
      assertEquals(0.5, ((Number) truth.get(0).getFirstValue("weight")).doubleValue(), 1e-9);
      assertEquals(1.0, ((Number) truth.get(1).getFirstValue("weight")).doubleValue(), 1e-9);

      // "lamps" is a letter from the most frequent query, "lamp"
      LevenshteinSpellCheckingJobConfig spell = mapper.readValue("{\"type\":\"levenshtein\",\"id\":\"spell\","
          + "\"inputCollection\":\"shop_signals\",\"outputCollection\":\"shop_spell\",\"queryField\":\"query\","
          + "\"sourceFields\":\"query\",\"samplePct\":1.0,\"maxDistance\":3,\"headSize\":1,\"lenScale\":4,\"trainingDataFrameConfigOptions\":{}}",
          LevenshteinSpellCheckingJobConfig.class);
      assertEquals(Long.valueOf(1), new LevenshteinSpellCheckingJob("spell-run", spell).run(sc).getDocsWritten());
      solr.getSolrClient().commit("shop_spell");
      SolrDocumentList pairs = solr.getSolrClient().query("shop_spell", new SolrQuery("*:*")).getResults();
      assertEquals(1, pairs.getNumFound());
      assertEquals("lamps", pairs.get(0).getFirstValue("otherQuery"));
      assertEquals("lamp", pairs.get(0).getFirstValue("headQuery"));
    } finally {
      sc.stop();
    }
  }

  /**
   * The sip job (licensed): the phrases frequent in a collection's documents, scored and tagged with
   * the POS model of the blob store, are written to the app's query rewrite staging collection and
   * the auto reviewed ones published.
   */
  @Test
  public void sipJobWritesInterestingPhrases() throws Throwable {
    // the app's collection and its query rewrite collections: staging, where the job writes, and the
    // one it publishes to
    call("POST", v1 + "/apps", "{\"id\":\"garden\"}");
    String[] texts = {"solar panel on the roof", "the solar panel charges the battery", "a new solar panel for the cabin",
        "solar panel kits are cheap", "clean the solar panel"};
    String[] tags = {"JJ NN IN DT NN", "DT JJ NN VBZ DT NN", "DT JJ JJ NN IN DT NN", "JJ NN NNS VBP JJ", "VB DT JJ NN"};
    StringBuilder tagged = new StringBuilder();
    for (int i = 0; i < texts.length; i++) {
      SolrInputDocument doc = new SolrInputDocument("id", "g" + i, "body_t", texts[i]);
      solr.getSolrClient().add("garden", doc);
      String[] words = texts[i].split(" "), wordTags = tags[i].split(" ");
      for (int w = 0; w < words.length; w++) {
        tagged.append(words[w]).append('_').append(wordTags[w]).append(w + 1 < words.length ? " " : "\n");
      }
    }
    solr.getSolrClient().commit("garden");
    // a POS model trained on the same sentences, where the job looks for the English one
    TrainingParameters params = TrainingParameters.defaultParams();
    params.put(TrainingParameters.CUTOFF_PARAM, 1);
    POSModel model = POSTaggerME.train("en", new WordTagSampleStream(new PlainTextByLineStream(
        () -> new ByteArrayInputStream(tagged.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)),
        params, new POSTaggerFactory());
    ByteArrayOutputStream bin = new ByteArrayOutputStream();
    model.serialize(bin);
    int code = 0;
    for (int i = 0; i < 60 && code != 200; i++, Thread.sleep(code == 200 ? 0 : 1000)) {
      HttpURLConnection put = (HttpURLConnection) new URL(v1 + "/blobs/nlp/models/en-pos-maxent.bin").openConnection();
      put.setRequestMethod("PUT");
      put.setDoOutput(true);
      put.setRequestProperty("Content-Type", "application/octet-stream");
      put.setRequestProperty("fusion-blob-type", "model:open-nlp");
      try (OutputStream out = put.getOutputStream()) {
        out.write(bin.toByteArray());
      }
      code = put.getResponseCode();
    }
    assertEquals(200, code);
    ObjectMapper mapper = ObjectMapperFactory.create();
    String analyzer = "{'analyzers':[{'name':'StdTokLower','tokenizer':{'type':'standard'},'filters':[{'type':'lowercase'}]}],"
        + "'fields':[{'regex':'.+','analyzer':'StdTokLower'}]}";
    SIPJobConfig config = mapper.readValue("{\"type\":\"sip\",\"id\":\"phrases\",\"trainingCollection\":\"garden\","
        + "\"trainingDataFilterQuery\":\"*:*\",\"fieldToVectorize\":\"body_t\",\"outputCollection\":\"garden_query_rewrite_staging\","
        + "\"trainingDataFrameConfigOptions\":{},\"trainingDataSamplingFraction\":1.0,\"ngramSize\":2,\"minmatch\":2,\"enableAutoPublish\":true,\"analyzerConfig\":"
        + mapper.writeValueAsString(analyzer.replace('\'', '"')) + "}", SIPJobConfig.class);
    JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(
        new SparkConf().setMaster("local[1]").setAppName("sip")));
    SparkJobResult result;
    try {
      result = new SIPJobBuilder().buildSparkJob("sip-run", config).run(sc);
    } finally {
      sc.stop();
    }
    // of the two pairs seen at least twice, "solar panel" (tagged JJ NN) is kept and "the solar" left out
    SolrDocumentList phrases = solr.getSolrClient().query("garden_query_rewrite_staging",
        new SolrQuery("type:phrase")).getResults();
    assertEquals(Long.valueOf(1), result.getDocsWritten());
    assertEquals(1, phrases.getNumFound());
    assertEquals("solar panel", phrases.get(0).getFirstValue("surface_form"));
    assertEquals(5, ((Number) phrases.get(0).getFirstValue("phrase_count")).intValue());
    assertEquals("auto", phrases.get(0).getFirstValue("review"));
    // auto reviewed, it is published
    assertEquals(1, solr.getSolrClient().query("garden_query_rewrite", new SolrQuery("surface_form:\"solar panel\""))
        .getResults().getNumFound());
  }

  /**
   * The query_similarity job (licensed): ALS on the clicks of a collection's signals, read from
   * Solr, writes the documents of each query and its similar queries into their collections.
   */
  @Test
  public void querySimilarityJobWritesSimilarQueries() throws Exception {
    call("POST", v1 + "/collections", "{\"id\":\"toys\"}");
    for (String out : new String[] {"toys_query_items", "toys_query_sims"}) {
      call("POST", v1 + "/collections?relatedObjects=false&defaultFeatures=false", "{\"id\":\"" + out + "\"}");
    }
    // two groups of queries, each clicking the documents of its own group
    StringBuilder clicks = new StringBuilder("[");
    for (String g : new String[] {"a", "b"}) {
      for (int q = 0; q < 6; q++) {
        for (int d = 1; d <= 3; d++) {
          clicks.append(clicks.length() > 1 ? "," : "").append("{\"type\":\"click\",\"params\":{\"query\":\"")
              .append(g).append("q").append(q).append("\",\"docId\":\"").append(g).append(d).append("\"}}");
        }
      }
    }
    call("POST", v1 + "/signals/toys?commit=true", clicks.append("]").toString());
    QuerySimilarityJobConfig config = ObjectMapperFactory.create().readValue("{\"type\":\"query_similarity\",\"id\":\"qsim\","
        + "\"trainingCollection\":\"toys_signals\",\"trainingDataFrameConfigOptions\":{},\"trainingDataFilterQuery\":\"type:click\","
        + "\"outputQuerySimCollection\":\"toys_query_sims\",\"outputItemsForQueriesCollection\":\"toys_query_items\","
        + "\"popularQueryMin\":1,\"trainingSampleFraction\":1.0,\"queryField\":\"query\",\"itemIdField\":\"doc_id\","
        + "\"weightField\":\"count_i\",\"numSims\":2,\"numItemsPerQuery\":2,\"initialRank\":2,\"maxTrainingIterations\":10,"
        + "\"initialAlpha\":1.0,\"initialLambda\":0.01,\"initialBlocks\":-1,\"gridSearchWidth\":0,\"randomSeed\":13,"
        + "\"implicitRatings\":true,\"alwaysTrain\":true}", QuerySimilarityJobConfig.class);
    String zkHost = solr.getZkServer().getZkAddress();
    JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(
        new SparkConf().setMaster("local[1]").setAppName("query-similarity")));
    long similarities;
    try {
      SparkJobResult result = new QuerySimilarityJob("qsim-run", config, new SolrCollection(zkHost, "toys_signals", Option.empty()),
          null, new SolrCollection(zkHost, "toys_query_items", Option.empty()),
          new SolrCollection(zkHost, "toys_query_sims", Option.empty()), FusionUtil.getApiZKConnection()).run(sc);
      similarities = ((Number) result.getAdditionalProperties().get("similaritiesWritten")).longValue();
    } finally {
      sc.stop();
    }
    // each query gets two documents and similar queries, all of its own group
    solr.getSolrClient().commit("toys_query_items");
    SolrDocumentList items = solr.getSolrClient().query("toys_query_items", new SolrQuery("*:*").setRows(100)).getResults();
    assertEquals(24, items.getNumFound());
    solr.getSolrClient().commit("toys_query_sims");
    SolrDocumentList sims = solr.getSolrClient().query("toys_query_sims", new SolrQuery("*:*").setRows(100)).getResults();
    assertEquals(similarities, sims.getNumFound());
    assertEquals(12, sims.stream().map(d -> d.getFirstValue("itemId")).distinct().count());
    for (SolrDocument doc : items) {
      assertEquals(doc.toString(), doc.getFirstValue("itemId").toString().charAt(0), doc.getFirstValue("userId").toString().charAt(0));
    }
    for (SolrDocument doc : sims) {
      assertEquals(doc.toString(), doc.getFirstValue("itemId").toString().charAt(0), doc.getFirstValue("otherItemId").toString().charAt(0));
    }
  }

  /**
   * The experiment_sql job (licensed): an experiment's click-through-rate metric, computed in Spark
   * SQL over the experiment's signals read from Solr, is written per variant to the job reports.
   */
  @Test
  public void experimentMetricIsComputedPerVariant() throws Exception {
    call("POST", v1 + "/collections", "{\"id\":\"paint\"}");
    call("POST", v1 + "/collections?relatedObjects=false&defaultFeatures=false", "{\"id\":\"paint_job_reports\"}");
    // two searches in each variant (named by the experiment and variant ids); both of variant a are
    // clicked, one of variant b
    StringBuilder signals = new StringBuilder("[");
    for (int i = 1; i <= 4; i++) {
      signals.append("{\"id\":\"e").append(i).append("\",\"type\":\"response\",\"params\":{\"query\":\"paint\",\"rows\":\"10\",")
          .append("\"numdocs\":\"3\",\"totaltime\":\"5\",\"start\":\"0\",\"doc_ids_s\":\"p1,p2\",\"userId\":\"u1\",\"fusionExperimentId\":\"colors\",")
          .append("\"fusionExperimentVariant\":\"colors:").append(i <= 2 ? "a" : "b").append("\"}},");
    }
    for (int i = 1; i <= 3; i++) {
      signals.append(i > 1 ? "," : "").append("{\"type\":\"click\",\"params\":{\"query\":\"paint\",\"docId\":\"p1\",\"fusionQueryId\":\"e")
          .append(i).append("\"}}");
    }
    call("POST", v1 + "/signals/paint?commit=true", signals.append("]").toString());
    // the job reads what Solr shows: wait for the clicks to be searchable
    for (int i = 0; i < 100 && solr.getSolrClient().query("paint_signals", new SolrQuery("type:click")).getResults().getNumFound() < 3; i++) {
      Thread.sleep(100);
    }
    ObjectMapper mapper = ObjectMapperFactory.create();
    Experiment experiment = mapper.readValue("{\"id\":\"colors\",\"baseSignalsCollection\":\"paint\",\"runId\":\"run1\","
        + "\"startTimestamp\":" + (System.currentTimeMillis() - 3600_000L) + ",\"variants\":[{\"id\":\"a\",\"name\":\"red\"},"
        + "{\"id\":\"b\",\"name\":\"blue\"}],\"metrics\":[{\"type\":\"ctr\",\"name\":\"CTR\",\"primary\":true}]}", Experiment.class);
    ExperimentSQLJobConfig config = (ExperimentSQLJobConfig) experiment.getMetrics().get(0).getSparkJobConfigs(experiment).get(0);
    String zkHost = solr.getZkServer().getZkAddress();
    JavaSparkContext sc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(
        new SparkConf().setMaster("local[1]").setAppName("experiment-sql")));
    try {
      // as the experiment_sql builder prepares the job
      SparkJobResult result = new ExperimentSQLSparkJob("ctr-run", config, SQLSupport.cleanSQL(config.getSql()),
          new SolrCollection(zkHost, "paint_signals", Option.empty()), Collections.emptyMap(),
          new SolrCollection(zkHost, "paint_job_reports", Option.empty()), new Date()).run(sc);
      assertEquals(Long.valueOf(2), result.getDocsWritten());
    } finally {
      sc.stop();
    }
    solr.getSolrClient().commit("paint_job_reports");
    SolrDocumentList reports = solr.getSolrClient().query("paint_job_reports",
        new SolrQuery("aggr_job_id_s:ctr-run").addSort("variant_id_s", SolrQuery.ORDER.asc)).getResults();
    assertEquals(2, reports.getNumFound());
    assertEquals(1.0, ((Number) reports.get(0).getFirstValue("value_d")).doubleValue(), 1e-9);
    assertEquals(0.5, ((Number) reports.get(1).getFirstValue("value_d")).doubleValue(), 1e-9);
  }

  /**
   * A query pipeline's analytics-catalog-query stage puts the request's parameter into its
   * SQL and answers with the rows the API's query executor gets from the SQL engine (started as
   * SqlEngineJdbcTest starts it) for a catalog project whose table is a collection.
   */
  @Test
  public void catalogQueryStageAnswersWithTheRowsOfItsSql() throws Exception {
    call("POST", v1 + "/collections", "{\"id\":\"lamps\"}");
    for (String[] lamp : new String[][] {{"l1", "red"}, {"l2", "blue"}, {"l3", "red"}}) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField("id", lamp[0]);
      doc.setField("color_s", lamp[1]);
      solr.getSolrClient().add("lamps", doc);
    }
    solr.getSolrClient().commit("lamps");
    // the catalog keeps its assets in the blob store, whose collection is made while the API starts
    for (int i = 0; i < 600 && ((HttpURLConnection) new URL(v1 + "/blobs").openConnection()).getResponseCode() != 200; i++) {
      Thread.sleep(100);
    }
    call("POST", v1 + "/catalog", "{\"name\":\"shop\",\"assetType\":\"project\",\"description\":\"the shop\"}");
    call("POST", v1 + "/catalog/shop/assets", "{\"projectId\":\"shop\",\"name\":\"lamps\",\"assetType\":\"table\","
        + "\"description\":\"lamps for sale\",\"format\":\"solr\",\"options\":[\"collection -> lamps\",\"zkhost -> " + solr.getZkServer().getZkAddress() + "\"]}");
    call("POST", v1 + "/query-pipelines", "{\"id\":\"lamps_sql\",\"stages\":[{\"type\":\"analytics-catalog-query\","
        + "\"catalogProjectId\":\"shop\",\"queryText\":\"SELECT id FROM lamps WHERE color_s = '${color}' ORDER BY id;\"}]}");
    // the SQL engine finds the catalog through the API, as the sql service does
    System.setProperty("fusion.fusion", v1.substring(0, v1.indexOf("/api")));
    SqlEngineJdbcTest.start();
    try {
      String answer = call("GET", v1 + "/query-pipelines/lamps_sql/collections/lamps/select?color=red", null);
      assertTrue(answer, answer.contains("\"results\":[{\"id\":\"l1\"},{\"id\":\"l3\"}]"));
    } finally {
      SqlEngineJdbcTest.stop();
    }
  }

  /**
   * The SQL engine's push-down to Solr (its strategy and data frame provider, installed as
   * SparkThriftserverComponent installs them) answers as Spark does: a global aggregate keeps its
   * HAVING, an aggregate over a limited subquery sees the limited rows only, and a projected integer
   * literal keeps its value.
   */
  @Test
  public void sqlPushdownAnswersAsSparkDoes() throws Exception {
    call("POST", v1 + "/collections", "{\"id\":\"stock\"}");
    for (int i = 1; i <= 5; i++) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField("id", "s" + i);
      doc.setField("qty_i", i);
      solr.getSolrClient().add("stock", doc);
    }
    solr.getSolrClient().commit("stock");
    SparkSession spark = SparkSession.builder().master("local[1]").appName("sql-pushdown").config("spark.ui.enabled", "false").getOrCreate();
    try {
      SolrPushdownStrategy.addPushdownStrategyIfNeeded(spark.sqlContext(), new DefaultSolrDataFrameProvider(spark, null, new BaseConfiguration()));
      spark.read().format("solr").option("zkhost", solr.getZkServer().getZkAddress()).option("collection", "stock").load()
          .createOrReplaceTempView("stock");
      assertEquals(0, spark.sql("SELECT sum(qty_i) AS total FROM stock HAVING sum(qty_i) > 100").collectAsList().size());
      assertEquals(2L, spark.sql("SELECT count(qty_i) FROM (SELECT qty_i FROM stock LIMIT 2) t").first().getLong(0));
      assertEquals(5, spark.sql("SELECT 5 AS five, id FROM stock ORDER BY id LIMIT 1").first().getInt(0));
    } finally {
      spark.stop();
    }
  }

  /**
   * parallel-bulk-loader with defineFieldsUsingInputSchema: the loader defines the input's fields in
   * Solr under names sanitized to Solr's pattern, so "first-name" is loaded as "first_name".
   */
  @Test
  public void bulkLoaderDefinesSanitizedFields() throws Exception {
    call("POST", v1 + "/collections", "{\"id\":\"people\"}");
    File dir = tmp.newFolder("people");
    Files.write(new File(dir, "people.json").toPath(), "{\"id\":\"p1\",\"first-name\":\"Ann\"}\n".getBytes(StandardCharsets.UTF_8));
    SparkSQLLoaderJobConfig config = new ObjectMapper().readValue("{\"type\":\"parallel-bulk-loader\",\"id\":\"people\",\"format\":\"json\","
        + "\"path\":\"" + dir.toURI() + "\",\"outputCollection\":\"people\",\"defineFieldsUsingInputSchema\":true}", SparkSQLLoaderJobConfig.class);
    SolrCollection people = new SolrCollection(solr.getZkServer().getZkAddress(), "people", Option.empty());
    SparkSession spark = SparkSession.builder().master("local[1]").appName("loader").config("spark.ui.enabled", "false").getOrCreate();
    try {
      SparkSQLLoader.runLoadSave(spark, config, "run1", null, people, new DefaultSolrDAO("run1", people), df -> df);
    } finally {
      spark.stop();
    }
    solr.getSolrClient().commit("people");
    assertEquals(1, solr.getSolrClient().query("people", new SolrQuery("first_name:Ann")).getResults().getNumFound());
  }

  /**
   * The main of the custom Spark job below: sums 1 to 10 on Spark and writes the sum into the
   * file its argument names.
   */
  public static class SumMain {
    public static void main(String[] args) throws Exception {
      SparkSession spark = SparkSession.builder().getOrCreate();
      long sum = spark.range(1, 11).groupBy().sum("id").first().getLong(0);
      Files.write(Paths.get(args[0]), String.valueOf(sum).getBytes(StandardCharsets.UTF_8));
      spark.stop();
    }
  }

  /**
   * A custom_spark_job (a basic job type): a jar uploaded to the blob store, run through the
   * Spark jobs resource as a custom job, is submitted to Spark by a driver the API launches.
   */
  @Test
  public void customJobRunsTheMainOfAnUploadedJar() throws Exception {
    String entry = SumMain.class.getName().replace('.', '/') + ".class";
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar); InputStream in = SumMain.class.getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new JarEntry(entry));
      IOUtils.copy(in, out);
    }
    // the blob store's collection is made while the API starts
    int code = 0;
    for (int i = 0; i < 60 && code != 200; i++, Thread.sleep(code == 200 ? 0 : 1000)) {
      HttpURLConnection put = (HttpURLConnection) new URL(v1 + "/blobs/sum.jar").openConnection();
      put.setRequestMethod("PUT");
      put.setDoOutput(true);
      put.setRequestProperty("Content-Type", "application/java-archive");
      put.setRequestProperty("fusion-blob-type", "spark:jar");
      try (OutputStream out = put.getOutputStream()) {
        out.write(jar.toByteArray());
      }
      code = put.getResponseCode();
    }
    assertEquals(200, code);
    File result = new File(tmp.getRoot(), "sum.txt");
    call("POST", v1 + "/spark/configurations", "{\"type\":\"custom_spark_job\",\"id\":\"sum\",\"resourceName\":\"sum.jar\","
        + "\"mainClass\":\"" + SumMain.class.getName() + "\",\"submitArgs\":[\"" + result + "\"],\"verboseReporting\":false,\"deleteOnExit\":true}");
    String status = call("POST", v1 + "/spark/jobs/sum?sync=true", null);
    assertTrue(status, status.contains("\"state\":\"finished\""));
    assertEquals("55", new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
  }
}
