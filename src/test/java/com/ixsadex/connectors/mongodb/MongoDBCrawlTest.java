package com.ixsadex.connectors.mongodb;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.junit.Test;

/**
 * The MongoDB connector's fetcher (lucid.mongodb) crawls every document of the collections the
 * datasource names on an in-memory MongoDB server into the datasource's collection (through the
 * running program); with process_oplog the next crawl reads only
 * the oplog entries since the timestamp the first one saved: the updated document is sent again,
 * the deleted one deleted.
 */
public class MongoDBCrawlTest {

  @Test
  public void crawlsACollectionThenItsOplogChanges() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    backend.enableOplog();
    MongoServer server = new MongoServer(backend);
    InetSocketAddress address = server.bind();
    try (MongoClient client = new MongoClient(address.getHostString(), address.getPort())) {
      MongoCollection<Document> products = client.getDatabase("shop").getCollection("products");
      products.insertOne(new Document("_id", "p1").append("name", "lamp").append("tags", java.util.Arrays.asList("light", "home")));
      products.insertOne(new Document("_id", "p2").append("name", "desk"));
      client.getDatabase("other").getCollection("notes").insertOne(new Document("_id", "n1").append("name", "left out"));

      ConnectorConfig connector = new ConnectorConfig("lucid.mongodb", null, null, null, MongoDBFetcher.class.getName(), null, null,
          null, null, null, null, Collections.singletonMap("mongodb", MongoDBItemType.class.getName()), null);
      DataSource ds = new DataSource("mongo-shop", "lucid.mongodb", "mongodb");
      Map<String, Object> host = new HashMap<>();
      host.put(MongoDBItemType.PROPERTY_HOST, address.getHostString());
      host.put(MongoDBItemType.PROPERTY_PORT, address.getPort());
      ds.setProperty(MongoDBItemType.PROPERTY_LIST_HOSTS, Collections.singletonList(host));
      ds.setProperty(MongoDBItemType.COLLECTIONS, "shop.*");
      ds.setProperty(MongoDBItemType.PROCESS_OPLOG, true);
      // The collection's schema has no "name": the datasource's initial field mapping moves it to a string field.
      ds.setProperty("initial_mapping", Collections.singletonMap("mappings",
          Collections.singletonList(new FieldMappingRule("name", "name_s", FieldMappingRule.Operation.MOVE))));

      Map<String, Object> crawled = new TreeMap<>();
      JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "name_s");
      assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
      assertEquals("{shop.products/p1=lamp, shop.products/p2=desk}", crawled.toString());

      products.updateOne(Filters.eq("_id", "p1"), Updates.set("name", "floor lamp"));
      products.deleteOne(Filters.eq("_id", "p2"));
      status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "name_s");
      assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
      assertEquals("{shop.products/p1=floor lamp}", crawled.toString());
    } finally {
      server.shutdownNow();
    }
  }
}
