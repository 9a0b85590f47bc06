package com.ixsadex.apollo.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.metrics.jmx.SimpleJMXCollector;
import com.ixsadex.apollo.metrics.jmx.model.MBeanConfig;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shell's jobs, run as a user runs them: `java -jar lib/apollo.jar <command>` (Start) in the
 * FUSION_HOME that the build lays out, with ZooKeeper started through the agent.
 */
public class ShellIT {

  static final File HOME = new File(System.getProperty("fusion.home", "target/fusion-home")).getAbsoluteFile();

  public static class Result {
    public int exitCode;
    public String output;
  }

  public static Result shell(String... command) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("java", "-DFUSION_HOME=" + HOME, "-jar", new File(HOME, "lib/apollo.jar").getPath()));
    cmd.add(String.join(" ", command));
    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    Result result = new Result();
    result.output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    assertTrue("shell timed out: " + result.output, process.waitFor(6, TimeUnit.MINUTES));
    result.exitCode = process.exitValue();
    return result;
  }

  @BeforeClass
  public static void startZooKeeper() throws Exception {
    Result start = shell("start zookeeper");
    assertTrue(start.output, start.output.contains("Successfully started zookeeper on port 9983"));
  }

  @AfterClass
  public static void stopAll() throws Exception {
    Result stop = shell("stop all");
    assertTrue(stop.output, stop.output.contains("Successfully stopped zookeeper"));
    assertTrue(stop.output, stop.output.contains("agent service"));
  }

  @Test
  public void statusReportsTheAgentAndItsServices() throws Exception {
    Result status = shell("status agent zookeeper");
    assertTrue(status.output, status.output.contains("agent is running on port 8091"));
    assertTrue(status.output, status.output.contains("zookeeper is running on port 9983"));
  }

  @Test
  public void statusWithNoNameReportsTheDefaultGroup() throws Exception {
    Result status = shell("status");
    assertTrue(status.output, status.output.contains("zookeeper is running on port 9983"));
  }

  @Test
  public void allNamesEveryService() throws Exception {
    Result status = shell("status all");
    for (String service : Arrays.asList("zookeeper", "solr", "api", "connectors-classic", "connectors-rpc", "spark-master", "spark-worker", "sql")) {
      assertTrue(status.output, status.output.contains(service + " is "));
    }
  }

  @Test
  public void solrStartsInSolrCloudModeAndStops() throws Exception {
    Result start = shell("start solr");
    assertTrue(start.output, start.output.contains("Successfully started solr on port 8983"));
    String info = IOUtils.toString(new java.net.URL("http://localhost:8983/solr/admin/info/system?wt=json"), StandardCharsets.UTF_8);
    assertTrue(info, info.contains("\"zkHost\":\"localhost:9983/solr\""));
    assertTrue(shell("status solr").output.contains("solr is running on port 8983"));
    Result stop = shell("stop solr");
    assertTrue(stop.output, stop.output.contains("Successfully stopped solr"));
  }

  @Test
  public void unknownServiceIsRefused() throws Exception {
    Result start = shell("start nosuch");
    assertTrue(start.output, start.output.contains("Service 'nosuch' not found"));
  }

  @Test
  public void configPrintsOneServiceAndOneProperty() throws Exception {
    Result config = shell("config zookeeper");
    assertTrue(config.output, config.output.contains("\"pidFile\":\"" + HOME + "/var/zookeeper/zookeeper.pid\""));
    Result port = shell("config -p port solr");
    assertTrue(port.output, port.output.trim().endsWith("8983"));
  }

  @Test
  public void generateCommandPrintsTheLaunchCommand() throws Exception {
    Result command = shell("start -g solr");
    assertTrue(command.output, command.output.contains("start.jar jetty.home=" + HOME + "/apps/jetty-home"));
    assertTrue(command.output, command.output.contains("-DzkHost=localhost:9983/solr"));
  }

  @Test
  public void zkCommandsImportExportUpdateAndDelete() throws Exception {
    Path dir = Files.createTempDirectory("zk");
    Path in = dir.resolve("in.json");
    Files.write(in, ("{\"request\":{\"params\":{\"path\":\"/it\",\"encodeValues\":\"utf-8\",\"recursive\":true}},"
        + "\"response\":{\"path\":\"/it\",\"data\":\"hello\",\"children\":[{\"path\":\"/it/x\",\"data\":\"one\"}]}}").getBytes(StandardCharsets.UTF_8));
    assertEquals(0, shell("zk:import -f " + in).exitCode);
    Path out = dir.resolve("out.json");
    shell("zk:export -p /it -r -e utf-8 -f " + out);
    String exported = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
    assertTrue(exported, exported.contains("{\"path\":\"/it/x\",\"children\":null,\"data\":\"one\"}"));

    Path update = dir.resolve("update.json");
    Files.write(update, new String(Files.readAllBytes(in), StandardCharsets.UTF_8).replace("\"one\"", "\"two\"").getBytes(StandardCharsets.UTF_8));
    shell("zk:update -o -f " + update);
    Files.delete(out);
    shell("zk:export -p /it/x -e utf-8 -f " + out);
    assertTrue(new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains("\"data\":\"two\""));

    shell("zk:delete -p /it -r");
    Result gone = shell("zk:export -p /it -f " + dir.resolve("gone.json"));
    assertTrue(gone.output, gone.output.contains("Invalid path /it"));
  }

  @Test
  public void maskedPasswordIsSetOnEachWindowsService() throws Exception {
    // NSSM, the Windows service manager the main drives, is replaced by a script that logs its calls.
    Path dir = Files.createTempDirectory("nssm");
    Path nssm = dir.resolve("nssm");
    Files.write(nssm, ("#!/bin/sh\nprintf '%s\\n' \"$*\" >> " + dir.resolve("calls") + "\n").getBytes(StandardCharsets.UTF_8));
    nssm.toFile().setExecutable(true);
    String java = "java -cp " + new File(HOME, "lib/apollo.jar") + " " + GetMaskedPasswordMain.class.getName();
    ProcessBuilder builder = new ProcessBuilder("script", "-qec", java, "/dev/null").redirectErrorStream(true);
    builder.environment().put("NSSM", nssm.toString());
    Process process = builder.start();
    process.getOutputStream().write("CORP\\alice\nsecret\n".getBytes(StandardCharsets.UTF_8));
    process.getOutputStream().flush();
    String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(output, process.waitFor(1, TimeUnit.MINUTES));
    assertTrue(output, output.contains("successfully stored into service spark-master"));
    List<String> calls = Files.readAllLines(dir.resolve("calls"));
    assertEquals(7, calls.size());
    assertEquals("set zookeeper ObjectName CORP\\alice secret", calls.get(0));
  }

  @Test
  public void compatibilityTestPasses() throws Exception {
    Result test = shell("compatibility:test");
    assertTrue(test.output, test.output.contains("Spawning a process:                     PASS"));
    assertTrue(test.output, test.output.contains("Killing a process by process ID:        PASS"));
  }

  @Test
  public void jmxCollectorReadsTheZooKeeperJvm() throws Exception {
    int pid = Integer.parseInt(new String(Files.readAllBytes(new File(HOME, "var/zookeeper/zookeeper.pid").toPath()), StandardCharsets.UTF_8).trim());
    List<MBeanConfig> configs = new ObjectMapper().readValue(getClass().getResourceAsStream("/jmx/api.json"), new TypeReference<List<MBeanConfig>>() {});
    Map<String, Object> metrics = new SimpleJMXCollector().collect(pid, configs);
    assertTrue(metrics.toString(), ((Number) metrics.get("jvm.heap.used")).longValue() > 0);
    assertTrue(metrics.toString(), ((Number) metrics.get("jvm.threads.count")).intValue() > 0);
  }

  @Test
  public void apiStartsOnZooKeeperAndSolrAndServesItsResources() throws Exception {
    Result start = shell("start solr api");
    assertTrue(start.output, start.output.contains("Successfully started api on port 8765"));
    String api = "http://localhost:8765/api/v1";
    assertEquals("pong", IOUtils.toString(new java.net.URL(api + "/system/ping/zk"), StandardCharsets.UTF_8));
    // A start with no failure is reported done (204) once its registrars have run: the sample QnA
    // model is then an ML model blob of the _shared group.
    assertEquals(204, startedStatus(api));
    String models = get(api + "/blobs?resourceType=model:ml-model");
    assertTrue(models, models.contains("\"id\":\"sample_qna_model.zip\"") && models.contains("\"fusion-blob-modelType\":\"mleap\""));
    assertTrue(get(api + "/links?subject=blob:sample_qna_model.zip").contains("group:_shared"));
    // A collection made through the API gets its pipelines and signals collection; a document
    // indexed through its index pipeline is found through its query pipeline, and a signal is taken.
    // ZooKeeper and Solr keep their data between runs: a collection of this run's own.
    String books = "books" + System.currentTimeMillis();
    assertEquals(200, send("POST", api + "/collections", JSON, "{\"id\":\"" + books + "\"}").getResponseCode());
    assertEquals(204, send("POST", api + "/index-pipelines/" + books + "/collections/" + books + "/index?commit=true", JSON,
        "[{\"id\":\"b1\",\"title_t\":\"The hobbit returns\"}]").getResponseCode());
    java.net.URLConnection select = new java.net.URL(api + "/query-pipelines/" + books + "/collections/" + books + "/select?q=title_t:hobbit").openConnection();
    select.setRequestProperty("Accept", "application/json");
    String found = IOUtils.toString(select.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(found, found.contains("\"numFound\":1"));
    // the nlp-pipeline that OpenNlpPipelineRegistrar registers at start, on the models it
    // uploads, puts the person and the place of a text into their own fields.
    String nlp = api + "/index-pipelines/nlp-pipeline";
    assertEquals(204, send("POST", nlp + "/collections/" + books + "/index?commit=true", JSON,
        "[{\"id\":\"b2\",\"body_t\":\"Pierre Vinken will join the board in London.\"}]").getResponseCode());
    select = new java.net.URL(api + "/query-pipelines/" + books + "/collections/" + books
        + "/select?fl=person_ss,location_ss&q=id:b2").openConnection();
    select.setRequestProperty("Accept", "application/json");
    found = IOUtils.toString(select.getInputStream(), StandardCharsets.UTF_8);
    assertTrue(found, found.contains("\"person_ss\":[\"Pierre Vinken\"]") && found.contains("\"location_ss\":[\"London\"]"));
    assertEquals(204, send("POST", api + "/signals/" + books, JSON, "[{\"type\":\"click\",\"params\":{\"query\":\"hobbit\",\"docId\":\"b1\"}}]")
        .getResponseCode());
    // the collections made above come back by name, with the client's default Accept.
    assertEquals(200, send("POST", api + "/signals/create/" + books, JSON, "{}").getResponseCode());
    // a PDF sent to /index without a raw id is parsed (Tika) and indexed
    String index = api + "/index-pipelines/" + books + "/collections/" + books + "/index?commit=true";
    String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page"
        + "/Parent 2 0 R/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>/Contents 4 0 R>>endobj\n4 0 obj<</Length 41>>"
        + "stream\nBT /F1 12 Tf 10 20 Td (hello zebra) Tj ET\nendstream endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
    assertEquals(204, send("POST", index, "application/pdf", pdf).getResponseCode());
    // the collection's default pipeline keeps a parsed page's text under the schema's body field
    assertEquals(204, send("POST", index, "text/html", "<html><body><p>The otter swims.</p></body></html>").getResponseCode());
    found = get(api + "/query-pipelines/" + books + "/collections/" + books + "/select?q=otter&fl=body");
    assertTrue(found, found.contains("\"body\":[\"The otter swims.\"]"));
    // a job is read with any media type accepted, as a plain curl sends
    java.net.URLConnection job = new java.net.URL(api + "/jobs/task:delete-old-logs").openConnection();
    job.setRequestProperty("Accept", "*/*");
    assertTrue(IOUtils.toString(job.getInputStream(), StandardCharsets.UTF_8).contains("\"resource\":\"task:delete-old-logs\""));
    // a catalog asset is updated with the version it was read at
    assertEquals(200, send("POST", api + "/catalog", JSON, "{\"name\":\"" + books + "\",\"assetType\":\"project\",\"description\":\"books\"}").getResponseCode());
    assertEquals(200, send("POST", api + "/catalog/" + books + "/assets", JSON, "{\"projectId\":\"" + books + "\",\"name\":\"t" + books
        + "\",\"description\":\"books\",\"format\":\"solr\",\"options\":[\"collection -> " + books + "\"]}").getResponseCode());
    String asset = api + "/catalog/" + books + "/assets/t" + books;
    java.net.HttpURLConnection update = send("PUT", asset, JSON, get(asset).replace("\"description\":\"books\"", "\"description\":\"titles\""));
    assertEquals(body(update), 200, update.getResponseCode());
    assertTrue(get(asset).contains("\"description\":\"titles\""));
    // the API's log file under var/log/api, read back through the Spark resource.
    String log = IOUtils.toString(new java.net.URL(api + "/spark/log/api?rows=200"), StandardCharsets.UTF_8);
    assertTrue(log, log.contains(books));
    // No licence is in force, and none can be installed; once an install was tried, the server's
    // licence is read again from the licence service, and writes are refused.
    assertEquals("false", IOUtils.toString(new java.net.URL(api + "/license/check"), StandardCharsets.UTF_8));
    assertEquals(400, send("PUT", api + "/license", "application/octet-stream", "not a licence").getResponseCode());
    assertEquals(403, send("POST", api + "/collections", JSON, "{\"id\":\"" + books + "x\"}").getResponseCode());
    Result stop = shell("stop api solr");
    assertTrue(stop.output, stop.output.contains("Successfully stopped api"));
  }

  /**
   * A start of the API made while a client calls it every half second is reported done (204) once
   * its start-up work is (the sample QnA model, deleted before, is uploaded again), and stays so;
   * DependencyResolutionCompleteEvent reaches its listener.
   */
  @Test
  public void apiStartedUnderLoadIsReportedDoneOnceItsStartUpWorkIs() throws Exception {
    String api = "http://localhost:8765/api/v1";
    String models = api + "/blobs?resourceType=model:ml-model";
    assertTrue(shell("start solr api").output.contains("Successfully started api"));
    ExecutorService starter = Executors.newSingleThreadExecutor();
    try {
      for (int i = 0; i < 60 && !get(models).contains("sample_qna_model.zip"); i++) {
        Thread.sleep(1000);
      }
      assertEquals(204, send("DELETE", api + "/blobs/sample_qna_model.zip", JSON, new byte[0]).getResponseCode());
      shell("stop api");
      Path apiLog = new File(HOME, "var/log/api/api.log").toPath();
      long logged = Files.size(apiLog);
      Future<Result> start = starter.submit(() -> shell("start api"));
      int code = -1;
      for (int i = 0; i < 240 && code != 204; i++) {
        Thread.sleep(500);
        status(api + "/collections");
        code = status(api + "/system/status_code");
      }
      assertEquals(204, code);
      assertTrue(get(models), get(models).contains("sample_qna_model.zip"));
      assertTrue(start.get().output.contains("Successfully started api"));
      for (int i = 0; i < 10; i++) {
        Thread.sleep(500);
        status(api + "/collections");
        assertEquals(204, status(api + "/system/status_code"));
      }
      // and the event that tells the start's listeners so is posted
      byte[] log = Files.readAllBytes(apiLog);
      assertTrue(new String(log, (int) logged, log.length - (int) logged, StandardCharsets.UTF_8).contains("Detected DependencyResolutionCompleteEvent"));
    } finally {
      starter.shutdown();
      Result stop = shell("stop api solr");
      assertTrue(stop.output, stop.output.contains("Successfully stopped api"));
    }
  }

  /** The API's status code once it is no longer 404 (starting), or after a minute and a half. */
  private static int startedStatus(String api) throws Exception {
    int code = status(api + "/system/status_code");
    for (int i = 0; i < 90 && code == 404; i++) {
      Thread.sleep(1000);
      code = status(api + "/system/status_code");
    }
    return code;
  }

  /**
   * A rule and a rewrite made through the query-rewrite API go through the app's staging
   * index pipeline; once published they rewrite a query of the app's collection at query time.
   */
  @Test
  public void rulesMadeThroughTheApiArePublishedAndRewriteAQuery() throws Exception {
    Result start = shell("start solr api");
    assertTrue(start.output, start.output.contains("Successfully started api on port 8765"));
    try {
      String api = "http://localhost:8765/api/v1";
      String app = "rules" + System.currentTimeMillis();
      assertEquals(200, send("POST", api + "/apps", JSON, "{\"id\":\"" + app + "\",\"name\":\"" + app + "\"}").getResponseCode());
      String rewrites = api + "/query-rewrite/instances?context=" + app;
      java.net.HttpURLConnection rule = send("POST", rewrites, JSON, "{\"type\":\"block_list\",\"id\":\"b1\",\"name\":\"no acme\","
          + "\"search_terms\":[\"shoes\"],\"matching\":\"text\",\"enabled\":true,\"field_name\":\"brand_s\",\"field_values\":[\"acme\"]}");
      assertEquals(body(rule), 200, rule.getResponseCode());
      assertEquals(204, send("PUT", rewrites, JSON, "{\"create\":[{\"type\":\"spell\",\"id\":\"s1\",\"surface_form\":\"shoos\","
          + "\"output\":[\"shoes\"],\"action\":\"replace\",\"review\":\"approved\"}]}").getResponseCode());
      assertEquals(204, send("PUT", api + "/query-rewrite/publish?context=" + app, JSON, "").getResponseCode());
      assertEquals(204, send("POST", api + "/index-pipelines/" + app + "/collections/" + app + "/index?commit=true", JSON,
          "[{\"id\":\"d1\",\"title_t\":\"shoes\",\"brand_s\":\"acme\"},{\"id\":\"d2\",\"title_t\":\"shoes\",\"brand_s\":\"zeta\"}]")
          .getResponseCode());
      assertEquals(200, send("PUT", api + "/query-pipelines/" + app, JSON, "{\"id\":\"" + app + "\",\"stages\":[{\"type\":\"text-tagger\",\"id\":\"t\"},"
          + "{\"type\":\"query-rules\",\"id\":\"r\",\"handler\":\"select\",\"method\":\"POST\"},{\"type\":\"solr-query\",\"id\":\"s\"}]}")
          .getResponseCode());
      String found = get(api + "/query-pipelines/" + app + "/collections/" + app + "/select?q=shoos&fl=id&wt=json");
      assertTrue(found, found.contains("\"numFound\":1") && found.contains("\"d2\""));
    } finally {
      Result stop = shell("stop api solr");
      assertTrue(stop.output, stop.output.contains("Successfully stopped api"));
    }
  }

  /**
   * On the started Solr and API, on a collection of the test's own: the field
   * name mapping stage names fields after the collection's dynamic fields, whose flags Solr's
   * schema leaves to their types; Solr takes a field type whose stop filter reads its words from the
   * API's blob store; the dynamic schema callback turns the collection's schema API off and on.
   */
  @Test
  public void solrAndApiMapFieldNamesFilterStopWordsOfBlobsAndSwitchTheSchemaApi() throws Exception {
    Result start = shell("start solr api");
    assertTrue(start.output, start.output.contains("Successfully started api on port 8765"));
    String api = "http://localhost:8765/api/v1";
    String solr = "http://localhost:8983/solr/";
    String c = "names" + System.currentTimeMillis();
    try {
      assertEquals(200, send("POST", api + "/collections", JSON, "{\"id\":\"" + c + "\"}").getResponseCode());
      assertEquals(200, send("POST", api + "/index-pipelines", JSON, "{\"id\":\"" + c + "-names\",\"stages\":[{\"type\":"
          + "\"solr-dynamic-field-name-mapping\",\"id\":\"names\"},{\"type\":\"solr-index\",\"id\":\"index\"}]}").getResponseCode());
      assertEquals(204, send("POST", api + "/index-pipelines/" + c + "-names/collections/" + c + "/index?commit=true", JSON,
          "[{\"id\":\"n1\",\"pages\":475,\"tags\":[\"sf\",\"classic\"]}]").getResponseCode());
      String found = get(solr + c + "/select?q=id:n1&wt=json&indent=false");
      assertTrue(found, found.contains("\"pages_i\":475") && found.contains("\"tags_ss\":[\"sf\",\"classic\"]"));

      assertEquals(200, send("PUT", api + "/blobs/" + c + ".txt", "text/plain", "the\nand\n").getResponseCode());
      java.net.HttpURLConnection type = send("POST", solr + c + "/schema", JSON, "{\"add-field-type\":{\"name\":\"stops\","
          + "\"class\":\"solr.TextField\",\"analyzer\":{\"tokenizer\":{\"class\":\"solr.WhitespaceTokenizerFactory\"},\"filters\":"
          + "[{\"class\":\"com.ixsadex.apollo.solr.analysis.FusionStopFilterFactory\",\"words\":\"" + c + ".txt\"}]}}}");
      assertEquals(body(type), 200, type.getResponseCode());
      String analysis = get(solr + c + "/analysis/field?analysis.fieldtype=stops&analysis.fieldvalue=the+cat+and+dog&wt=json&indent=false");
      String filtered = analysis.substring(analysis.indexOf("StopFilter"));
      assertTrue(analysis, filtered.contains("\"cat\"") && !filtered.contains("\"and\""));

      String editField = "{\"add-field\":{\"name\":\"note\",\"type\":\"string\"}}";
      assertEquals(204, send("POST", api + "/dynamicSchema/_changed", JSON, "{\"collectionId\":\"" + c + "\",\"enabled\":false}")
          .getResponseCode());
      assertEquals(400, send("POST", solr + c + "/schema", JSON, editField).getResponseCode());
      assertEquals(204, send("POST", api + "/dynamicSchema/_changed", JSON, "{\"collectionId\":\"" + c + "\",\"enabled\":true}")
          .getResponseCode());
      assertEquals(200, send("POST", solr + c + "/schema", JSON, editField).getResponseCode());
    } finally {
      // its stop filter needs the API, which starts after Solr: the collection would not load again
      send("DELETE", api + "/collections/" + c + "?solr=true&purge=true&pipelines=true", JSON, new byte[0]).getResponseCode();
      Result stop = shell("stop api solr");
      assertTrue(stop.output, stop.output.contains("Successfully stopped api"));
    }
  }

  @Test
  public void sparkMasterStartsAndServesItsStatus() throws Exception {
    Result start = shell("start spark-master");
    try {
      assertTrue(start.output, start.output.contains("Successfully started spark-master on port 8766"));
      // The master's RPC port, which start waits for, opens before its web UI does.
      String status = "";
      for (int i = 0; i < 30 && !status.contains("ALIVE"); i++) {
        try {
          status = IOUtils.toString(new java.net.URL("http://localhost:8767/json/"), StandardCharsets.UTF_8);
        } catch (java.net.ConnectException notYet) {
          // not bound yet
        }
        Thread.sleep(status.contains("ALIVE") ? 0 : 1000);
      }
      assertTrue(status, status.contains("\"url\" : \"spark://localhost:8766\"") && status.contains("ALIVE"));
    } finally {
      Result stop = shell("stop spark-master");
      assertTrue(stop.output, stop.output.contains("Successfully stopped spark-master"));
    }
  }

  /**
   * Through the API the shell starts, a parallel bulk loader job (a script
   * job) runs in a driver the API launches, its tasks on the spark-worker's executors, and loads a
   * file into a collection through its transformSql; a script job's spark.sql writes a row, and a failing
   * script job and a load of a missing file end in error; after a Spark NLP stage made the API's local
   * Spark context, a covariance aggregation, a click aggregation and the stage again run in the API too.
   */
  @Test
  public void sparkJobsRunInLaunchedDriversOnTheWorkerAndInTheApiAfterAnNlpStage() throws Exception {
    shell("start solr api spark-master");
    try {
      // a master that recovers the last run's worker from ZooKeeper takes a new one once it is ALIVE; the
      // worker registers once it has fetched the Spark jar from the API
      awaitMaster("\"status\" : \"ALIVE\"");
      Result start = shell("start spark-worker");
      assertTrue(start.output, start.output.contains("Successfully started spark-worker on port 8769"));
      awaitMaster("\"aliveworkers\" : 1");
      String api = "http://localhost:8765/api/v1";
      String id = "spark" + System.currentTimeMillis();
      assertEquals(200, send("POST", api + "/collections", JSON, "{\"id\":\"" + id + "\"}").getResponseCode());
      Path input = Files.createTempDirectory("load").resolve("docs.json");
      Files.write(input, "{\"id\":\"p1\",\"title_s\":\"lamp\"}\n{\"id\":\"p2\",\"title_s\":\"desk\"}\n".getBytes(StandardCharsets.UTF_8));
      assertEquals(200, send("POST", api + "/spark/configurations", JSON, "{\"type\":\"parallel-bulk-loader\",\"id\":\"" + id
          + "\",\"format\":\"json\",\"path\":\"" + input + "\",\"outputCollection\":\"" + id + "\","
          + "\"transformSql\":\"SELECT id, concat(title_s, '!') AS title_s FROM _input\",\"sparkConfig\":["
          + "{\"key\":\"spark.master.url\",\"value\":\"spark://localhost:8766\"},{\"key\":\"spark.executor.memory\",\"value\":\"512m\"}]}")
          .getResponseCode());
      String job = runJob(api, id, 180);
      assertTrue(job, job.contains("\"state\":\"finished\""));
      assertEquals(200, send("POST", api + "/spark/configurations", JSON, "{\"type\":\"script\",\"id\":\"" + id + "-sql\",\"script\":"
          + "\"spark.range(1).createOrReplaceTempView(\\\"t\\\")\\nspark.sql(\\\"SELECT 'p3' AS id, 'chair' AS title_s FROM t\\\")"
          + ".write.format(\\\"solr\\\").options(Map(\\\"zkhost\\\" -> \\\"localhost:9983/solr\\\", \\\"collection\\\" -> \\\"" + id + "\\\")).save\"}").getResponseCode());
      job = runJob(api, id + "-sql", 60);
      assertTrue(job, job.contains("\"state\":\"finished\""));
      send("POST", api + "/solr/" + id + "/update?commit=true", JSON, "{}").getResponseCode();
      String loaded = get(api + "/solr/" + id + "/select?q=title_s:*&wt=json");
      assertTrue(loaded, loaded.contains("\"numFound\":3") && loaded.contains("lamp!") && loaded.contains("chair"));
      assertEquals(200, send("POST", api + "/spark/configurations", JSON, "{\"type\":\"script\",\"id\":\"" + id + "-bad\","
          + "\"script\":\"val x: Int = \\\"oops\\\"\"}").getResponseCode());
      job = runJob(api, id + "-bad", 60);
      assertTrue(job, job.contains("\"state\":\"error\"") && job.contains("type mismatch"));
      assertEquals(200, send("POST", api + "/spark/configurations", JSON, "{\"type\":\"parallel-bulk-loader\",\"id\":\"" + id
          + "-missing\",\"format\":\"json\",\"path\":\"" + input + ".missing\",\"outputCollection\":\"" + id + "\"}").getResponseCode());
      job = runJob(api, id + "-missing", 60);
      assertTrue(job, job.contains("\"state\":\"error\"") && job.contains("Path does not exist"));
      awaitMaster("Fusion-scripted-" + id);

      java.io.ByteArrayOutputStream pos = new java.io.ByteArrayOutputStream();
      java.io.ByteArrayOutputStream ner = new java.io.ByteArrayOutputStream();
      for (Object[] model : new Object[][] {{pos, "weights.tsv", "bias\tNN\t0.1\n"}, {ner, "entities.tsv", "paris\tLOC\n"}}) {
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream((java.io.OutputStream) model[0])) {
          zip.putNextEntry(new java.util.zip.ZipEntry((String) model[1]));
          zip.write(((String) model[2]).getBytes(StandardCharsets.UTF_8));
        }
      }
      assertEquals(200, send("PUT", api + "/blobs/" + id + "-pos.zip", "application/zip", pos.toByteArray()).getResponseCode());
      assertEquals(200, send("PUT", api + "/blobs/" + id + "-ner.zip", "application/zip", ner.toByteArray()).getResponseCode());
      assertEquals(200, send("POST", api + "/index-pipelines", JSON, "{\"id\":\"" + id + "-nlp\",\"stages\":[{\"type\":\"nlp-annotator\","
          + "\"source\":[\"body_t\"],\"annotatorType\":\"sparknlp\",\"sparknlpPOSModel\":\"" + id + "-pos.zip\",\"sparknlpNERModel\":\""
          + id + "-ner.zip\",\"config\":\"{}\"},{\"type\":\"solr-index\"}]}").getResponseCode());
      assertEquals(204, send("POST", api + "/index-pipelines/" + id + "-nlp/collections/" + id + "/index?commit=true", JSON,
          "[{\"id\":\"d1\",\"body_t\":\"She lives in Paris.\"}]").getResponseCode());
      assertEquals(204, send("POST", api + "/signals/" + id + "?commit=true", JSON,
          "[{\"type\":\"click\",\"params\":{\"query\":\"paris\",\"docId\":\"d1\"}}]").getResponseCode());
      // a covariance of two fields of the signals, aggregated in the API after the stage
      assertEquals(200, send("POST", api + "/solr/" + id + "_signals/update?commit=true", JSON, "[{\"id\":\"s1\",\"type\":\"click\","
          + "\"query\":\"paris\",\"doc_id\":\"d2\",\"weight_d\":1,\"rank_i\":1,\"timestamp_tdt\":\"NOW\"},{\"id\":\"s2\",\"type\":\"click\",\"query\":\"paris\","
          + "\"doc_id\":\"d2\",\"weight_d\":2,\"rank_i\":3,\"timestamp_tdt\":\"NOW\"}]").getResponseCode());
      assertEquals(200, send("POST", api + "/spark/configurations", JSON, "{\"type\":\"aggregation\",\"id\":\"" + id + "-stats\","
          + "\"inputCollection\":\"" + id + "_signals\",\"definition\":{\"id\":\"" + id + "-stats\",\"sourceCatchup\":false,\"outputCollection\":\""
          + id + "_signals_aggr\",\"groupingFields\":[\"query\",\"doc_id\"],\"aggregates\":[{\"type\":\"covariance\","
          + "\"sourceFields\":[\"weight_d\",\"rank_i\"],\"targetField\":\"cov_d\"}]}}").getResponseCode());
      String stats = body(send("POST", api + "/spark/jobs/" + id + "-stats?sync=true", JSON, new byte[0]));
      assertTrue(stats, stats.contains("\"state\":\"finished\""));
      stats = get(api + "/solr/" + id + "_signals_aggr/select?q=doc_id_s:d2&wt=json");
      assertTrue(stats, stats.contains("\"weight_d.rank_i.cov_d\":1.0"));
      assertEquals(200, send("POST", api + "/spark/configurations", JSON, "{\"type\":\"aggregation\",\"id\":\"" + id + "-aggr\","
          + "\"inputCollection\":\"" + id + "_signals\",\"definition\":{\"id\":\"" + id + "-aggr\",\"sourceCatchup\":false,"
          + "\"outputCollection\":\"" + id + "_signals_aggr\",\"sql\":\"SELECT SUM(count_i) AS aggr_count_i, query AS query_s, doc_id AS doc_id_s "
          + "FROM " + id + "_signals GROUP BY query, doc_id\"}}").getResponseCode());
      String aggregation = body(send("POST", api + "/spark/jobs/" + id + "-aggr?sync=true", JSON, new byte[0]));
      assertTrue(aggregation, aggregation.contains("\"state\":\"finished\""));
      String aggregated = get(api + "/solr/" + id + "_signals_aggr/select?q=doc_id_s:d1&wt=json");
      assertTrue(aggregated, aggregated.contains("\"aggr_count_i\":1"));
      assertEquals(204, send("POST", api + "/index-pipelines/" + id + "-nlp/collections/" + id + "/index?commit=true", JSON,
          "[{\"id\":\"d2\",\"body_t\":\"He works in Paris.\"}]").getResponseCode());
    } finally {
      // the worker first (stop goes in reverse order): the master forgets it, and recovers none at its next start
      Result stop = shell("stop solr api spark-master spark-worker");
      assertTrue(stop.output, stop.output.contains("Successfully stopped spark-worker"));
    }
  }

  /** Starts a Spark job and gives its status once it ends, or after the seconds given. */
  private static String runJob(String api, String id, int seconds) throws Exception {
    assertEquals(200, send("POST", api + "/spark/jobs/" + id, JSON, new byte[0]).getResponseCode());
    String job = "";
    for (int i = 0; i < seconds && !job.contains("\"state\":\"finished\"") && !job.contains("\"state\":\"error\""); i++) {
      Thread.sleep(1000);
      job = get(api + "/spark/jobs/" + id);
    }
    return job;
  }

  private static void awaitMaster(String text) throws Exception {
    String master = "";
    for (int i = 0; i < 300 && !master.contains(text); i++, Thread.sleep(master.contains(text) ? 0 : 1000)) {
      try {
        master = IOUtils.toString(new java.net.URL("http://localhost:8767/json/"), StandardCharsets.UTF_8);
      } catch (java.net.ConnectException notYet) {
        // the web UI opens after the master's RPC port
      }
    }
    assertTrue(master, master.contains(text));
  }

  public static final String JSON = "application/json";

  public static java.net.HttpURLConnection send(String method, String url, String contentType, String body) throws Exception {
    return send(method, url, contentType, body.getBytes(StandardCharsets.UTF_8));
  }

  public static java.net.HttpURLConnection send(String method, String url, String contentType, byte[] body) throws Exception {
    java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
    http.setRequestMethod(method);
    http.setDoOutput(true);
    http.setRequestProperty("Content-Type", contentType);
    http.setRequestProperty("Accept", JSON);
    http.getOutputStream().write(body);
    return http;
  }

  @Test
  public void connectorsRpcHostStartsAndRegistersItsServices() throws Exception {
    Result start = shell("start connectors-rpc");
    try {
      assertTrue(start.output, start.output.contains("Successfully started connectors-rpc on port 8771"));
      Path export = Files.createTempDirectory("registry").resolve("registry.json");
      String registry = "";
      for (int i = 0; i < 30 && !registry.contains("ixsadex.serviceregistry.ServiceRegistry"); i++) {
        Thread.sleep(1000);
        Files.deleteIfExists(export);
        shell("zk:export -p / -r -f " + export);
        registry = new String(Files.readAllBytes(export), StandardCharsets.UTF_8);
      }
      assertTrue(registry, registry.contains("/grpc-service-registry/ixsadex.serviceregistry.ServiceRegistry"));
      assertTrue(registry, registry.contains("/grpc-service-registry/ixsadex.pluginmanager.service.BlobPluginService"));
    } finally {
      Result stop = shell("stop connectors-rpc");
      assertTrue(stop.output, stop.output.contains("Successfully stopped connectors-rpc"));
    }
  }

  /**
   * The file-system plugin runs in its own JVM
   * (ConnectorClientMain, a plugin zip of its manifest) against the started connectors-rpc; a config made
   * through the API's /connectors-experimental crawls a local file whose document reaches the collection
   * in Solr through the API's index pipeline; its crawl DB and a pipeline sample are read back.
   */
  @Test
  public void rpcConnectorCrawlsALocalFileIntoACollectionThroughTheApi() throws Exception {
    Result start = shell("start solr api connectors-rpc");
    assertTrue(start.output, start.output.contains("Successfully started connectors-rpc on port 8771"));
    Path dir = Files.createTempDirectory("crawl");
    Path zip = dir.resolve("plugins").resolve("ixsadex.fs.zip");
    Files.createDirectories(zip.getParent());
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new java.util.zip.ZipEntry("META-INF/MANIFEST.MF"));
      out.write(("Manifest-Version: 1.0\nPlugin-Id: ixsadex.fs\nPlugin-Type: connector\nPlugin-Version: 1.0.0\n"
          + "Plugin-Class: com.ixsadex.fusion.connector.plugins.localfs.LocalFSPlugin\n").getBytes(StandardCharsets.UTF_8));
    }
    int stopPort;
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      stopPort = socket.getLocalPort();
    }
    Process client = new ProcessBuilder("java", "-Dcom.ixsadex.fusion.plugin.stop.port=" + stopPort, "-cp",
        new File(HOME, "lib/apollo.jar").getPath(), "com.ixsadex.fusion.connector.client.ConnectorClientMain", zip.toString())
        .redirectErrorStream(true).redirectOutput(dir.resolve("client.log").toFile()).start();
    try {
      String api = "http://localhost:8765/api/v1";
      String plugins = "";
      for (int i = 0; i < 60 && !plugins.contains("ixsadex.fs"); i++) {
        Thread.sleep(1000);
        plugins = get(api + "/connectors-experimental/plugins");
      }
      assertTrue(plugins, plugins.contains("ixsadex.fs"));
      String docs = "files" + System.currentTimeMillis();
      assertEquals(200, send("POST", api + "/collections", JSON, "{\"id\":\"" + docs + "\"}").getResponseCode());
      assertEquals(200, send("POST", api + "/parsers", JSON, "{\"id\":\"" + docs + "\",\"enableMediaTypeDetection\":true,"
          + "\"maxParserDepth\":16,\"parserStages\":[{\"type\":\"text\"}]}").getResponseCode());
      Path file = dir.resolve("a.txt");
      Files.write(file, "hello crawl".getBytes(StandardCharsets.UTF_8));
      java.net.HttpURLConnection config = send("POST", api + "/connectors-experimental/configs", JSON, "{\"type\":\"ixsadex.fs\",\"id\":\""
          + docs + "\",\"collectionId\":\"" + docs + "\",\"pipelineId\":\"" + docs + "\",\"parserId\":\"" + docs
          + "\",\"properties\":{\"initialFilePaths\":[\"" + file + "\"]}}");
      assertEquals(body(config), 200, config.getResponseCode());
      java.net.HttpURLConnection job = send("POST", api + "/connectors-experimental/jobs/" + docs, JSON, "{\"state\":\"start\"}");
      assertEquals(body(job), 200, job.getResponseCode());
      String found = "";
      for (int i = 0; i < 60 && !found.contains("\"numFound\":1"); i++) {
        Thread.sleep(1000);
        send("POST", api + "/solr/" + docs + "/update?commit=true", JSON, "{}").getResponseCode();
        found = get(api + "/solr/" + docs + "/select?q=*:*&wt=json");
      }
      assertTrue(found + get(api + "/connectors-experimental/jobs/" + docs), found.contains("\"numFound\":1") && found.contains("hello crawl"));
      // the crawl DB of the config, kept in Solr, and a sample of its documents through the pipeline
      String sample = get(api + "/connectors-experimental/content/" + docs + "/pipeline?limit=1&wait=20");
      assertTrue(sample, sample.contains("hello crawl"));
      // the sample's job leaves the crawl DB empty: a second crawl, once the first is done, fills it again
      for (int i = 0; i < 60 && get(api + "/connectors-experimental/jobs/" + docs).contains("RUNNING"); i++) {
        Thread.sleep(1000);
      }
      assertEquals(200, send("POST", api + "/connectors-experimental/jobs/" + docs, JSON, "{\"state\":\"start\"}").getResponseCode());
      String db = "";
      for (int i = 0; i < 60 && !db.contains("\"Document\":1"); i++) {
        Thread.sleep(1000);
        db = get(api + "/connectors-experimental/configs/" + docs + "/db");
      }
      assertTrue(db, db.contains("\"configId\":\"" + docs + "\"") && db.contains("\"Document\":1"));
      // the config's documents are deleted through its index pipeline, whose answer has no body
      java.net.HttpURLConnection output = send("DELETE", api + "/connectors-experimental/configs/" + docs + "/output", JSON, new byte[0]);
      assertEquals(body(output), 200, output.getResponseCode());
      for (int i = 0; i < 30 && !found.contains("\"numFound\":0"); i++) {
        Thread.sleep(1000);
        found = get(api + "/solr/" + docs + "/select?q=*:*&wt=json");
      }
      assertTrue(found, found.contains("\"numFound\":0"));
    } finally {
      client.destroy();
      client.waitFor(30, TimeUnit.SECONDS);
      Result stop = shell("stop connectors-rpc api solr");
      assertTrue(stop.output, stop.output.contains("Successfully stopped connectors-rpc"));
    }
  }

  /**
   * A connector plugin zip uploaded to the API as a blob of type
   * plugin:connector is installed in connectors-rpc (through the connectors facade and the API's
   * /connectors-experimental) and serves its type; its job is seen and aborted through the API's
   * /jobs, and starting it there is refused by the licence check (no licence is in force), the
   * refusal kept in the job's history. Deleting the blob uninstalls the plugin.
   */
  @Test
  public void rpcPluginBlobIsInstalledAndItsJobIsControlledThroughTheJobsResource() throws Exception {
    Result start = shell("start solr api connectors-rpc connectors-classic");
    assertTrue(start.output, start.output.contains("Successfully started connectors-classic"));
    try {
      String api = "http://localhost:8765/api/v1";
      String id = "ixsadex.blobfs";
      java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
      try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
        out.putNextEntry(new java.util.zip.ZipEntry("META-INF/MANIFEST.MF"));
        out.write(("Manifest-Version: 1.0\nPlugin-Id: " + id + "\nPlugin-Type: connector\nPlugin-Version: 1.0.0\n"
            + "Plugin-Class: com.ixsadex.fusion.connector.plugins.localfs.LocalFSPlugin\n").getBytes(StandardCharsets.UTF_8));
      }
      java.net.HttpURLConnection put = send("PUT", api + "/blobs/" + id + ".zip?resourceType=plugin:connector", "application/zip",
          zip.toByteArray());
      assertEquals(body(put), 200, put.getResponseCode());
      String plugins = "";
      for (int i = 0; i < 60 && !plugins.contains(id); i++) {
        Thread.sleep(1000);
        plugins = get(api + "/connectors-experimental/plugins");
      }
      assertTrue(plugins, plugins.contains(id));

      String docs = "blobfs" + System.currentTimeMillis();
      java.net.HttpURLConnection config = send("POST", api + "/connectors-experimental/configs", JSON, "{\"type\":\"" + id
          + "\",\"id\":\"" + docs + "\",\"collectionId\":\"" + docs + "\",\"pipelineId\":\"" + docs + "\",\"parserId\":\"" + docs
          + "\",\"properties\":{\"initialFilePaths\":[\"" + Files.createTempDirectory("blobfs") + "\"]}}");
      assertEquals(body(config), 200, config.getResponseCode());
      String job = get(api + "/jobs/datasource:" + docs);
      assertTrue(job, job.contains("\"resource\":\"datasource:" + docs + "\""));
      String started = body(send("POST", api + "/jobs/datasource:" + docs + "/actions", JSON, "{\"action\":\"START\"}"));
      assertTrue(started, started.contains("\"success\":false"));
      String history = get(api + "/jobs/datasource:" + docs + "/history");
      assertTrue(history, history.contains("not licensed"));
      String aborted = body(send("POST", api + "/jobs/datasource:" + docs + "/actions", JSON, "{\"action\":\"ABORT\"}"));
      assertTrue(aborted, aborted.contains("\"success\":true"));

      assertEquals(204, send("DELETE", api + "/blobs/" + id + ".zip", JSON, new byte[0]).getResponseCode());
      for (int i = 0; i < 60 && plugins.contains(id); i++) {
        Thread.sleep(1000);
        plugins = get(api + "/connectors-experimental/plugins");
      }
      assertTrue(plugins, !plugins.contains(id));

      // with the API down the agent restarts connectors-classic, whose start then fails (no blob service):
      // it must not stay registered, or the API started again checks its shared group there and fails
      Path apiLog = new File(HOME, "var/log/api/api.log").toPath();
      long logged = Files.size(apiLog);
      shell("stop api");
      String classic = "http://localhost:8984/connectors/v1/connectors-classic/service/status";
      for (int i = 0; i < 120 && status(classic) != 503; i++) {
        Thread.sleep(1000);
      }
      assertEquals(503, status(classic));
      assertTrue(shell("start api").output.contains("Successfully started api"));
      String restart = "";
      for (int i = 0; i < 60 && !restart.contains("Shared group"); i++) {
        Thread.sleep(1000);
        byte[] log = Files.readAllBytes(apiLog);
        restart = new String(log, (int) logged, log.length - (int) logged, StandardCharsets.UTF_8);
      }
      assertTrue(restart, restart.contains("Shared group already exists") && !restart.contains("existence of shared group"));
      Map<String, List<String>> nodes = new ObjectMapper().readValue(get(api + "/nodes"), new TypeReference<Map<String, List<String>>>() { });
      for (String groups : nodes.get("groups::v1")) {
        assertEquals(groups, 200, status(groups + "/_shared"));
      }
    } finally {
      // connectors-classic first: its liveness check fails once the API is down, and it would be restarted
      shell("stop connectors-classic");
      Result stop = shell("stop connectors-rpc api solr");
      assertTrue(stop.output, stop.output.contains("Successfully stopped connectors-rpc"));
    }
  }

  /** The status of a GET, -1 when nothing answers. */
  private static int status(String url) {
    try {
      return ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode();
    } catch (java.io.IOException e) {
      return -1;
    }
  }

  /** The body of a GET, of an error answer too. */
  public static String get(String url) throws Exception {
    java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
    http.setRequestProperty("Accept", JSON);
    return body(http);
  }

  public static String body(java.net.HttpURLConnection http) throws Exception {
    java.io.InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
    return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
  }
}
