package com.ixsadex.connectors.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.azure.service.AzureService;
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
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

  private static final String ACCOUNT = "devstoreaccount1";
  // Azurite's published development key.
  private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

  private static Process azurite;

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @BeforeClass
  public static void startAzurite() throws Exception {
    File dir = new File("target/azurite");
    File bin = new File(dir, "node_modules/.bin/azurite");
    if (!bin.canExecute()) {
      dir.mkdirs();
      Process npm = new ProcessBuilder("npm", "install", "--prefix", dir.getPath(), "--no-audit", "--no-fund", "azurite@3.37.0")
          // not the test JVM's stdin, which carries the test runner's commands
          .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
          .redirectErrorStream(true).redirectOutput(new File(dir, "npm.log")).start();
      assertEquals("npm install azurite", 0, npm.waitFor());
    }
    int blobPort = freePort();
    int tablePort = freePort();
    azurite = new ProcessBuilder(bin.getPath(), "--inMemoryPersistence", "--skipApiVersionCheck", "--loose", "--silent",
        "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(blobPort), "--queuePort", String.valueOf(freePort()),
        "--tableHost", "127.0.0.1", "--tablePort", String.valueOf(tablePort))
        .redirectErrorStream(true).redirectOutput(new File(dir, "azurite.log")).start();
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
    System.clearProperty(AzureService.ENDPOINTS);
    if (azurite != null) {
      // Its data is in memory only; a gentle stop would wait for the client's idle connections.
      azurite.descendants().forEach(ProcessHandle::destroyForcibly);
      azurite.destroyForcibly();
      azurite.waitFor();
    }
  }

  private static DataSource datasource(String id, String serviceType) {
    DataSource ds = new DataSource(id, "lucid.azure", "azure");
    ds.setProperty(AzureType.AZURE_SERVICE_TYPE, serviceType);
    ds.setProperty(AzureType.AZURE_STORAGE_ACCOUNT, ACCOUNT);
    ds.setProperty("token_secret", KEY);
    return ds;
  }

  private static JobStatus crawl(DataSource ds, Map<String, PipelineDocument> crawled) throws Exception {
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(AzureCrawlTest.class.getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            synchronized (crawled) {
              crawled.put(doc.getId(), doc);
            }
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    Connector connector = new Connector();
    connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
    connector.setConfig(new ConnectorConfig("lucid.azure", null, Connector.class.getName(), null,
        AzureFetcher.class.getName(), null, null, null, null, null, null, null, null));
    ConnectorJob job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();
    return job.getJobStatus();
  }

  @Test
  public void crawlsTheBlobsOfAContainerAndTheEntitiesOfATable() throws Exception {
    DataSource blobs = datasource("azure-blobs", AzureType.AZURE_BLOB);
    blobs.setProperty(AzureType.AZURE_STORAGE_CONTAINER, "docs");
    CloudStorageAccount account = AzureService.getAzureConnection(blobs);
    CloudBlobContainer container = account.createCloudBlobClient().getContainerReference("docs");
    container.createIfNotExists();
    container.getBlockBlobReference("readme.txt").uploadText("hello azure");
    container.getBlockBlobReference("guide/intro.txt").uploadText("an introduction");

    Map<String, PipelineDocument> crawled = new TreeMap<>();
    JobStatus status = crawl(blobs, crawled);
    assertEquals(JobStatus.State.FINISHED, status.getState());
    Map<String, String> contents = new TreeMap<>();
    crawled.forEach((id, doc) -> contents.put(id.substring(id.indexOf("/docs/") + 6), new String(doc.getContent(), StandardCharsets.UTF_8)));
    assertEquals("{guide/intro.txt=an introduction, readme.txt=hello azure}", contents.toString());
    assertEquals(2, status.getCounter("new"));

    CloudTable table = account.createCloudTableClient().getTableReference("products");
    table.createIfNotExists();
    DynamicTableEntity lamp = new DynamicTableEntity("shop", "1");
    lamp.getProperties().put("name", new EntityProperty("lamp"));
    lamp.getProperties().put("stock", new EntityProperty(3));
    table.execute(TableOperation.insert(lamp));
    DynamicTableEntity desk = new DynamicTableEntity("shop", "2");
    desk.getProperties().put("name", new EntityProperty("desk"));
    table.execute(TableOperation.insert(desk));

    DataSource tables = datasource("azure-table", AzureType.AZURE_TABLE);
    tables.setProperty(AzureType.AZURE_TABLES, "products");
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
    List<ValidationError> errors = Guice.createInjector().getInstance(AzureType.class).validate(ds);
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).toString(), errors.get(0).error.contains("does not exist"));
  }
}
