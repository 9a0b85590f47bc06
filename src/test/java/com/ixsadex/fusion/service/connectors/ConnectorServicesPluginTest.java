/*
 * Loads the connector-services plugin the way the host does and builds every gRPC service it
 * offers into one in-process server through a hand-made ServiceContext. A LocalFSPlugin client is
 * attached to the plugin stream, so the connector API knows the ixsadex.fs type. Tests call
 * configs, jobs and content through blocking stubs on one channel. Some also start fakeApi, an
 * HTTP server registered in the same ZooKeeper, so jobs can reach pipelines, parsers and Solr.
 * Each test gets a new ZooKeeper, server and channel from setUp, and tearDown shuts them down.
 */
package com.ixsadex.fusion.service.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.ixsadex.apollo.client.LoadBalancedServiceFinder;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.SolrProxyClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.resources.ChannelRESTErrorMapper;
import com.ixsadex.apollo.resources.ConnectorsResourceV4;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.DefaultStatefulJobStore;
import com.ixsadex.apollo.service.stateful.DefaultStatefulJobStoreFactory;
import com.ixsadex.fusion.connector.client.ClientMessageHandler;
import com.ixsadex.fusion.connector.client.ConnectorClientResponseObserver;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetchManagerRegistry;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingModule;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSPlugin;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ConnectorApiServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.plugin.ConnectorPluginServiceGrpc;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;
import com.ixsadex.fusion.service.connectors.job.emitter.IndexPipelineEmitter;
import com.ixsadex.fusion.service.spi.ServiceContext;

import com.sun.net.httpserver.HttpServer;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.FusionPluginDescriptorFinder;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginWrapper;

/**
 * The connector services of connectors-rpc as ConnectorServicesPlugin
 * creates them, served in-process on ZooKeeper: the file-system plugin connects over the plugin
 * stream, configs are validated by it before they are stored, and jobs are started and reported
 * through the jobs API.
 */
