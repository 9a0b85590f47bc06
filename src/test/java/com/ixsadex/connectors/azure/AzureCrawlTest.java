/*
 * Starts the Azurite storage emulator as a child process on free local ports, points AzureService
 * at it through a system property, and runs crawl jobs for blob and table datasources. Each job
 * writes into a proxy pipeline that records every document by id. Setup and teardown run once for
 * the class, so the in-memory store is shared and each test writes its own container or table
 * before crawling. For the older blob and table types, a WireMock HTTPS proxy forwards to Azurite
 * by Host header, and Azure2012Format rewrites the replies into forms those types read.
 */
package com.ixsadex.connectors.azure;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.extension.ResponseTransformer;
import com.github.tomakehurst.wiremock.http.HttpHeader;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.Response;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.anda.GoogleDriveCrawlTest;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.azureblob.AzureBlobFetcher;
import com.ixsadex.connectors.azureblob.AzureBlobType;
import com.ixsadex.connectors.azuretable.AzureTableFetcher;
import com.ixsadex.connectors.azuretable.AzureTableType;
import com.ixsadex.connectors.azure.type.AzureType;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableOperation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Azure connector (AzureType, AzureFetcher and its blob and table services) crawls Azurite,
 * the storage emulator from the npm registry, started on free ports with its well-known account:
 * every blob of a container, sub-folders included, and every entity of a table reach the job's
 * pipeline; a datasource naming a container the account lacks is refused.
 */
public class AzureCrawlTest {

  /**
   * The emulator's built-in account name, used in the endpoint paths, the datasources and the
   * proxied host names.
   */
  private static final String ACCOUNT = "devstoreaccount1";
  // Azurite's published development key.
  private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

  /**
   * The emulator process, alive from startAzurite until stopAzurite.
   */
  private static Process azurite;

  /**
   * Binds port 0 to get a free port number, then closes the socket so Azurite can bind that
   * number.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @BeforeClass
  public static void startAzurite() throws Exception {
    File dir = new File("target/azurite");
    File bin = new File(dir, "node_modules/.bin/azurite");
    // The emulator is installed into target/azurite only when its launcher is not there yet, so
    // later runs reuse the install.
    if (!bin.canExecute()) {
      dir.mkdirs();
      Process npm = new ProcessBuilder("npm", "install", "--prefix", dir.getPath(), "--no-audit", "--no-fund", "azurite@3.37.0")
          // not the test JVM's stdin, which carries the test runner's commands
          .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
          .redirectErrorStream(true).redirectOutput(new File(dir, "npm.log")).start();
      // npm's output goes to npm.log, and a non-zero exit fails the class setup.
      assertEquals("npm install azurite", 0, npm.waitFor());
    }
    // The blob and table ports are kept for the endpoints and the proxy; the queue service also
    // gets a free port, but no test reaches it.
    blobPort = freePort();
    tablePort = freePort();
    azurite = new ProcessBuilder(bin.getPath(), "--inMemoryPersistence", "--skipApiVersionCheck", "--loose", "--silent",
        "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(blobPort), "--queuePort", String.valueOf(freePort()),
        "--tableHost", "127.0.0.1", "--tablePort", String.valueOf(tablePort))
        .redirectErrorStream(true).redirectOutput(new File(dir, "azurite.log")).start();
    // Connects to each port until Azurite accepts, at most about 300 tries 100 ms apart, which is
    // roughly 30 seconds per port. It fails early if the process has exited.
    for (int port : new int[] {blobPort, tablePort}) {
      for (int i = 0; ; i++) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException e) {
          assertTrue("Azurite did not start, see target/azurite/azurite.log", i < 300 && azurite.isAlive());
          Thread.sleep(100L);
        }
      }
    }
    System.setProperty(AzureService.ENDPOINTS, "BlobEndpoint=http://127.0.0.1:" + blobPort + "/" + ACCOUNT
        + ";TableEndpoint=http://127.0.0.1:" + tablePort + "/" + ACCOUNT);
  }

  @AfterClass
  public static void stopAzurite() throws Exception {
    // The property is cleared first, so nothing later in the JVM picks up endpoints of a stopped
    // emulator.
    System.clearProperty(AzureService.ENDPOINTS);
    if (azurite != null) {
      // Its data is in memory only; a gentle stop would wait for the client's idle connections.
      azurite.descendants().forEach(ProcessHandle::destroyForcibly);
      // The process's descendants are killed too, and waitFor holds teardown until the process has
      // exited.
      azurite.destroyForcibly();
      azurite.waitFor();
    }
  }

  private static int blobPort;
  private static int tablePort;

  /**
   * Fields every new-style datasource shares: the service type, the account, and its key under
   * token_secret. Callers add the container or the tables.
   */
  private static DataSource datasource(String id, String serviceType) {
    DataSource ds = new DataSource(id, "lucid.azure", "azure");
    ds.setProperty(AzureType.AZURE_SERVICE_TYPE, serviceType);
    ds.setProperty(AzureType.AZURE_STORAGE_ACCOUNT, ACCOUNT);
    ds.setProperty("token_secret", KEY);
    return ds;
  }

