/*
 * Checks the MongoDB-to-Solr connectors against an in-memory MongoDB server, and for the first
 * test against an embedded Solr core written into a temporary folder. The first test seeds two
 * databases and starts the connector on its own thread. It polls the core until its contents match
 * a sorted "id@namespace=name" string, changes the collection, polls again, then stops the
 * connector and checks its state and saved timestamp file. The second test runs a server connector
 * synchronously on an empty database with oplog processing off, and collects anything its status
 * listener reports.
 */
package com.ixsadex.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.mongodb.outputs.SolrServerOutput;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.bson.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stand-alone MongoDB connector copies a database into a Solr core (the initial sync), saves
 * where the oplog then stands and tails it: an insert, an update and a delete made in MongoDB
 * after the sync reach the core, until the connector is stopped.
 */
public class MongoDBSolrConnectorTest {

  /**
   * Each test gets a fresh root folder, deleted afterwards, which holds the Solr home and the
   * timestamp file.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the smallest Solr home the embedded server needs: a solr.xml, a core.properties naming
   * the core "items", its solrconfig.xml and schema.xml. It then opens the server on that home and
   * core.
   */
  private static EmbeddedSolrServer solrCore(File home) throws Exception {
    File conf = new File(home, "items/conf");
    conf.mkdirs();
    Files.write(new File(home, "solr.xml").toPath(), "<solr/>".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(home, "items/core.properties").toPath(), "name=items".getBytes(StandardCharsets.UTF_8));
    // The index lives in memory through ByteBuffersDirectoryFactory, and soft commits run every 50
    // ms, so added documents become searchable without an explicit commit; this is why await polls
    // instead of committing.
    Files.write(new File(conf, "solrconfig.xml").toPath(), ("<config><luceneMatchVersion>8.11.2</luceneMatchVersion>"
        + "<schemaFactory class=\"ClassicIndexSchemaFactory\"/>"
        + "<directoryFactory name=\"DirectoryFactory\" class=\"solr.ByteBuffersDirectoryFactory\"/>"
        + "<indexConfig><lockType>single</lockType></indexConfig>"
        + "<updateHandler class=\"solr.DirectUpdateHandler2\"><autoSoftCommit><maxTime>50</maxTime></autoSoftCommit></updateHandler>"
        + "<requestHandler name=\"/select\" class=\"solr.SearchHandler\"/></config>").getBytes(StandardCharsets.UTF_8));
    // id is the required unique key, and the catch-all dynamic field makes every other incoming
    // field a multi-valued, indexed, stored string, so any field name the connector sends is
    // accepted.
    Files.write(new File(conf, "schema.xml").toPath(), ("<schema name=\"items\" version=\"1.6\"><uniqueKey>id</uniqueKey>"
        + "<fieldType name=\"string\" class=\"solr.StrField\"/>"
        + "<field name=\"id\" type=\"string\" indexed=\"true\" stored=\"true\" required=\"true\"/>"
        + "<dynamicField name=\"*\" type=\"string\" indexed=\"true\" stored=\"true\" multiValued=\"true\"/></schema>")
        .getBytes(StandardCharsets.UTF_8));
    return new EmbeddedSolrServer(home.toPath(), "items");
  }

  private static Map<String, Object> indexed(EmbeddedSolrServer solr) throws Exception {
    Map<String, Object> res = new TreeMap<>();
    for (SolrDocument doc : solr.query(new SolrQuery("*:*")).getResults()) {
      res.put(doc.getFirstValue("id") + "@" + doc.getFirstValue(MongoDBSolrProcessor.NAMESPACE_FIELD), doc.getFirstValue("name"));
    }
    return res;
  }

  /**
   * Retries every 100 ms for up to 20 s, since the connector writes from another thread and soft
   * commits lag; the final assertEquals reports the core's actual contents if the deadline passes.
   */
  private static void await(EmbeddedSolrServer solr, String expected) throws Exception {
    long deadline = System.currentTimeMillis() + 20000L;
    while (!expected.equals(indexed(solr).toString()) && System.currentTimeMillis() < deadline) {
      Thread.sleep(100L);
    }
    assertEquals(expected, indexed(solr).toString());
  }

