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
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.tasks.SystemLogsCleanupExecutor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Solr side of jobs: finished job runs kept in the job history collection and read back newest
 * first, and the weekly logs clean-up task deleting old log documents, against a Solr cluster of
 * this test.
 */
public class SolrJobHistoryAndCleanupTest {

  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static CuratorComponent curator;
  private static ClientComponent clientComponent;
  private static SearchClusterComponent searchClusterComponent;
  private static final List<String> linked = new java.util.ArrayList<>();

  @BeforeClass
  public static void start() throws Throwable {
    baseDir = Files.createTempDirectory("jobs-solr-test");
    cluster = new MiniSolrCloudCluster(1, baseDir, JettyConfig.builder().setContext("/solr").build());
    MetricRegistry metrics = new MetricRegistry();
    ObjectMapper mapper = ObjectMapperFactory.create();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(cluster.getZkServer().getZkHost());
    curator = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    new SearchClusterStore(curator, metrics, mapper).putItem(SearchCluster.DEFAULT_CLUSTER,
        new SearchCluster(SearchCluster.DEFAULT_CLUSTER, cluster.getZkServer().getZkAddress(), true, null), -1, true);
    SearchClusterStore.Cache clusters = new SearchClusterStore.Cache(curator, metrics, mapper);
    clusters.init();
    CollectionStore collectionStore = new CollectionStore(curator, metrics, mapper);
    CollectionComponent collections = new CollectionComponent(curator, metrics, mapper);
    collections.init();
    ConfigurationComponent config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(), metrics);
    clientComponent = new ClientComponent(config, metrics, mapper, curatorConfig, curator);
    searchClusterComponent = new SearchClusterComponent(clusters, collectionStore, collections, clientComponent, config,
        metrics, null, null, new AuthContextComponent());
    CollectionManager manager = new CollectionManager(collectionStore, searchClusterComponent, null, null, config, clientComponent,
        new DefaultInterProcessLockFactory(curator), null);
    // the start-up registrars create the system collections and link them to the _system app
    LinkManager links = (LinkManager) Proxy.newProxyInstance(LinkManager.class.getClassLoader(), new Class<?>[] {LinkManager.class},
        (proxy, method, args) -> {
          if (method.getName().equals("addLinkIfNotExists")) {
            linked.add(((FusionResource) args[0]).getSimpleName());
            return true;
          }
          throw new UnsupportedOperationException(method.getName());
        });
    for (AbstractCollectionRegistrar registrar : new AbstractCollectionRegistrar[] {
        new JobsHistoryCollectionRegistrar(manager, new DefaultInterProcessLockFactory(curator)),
        new SystemLogCollectionRegistrar(manager, new DefaultInterProcessLockFactory(curator))}) {
      registrar.init(curator, collections, null, searchClusterComponent, null, null, null, null, null, null, null, null, null,
          null, null, null, null, links);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    if (searchClusterComponent != null) searchClusterComponent.shutdown();
    if (clientComponent != null) clientComponent.shutdown();
    if (curator != null) curator.get().close();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void systemCollectionsAreRegistered() throws Exception {
    assertEquals(java.util.Arrays.asList("collection:system_jobs_history", "collection:system_logs"), linked);
    assertTrue(cluster.getSolrClient().getClusterStateProvider().getCollection("system_logs") != null);
  }

  @Test
  public void finishedRunsAreKeptNewestFirst() throws Throwable {
    SolrJobHistoryStore history = new SolrJobHistoryStore(SolrJobHistoryStore.DEFAULT_JOB_HISTORY_COLLECTION_NAME,
        new DefaultJobStatusManager(), searchClusterComponent, ObjectMapperFactory.create());
    FusionResource ping = FusionResource.task("ping");

    history.updateJobRunHistory(new JobStatus(ping, "run-1", System.currentTimeMillis(), JobState.RUNNING));
    // a run in progress is shown first but only stored once it ends
    assertEquals(JobState.RUNNING, history.getJobRuns(ping).findFirst().get().getLastState());
    assertTrue(!history.getLatestJobRun(ping).isPresent());
    history.updateJobRunHistory(new JobStatus(ping, "run-1", JobState.SUCCESS));
    Thread.sleep(10);
    history.updateJobRunHistory(new JobStatus(ping, "run-2", System.currentTimeMillis(), JobState.RUNNING));
    history.updateJobRunHistory(new JobStatus(ping, "run-2", JobState.FAILED));

    List<String> runs = history.getJobRuns(ping).map(r -> r.getRunId() + ":" + r.getLastState()).collect(Collectors.toList());
    assertEquals(java.util.Arrays.asList("run-2:FAILED", "run-1:SUCCESS"), runs);
    assertEquals("run-2", history.getLatestJobRun(ping).get().getRunId());
    assertEquals(1, history.getLatestJobRuns().count());
  }

  @Test
  public void logsCleanupDeletesOnlyOldLogs() throws Exception {
    SolrInputDocument old = new SolrInputDocument();
    old.addField("id", "old");
    old.addField("timestamp_tdt", new java.util.Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
    SolrInputDocument recent = new SolrInputDocument();
    recent.addField("id", "recent");
    recent.addField("timestamp_tdt", new java.util.Date());
    cluster.getSolrClient().add("system_logs", java.util.Arrays.asList(old, recent));
    cluster.getSolrClient().commit("system_logs");

    SystemLogsCleanupExecutor executor = new SystemLogsCleanupExecutor(
        new CallFactory(Collections.singleton(new SolrCallBuilder(searchClusterComponent))));
    executor.getRunnable(new Task.SystemLogsCleanupTask("delete-old-system-logs", "system_logs", 30)).run();

    List<Object> left = cluster.getSolrClient().query("system_logs", new SolrQuery("*:*")).getResults().stream()
        .map(d -> d.getFieldValue("id")).collect(Collectors.toList());
    assertEquals(Collections.singletonList("recent"), left);
  }
}