  private static JobStatus crawl(DataSource ds, Map<String, PipelineDocument> crawled) throws Exception {
    return crawl(ds, crawled, AzureFetcher.class);
  }

  /**
   * The connector's config names only the given fetcher class, so the same job setup drives
   * AzureFetcher or either older fetcher.
   */
  private static JobStatus crawl(DataSource ds, Map<String, PipelineDocument> crawled, Class<?> fetcher) throws Exception {
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(AzureCrawlTest.class.getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            // The map is locked in case process is called from more than one thread, since TreeMap
            // is not synchronized.
            synchronized (crawled) {
              crawled.put(doc.getId(), doc);
            }
          }
          // Every other call gets false or null, as in DrupalCrawlTest.crawl.
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    Connector connector = new Connector();
    connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
    connector.setConfig(new ConnectorConfig("lucid.azure", null, Connector.class.getName(), null,
        fetcher.getName(), null, null, null, null, null, null, null, null));
    ConnectorJob job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();
    return job.getJobStatus();
  }

  @Test
  public void crawlsTheBlobsOfAContainerAndTheEntitiesOfATable() throws Exception {
    DataSource blobs = datasource("azure-blobs", AzureType.AZURE_BLOB);
    blobs.setProperty(AzureType.AZURE_STORAGE_CONTAINER, "docs");
    // The test writes its data through the connection AzureService builds for the datasource, so
    // setup and crawl reach the same emulator.
    CloudStorageAccount account = AzureService.getAzureConnection(blobs);
    CloudBlobContainer container = account.createCloudBlobClient().getContainerReference("docs");
    container.createIfNotExists();
    // Two blobs, one under the virtual folder guide/, so the crawl must descend into prefixes.
    container.getBlockBlobReference("readme.txt").uploadText("hello azure");
    container.getBlockBlobReference("guide/intro.txt").uploadText("an introduction");

    Map<String, PipelineDocument> crawled = new TreeMap<>();
    JobStatus status = crawl(blobs, crawled);
    assertEquals(JobStatus.State.FINISHED, status.getState());
    Map<String, String> contents = new TreeMap<>();
    // Ids carry the endpoint and account before /docs/; what follows those 6 characters is the
    // blob name. Example: .../devstoreaccount1/docs/guide/intro.txt becomes guide/intro.txt.
    crawled.forEach((id, doc) -> contents.put(id.substring(id.indexOf("/docs/") + 6), new String(doc.getContent(), StandardCharsets.UTF_8)));
    assertEquals("{guide/intro.txt=an introduction, readme.txt=hello azure}", contents.toString());
    // Both documents count as new on this first crawl of the datasource.
    assertEquals(2, status.getCounter("new"));

    CloudTable table = account.createCloudTableClient().getTableReference("products");
    table.createIfNotExists();
    // Partition key shop and row key 1; the crawl's ids join the two with a hyphen, as shop-1
    // below shows.
    DynamicTableEntity lamp = new DynamicTableEntity("shop", "1");
    lamp.getProperties().put("name", new EntityProperty("lamp"));
    // stock is stored as an int, yet the crawl's document holds it as the long 3 in stock_l, while
    // name becomes name_s.
    lamp.getProperties().put("stock", new EntityProperty(3));
    table.execute(TableOperation.insert(lamp));
    DynamicTableEntity desk = new DynamicTableEntity("shop", "2");
    desk.getProperties().put("name", new EntityProperty("desk"));
    table.execute(TableOperation.insert(desk));

    DataSource tables = datasource("azure-table", AzureType.AZURE_TABLE);
    tables.setProperty(AzureType.AZURE_TABLES, "products");
    // The map is cleared, so the table crawl's keys are checked on their own.
    crawled.clear();
    status = crawl(tables, crawled);
    assertEquals(JobStatus.State.FINISHED, status.getState());
    assertEquals("[shop-1, shop-2]", crawled.keySet().toString());
    assertEquals("lamp", crawled.get("shop-1").getFirstFieldValue("name_s"));
    assertEquals(3L, crawled.get("shop-1").getFirstFieldValue("stock_l"));
  }