public class ConnectorServicesPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestingServer zk;
  private CuratorFramework curator;
  private Server server;
  /**
   * Kept so that a test can open further channels to the same in-process server by name.
   */
  private String serverName;
  private ManagedChannel channel;
  private ConnectorApiServiceGrpc.ConnectorApiServiceBlockingStub api;
  private JobsApiServiceGrpc.JobsApiServiceBlockingStub jobs;

  @Before
  public void setUp() throws Exception {
    zk = new TestingServer();
    curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
    curator.start();
    // the plugin directory that FUSION_HOME ships, loaded as connectors-rpc loads it
    Path plugins = tmp.newFolder("plugins").toPath();
    FileUtils.copyDirectory(new File("src/main/fusion-home/var/connectors/plugins/connector-services"),
        plugins.resolve("connector-services").toFile());
    // The descriptor finder is replaced with FusionPluginDescriptorFinder, so pf4j reads the
    // copied plugin's descriptor the way connectors-rpc does.
    DefaultPluginManager pluginManager = new DefaultPluginManager(plugins) {
      @Override
      protected PluginDescriptorFinder createPluginDescriptorFinder() {
        return new FusionPluginDescriptorFinder();
      }
    };
    pluginManager.loadPlugins();
    pluginManager.startPlugins();
    // Loading and starting come first; then the plugin is looked up by the id in its descriptor
    // and cast to ConnectorServicesPlugin.
    ConnectorServicesPlugin plugin = (ConnectorServicesPlugin) pluginManager.getPlugin("connector-services").getPlugin();

    String name = InProcessServerBuilder.generateName();
    serverName = name;
    // The channel is built before the server exists; an in-process channel connects only on first
    // use, which comes after the server starts.
    channel = InProcessChannelBuilder.forName(name).build();
    ServiceContext context = new ServiceContext() {
      public CuratorFramework getCuratorFramework() {
        return curator;
      }

      // Whatever method is called, the proxy reads its first two arguments as address and port and
      // opens an in-process channel named "address:port".
      // passesCallsAboutAJobOfAnotherNodeToThatNode names its second server to match this.
      public ChannelFactory getChannelFactory() {
        // other nodes are in-process servers named after their address
        return (ChannelFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ChannelFactory.class},
            (proxy, method, args) -> InProcessChannelBuilder.forName(args[0] + ":" + args[1]).build());
      }

      public ServiceRegistryGrpc.ServiceRegistryBlockingStub getServiceRegistry() {
        // Services made from this context get no registry stub.
        return null;
      }

      public Supplier<ServiceDescriptor> getOwnDescriptor() {
        // The node's own descriptor is named test, at localhost port 1, and a new copy is built on
        // each get().
        return () -> ServiceDescriptor.newBuilder().setName("test")
            .setAddress(ServiceDescriptor.ServerAddress.newBuilder().setAddress("localhost").setPort(1)).build();
      }
    };
    InProcessServerBuilder builder = InProcessServerBuilder.forName(name);
    // Both kinds of factory the plugin offers become services on one server, so every stub below
    // shares the one channel.
    plugin.loadServiceFactories().forEach(factory -> builder.addService(factory.createService(context)));
    plugin.loadServiceDefinitionFactories().forEach(factory -> builder.addService(factory.createService(context)));
    // No directExecutor here, so calls run on gRPC's own threads and the plugin stream can be
    // served while blocking calls wait.
    server = builder.build().start();
    api = ConnectorApiServiceGrpc.newBlockingStub(channel);
    jobs = JobsApiServiceGrpc.newBlockingStub(channel);

    // the file-system plugin connects to the plugin stream as a plugin host does
    LocalFSPlugin fs = new LocalFSPlugin(new PluginWrapper(new DefaultPluginManager(tmp.newFolder("fs").toPath()),
        new DefaultPluginDescriptor("ixsadex.fs", "", LocalFSPlugin.class.getName(), "1.0.0", "", "", ""),
        tmp.getRoot().toPath(), getClass().getClassLoader()));
    // The handler gets the plugin and a FetchManagerRegistry whose parsing components come from an
    // injector built from PluginParsingModule alone. The plugin is wrapped with descriptor id
    // ixsadex.fs, the type every config below uses.
    ClientMessageHandler handler = new ClientMessageHandler("test", fs, new FetchManagerRegistry(fs,
        Guice.createInjector(new PluginParsingModule()).getInstance(PluginParsingComponentProvider.class)));
    // connect opens the plugin stream, and the observer feeds the server's messages to the
    // handler; the two lambdas given to it do nothing.
    ConnectorPluginServiceGrpc.newStub(channel).connect(
        new ConnectorClientResponseObserver(false, fs, handler, (p, t) -> { }, p -> { }));
    // Waits up to 10 s (100 × 100 ms) for the API to list a plugin. Nothing fails here on timeout;
    // the tests' own assertions do.
    for (int i = 0; i < 100 && api.getInfos(ApiProtos.InfosReq.getDefaultInstance()).getPluginInfoCount() == 0; i++) {
      Thread.sleep(100);
    }
  }

  @After
  public void tearDown() throws Exception {
    channel.shutdownNow();
    server.shutdownNow();
    curator.close();
    zk.close();
  }

  /**
   * Builds an ixsadex.fs config whose id also names its pipeline and parser, in collection docs,
   * with the given path as the only initialFilePaths entry. ObjectProtosConverter turns the Java
   * map into the protobuf object the config holds.
   */
  private CommonProtos.ConnectorConfig config(String id, String path) {
    return CommonProtos.ConnectorConfig.newBuilder()
        .setType("ixsadex.fs").setId(id).setPipelineId(id).setCollectionId("docs").setParserId(id)
        .setProperties(ObjectProtosConverter.toValue(ImmutableMap.of("initialFilePaths", Arrays.asList(path))).getObject())
        .build();
  }

  @Test
  public void registersThePluginAndKeepsConfigsItValidates() throws Exception {
    assertEquals("ixsadex.fs", api.getInfo(ApiProtos.InfoReq.newBuilder().setType("ixsadex.fs").build()).getPluginInfo().getType());

    File folder = tmp.newFolder("docs");
    ApiProtos.GetConfigRes added = api.addConfig(ApiProtos.AddConfigReq.newBuilder().setConfig(config("docs", folder.getAbsolutePath())).build());
    // No validation errors, and the getConfig below shows the config was stored.
    assertEquals(0, added.getErrorsCount());
    assertEquals("docs", api.getConfig(ApiProtos.GetConfigReq.newBuilder().setConfigId("docs").build()).getConfig().getId());
    // Filtering by collection docs finds this config, the only one there.
    assertEquals(1, api.getConfigs(ApiProtos.GetConfigsReq.newBuilder().setCollection("docs").build()).getConfigCount());
    // With one ixsadex.fs config stored, the usage number for that type reads 1.
    assertEquals(Long.valueOf(1), api.getUsageNumbers(ApiProtos.GetUsageNumbersReq.getDefaultInstance()).getUsageNumbersMap().get("ixsadex.fs"));

    api.removeConfig(ApiProtos.RemoveConfigReq.newBuilder().setConfigId("docs").build());
    try {
      api.getConfig(ApiProtos.GetConfigReq.newBuilder().setConfigId("docs").build());
      fail("removed config still there");
    } catch (StatusRuntimeException e) {
      // Once removed, the config is answered with NOT_FOUND rather than an empty config.
      assertEquals(Status.Code.NOT_FOUND, e.getStatus().getCode());
    }
  }

  @Test
  public void refusesAConfigThatBreaksThePluginSchema() {
    // Same config but with an empty initialFilePaths list.
    CommonProtos.ConnectorConfig noPaths = config("empty", "x").toBuilder()
        .setProperties(ObjectProtosConverter.toValue(ImmutableMap.of("initialFilePaths", Arrays.asList())).getObject())
        .build();
    ApiProtos.GetConfigRes refused = api.addConfig(ApiProtos.AddConfigReq.newBuilder().setConfig(noPaths).build());
    assertEquals(1, refused.getErrorsCount());
    // The field of the single error is also the assertion message, so a mismatch shows the path
    // that was reported.
    assertTrue(refused.getErrors(0).getField(), refused.getErrors(0).getField().endsWith("initialFilePaths"));
    // A refused config is not stored.
    assertFalse(api.getConfigs(ApiProtos.GetConfigsReq.getDefaultInstance()).getConfigList().stream()
        .anyMatch(c -> c.getId().equals("empty")));
  }

  @Test
  public void failsAJobWhoseRunValidationFindsNoPipelineOrParser() throws Exception {
    File folder = tmp.newFolder("crawl");
    api.addConfig(ApiProtos.AddConfigReq.newBuilder().setConfig(config("crawl", folder.getAbsolutePath())).build());
    // A config that has never run reports IDLE.
    assertEquals(CommonProtos.JobState.IDLE,
        jobs.getStatus(JobsApiProtos.JobStatusReq.newBuilder().setConfigId("crawl").build()).getStatus().getState());

    CommonProtos.JobStatus started = jobs.startJob(JobsApiProtos.StartJobReq.newBuilder().setConfigId("crawl").build()).getStatus();
    assertEquals("crawl", started.getConfigId());
    CommonProtos.JobState state = started.getState();
    // Polls every 100 ms, for up to 10 s, until the job reaches one of the states terminal()
    // accepts.
    for (int i = 0; i < 100 && !terminal(state); i++) {
      Thread.sleep(100);
      state = jobs.getStatus(JobsApiProtos.JobStatusReq.newBuilder().setConfigId("crawl").build()).getStatus().getState();
    }
    // without the API neither the pipeline nor the parser of the config is known
    assertEquals(CommonProtos.JobState.FAILED, state);
  }

  @Test
  public void listsTheJobsOfConfigsAndRefusesJobsOfUnknownConfigs() throws Exception {
    api.addConfig(ApiProtos.AddConfigReq.newBuilder().setConfig(config("a", tmp.newFolder("a").getAbsolutePath())).build());
    JobsApiProtos.ListJobsRes listed = jobs.listJobs(JobsApiProtos.ListJobsReq.newBuilder().setType("ixsadex.fs").build());
    // Listing by type gives one IDLE status for the one config; an unknown type gives none.
    assertEquals(1, listed.getStatusesCount());
    assertEquals(CommonProtos.JobState.IDLE, listed.getStatuses(0).getState());
    assertEquals(0, jobs.listJobs(JobsApiProtos.ListJobsReq.newBuilder().setType("other").build()).getStatusesCount());

    try {
      jobs.startJob(JobsApiProtos.StartJobReq.newBuilder().setConfigId("nope").build());
      fail("job of a config that does not exist");
    } catch (StatusRuntimeException e) {
      // Starting a job for a config that does not exist is answered with NOT_FOUND.
      assertEquals(Status.Code.NOT_FOUND, e.getStatus().getCode());
    }
  }

  @Test
  public void suggestsAFileSystemConfigForAPath() {
    ApiProtos.SuggestConfigRes suggestions = api.suggestConfig(ApiProtos.SuggestConfigReq.newBuilder()
        .setInput(tmp.getRoot().getAbsolutePath()).build());
    // findFirst().get() throws NoSuchElementException, failing the test, if no suggestion has type
    // ixsadex.fs.
    CommonProtos.ConnectorConfigSuggestion fs = suggestions.getSuggestionsList().stream()
        .filter(s -> s.getType().equals("ixsadex.fs")).findFirst().get();
    // The suggested config, turned back into a map, mentions the path that was given.
    assertTrue(ObjectProtosConverter.convert(fs.getConfig()).toString().contains(tmp.getRoot().getAbsolutePath()));
  }

  @Test
  public void answersPipelineResultsOfAnUnknownConfigWithNotFound() {
    try {
      ContentApiServiceGrpc.newBlockingStub(channel).getPipelineResults(
          ContentApiProtos.PipelineReq.newBuilder().setConfigId("nope").build());
      // Reached only if the call returns normally.
      fail("pipeline results of a config that does not exist");
    } catch (StatusRuntimeException e) {
      assertEquals(Status.Code.NOT_FOUND, e.getStatus().getCode());
    }
  }

  /**
   * The API's /connectors-experimental resource lists the connected plugin and starts
   * and reports a job over gRPC, with the job's owner kept in ZooKeeper.
   */
  @Test
  public void theApiResourceTalksToTheServicesOverGrpc() throws Throwable {
    File folder = tmp.newFolder("rest");
    api.addConfig(ApiProtos.AddConfigReq.newBuilder().setConfig(config("rest", folder.getAbsolutePath())).build());
    ObjectMapper mapper = new ObjectMapper();
    // This proxy answers only newDefaultChannel and newChannel, each time with a new channel to
    // the test server by its name; any other ChannelFactory method throws
    // UnsupportedOperationException naming the method.
    ChannelFactory channels = (ChannelFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ChannelFactory.class}, (proxy, method, args) -> {
          if (method.getName().equals("newDefaultChannel") || method.getName().equals("newChannel")) {
            return InProcessChannelBuilder.forName(serverName).build();
          }
          throw new UnsupportedOperationException(method.getName());
        });
    // Job owners go through a DefaultStatefulJobStore on the test's Curator client, so the owner
    // record lands in this test's ZooKeeper.
    ConnectorsResourceV4 resource = new ConnectorsResourceV4(
        new ChannelRESTErrorMapper(channels, new DefaultStatefulJobStore(new DefaultStatefulJobStoreFactory(mapper, new MetricRegistry(), curator))),
        new DefaultServiceInstanceFactory(new ConfigurationComponent(null, new MetricRegistry())), null, mapper, null);

    // The entity is JSON text; it is parsed into a list of maps, and the first entry's name is the
    // plugin type.
    List<?> infos = mapper.readValue((String) resource.getConnectorInfos().getEntity(), List.class);
    assertEquals("ixsadex.fs", ((Map<?, ?>) infos.get(0)).get("name"));

    // A start transition; its entity is a map that carries the config id.
    Map<?, ?> started = (Map<?, ?>) resource.transitionJobState("rest", false, 0, "{\"state\": \"start\"}").getEntity();
    assertEquals("rest", started.get("configId"));
    Object state = ((Map<?, ?>) resource.getJobStatus("rest").getEntity()).get("state");
    // The status is read right after the start with no waiting, so any of these four states is
    // accepted.
    assertTrue(String.valueOf(state), Arrays.asList("STARTING", "RUNNING", "FINISHED", "FAILED").contains(String.valueOf(state)));
  }

  /**
   * Stands in for the API over HTTP, registered in ZooKeeper as the API registers its resources:
   * it knows every pipeline, parser and collection, answers crawl-DB queries empty, keeps what is
   * sent to an index pipeline or posted to Solr, and answers a pipeline debug with the documents sent to it.
   */
  private AutoCloseable fakeApi(List<String> received) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // Port 0 gives an ephemeral port on the loopback address; the port actually bound is read back
    // when registering below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/v1/", exchange -> {
      // The path is taken relative to /api/v1/, e.g. index-pipelines/site/debug.
      String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String answer = "{}";
      // The debug case must be checked first: a debug request is also under index-pipelines/, and
      // if it is a POST the branch below would otherwise take it.
      if (path.startsWith("index-pipelines/") && path.endsWith("/debug")) {
        // Requests are recorded as "URI body", so tests can search the query string and the
        // content together.
        received.add(exchange.getRequestURI() + " " + body);
        List<?> docs = mapper.readValue(body, List.class);
        // The answer lists no stages and echoes each received document back as {"doc": doc} under
        // output.docs.
        answer = mapper.writeValueAsString(ImmutableMap.of("stages", Collections.emptyList(), "output",
            ImmutableMap.of("docs", docs.stream().map(doc -> ImmutableMap.of("doc", doc)).collect(Collectors.toList()))));
      } else if (path.startsWith("index-pipelines/") && exchange.getRequestMethod().equals("POST")) {
        received.add(exchange.getRequestURI() + " " + body);
        // A plain post to an index pipeline is recorded and answered with no documents and empty
        // stats.
        answer = "{\"docs\": [], \"stats\": {}}";
      } else if (path.startsWith("solr/") && exchange.getRequestMethod().equals("POST")) {
        // Posts to Solr are recorded and answered with the {} default.
        received.add(exchange.getRequestURI() + " " + body);
      } else if (path.startsWith("solr/") && exchange.getRequestMethod().equals("GET")) {
        // Any Solr query finds nothing, so crawl-DB reads come back empty.
        answer = "{\"responseHeader\": {\"status\": 0}, \"response\": {\"numFound\": 0, \"start\": 0, \"docs\": []}}";
      } else if (path.startsWith("parsers/")) {
        // as the API writes a parser: its stages carry their type names
        answer = "{\"id\": \"site\", \"maxParserDepth\": 16, \"parserStages\": [{\"type\": \"text\", \"enabled\": true}]}";
      } else if (!path.startsWith("solr/")) {
        // Any other path outside solr/ gets an object whose id is its last segment, e.g.
        // collections/docs answers {"id": "docs"}. A solr/ request with any other method keeps the
        // {} default.
        answer = "{\"id\": \"" + path.substring(path.lastIndexOf('/') + 1) + "\"}";
      }
      byte[] out = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The status is always 200, with the exact length of the answer.
      exchange.sendResponseHeaders(200, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    server.start();
    ServiceDiscovery<ResourceDescriptor> discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
        .client(curator).basePath("/services").build();
    discovery.start();
    // Each client resource is registered under its service name and version, at this server's
    // address and port.
    for (Class<?> resource : Arrays.asList(IndexPipelineClientResource.class, ParserClientResource.class,
        CollectionClientResource.class, SolrProxyClientResource.class)) {
      // The URI comes from the resource's JAX-RS @Path value, placed under /api/v1.
      String uri = "/api/v1" + resource.getAnnotation(javax.ws.rs.Path.class).value();
      discovery.registerService(ServiceInstance.<ResourceDescriptor>builder()
          .name(Version.joinServiceNameAndVersion(resource.getAnnotation(ServiceName.class).value(), LoadBalancedServiceFinder.SERVICE_VERSION))
          .address("127.0.0.1").port(server.getAddress().getPort())
          .payload(new ResourceDescriptor(uri, LoadBalancedServiceFinder.SERVICE_VERSION))
          .uriSpec(new UriSpec("{scheme}://{address}:{port}" + uri)).build());
    }
    // the API keeps its parsers in ZooKeeper, where a job reads the parser of its config
    curator.create().creatingParentsIfNeeded().forPath("/parsers/site", ("{\"id\": \"site\", \"maxParserDepth\": 16, "
        + "\"enableMediaTypeDetection\": true, \"parserStages\": [{\"type\": \"text\"}]}").getBytes(StandardCharsets.UTF_8));
    // Closing the returned handle closes the discovery and stops the HTTP server at once.
    return () -> {
      discovery.close();
      server.stop(0);
    };
  }

  /**
   * A config whose one seed is a file holding "hello crawl": each level of a crawl waits for the
   * crawl DB's next batch, so the file itself is the seed.
   */
  private void siteConfig() throws Exception {
    // The config's id is site, so by config() its parser is site as well: the node written in
    // fakeApi and the id the parsers/ answer carries.
    File file = new File(tmp.newFolder("site"), "a.txt");
    Files.write(file.toPath(), "hello crawl".getBytes(StandardCharsets.UTF_8));
    api.addConfig(ApiProtos.AddConfigReq.newBuilder().setConfig(config("site", file.getAbsolutePath())).build());
  }

  /**
   * A crawl of a local file. The job runs the plugin over the stream, and the
   * file's content reaches the config's index pipeline; the job hands the plugin the config's parser, read from ZooKeeper.
   */
  @Test
  public void crawlsALocalFileIntoTheIndexPipeline() throws Exception {
    // The HTTP handler adds to this list on the server's thread while the test reads it, hence a
    // copy-on-write list.
    List<String> indexed = new CopyOnWriteArrayList<>();
    // the emitter sends its batches every half second instead of every five
    System.setProperty(IndexPipelineEmitter.class.getName() + ".waitTimeout", "500");
    try (AutoCloseable api = fakeApi(indexed)) {
      siteConfig();
      jobs.startJob(JobsApiProtos.StartJobReq.newBuilder().setConfigId("site").build());
      // Polls every 100 ms, for up to 20 s, until a recorded request carries the file's text.
      for (int i = 0; i < 200 && indexed.stream().noneMatch(r -> r.contains("hello crawl")); i++) {
        Thread.sleep(100);
      }
      // Only a request whose URI holds /index? counts as the document reaching the index pipeline.
      assertTrue(String.valueOf(indexed), indexed.stream().anyMatch(r -> r.contains("/index?") && r.contains("hello crawl")));
    } finally {
      // Cleared even on failure, so later tests get the emitter's default timing.
      System.clearProperty(IndexPipelineEmitter.class.getName() + ".waitTimeout");
    }
  }

  /**
   * The crawl DB of a config is read and dropped through the jobs API; dropping it
   * deletes every item of the config's crawl-DB collection in Solr (through FusionSolrProxy).
   */
  @Test
  public void readsAndDropsTheCrawlDbOfAConfig() throws Exception {
    List<String> posted = new CopyOnWriteArrayList<>();
    try (AutoCloseable api = fakeApi(posted)) {
      siteConfig();
      // The crawl-DB stats come back as a protobuf object and are converted to a map.
      Map<String, Object> stats = ObjectProtosConverter.convert(
          jobs.getDb(JobsApiProtos.GetDbReq.newBuilder().setConfigId("site").build()).getStats());
      assertEquals("site", stats.get("configId"));
      jobs.dropDb(JobsApiProtos.DropDbReq.newBuilder().setConfigId("site").build());
      // The delete is recorded by the fake's Solr POST branch as a request to /update.
      assertTrue(String.valueOf(posted), posted.stream().anyMatch(r -> r.contains("/update") && r.contains("delete")));
    }
  }

  /**
   * The pipeline results of a config: a sampling job sends its documents through the
   * pipeline's debug endpoint (in simulate mode) and the content API answers with what came out.
   */
  @Test
  public void showsThePipelineResultsOfASample() throws Exception {
    List<String> debugged = new CopyOnWriteArrayList<>();
    try (AutoCloseable api = fakeApi(debugged)) {
      siteConfig();
      // One document, waiting up to 20 s for the sample to produce it.
      ContentApiProtos.PipelineRes results = ContentApiServiceGrpc.newBlockingStub(channel).getPipelineResults(
          ContentApiProtos.PipelineReq.newBuilder().setConfigId("site").setLimit(1).setWaitSec(20).build());
      // The sample's documents went to the pipeline's debug endpoint with simulate=true.
      assertTrue(String.valueOf(debugged), debugged.stream().anyMatch(r -> r.contains("/debug?") && r.contains("simulate=true")));
      // The output holds the fake's echo of the documents, so the file's text appears in it.
      assertTrue(ObjectProtosConverter.convert(results.getOutput()).toString().contains("hello crawl"));
    }
  }

  /**
   * The jobs API passes a call about a job that another node runs (as ZooKeeper records it) on to
   * that node, and answers with its reply.
   */
  @Test
  public void passesCallsAboutAJobOfAnotherNodeToThatNode() throws Exception {
    // Named other:2, the name the context's channel proxy builds for address other and port 2.
    Server other = InProcessServerBuilder.forName("other:2").addService(new JobsApiServiceGrpc.JobsApiServiceImplBase() {
      @Override
      public void getStatus(JobsApiProtos.JobStatusReq request, StreamObserver<JobsApiProtos.JobStatusRes> observer) {
        observer.onNext(JobsApiProtos.JobStatusRes.newBuilder().setStatus(CommonProtos.JobStatus.newBuilder()
            .setConfigId(request.getConfigId()).setState(CommonProtos.JobState.RUNNING)).build());
        observer.onCompleted();
      }
    }).build().start();
    try {
      // Records node other:2 as the owner of job elsewhere in ZooKeeper.
      new DefaultStatefulJobStore(new DefaultStatefulJobStoreFactory(new ObjectMapper(), new MetricRegistry(), curator))
          .createItem("elsewhere", ServiceDescriptor.ServerAddress.newBuilder().setAddress("other").setPort(2).build());
      // No config called elsewhere exists on this node, so a RUNNING status can only come from the
      // other server.
      CommonProtos.JobStatus status = jobs.getStatus(JobsApiProtos.JobStatusReq.newBuilder().setConfigId("elsewhere").build()).getStatus();
      assertEquals(CommonProtos.JobState.RUNNING, status.getState());
      assertEquals("elsewhere", status.getConfigId());
    } finally {
      other.shutdownNow();
    }
  }

  /**
   * A job that has ended no longer has this node recorded as its owner in ZooKeeper, so other
   * nodes stop sending calls about it here.
   */
  @Test
  public void forgetsTheOwnerOfAJobOnceItHasEnded() throws Exception {
    try (AutoCloseable api = fakeApi(new CopyOnWriteArrayList<>())) {
      siteConfig();
      CommonProtos.JobState state = jobs.startJob(JobsApiProtos.StartJobReq.newBuilder().setConfigId("site").build()).getStatus().getState();
      // Polls every 100 ms, for up to 30 s, until the job ends.
      for (int i = 0; i < 300 && !terminal(state); i++) {
        Thread.sleep(100);
        state = jobs.getStatus(JobsApiProtos.JobStatusReq.newBuilder().setConfigId("site").build()).getStatus().getState();
      }
      assertTrue(String.valueOf(state), terminal(state));
      DefaultStatefulJobStore owners = new DefaultStatefulJobStore(new DefaultStatefulJobStoreFactory(new ObjectMapper(), new MetricRegistry(), curator));
      // The owner record can outlive the job's end briefly, so this waits up to 5 s for it to
      // disappear.
      for (int i = 0; i < 50 && owners.getItem("site").isPresent(); i++) {
        Thread.sleep(100);
      }
      assertFalse(owners.getItem("site").isPresent());
    }
  }

  /**
   * A refresh of the pipeline results of a sample runs the sample again, and the same
   * request without refresh then answers with the new results.
   */
  @Test
  public void refreshesThePipelineResultsOfASample() throws Exception {
    try (AutoCloseable api = fakeApi(new CopyOnWriteArrayList<>())) {
      siteConfig();
      ContentApiServiceGrpc.ContentApiServiceBlockingStub content = ContentApiServiceGrpc.newBlockingStub(channel);
      ContentApiProtos.PipelineReq sample =
          ContentApiProtos.PipelineReq.newBuilder().setConfigId("site").setLimit(1).setWaitSec(20).build();
      // The first sample shows the file's original text.
      assertTrue(ObjectProtosConverter.convert(content.getPipelineResults(sample).getOutput()).toString().contains("hello crawl"));

      // Rewrites the same file that siteConfig created under the site folder.
      Files.write(new File(tmp.getRoot(), "site/a.txt").toPath(), "hello again".getBytes(StandardCharsets.UTF_8));
      String refreshed = ObjectProtosConverter.convert(
          content.getPipelineResults(sample.toBuilder().setRefresh(true).build()).getOutput()).toString();
      assertTrue(refreshed, refreshed.contains("hello again"));
      // Without refresh, the same request now answers with the refreshed results, not the first
      // ones.
      String again = ObjectProtosConverter.convert(content.getPipelineResults(sample).getOutput()).toString();
      assertTrue(again, again.contains("hello again"));
    }
  }

  /**
   * The four states in which a job has ended; the polling loops stop at any of them.
   */
  private static boolean terminal(CommonProtos.JobState state) {
    return state == CommonProtos.JobState.FINISHED || state == CommonProtos.JobState.FAILED
        || state == CommonProtos.JobState.STOPPED || state == CommonProtos.JobState.ABORTED;
  }
}
