/*
 * Starts a one-node MiniSolrCloudCluster, connects a Curator client to its embedded ZooKeeper,
 * registers it as the default search cluster, and wires the collection, client and search-cluster
 * components by hand. It then runs the jobs-history, system-logs and system-history registrars so
 * those collections exist before any test runs. Every test shares this static state: the cluster,
 * the SearchClusterComponent through which each store reaches Solr, and the list that the
 * LinkManager proxy fills. A test writes through a store or a task, flushes buffered writes where
 * the store buffers, commits the collection, and reads the result back through the store or a
 * plain Solr query. One test deletes its own document after asserting, because another test counts
 * the latest run of every job.
 */
package com.ixsadex.apollo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.SolrCallBuilder;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.component.AbstractCollectionRegistrar;
import com.ixsadex.apollo.component.AuthContextComponent;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.SolrHistoryStore;
import com.ixsadex.apollo.component.SystemHistoryCollectionRegistrar;
import com.ixsadex.apollo.component.SystemLogCollectionRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import java.lang.reflect.Proxy;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultInterProcessLockFactory;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.messaging.store.SolrMessageStore;
import com.ixsadex.apollo.messaging.store.SolrMessageStoreConfiguration;
import com.ixsadex.apollo.messaging.store.SolrMessageStoreRegistrar;
import com.ixsadex.apollo.tasks.ServiceCallExecutor;
import java.util.Map;
import com.ixsadex.apollo.tasks.SystemLogsCleanupExecutor;
import com.ixsadex.apollo.audit.AuditApplicationEventListener;
import com.ixsadex.apollo.component.AuditComponent;
import com.netflix.config.ConfigurationManager;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrDocument;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system collections of jobs and audit, against a Solr cluster of this test: the start-up
 * registrars create them; finished job runs are kept in the job history collection and read back
 * newest first; the weekly logs clean-up task deletes old log documents; with audit logging on,
 * every API request is recorded in audit_logs.
 */
public class SolrSystemCollectionsTest {

  /**
   * Temporary directory that holds the cluster's data; stop() deletes it.
   */
  private static java.nio.file.Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static CuratorComponent curator;
  private static ClientComponent clientComponent;
  private static SearchClusterComponent searchClusterComponent;
  private static CollectionComponent collections;
  private static CollectionManager manager;
  private static ConfigurationComponent config;
  private static SearchClusterStore searchClusters;
  private static LinkManager links;
  /**
   * Simple names passed to addLinkIfNotExists, in call order. The list is never cleared, so later
   * tests also see the links made at start-up.
   */
  private static final List<String> linked = new java.util.ArrayList<>();

