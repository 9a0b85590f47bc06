package com.ixsadex.connectors.mongodb;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MongoDB connector's fetcher (lucid.mongodb) crawls every document of the collections the
 * datasource names on an in-memory MongoDB server into the job's pipeline; with process_oplog the next crawl reads only
 * the oplog entries since the timestamp the first one saved: the updated document is sent again,
 * the deleted one deleted.
 */
public class MongoDBCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static JobStatus crawl(DataSource ds, Map<String, Object> crawled) throws Exception {
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(MongoDBCrawlTest.class.getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.put(doc.getId(), doc.getCommands().isEmpty() ? doc.getFirstFieldValue("name") : "deleted");
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    ConnectorJob job = new ConnectorJob();
    job.init(null, ds, pipeline, null);
    MongoDBFetcher fetcher = new MongoDBFetcher();
    fetcher.init(job);
    fetcher.start(null);
    return job.getJobStatus();
  }

  @Test
  public void crawlsACollectionThenItsOplogChanges() throws Exception {
    String dataDir = MongoDBFetcher.DATA_DIR;
    MemoryBackend backend = new MemoryBackend();
    backend.enableOplog();
    MongoServer server = new MongoServer(backend);
    InetSocketAddress address = server.bind();
    try (MongoClient client = new MongoClient(address.getHostString(), address.getPort())) {
      MongoDBFetcher.DATA_DIR = tmp.newFolder("mongodb").getPath();
      MongoCollection<Document> products = client.getDatabase("shop").getCollection("products");
      products.insertOne(new Document("_id", "p1").append("name", "lamp").append("tags", java.util.Arrays.asList("light", "home")));
      products.insertOne(new Document("_id", "p2").append("name", "desk"));
      client.getDatabase("other").getCollection("notes").insertOne(new Document("_id", "n1").append("name", "left out"));

      DataSource ds = new DataSource("mongo-shop", "lucid.mongodb", "mongodb");
      Map<String, Object> host = new HashMap<>();
      host.put(MongoDBItemType.PROPERTY_HOST, address.getHostString());
      host.put(MongoDBItemType.PROPERTY_PORT, address.getPort());
      ds.setProperty(MongoDBItemType.PROPERTY_LIST_HOSTS, Collections.singletonList(host));
      ds.setProperty(MongoDBItemType.COLLECTIONS, "shop.*");
      ds.setProperty(MongoDBItemType.PROCESS_OPLOG, true);

      Map<String, Object> crawled = new TreeMap<>();
      JobStatus status = crawl(ds, crawled);
      assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
      assertEquals("{shop.products/p1=lamp, shop.products/p2=desk}", crawled.toString());

      products.updateOne(Filters.eq("_id", "p1"), Updates.set("name", "floor lamp"));
      products.deleteOne(Filters.eq("_id", "p2"));
      crawled.clear();
      status = crawl(ds, crawled);
      assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
      assertEquals("{shop.products/p1=floor lamp, shop.products/p2=deleted}", crawled.toString());
    } finally {
      MongoDBFetcher.DATA_DIR = dataDir;
      server.shutdownNow();
    }
  }
}
