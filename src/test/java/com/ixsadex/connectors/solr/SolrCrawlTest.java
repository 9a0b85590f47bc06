/*
 * Builds a one-node MiniSolrCloudCluster from config files written into a temporary folder,
 * indexes three documents into a "products" collection, and crawls it through
 * ConnectorsClassicWebappIT.crawl with a page size of 2. It then checks that each document arrives
 * with its name_s value and that the "new" counter reaches 3. The second test takes a port that
 * nothing listens on and drives a SolrFetcher directly through a ConnectorJob whose pipeline is a
 * do-nothing proxy. It then expects the job to end in EXCEPTION with nothing counted.
 */
package com.ixsadex.connectors.solr;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Solr connector's fetcher pulls every document of a collection on an outside Solr, page by
 * page, into the datasource's collection (through the running program), with the source fields
 * kept; an unreachable Solr fails the job.
 */
public class SolrCrawlTest {

  /**
   * Index files are kept in memory through ByteBuffersDirectoryFactory, and the schema comes from
   * schema.xml through the classic factory. The config also has an update log and a /select search
   * handler for the crawl's queries.
   */
  private static final String SOLRCONFIG = "<config><luceneMatchVersion>8.11.2</luceneMatchVersion>"
      + "<directoryFactory name=\"DirectoryFactory\" class=\"solr.ByteBuffersDirectoryFactory\"/>"
      + "<indexConfig><lockType>single</lockType></indexConfig><schemaFactory class=\"ClassicIndexSchemaFactory\"/>"
      + "<updateHandler class=\"solr.DirectUpdateHandler2\"><updateLog/></updateHandler>"
      + "<requestHandler name=\"/select\" class=\"solr.SearchHandler\"/></config>";
  /**
   * id is the required unique key, and _version_ is a docValues long. The catch-all dynamic field
   * stores every other field, name_s included, as an indexed, stored string.
   */
  private static final String SCHEMA = "<schema name=\"minimal\" version=\"1.6\"><uniqueKey>id</uniqueKey>"
      + "<fieldType name=\"string\" class=\"solr.StrField\"/>"
      + "<fieldType name=\"plong\" class=\"solr.LongPointField\" docValues=\"true\"/>"
      + "<field name=\"id\" type=\"string\" indexed=\"true\" stored=\"true\" required=\"true\"/>"
      + "<field name=\"_version_\" type=\"plong\" indexed=\"false\" stored=\"false\"/>"
      + "<dynamicField name=\"*\" type=\"string\" indexed=\"true\" stored=\"true\"/></schema>";