  @Test
  public void datasourceNamingAMissingContainerIsRefused() {
    DataSource ds = datasource("azure-missing", AzureType.AZURE_BLOB);
    ds.setProperty(AzureType.AZURE_STORAGE_CONTAINER, "no-such-container");
    // AzureType is built by Guice and checks the container against Azurite; exactly one error,
    // saying it does not exist, is expected.
    List<ValidationError> errors = Guice.createInjector().getInstance(AzureType.class).validate(ds);
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).toString(), errors.get(0).error.contains("does not exist"));
  }

  /**
   * The older blob and table types (the 2012 SDK) always reach https://<account>.blob|table.core.windows.net,
   * so WireMock, trusted by the JVM, is their HTTPS proxy and hands each request to Azurite with its Host
   * header, from which Azurite takes the account as it does for such production-style URLs.
   */
  @Test
  public void theOlderBlobAndTableTypesCrawlThroughTheirFixedHosts() throws Exception {
    // The certificate is made for both host names, so the JVM accepts WireMock for either of them.
    String host = ACCOUNT + ".blob.core.windows.net";
    String tableHost = ACCOUNT + ".table.core.windows.net";
    // createTempFile only supplies a unique name. keytool does not take an existing empty file as
    // a keystore, so the file is removed and keytool creates it.
    File key = File.createTempFile("azure", ".p12");
    key.delete();
    GoogleDriveCrawlTest.keyFor(key.getPath(), "azure", "password", host, tableHost);
    // preserveHostHeader forwards the original Host, and Azure2012Format rewrites each reply.
    WireMockServer proxy = new WireMockServer(GoogleDriveCrawlTest.proxyOptions(key.getPath(), "password").preserveHostHeader(true)
        .extensions(new Azure2012Format()));
    // Requests for the blob host go to Azurite's blob port. Requests for the table host go to its
    // table port and ask for JSON, which Azure2012Format then turns into a feed.
    proxy.stubFor(any(anyUrl()).withHost(equalTo(host)).willReturn(aResponse().proxiedFrom("http://127.0.0.1:" + blobPort)));
    proxy.stubFor(any(anyUrl()).withHost(equalTo(tableHost)).willReturn(aResponse().proxiedFrom("http://127.0.0.1:" + tablePort)
        .withAdditionalRequestHeader("Accept", "application/json;odata=minimalmetadata")));
    proxy.start();
    // The default factory is saved before proxyThrough replaces it, and the finally block restores
    // it even when an assertion fails.
    SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    try {
      GoogleDriveCrawlTest.proxyThrough(proxy, key.getPath(), "password");

      DataSource ds = new DataSource("azure-old-blobs", "lucid.azure", "azureblob");
      ds.setProperty(AzureBlobType.AZURE_STORAGE_ACCOUNT, ACCOUNT);
      ds.setProperty("token_secret", KEY);
      ds.setProperty(AzureBlobType.AZURE_STORAGE_CONTAINER, "reports");
      // Test data goes over plain HTTP straight to Azurite's endpoint, so the HTTPS proxy settings
      // do not apply to it.
      CloudBlobContainer container = AzureService.getAzureConnection(datasource("azure-setup", AzureType.AZURE_BLOB))
          .createCloudBlobClient().getContainerReference("reports");
      container.createIfNotExists();
      container.getBlockBlobReference("q1.txt").uploadText("first quarter");
      container.getBlockBlobReference("2024/q2.txt").uploadText("second quarter");

      Map<String, PipelineDocument> crawled = new TreeMap<>();
      JobStatus status = crawl(ds, crawled, AzureBlobFetcher.class);
      assertEquals(JobStatus.State.FINISHED, status.getState());
      Map<String, String> contents = new TreeMap<>();
      crawled.forEach((id, doc) -> contents.put(id, new String(doc.getContent(), StandardCharsets.UTF_8)));
      // Ids are the Url that Azure2012Format writes into each listing entry, on the
      // production-style host.
      assertEquals("{https://" + host + "/reports/2024/q2.txt=second quarter, https://" + host + "/reports/q1.txt=first quarter}",
          contents.toString());

      CloudTable table = AzureService.getAzureConnection(datasource("azure-setup", AzureType.AZURE_TABLE))
          .createCloudTableClient().getTableReference("orders");
      table.createIfNotExists();
      DynamicTableEntity order = new DynamicTableEntity("eu", "7");
      order.getProperties().put("item", new EntityProperty("lamp"));
      order.getProperties().put("count", new EntityProperty(2));
      table.execute(TableOperation.insert(order));
      DataSource tables = new DataSource("azure-old-table", "lucid.azure", "azuretable");
      tables.setProperty(AzureTableType.AZURE_STORAGE_ACCOUNT, ACCOUNT);
      tables.setProperty("token_secret", KEY);
      tables.setProperty(AzureTableType.AZURE_TABLES, "orders");
      crawled.clear();
      status = crawl(tables, crawled, AzureTableFetcher.class);
      assertEquals(JobStatus.State.FINISHED, status.getState());
      assertEquals("[eu-7]", crawled.keySet().toString());
      assertEquals("lamp", crawled.get("eu-7").getFirstFieldValue("item"));
      // The count comes back as the string 2, not as a number, unlike the typed stock_l of the new
      // table type.
      assertEquals("2", crawled.get("eu-7").getFirstFieldValue("count"));
    } finally {
      // Undoes proxyThrough, so later tests connect directly.
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
      HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
      proxy.stop();
      // Removes the keystore that keytool wrote.
      key.delete();
    }
  }

  /**
   * Azurite answers in the current formats. The 2012 SDK reads each listed blob's Url and none of the
   * newer blob properties, and reads table entities only as an AtomPub feed, which Azurite does not
   * write: its JSON entities are written as that feed.
   */
  private static class Azure2012Format extends ResponseTransformer {
    /**
     * WireMock applies a ResponseTransformer to every response unless applyGlobally is overridden,
     * so replies from both proxied hosts pass through here.
     */
    @Override
    public Response transform(Request request, Response response, FileSource files, Parameters parameters) {
      try {
        // This transform method cannot throw IOException, so a body-parsing failure is rethrown
        // unchecked.
        return transform(request, response);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    private Response transform(Request request, Response response) throws IOException {
      String body = response.getBodyAsString();
      // A blob listing is recognised by its EnumerationResults root element.
      if (body.contains("<EnumerationResults")) {
        // The container name comes from the listing root's ContainerName attribute; (?s) lets .*
        // cross line breaks.
        String container = body.replaceAll("(?s).*ContainerName=\"([^\"]*)\".*", "$1");
        body = body.replaceAll("<(Creation-Time|ServerEncrypted|AccessTier\\w*)>[^<]*</\\1>", "").replaceAll("<Blob><Name>([^<]*)</Name>",
            "<Blob><Name>$1</Name><Url>https://" + request.getHost() + "/" + container + "/$1</Url>");
        return Response.Builder.like(response).but().body(body).build();
      }
      // Any other reply passes through unchanged unless it is a JSON body from a table host.
      if (!request.getHost().contains(".table.") || !body.startsWith("{")) {
        return response;
      }
      // The Atom root declares the data-services and metadata namespaces that the d: and m:
      // prefixes below refer to.
      StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
          + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
          + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><title>entities</title>");
      // Each element of the value array becomes one entry whose id is the RowKey; a body without
      // value yields an empty feed.
      for (JsonNode entity : new ObjectMapper().readTree(body).path("value")) {
        feed.append("<entry><id>").append(entity.path("RowKey").asText()).append("</id><content type=\"application/xml\"><m:properties>");
        entity.fields().forEachRemaining(property -> {
          String name = property.getKey();
          JsonNode value = property.getValue();
          if (!name.contains("@") && !name.startsWith("odata.")) {
            // a string has no type in this format
            String type = entity.path(name + "@odata.type").asText(value.isBoolean() ? "Edm.Boolean"
                : value.isIntegralNumber() ? "Edm.Int32" : value.isNumber() ? "Edm.Double" : "");
            // An annotated type is used as given; otherwise booleans become Edm.Boolean, whole
            // numbers Edm.Int32 and other numbers Edm.Double. Example: count 2 is written as
            // <d:count m:type="Edm.Int32">2</d:count>. & and < are escaped so the text stays
            // well-formed.
            feed.append("<d:").append(name).append(type.isEmpty() ? "" : " m:type=\"" + type + "\"").append(">")
                .append(value.asText().replace("&", "&amp;").replace("<", "&lt;")).append("</d:").append(name).append(">");
          }
        });
        feed.append("</m:properties></content></entry>");
      }
      // The body is replaced by the feed and an Atom Content-Type header is added, while the
      // status and other headers are kept.
      return Response.Builder.like(response).but().body(feed.append("</feed>").toString())
          .headers(response.getHeaders().plus(new HttpHeader("Content-Type", "application/atom+xml"))).build();
    }

    @Override
    public String getName() {
      return "azure-2012-format";
    }
  }
}