  @Test
  public void syncsADatabaseThenFollowsItsOplog() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    // Records writes in an oplog so the connector has something to tail after the initial sync.
    backend.enableOplog();
    MongoServer server = new MongoServer(backend);
    // Binds to a free local port; both the test client and the connector URL use this address.
    InetSocketAddress address = server.bind();
    try (MongoClient client = new MongoClient(address.getHostString(), address.getPort());
         EmbeddedSolrServer solr = solrCore(tmp.newFolder("solr"))) {
      MongoCollection<Document> products = client.getDatabase("shop").getCollection("products");
      products.insertOne(new Document("_id", "p1").append("name", "lamp"));
      products.insertOne(new Document("_id", "p2").append("name", "desk"));
      // Lies outside the "shop.*" inclusion, so n1 must never appear in the expected strings.
      client.getDatabase("other").getCollection("notes").insertOne(new Document("_id", "n1").append("name", "left out"));

      ConnectorProperties properties = new ConnectorProperties();
      properties.setMongoDbUrl("mongodb://" + address.getHostString() + ":" + address.getPort());
      properties.setNamespaceInclusions("shop.*");
      BasicMongoDBSolrConnector connector = new BasicMongoDBSolrConnector(properties);
      SolrServerOutput output = new SolrServerOutput(solr);
      output.setBatchSize(1);
      connector.setConnectorOutput(output);
      File timestamp = new File(tmp.getRoot(), "last_timestamp.txt");
      connector.setTimestampStore(new FileTimestampStore(timestamp.getPath()));
      // The connector's run keeps going while it tails the oplog, so it gets its own thread; the
      // test thread meanwhile writes to MongoDB and polls Solr.
      Thread running = new Thread(connector::run);
      running.start();
      await(solr, "{p1@shop.products=lamp, p2@shop.products=desk}");

      // Insert, update and delete after the sync; the expected result adds p3, renames p1 and
      // drops p2.
      products.insertOne(new Document("_id", "p3").append("name", "chair"));
      products.updateOne(Filters.eq("_id", "p1"), Updates.set("name", "floor lamp"));
      products.deleteOne(Filters.eq("_id", "p2"));
      await(solr, "{p1@shop.products=floor lamp, p3@shop.products=chair}");

      // Stop, then wait at most 10 s for the thread; STOPPED and an existing timestamp file show
      // the shutdown finished and saved the oplog position.
      connector.stop();
      running.join(10000L);
      assertEquals(BasicMongoDBSolrConnector.State.STOPPED, connector.getState());
      assertTrue(timestamp.isFile());
    } finally {
      // Shut the server down even when an assertion fails; client and core are closed first by
      // try-with-resources.
      server.shutdownNow();
    }
  }

  @Test
  public void solrConnectorWithSeveralThreadsAndNoQueueSizeRuns() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    MongoServer server = new MongoServer(backend);
    InetSocketAddress address = server.bind();
    try {
      ConnectorProperties properties = new ConnectorProperties();
      properties.setMongoDbUrl("mongodb://" + address.getHostString() + ":" + address.getPort());
      properties.setSolrUrl("http://localhost:8983/solr/items");
      properties.setSolrServerThreadCount(2);
      properties.setProcessOplog(false);
      // With oplog processing off and nothing to copy, run returns on the calling thread, so its
      // end state can be asserted right after.
      MongoDBSolrServerConnector connector = new MongoDBSolrServerConnector(properties);
      connector.setTimestampStore(new FileTimestampStore(new File(tmp.getRoot(), "last_timestamp.txt").getPath()));
      List<Throwable> thrown = new ArrayList<>();
      connector.addStatusListener(new BasicMongoDBSolrConnector.ConnectorStatusListener() {
        public void started() {}
        public void connected() {}
        public void initialSyncFinished() {}
        public void exceptionThrown(Throwable throwable) {
          thrown.add(throwable);
        }
        public void finished(BasicMongoDBSolrConnector.State state) {}
      });
      connector.run();
      // Comparing the list's text with "[]" prints any reported exceptions in the failure message.
      assertEquals("[]", thrown.toString());
      assertEquals(BasicMongoDBSolrConnector.State.FINISHED, connector.getState());
    } finally {
      server.shutdownNow();
    }
  }
}