  @BeforeClass
  public static void start() throws Throwable {
    baseDir = Files.createTempDirectory("jobs-solr-test");
    // A single Jetty node under the /solr context; its embedded ZooKeeper serves both Solr and the
    // Curator client built below.
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    // Points Curator at the test cluster's ZooKeeper, so the stores below read and write the same
    // state that Solr uses.
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    // The injector binds only these three instances; it is used just to build the
    // CuratorComponent.
    curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    searchClusters = new SearchClusterStore(curator, metrics, mapper);
    // Stores the default search cluster with the test cluster's ZooKeeper address before the
    // cluster cache below is created and initialised.
    searchClusters.putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusters = new SearchClusterStore.Cache(curator, metrics, mapper);
    clusters.init();
    CollectionStore collectionStore = new CollectionStore(curator, metrics, mapper);
    collections = new CollectionComponent(curator, metrics, mapper);
    collections.init();
    config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
    clientComponent = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    searchClusterComponent = new SearchClusterComponent(clusters, collectionStore, collections, clientComponent, config,
        metrics, null, null, new AuthContextComponent());
    manager = new CollectionManager(collectionStore, searchClusterComponent, null, null, config, clientComponent,
        new DefaultInterProcessLockFactory(curator), null);
    // the start-up registrars create the system collections and link them to the _system app
    links = (LinkManager) Proxy.newProxyInstance(LinkManager.class.getClassLoader(), new Class<?>[] {LinkManager.class},
        (proxy, method, args) -> {
          // Only addLinkIfNotExists is handled. It records the resource's simple name and reports
          // the link as added.
          if (method.getName().equals("addLinkIfNotExists")) {
            linked.add(((FusionResource) args[0]).getSimpleName());
            return true;
          }
          // Any other LinkManager call fails, so a registrar that needs another link method breaks
          // start-up instead of silently doing nothing.
          throw new UnsupportedOperationException(method.getName());
        });
    // Each registrar gets its own lock factory, and all of them use the same Curator client.
    for (AbstractCollectionRegistrar registrar : new AbstractCollectionRegistrar[] {
        new JobsHistoryCollectionRegistrar(manager, new DefaultInterProcessLockFactory(curator)),
        new SystemLogCollectionRegistrar(manager, new DefaultInterProcessLockFactory(curator)),
        new SystemHistoryCollectionRegistrar(manager, new DefaultInterProcessLockFactory(curator), config)}) {
      registrar.init(curator, collections, null, searchClusterComponent, null, null, null, null, null, null, null, null, null,
          null, null, null, null, links);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    // The audit test sets this property on the process-wide configuration, so clearing it here
    // keeps it from reaching later test classes.
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.auditlog.enabled");
    // Components are shut down before the Curator client, and Curator before the cluster whose
    // ZooKeeper it uses. The null checks let a half-finished start() still close whatever it
    // created.
    if (searchClusterComponent != null) searchClusterComponent.shutdown();
    if (clientComponent != null) clientComponent.shutdown();
    if (curator != null) curator.get().close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void systemCollectionsAreRegistered() throws Exception {
    // Passes the recorded names as the failure message, so a missing link shows what was linked
    // instead.
    assertTrue(linked.toString(), linked.containsAll(java.util.Arrays.asList("collection:system_jobs_history", "collection:system_logs")));
    // Checks that system_logs actually exists in the cluster state, not only that it was linked.
    assertTrue(cluster.getSolrClient().getClusterStateProvider().getCollection("system_logs") != null);
  }

  // the services' history events are kept in the system_history collection its registrar made
  @Test
  public void historyEventsAreKeptAndReadBack() throws Exception {
    SolrHistoryStore history = new SolrHistoryStore(searchClusterComponent, ObjectMapperFactory.create(), config);
    // addItemHistory only buffers the event. The flush and the commit below are both needed before
    // the reads can see it.
    history.addItemHistory("query-pipelines", "books", new HistoryEvent(new Date(), new Date(), "api", "update", "success", null, null));
    history.flushBuffers();
    cluster.getSolrClient().commit("system_history");
    // listAllItemHistory returns the item names recorded for the type, here the single "books".
    assertEquals(Collections.singletonList("books"), history.listAllItemHistory("query-pipelines"));
    assertEquals("update", history.getItemHistory("query-pipelines", "books").getEvents().get(0).type);
  }

  @Test
  public void finishedRunsAreKeptNewestFirst() throws Throwable {
    SolrJobHistoryStore history = new SolrJobHistoryStore(SolrJobHistoryStore.DEFAULT_JOB_HISTORY_COLLECTION_NAME,
        new DefaultJobStatusManager(), searchClusterComponent, ObjectMapperFactory.create());
    FusionResource ping = FusionResource.task("ping");

    // A RUNNING status that carries a start time.
    history.updateJobRunHistory(new JobStatus(ping, "run-1", System.currentTimeMillis(), JobState.RUNNING));
    // a run in progress is shown first but only stored once it ends
    assertEquals(JobState.RUNNING, history.getJobRuns(ping).findFirst().get().getLastState());
    assertTrue(!history.getLatestJobRun(ping).isPresent());
    history.updateJobRunHistory(new JobStatus(ping, "run-1", JobState.SUCCESS));
    // The pause makes run-2's start time strictly later than run-1's, so the newest-first order
    // asserted below cannot tie.
    Thread.sleep(10);
    history.updateJobRunHistory(new JobStatus(ping, "run-2", System.currentTimeMillis(), JobState.RUNNING));
    history.updateJobRunHistory(new JobStatus(ping, "run-2", JobState.FAILED));

    List<String> runs = history.getJobRuns(ping).map(r -> r.getRunId() + ":" + r.getLastState()).collect(Collectors.toList());
    // run-2 began later, so it comes first even though both runs have ended.
    assertEquals(java.util.Arrays.asList("run-2:FAILED", "run-1:SUCCESS"), runs);
    assertEquals("run-2", history.getLatestJobRun(ping).get().getRunId());
    // Counts one latest run per job in the collection. The assertion expects ping to be the only
    // job with runs at this point.
    assertEquals(1, history.getLatestJobRuns().count());
  }

  /** A run refused by the connectors licence keeps its error, cause and all, in the history. */
  @Test
  public void aFailedRunKeepsItsErrorInTheHistory() throws Throwable {
    SolrJobHistoryStore history = new SolrJobHistoryStore(SolrJobHistoryStore.DEFAULT_JOB_HISTORY_COLLECTION_NAME,
        new DefaultJobStatusManager(), searchClusterComponent, ObjectMapperFactory.create());
    FusionResource ds = FusionResource.datasource("refused");
    Exception refusal = new Exception("Connectors capability is not licensed.");
    // The only status written is a FAILED one, with no run id and no prior RUNNING update. Its
    // error carries the refusal exception as well as its message.
    history.updateJobRunHistory(new JobStatus(ds, null, null, JobState.FAILED, System.currentTimeMillis(),
        new JobExecutionError(ds, null, Response.Status.INTERNAL_SERVER_ERROR, Errors.General, refusal.getMessage(), refusal),
        Collections.emptyMap()));
    // The error's message survives the round trip through the stored document.
    assertEquals(refusal.getMessage(), history.getLatestJobRun(ds).get().getError().get().getMessage());
    // the other history test counts every job's latest run
    cluster.getSolrClient().deleteByQuery(SolrJobHistoryStore.DEFAULT_JOB_HISTORY_COLLECTION_NAME, "resource_s:\"" + ds.getSimpleName() + "\"");
    // Commits so that the deletion is visible to whichever test runs next.
    cluster.getSolrClient().commit(SolrJobHistoryStore.DEFAULT_JOB_HISTORY_COLLECTION_NAME);
  }

  @Test
  public void logsCleanupDeletesOnlyOldLogs() throws Exception {
    SolrInputDocument old = new SolrInputDocument();
    old.addField("id", "old");
    // 40L * 24 * 3600 * 1000 = 3,456,000,000 ms, or 40 days. The long literal is needed because
    // this exceeds the int maximum of 2,147,483,647.
    old.addField("timestamp_tdt", new java.util.Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
    SolrInputDocument recent = new SolrInputDocument();
    recent.addField("id", "recent");
    recent.addField("timestamp_tdt", new java.util.Date());
    cluster.getSolrClient().add("system_logs", java.util.Arrays.asList(old, recent));
    // Commits before the task runs, so the task's query sees both documents.
    cluster.getSolrClient().commit("system_logs");

    SystemLogsCleanupExecutor executor = new SystemLogsCleanupExecutor(
        new CallFactory(Collections.singleton(new SolrCallBuilder(searchClusterComponent))));
    // The task's bound of 30 lies between the two documents' ages: 40 days for the old one, 0 for
    // the recent one.
    executor.getRunnable(new Task.SystemLogsCleanupTask("delete-old-system-logs", "system_logs", 30)).run();

    // No commit follows the task, so the assertion expects its deletion to be visible already.
    List<Object> left = cluster.getSolrClient().query("system_logs", new SolrQuery("*:*")).getResults().stream()
        .map(d -> d.getFieldValue("id")).collect(Collectors.toList());
    assertEquals(Collections.singletonList("recent"), left);
  }

  // the weekly task JobHistoryCleanupTaskRegistrar registers deletes the runs older than 30 days
  @Test
  public void jobHistoryCleanupTaskDeletesOnlyOldRuns() throws Throwable {
    SolrJobHistoryStore history = new SolrJobHistoryStore(SolrJobHistoryStore.DEFAULT_JOB_HISTORY_COLLECTION_NAME,
        new DefaultJobStatusManager(), searchClusterComponent, ObjectMapperFactory.create());
    FusionResource crawl = FusionResource.task("crawl");
    long longAgo = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
    history.updateJobRunHistory(new JobStatus(crawl, "old-run", longAgo, JobState.RUNNING));
    // old-run both starts and ends 40 days ago, ending 1000 ms after its start.
    history.updateJobRunHistory(new JobStatus(crawl, "old-run", longAgo, JobState.SUCCESS, longAgo + 1000, null, new java.util.HashMap<>()));
    history.updateJobRunHistory(new JobStatus(crawl, "new-run", System.currentTimeMillis(), JobState.RUNNING));
    history.updateJobRunHistory(new JobStatus(crawl, "new-run", JobState.SUCCESS));

    // An anonymous subclass exposes the configured task through getConf(); the registrar's
    // constructor argument is not needed for that.
    Task task = new com.ixsadex.apollo.jobs.registrars.JobHistoryCleanupTaskRegistrar(null) {
      Task task() {
        return getConf().task;
      }
    }.task();
    // Runs the task at once rather than on its schedule. The cast requires the registrar's task to
    // be a ServiceCallTask.
    new ServiceCallExecutor(new CallFactory(Collections.singleton(new SolrCallBuilder(searchClusterComponent))))
        .getRunnable((Task.ServiceCallTask) task).run();

    assertEquals(Collections.singletonList("new-run:SUCCESS"),
        history.getJobRuns(crawl).map(r -> r.getRunId() + ":" + r.getLastState()).collect(Collectors.toList()));
  }

  // scheduled messages wait in system_messages, which SolrMessageStoreRegistrar makes at start-up
  @Test
  public void scheduledMessageIsKeptInTheMessageStore() throws Throwable {
    SolrMessageStoreConfiguration storeConfig = new SolrMessageStoreConfiguration();
    // init creates system_messages and links it through the recording LinkManager proxy.
    new SolrMessageStoreRegistrar(manager, storeConfig, config, searchClusterComponent).init(searchClusterComponent, links);
    assertTrue(linked.contains("collection:system_messages"));

    SolrMessageStore store = new SolrMessageStore(storeConfig, searchClusterComponent);
    Map<String, Object> params = new java.util.HashMap<>();
    // parameters carry the suffix of their Solr field type, as the PagerDuty ones do; a list of maps is kept field by field
    params.put("incidentKey_s", "crawl-42");
    params.put("contexts_ss", Collections.singletonList(Collections.singletonMap("href", "http://example.org/crawl")));
    store.save(new Message("m-1", "smtp", java.util.Arrays.asList("ops@example.org", "dev@example.org"), "fusion@example.org",
        "Nightly report", "All good.", new Schedule(null, null, null, null, null, null, "day", 1, true, null), params));
    // The store writes through a buffering client, so the buffer is flushed synchronously and then
    // committed before load.
    searchClusterComponent.getBufferingSolrServer("system_messages").syncFlush();
    cluster.getSolrClient().commit("system_messages");

    Message loaded = store.load("m-1", "smtp");
    // Copying into a list makes the comparison independent of the collection type getTo returns,
    // while still checking the order.
    assertEquals(java.util.Arrays.asList("ops@example.org", "dev@example.org"), new java.util.ArrayList<>(loaded.getTo()));
    assertEquals("Nightly report", loaded.getSubject());
    assertEquals("day", loaded.getSchedule().repeatUnit);
    assertEquals("crawl-42", loaded.getMessageServiceParams().get("incidentKey_s"));
    // The one-element list of maps comes back as the map itself, not as a list.
    assertEquals(Collections.singletonMap("href", "http://example.org/crawl"), loaded.getMessageServiceParams().get("contexts_ss"));
    // Messages are looked up by id and type together, so the same id under another type finds
    // nothing.
    assertTrue(store.load("m-1", "slack") == null);

    store.delete("m-1", "smtp");
    // Commits so that load reflects the deletion.
    cluster.getSolrClient().commit("system_messages");
    assertTrue(store.load("m-1", "smtp") == null);
  }

  /** A resource of the API, for requests to audit. */
  @Path("orders")
  public static class Orders {
    /**
     * Echoes the request body with a prefix, which shows the request passed through the audit
     * listener unchanged.
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    public String create(String order) {
      return "created " + order;
    }
  }

  @Test
  public void requestsAreRecordedInTheAuditLog() throws Throwable {
    // Set before apply() reads the configuration; stop() clears it again.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.auditlog.enabled", "true");
    // apply() is expected to turn auditing on from that property and to link audit_logs.
    AuditComponent audit = new AuditComponent(searchClusterComponent, collections, manager, config, curator, searchClusters, links);
    audit.apply();
    assertTrue(audit.enabled());
    assertTrue(linked.contains("collection:audit_logs"));

    // The binder makes this same AuditComponent instance injectable into the audit listener, so
    // its records reach the collection checked below.
    ResourceConfig app = new ResourceConfig(Orders.class).register(AuditApplicationEventListener.class)
        .register(new AbstractBinder() {
          @Override
          protected void configure() {
            bind(audit).to(AuditComponent.class);
          }
        });
    // Port 0 lets Jetty pick a free port; the real port is read from the first connector below.
    Server server = JettyHttpContainerFactory.createServer(URI.create("http://127.0.0.1:0/"), app);
    Client client = ClientBuilder.newClient();
    try {
      Response response = client.target("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/orders")
          .request().header("Authorization", "Basic c2VjcmV0").post(Entity.text("42 ipods"));
      assertEquals("created 42 ipods", response.readEntity(String.class));
    } finally {
      client.close();
      server.stop();
    }

    // Audit records go through a buffering client, so they are flushed and committed before the
    // query.
    searchClusterComponent.getBufferingSolrServer(AuditComponent.COLLECTION_NAME).syncFlush();
    cluster.getSolrClient().commit(AuditComponent.COLLECTION_NAME);
    List<SolrDocument> docs = cluster.getSolrClient().query(AuditComponent.COLLECTION_NAME, new SolrQuery("*:*")).getResults();
    // Exactly one document is expected, for the single POST.
    assertEquals(1, docs.size());
    SolrDocument doc = docs.get(0);
    assertEquals("POST", doc.getFirstValue(AuditComponent.REQUEST_METHOD));
    assertEquals("orders", doc.getFirstValue(AuditComponent.REQUEST_PATH));
    assertEquals(200, ((Number) doc.getFirstValue(AuditComponent.RESPONSE_STATUS)).intValue());
    // The request body is stored as bytes and decoded here as UTF-8.
    assertEquals("42 ipods", new String((byte[]) doc.getFirstValue(AuditComponent.REQUEST_ENTITY), StandardCharsets.UTF_8));
    // credentials are never recorded
    assertTrue(doc.getFieldNames().stream().noneMatch(f -> f.contains("authorization")));
  }
}
