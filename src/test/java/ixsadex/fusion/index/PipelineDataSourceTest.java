/*
 * Starts a recording HTTP server that stands in for the API and registers it in an in-process
 * ZooKeeper under a namespace. It then saves a DataFrame with the "ixsadex.fusion.index" format
 * and checks the requests the server recorded. The hostname and port that registration uses are
 * process-wide ConfigurationManager properties. They are set before registering and cleared in the
 * outer finally blocks, so they do not leak into other tests in the JVM. The second test registers
 * two servers under "core" and "other" and expects each save to reach only the server of the
 * namespace it names, or "core" when it names none.
 */
package ixsadex.fusion.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.netflix.config.ConfigurationManager;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.apache.curator.test.TestingServer;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.Test;

/**
 * The "ixsadex.fusion.index" Spark data source writes a DataFrame through an index pipeline of the
 * API it finds in ZooKeeper's service registry: the rows arrive as pipeline documents at
 * /index-pipelines/{pipeline}/collections/{collection}/index.
 */
public class PipelineDataSourceTest {

  @Test
  public void dataFrameIsSentThroughTheRegisteredIndexPipeline() throws Exception {
    // Synchronized because the HttpServer handler appends from its own thread while the test
    // thread reads the list after the save.
    List<String> posts = Collections.synchronizedList(new ArrayList<>());
    HttpServer api = recordingApi(posts);
    SparkSession spark = null;
    // The try-with-resources stops the ZooKeeper server only after the inner finally has closed
    // the Curator client that talks to it.
    try (TestingServer zk = new TestingServer()) {
      // Set before register is called, so it is in place when the service instance is created
      // there.
      ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
      CuratorComponent curator = register(zk, "core", api);
      try {
        // Uses one local worker thread, no UI and a loopback driver address, so the test needs no
        // network setup.
        spark = SparkSession.builder().master("local[1]").appName("PipelineDataSourceTest")
            .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate();
        StructType schema = new StructType().add("id", DataTypes.StringType).add("title_s", DataTypes.StringType)
            .add("price_d", DataTypes.DoubleType);
        // The format name selects the data source; zkhost points it at the test ZooKeeper, and
        // collection and pipeline fill the path the assertions expect.
        spark.createDataFrame(Arrays.asList(RowFactory.create("1", "lamp", 25.0), RowFactory.create("2", "cup", 4.5)),
            schema).write().format("ixsadex.fusion.index").option("zkhost", zk.getConnectString())
            .option("collection", "products").option("pipeline", "products-default").mode(SaveMode.Append).save();
      } finally {
        // Closes the client the Guice-built component holds, because the caller owns it once
        // register returns it.
        curator.get().close();
      }
    } finally {
      // Cleanup runs whether or not the save failed; the port property was set inside register.
      if (spark != null) spark.stop();
      api.stop(0);
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
    }
    // Picks the request that carries the first row; if none does, the whole list becomes the
    // string, so the assertion message shows every recorded request.
    String index = posts.stream().filter(p -> p.contains("lamp")).findFirst().orElse(String.valueOf(posts));
    // A recorded entry is method, space, path, space, body, so the trailing space checks that the
    // path ends exactly at "/index".
    assertTrue(index, index.startsWith("POST /api/v1/index-pipelines/products-default/collections/products/index "));
    // "cup" belongs to the second row and "25.0" to the first row's price, so a single POST must
    // carry both documents.
    assertTrue(index, index.contains("\"title_s\"") && index.contains("cup") && index.contains("25.0"));
    // Exactly one request may mention "lamp", so the row is not sent twice.
    assertEquals(index, 1, posts.stream().filter(p -> p.contains("lamp")).count());
  }

  /** An API that records the method, path and body of each request. */
  private static HttpServer recordingApi(List<String> posts) throws Exception {
    // Port 0 lets the system pick a free port, which register later reads back from the address.
    HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The context "/" matches every path, so requests to any endpoint are recorded, not just the
    // index one.
    api.createContext("/", exchange -> {
      posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
          + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
      // A length of -1 sends 204 with no response body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    api.start();
    return api;
  }

  /** Registers the index pipeline API of the given server in ZooKeeper under the namespace. */
  private static CuratorComponent register(TestingServer zk, String namespace, HttpServer api) throws Exception {
    // The port goes into the process-wide configuration, so each call overwrites the value the
    // previous registration used.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port", api.getAddress().getPort());
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    curatorConfig.namespace = Suppliers.ofInstance(namespace);
    MetricRegistry metrics = new MetricRegistry();
    // Guice supplies the bound configuration, metrics and dependency manager wherever
    // CuratorComponent asks for them.
    CuratorComponent curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    new CuratorServiceRegistryComponent(curator).registerService(new DefaultServiceInstanceFactory(new ConfigurationComponent(null, metrics))
        .create(IndexPipelineResource.class));
    // The caller must close the client of the returned component.
    return curator;
  }

  /** A second save naming another namespace reaches the API registered under that namespace. */
  @Test
  public void eachSaveUsesTheNamespaceItNames() throws Exception {
    List<String> core = Collections.synchronizedList(new ArrayList<>());
    List<String> other = Collections.synchronizedList(new ArrayList<>());
    HttpServer coreApi = recordingApi(core);
    HttpServer otherApi = recordingApi(other);
    SparkSession spark = null;
    try (TestingServer zk = new TestingServer()) {
      ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
      // Registrations run one after the other, each completing before the next call overwrites the
      // port property with its own server's port.
      CuratorComponent coreCurator = register(zk, "core", coreApi);
      CuratorComponent otherCurator = register(zk, "other", otherApi);
      try {
        spark = SparkSession.builder().master("local[1]").appName("PipelineDataSourceTest")
            .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate();
        StructType schema = new StructType().add("id", DataTypes.StringType).add("title_s", DataTypes.StringType);
        // This save names no namespace, and the assertions expect it to reach the "core" server.
        spark.createDataFrame(Arrays.asList(RowFactory.create("1", "lamp")), schema).write().format("ixsadex.fusion.index")
            .option("zkhost", zk.getConnectString()).option("collection", "products").mode(SaveMode.Append).save();
        spark.createDataFrame(Arrays.asList(RowFactory.create("2", "cup")), schema).write().format("ixsadex.fusion.index")
            .option("zkhost", zk.getConnectString()).option("namespace", "other").option("collection", "products")
            .mode(SaveMode.Append).save();
      } finally {
        coreCurator.get().close();
        otherCurator.get().close();
      }
    } finally {
      if (spark != null) spark.stop();
      coreApi.stop(0);
      otherApi.stop(0);
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
      ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
    }
    // "core" must have received the first save and none of the second.
    assertTrue(String.valueOf(core), core.stream().anyMatch(p -> p.contains("lamp")) && core.stream().noneMatch(p -> p.contains("cup")));
    assertTrue(String.valueOf(other), other.stream().anyMatch(p -> p.contains("cup")));
  }
}
