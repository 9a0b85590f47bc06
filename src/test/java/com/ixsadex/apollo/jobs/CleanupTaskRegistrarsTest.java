/*
 * Checks that SystemLogCleanupTaskRegistrar and AuditLogCleanupTaskRegistrar each create a
 * clean-up task, a weekly cron JobConfig and one link, and that a second init creates nothing new.
 * ZooKeeper and Curator are real. The task, job, link and resource-factory clients are proxies
 * backed by in-memory maps and a list, so each test inspects what the registrars wrote. The audit
 * registrar writes nothing until the audit log property is set.
 */
package com.ixsadex.apollo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.netflix.config.ConfigurationManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The weekly clean-up tasks of the system and audit logs are registered at start-up, under a
 * ZooKeeper lock, as a task plus its cron trigger under /jobs, and only once.
 */
public class CleanupTaskRegistrarsTest {

  private TestingServer zk;
  private CuratorComponent curator;
  private ConfigurationComponent config;
  /**
   * Holds tasks keyed by id. The fake createEntity fills it and the fake getAllEntities returns
   * it, so a second init sees what the first one created.
   */
  private final Map<String, Task> tasks = new LinkedHashMap<>();
  /**
   * Holds job configs keyed by the job name passed to setJobConfig, for example
   * task:delete-old-system-logs.
   */
  private final Map<String, JobConfig> schedules = new LinkedHashMap<>();
  /**
   * Holds the link objects the registrars ask for, taken from either form of addLinkIfNotExists.
   */
  private final List<FusionResource> linkedTo = new ArrayList<>();
  private TaskClientResource taskClient;
  private JobClientResource jobClient;
  private LinkManager linkManager;
  private FusionClient fusionClient;

  /**
   * Builds a proxy for an interface whose methods are answered by name from the map, ignoring
   * parameter types. Any method not in the map throws UnsupportedOperationException, so an
   * unexpected call fails the test. Overloads share one entry, which is why the link entry checks
   * the argument count.
   */
  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> calls) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (!calls.containsKey(method.getName())) {
        throw new UnsupportedOperationException(method.getName());
      }
      return calls.get(method.getName()).apply(args);
    });
  }

  /**
   * Each test gets a fresh ZooKeeper, Curator client and set of fakes. The resource factory behind
   * fusionClient returns the same fake task client for every newResource call, so both paths see
   * one task map.
   */
  @Before
  public void start() throws Exception {
    zk = new TestingServer(true);
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    curatorConfig.startupConnectMs = Suppliers.ofInstance(5000);
    Injector core = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    });
    curator = core.getInstance(CuratorComponent.class);
    config = core.getInstance(ConfigurationComponent.class);

    Map<String, Function<Object[], Object>> taskCalls = new LinkedHashMap<>();
    taskCalls.put("getAllEntities", a -> new ArrayList<>(tasks.values()));
    taskCalls.put("createEntity", a -> { Task t = (Task) a[0]; tasks.put(t.getId(), t); return t; });
    taskClient = fake(TaskClientResource.class, taskCalls);
    Map<String, Function<Object[], Object>> jobCalls = new LinkedHashMap<>();
    jobCalls.put("setJobConfig", a -> { schedules.put((String) a[0], (JobConfig) a[1]); return a[1]; });
    jobClient = fake(JobClientResource.class, jobCalls);
    Map<String, Function<Object[], Object>> linkCalls = new LinkedHashMap<>();
    // With three arguments the linked object is the second one. Otherwise the single argument is a
    // Link, and its object is recorded.
    linkCalls.put("addLinkIfNotExists", a -> linkedTo.add(a.length == 3 ? (FusionResource) a[1] : ((Link) a[0]).getObject()));
    linkManager = fake(LinkManager.class, linkCalls);
    Map<String, Function<Object[], Object>> factoryCalls = new LinkedHashMap<>();
    factoryCalls.put("newResource", a -> taskClient);
    fusionClient = new DefaultFusionClient(fake(ResourceFactory.class, factoryCalls), null);
  }

  /**
   * Clears the audit log property, which lives in the process-wide Archaius configuration and
   * would otherwise carry into the other test. Curator is then closed before its server.
   */
  @After
  public void stop() throws Exception {
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.auditlog.enabled");
    curator.close();
    zk.close();
  }

  @Test
  public void systemLogCleanupIsRegisteredOnceWithItsWeeklyTrigger() throws Exception {
    SystemLogCleanupTaskRegistrar registrar = new SystemLogCleanupTaskRegistrar(fusionClient, config);
    registrar.init(null, curator, taskClient, jobClient, linkManager);
    // The second init must add nothing, because the fake getAllEntities already returns the task
    // created by the first init.
    registrar.init(null, curator, taskClient, jobClient, linkManager);

    assertEquals(1, tasks.size());
    Task.SystemLogsCleanupTask task = (Task.SystemLogsCleanupTask) tasks.get("delete-old-system-logs");
    assertEquals("system-logs-cleanup", task.getType());
    JobConfig schedule = schedules.get("task:delete-old-system-logs");
    assertTrue(schedule.isEnabled());
    // The Quartz-style fields are second 0, minute 20, hour 4, any day of the month, every month,
    // Sunday, which means 04:20 every Sunday.
    assertEquals("0 20 4 ? * SUN", ((CronTrigger) schedule.getTriggers().get(0)).getExpression());
    assertEquals(1, linkedTo.size());
    assertEquals("group:_shared", linkedTo.get(0).getSimpleName());
  }

  @Test
  public void auditLogCleanupWaitsUntilAuditLoggingIsOn() throws Exception {
    AuditLogCleanupTaskRegistrar registrar = new AuditLogCleanupTaskRegistrar(fusionClient, config);
    // With the property unset, init registers no task and no schedule.
    registrar.init(null, curator, taskClient, jobClient, linkManager);
    assertTrue(tasks.isEmpty());
    assertTrue(schedules.isEmpty());

    // The property is set at runtime in the shared configuration, and the next init reads it and
    // registers the task.
    ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.auditlog.enabled", "true");
    registrar.init(null, curator, taskClient, jobClient, linkManager);

    assertTrue(tasks.containsKey("delete-old-audit-logs"));
    // This fires at 04:15 every Sunday, five minutes before the system log clean-up.
    assertEquals("0 15 4 ? * SUN", ((CronTrigger) schedules.get("task:delete-old-audit-logs").getTriggers().get(0)).getExpression());
  }
}