  /**
   * Holds the config folder and the cluster's home, and is removed after each test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pullsEveryDocumentOfTheSourceCollection() throws Exception {
    // Both files must be on disk before uploadConfigSet reads the folder as the "minimal" config
    // set.
    Path conf = tmp.newFolder("conf").toPath();
    Files.write(conf.resolve("solrconfig.xml"), SOLRCONFIG.getBytes(StandardCharsets.UTF_8));
    Files.write(conf.resolve("schema.xml"), SCHEMA.getBytes(StandardCharsets.UTF_8));
    // A single Jetty node, so getJettySolrRunner(0) below is the only node.
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().build());
    // The finally block shuts the cluster down even when an assertion fails.
    try {
      solr.uploadConfigSet(conf, "minimal");
      // One shard with one replica; the wait below keeps indexing from starting before that
      // replica is active.
      CollectionAdminRequest.createCollection("products", "minimal", 1, 1).process(solr.getSolrClient());
      solr.waitForActiveCollection("products", 1, 1);
      // Adds documents p1, p2 and p3, each with name_s "product 1" to "product 3".
      for (int i = 1; i <= 3; i++) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "p" + i);
        doc.addField("name_s", "product " + i);
        solr.getSolrClient().add("products", doc);
      }
      // Without the commit the added documents are not visible to searches, and the crawl could
      // find none.
      solr.getSolrClient().commit("products");

      // Only the fetcher class and the "solr" type mapping to SolrType are set; every other
      // argument is null.
      ConnectorConfig connector = new ConnectorConfig("lucid.solr", null, null, null, SolrFetcher.class.getName(), null, null, null,
          null, null, null, Collections.singletonMap("solr", SolrType.class.getName()), null);
      DataSource ds = new DataSource("solr-products", "lucid.solr", "solr");
      // The base URL of the only node, taken from the running cluster rather than fixed.
      ds.setProperty(SolrType.SOLR_BASE_URL, solr.getJettySolrRunner(0).getBaseUrl().toString());
      ds.setProperty(SolrType.SOURCE_COLLECTION, "products");
      // Three documents at two per page take two pages (2, then 1), so the crawl must go past the
      // first page to see p3.
      ds.setProperty(SolrType.SOLR_PAGE_SIZE, 2);
      // The type's defaults for the query, fields (_version_ among them), sort and handler.
      ds.setProperty(SolrType.SOLR_QUERY, SolrType.DEFAULT_SOLR_QUERY);
      ds.setProperty(SolrType.SOLR_FIELD_LIST, SolrType.DEFAULT_SOLR_FIELD_LIST);
      ds.setProperty(SolrType.SOLR_SORT_SPEC, SolrType.DEFAULT_SOLR_SORT_SPEC);
      ds.setProperty(SolrType.SOLR_REQUEST_HANDLER, SolrType.DEFAULT_SOLR_REQUEST_HANDLER);
      // A TreeMap keeps keys sorted, so toString gives a fixed order to compare against.
      Map<String, Object> crawled = new TreeMap<>();
      // Fills crawled with each document's id mapped to its name_s value. JobStatus is fully
      // qualified because the common models JobStatus is the one imported.
      com.ixsadex.connectors.models.JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "name_s");

      // The job's message is the assertion message, so a failed crawl shows its reason.
      assertEquals(status.getMessage(), com.ixsadex.connectors.models.JobStatus.State.FINISHED, status.getState());
      assertEquals("{p1=product 1, p2=product 2, p3=product 3}", crawled.toString());
      // Each of the three source documents is counted once as new.
      assertEquals(3, status.getCounter("new"));
    } finally {
      solr.shutdown();
    }
  }

  @Test
  public void unreachableSourceEndsTheJobInException() throws Exception {
    // try-with-resources closes the socket, so the port it was given has no listener afterwards.
    int closedPort;
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // A pipeline proxy that answers false to every boolean method and null to every other method.
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    DataSource ds = new DataSource("solr-gone", "lucid.solr", "solr");
    // Connections to the closed port are refused.
    ds.setProperty(SolrType.SOLR_BASE_URL, "http://127.0.0.1:" + closedPort + "/solr");
    ds.setProperty(SolrType.SOURCE_COLLECTION, "products");
    // Only query and sort are set here; page size and field list are left unset.
    ds.setProperty(SolrType.SOLR_QUERY, SolrType.DEFAULT_SOLR_QUERY);
    ds.setProperty(SolrType.SOLR_SORT_SPEC, SolrType.DEFAULT_SOLR_SORT_SPEC);
    // init takes the datasource and the proxy pipeline; the other two arguments are null.
    ConnectorJob job = new ConnectorJob();
    job.init(null, ds, pipeline, null);
    SolrFetcher fetcher = new SolrFetcher();
    fetcher.init(job);
    // The assertions read the job right after start returns, so the fetch runs and records its
    // failure before start returns.
    fetcher.start(null);

    // The fetcher's closing end(FINISHED) keeps the failure it recorded.
    assertEquals(JobStatus.State.EXCEPTION, job.getJobStatus().getState());
    // No document reached the pipeline.
    assertEquals(0, job.getJobStatus().getCounter("new"));
  }
}
