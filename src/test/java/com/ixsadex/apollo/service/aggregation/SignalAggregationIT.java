package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.servlet.GuiceFilter;
import com.ixsadex.apollo.service.ApiGuiceContextListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrDocumentList;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RS-04/RS-05 through the started API (its webapp listener on a Jetty of the test's own, Spark in
 * local mode as the API runs it): aggregations defined as Spark job configurations of type
 * aggregation and run through the Spark jobs resource aggregate the signals posted to a collection
 * into its signals_aggr collection. The same API runs jobs through /jobs (a Spark job, a scheduled
 * task), the start-up registrars' tasks and messages sent now or on a schedule. An integration test (failsafe, its own JVM): the API installs
 * its configuration for the whole process.
 */
public class SignalAggregationIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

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

  private static SolrDocumentList aggregated(MiniSolrCloudCluster solr, String id) throws Exception {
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
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().setContext("/solr").build());
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    System.setProperty("curator.zk.connect", solr.getZkServer().getZkHost());
    System.setProperty("com.ixsadex.apollo.solr.zk.connect", solr.getZkServer().getZkAddress());
    System.setProperty("var.dir", tmp.newFolder("var").getPath());
    System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
    System.setProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
    // the API's system properties of conf/fusion-default.properties (api.systemProps)
    System.setProperty("fusion.spark.mode", "local");
    System.setProperty("fusion.spark.driver.type", "local");
    System.setProperty("spark.executor.extraJavaOptions", "-Dfusion.spark.local=true");
    System.setProperty("spark.driver.extraJavaOptions", "-Dfusion.spark.local=true");
    System.setProperty("spark.ui.enabled", "false");
    System.setProperty("spark.driver.host", "127.0.0.1");
    Server jetty = new Server(port);
    ServletContextHandler api = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    api.setContextPath("/api");
    api.addEventListener(new ApiGuiceContextListener());
    api.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    api.addServlet(DefaultServlet.class, "/");
    jetty.setHandler(api);
    try {
      jetty.start();
      String v1 = "http://127.0.0.1:" + port + "/api/v1";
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

      // RJ-01/02/04, BG-06: the click job again, started through /jobs (Spark back-end), watched to its end and kept in the history
      call("POST", v1 + "/jobs/spark:click/actions", "{\"action\":\"START\",\"comment\":\"test\"}");
      awaitStatus(v1 + "/jobs/spark:click", "success");
      awaitStatus(v1 + "/jobs/spark:click/history", "success");
      // RJ-03/05, BG-06: a task made through /tasks fires on its schedule (this API leads the jobs) and is listed with the jobs
      call("POST", v1 + "/tasks", "{\"type\":\"rest-call\",\"id\":\"ping\",\"callParams\":{\"uri\":\"" + v1 + "/system/ping/zk\"}}");
      call("PUT", v1 + "/jobs/task:ping/schedule",
          "{\"enabled\":true,\"triggers\":[{\"type\":\"cron\",\"enabled\":true,\"expression\":\"0/2 * * * * ?\"}]}");
      awaitStatus(v1 + "/jobs/task:ping", "success");
      String jobs = call("GET", v1 + "/jobs", null);
      assertTrue(jobs, jobs.contains("task:ping") && jobs.contains("spark:click"));
      assertTrue(call("GET", v1 + "/jobs/_schema", null).contains("triggers"));
      call("DELETE", v1 + "/jobs/task:ping/schedule", null);
      // BG-02, BG-03, BG-04: the start-up registrars' tasks, each with its schedule
      String registered = call("GET", v1 + "/tasks?hidden=true", null);
      for (String task : new String[] {"delete-old-system-logs", "delete-old-job-history", "refresh-autocomplete", "refresh-autocomplete-blob"}) {
        assertTrue(registered, registered.contains("\"id\":\"" + task + "\""));
      }
      assertTrue(call("GET", v1 + "/jobs/task:delete-old-job-history/schedule", null).contains("0 25 4 ? * SUN"));
      // RJ-07, RJ-06, MS-04: a message sent now through the log service; one scheduled a day ahead is kept in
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
      SolrDocumentList sql = aggregated(solr, "sql");
      assertEquals(2, sql.getNumFound());
      assertEquals(2L, ((Number) sql.get(0).getFirstValue("aggr_count_i")).longValue());
      assertEquals(1L, ((Number) sql.get(1).getFirstValue("aggr_count_i")).longValue());
      SolrDocumentList clicks = aggregated(solr, "click");
      assertEquals(2, clicks.getNumFound());
      assertEquals(2, ((Number) clicks.get(0).getFirstValue("decay_count_i")).intValue());
      assertEquals("click@query_s-doc_id_s", clicks.get(0).getFirstValue("aggr_type_s"));
      // the API's Spark context stops on request
      call("DELETE", v1 + "/spark/driver", null);
    } finally {
      jetty.stop();
      solr.shutdown();
    }
  }
}
