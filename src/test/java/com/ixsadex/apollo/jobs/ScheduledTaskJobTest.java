/*
 * Runs the task and job resources end to end in one JVM, against an embedded ZooKeeper and a local
 * HTTP server whose /ping, /pong and /slow endpoints the rest-call tasks hit. Tasks are stored in
 * a ZooKeeper ItemStore and run in process by the task back-end. A subclassed ClientComponent
 * hands the job and task resources back to themselves in place of REST clients. start waits until
 * this instance leads and its SchedulingListener has a scheduler. The tests then create tasks, set
 * triggers or send START and ABORT, and poll job status and the in-memory history.
 */
package com.ixsadex.apollo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.jobs.listeners.LeaderAwareListener;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.RedirectDispatcherLeaders;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.HttpCall;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.JobAction;
import com.ixsadex.apollo.common.models.jobs.JobActionRequest;
import com.ixsadex.apollo.common.models.jobs.JobRunView;
import com.ixsadex.apollo.common.models.jobs.JobView;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.component.JobsConfiguration;
import com.ixsadex.apollo.jobs.backends.TaskJobBackend;
import com.ixsadex.apollo.jobs.listeners.SchedulingListener;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.resources.JobResource;
import com.ixsadex.apollo.resources.SchedulerAdaptorResource;
import com.ixsadex.apollo.resources.TaskResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.apollo.tasks.ServiceCallExecutor;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /tasks and /jobs as the API wires them, in one process: a task stored through the task resource
 * is a job of the task back-end; the API instance that wins the "jobs" leader election in ZooKeeper
 * runs a cron trigger set through the job resource on Quartz, and starts jobs chained on a job that
 * ended, both back through /jobs; the job controller watches each run to its end and records it in
 * the job history.
 */
public class ScheduledTaskJobTest {

  private TestingServer zk;
  private CuratorFramework curator;
  private HttpServer http;
  private Client client;
  /**
   * Counts hits on /ping. Tests also use it to show that no run happened.
   */
  private final AtomicInteger calls = new AtomicInteger();
  /**
   * Counts hits on /pong, the endpoint of the chained job.
   */
  private final AtomicInteger pongs = new AtomicInteger();
  /**
   * Keeps each /slow request open until stop counts it down or ten seconds pass, so a slow task
   * stays running long enough to be aborted or listed.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private final ObjectMapper mapper = new ObjectMapper();
  private CuratorComponent curatorComponent;
  private RedirectDispatcherLeaders leaders;
  private LeaderAwareListener listener;
  private SchedulingListener scheduling;
  /**
   * Records the links the LinkManager proxy receives through addLink, such as the chain from
   * task:pong to task:ping.
   */
  private final List<Link> links = new CopyOnWriteArrayList<>();
  /**
   * tasks and jobs are assigned in start after clients is built. The client component reads these
   * fields on each lookup, so it sees the assigned values.
   */
  private TaskResource tasks;
  private JobResource jobs;
  private ClientComponent clients;

  /** Keeps finished runs in memory; the API keeps them in the system_jobs_history collection. */
  private static class RunsInMemory implements JobHistoryManager {
    /**
     * updateJobRunHistory hands each status to getOrCreateJobRun, with addJobRun as the callback
     * that stores the run.
     */
    private final DefaultJobStatusManager current = new DefaultJobStatusManager();
    /**
     * This is a copy-on-write list, so the test thread can stream it while runs are added from
     * other threads.
     */
    private final List<JobRun> runs = new CopyOnWriteArrayList<>();

    @Override
    public void updateJobRunHistory(JobStatus jobStatus) {
      current.getOrCreateJobRun(jobStatus, this::addJobRun);
    }

    @Override
    public Stream<JobRun> getLatestJobRuns() {
      // Keeps one run per resource, and the merge (a, b) -> b lets later runs replace earlier ones
      // in list order. For example, runs ping#1, pong#1, ping#2 give ping#2 and pong#1, in no
      // fixed order.
      return runs.stream().collect(Collectors.toMap(JobRun::getResource, r -> r, (a, b) -> b)).values().stream();
    }

    @Override
    public Stream<JobRun> getJobRuns(FusionResource jobResource) {
      return runs.stream().filter(r -> r.getResource().equals(jobResource));
    }

    @Override
    public Optional<JobRun> getLatestJobRun(FusionResource jobResource) {
      // reduce((a, b) -> b) returns the last matching run, or empty when there is none.
      return getJobRuns(jobResource).reduce((a, b) -> b);
    }

    @Override
    public void addJobRun(JobRun jobRun) {
      runs.add(jobRun);
    }
  }

  /**
   * Makes a proxy for the UriInfo and HttpHeaders placed into JobResource. It has no query
   * parameters and no header values, and any other call throws so an unexpected use shows up.
   */
  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getQueryParameters":
          return new MultivaluedHashMap<String, String>();
        case "getHeaderString":
          return null;
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    });
  }

  /**
   * Sets a private field declared on JobResource through reflection. The field is looked up on
   * JobResource, so the target must be a JobResource and the name must match exactly, or
   * getDeclaredField throws NoSuchFieldException.
   */
  private static void inject(Object target, String field, Object value) throws Exception {
    Field f = JobResource.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }

  @Before
  public void start() throws Exception {
    zk = new TestingServer();
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    curatorConfig.startupConnectMs = Suppliers.ofInstance(5000);
    MetricRegistry metrics = new MetricRegistry();
    curatorComponent = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(metrics);
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    }).getInstance(CuratorComponent.class);
    curator = curatorComponent.get();
    // Tasks live under /tasks and job configs under /job-schedules in ZooKeeper, both written and
    // read as Jackson JSON.
    ItemStore<Task> taskStore = new ItemStore<>(curator, metrics, "/tasks",
        ItemReaders.newJacksonReader(mapper, Task.class), ItemWriters.newJacksonWriter(mapper, Task.class));
    ItemStore<JobConfig> jobConfigs = new ItemStore<>(curator, metrics, "/job-schedules",
        ItemReaders.newJacksonReader(mapper, JobConfig.class), ItemWriters.newJacksonWriter(mapper, JobConfig.class));

    // the REST hop between the services: client resources resolve to the resources of this process
    clients = new ClientComponent(null, metrics, mapper, null, null) {
      // No client factory is built, because both getResourceClient methods below answer every
      // lookup.
      @Override
      protected com.ixsadex.apollo.client.ClientResourceFactory initializeFactory(CuratorComponent curator) {
        return null;
      }

      @Override
      @SuppressWarnings("unchecked")
      public <T> com.google.common.base.Optional<T> getResourceClient(Class<T> clazz) {
        // JobClientResource gets the job resource and any other class gets the task resource. The
        // fields are read at call time, so they must be set before the first lookup.
        return com.google.common.base.Optional.of((T) (clazz == JobClientResource.class ? jobs : tasks));
      }

      @Override
      public <T> com.google.common.base.Optional<T> getResourceClient(Class<T> clazz, AuthorizationContext authorizationContext) {
        return getResourceClient(clazz);
      }
    };

    client = new JerseyClientBuilder().build();
    // Builds HttpCall over one shared Jersey client for the http scheme only; stop closes that
    // client.
    CallBuilder httpCalls = new CallBuilder() {
      @Override
      public HttpCall build(CallParams callParams) {
        return new HttpCall(client, callParams);
      }

      @Override
      public String[] getSchemes() {
        return new String[] {"http"};
      }
    };
    // The call factory gets only this builder, so rest-call tasks in this test can use http URIs
    // only.
    ServiceCallExecutor executor = new ServiceCallExecutor(new CallFactory(Collections.singleton(httpCalls)));
    // InProcessTasksRunner runs tasks on an executor component, and every task type maps to the
    // same ServiceCallExecutor.
    TaskJobBackend backend = new TaskJobBackend(AuthorizationContext.DEFAULT, taskStore,
        new TaskJobBackend.InProcessTasksRunner(new DefaultExecutorComponent(metrics), type -> executor), clients);
    JobBackendFactory backends = new JobBackendFactory() {
      @Override
      public JobBackend getBackendForName(String jobType, AuthorizationContext authorizationContext) {
        // Only the job type task has a back-end, and any other type throws
        // IllegalArgumentException.
        if (!"task".equals(jobType)) {
          throw new IllegalArgumentException("No job backend for " + jobType);
        }
        return backend;
      }

      @Override
      public List<String> getNames() {
        return Collections.singletonList("task");
      }
    };

    JobsConfiguration jobsConfig = new JobsConfiguration();
    jobsConfig.name = "scheduled-task-job-test";
    jobsConfig.waitForCompletionDelayMs = 50;
    RunsInMemory history = new RunsInMemory();
    DefaultJobController controller = new DefaultJobController(backends, new DefaultExecutorComponent(metrics), history, jobsConfig);
    // this API instance joins the "jobs" leader election; as leader it schedules and chains jobs
    ServiceInstanceFactory instances = (ServiceInstanceFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ServiceInstanceFactory.class}, (proxy, method, args) -> ServiceInstance.<ResourceDescriptor>builder()
            .name("jobs").address("127.0.0.1").port(8765).uriSpec(new UriSpec("http://{address}:{port}/api/v1/jobs")).build());
    // Answers getLinksInvolving with no links and records every addLink. Anything else throws,
    // which shows exactly which link calls the job resource makes.
    LinkManager linkManager = (LinkManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LinkManager.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getLinksInvolving":
              return Stream.empty();
            case "addLink":
              links.add((Link) args[0]);
              return null;
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
    // The leader election uses the real Curator client, so it runs in the embedded ZooKeeper.
    leaders = new RedirectDispatcherLeaders(curatorComponent);
    listener = new LeaderAwareListener(clients, instances, jobConfigs, new DefaultExecutorComponent(metrics), linkManager,
        jobsConfig, leaders);
    // The first embedded listener is cast to SchedulingListener. start waits for its scheduler,
    // and the tests ask that scheduler for next run times.
    scheduling = (SchedulingListener) listener.getEmbeddedListeners().get(0);

    // Created after clients, whose getResourceClient returns these two fields.
    tasks = new TaskResource(taskStore, null, null, clients);
    jobs = new JobResource(null, controller, history, jobConfigs, listener, new SchemaValidator(mapper), null);
    // authContext, uriInfo and httpHeaders are private fields of JobResource. Here they get the
    // default authorization context and the two proxies.
    inject(jobs, "authContext", AuthorizationContext.DEFAULT);
    inject(jobs, "uriInfo", fake(UriInfo.class));
    inject(jobs, "httpHeaders", fake(HttpHeaders.class));

    // Port 0 lets the system choose a free port, and restCallTask reads it back through
    // getAddress.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/ping", exchange -> {
      calls.incrementAndGet();
      // A response length of -1 sends status 204 with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    http.createContext("/pong", exchange -> {
      pongs.incrementAndGet();
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    // Blocks until release is counted down or ten seconds pass. An interrupt is ignored and the
    // response is still sent.
    http.createContext("/slow", exchange -> {
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    http.start();
    // Every test needs the scheduler, which exists only once this instance leads. await fails the
    // setup after ten seconds.
    await("this instance leads the jobs", () -> scheduling.getScheduler() != null);
  }

  @After
  public void stop() throws Exception {
    // Lets any open /slow request finish before the server stops.
    release.countDown();
    listener.notLeader(); // as when this instance stops: its scheduler shuts down
    // Leadership ends first, then the election and Curator close, then the HTTP client, the server
    // and finally ZooKeeper.
    leaders.close();
    curatorComponent.close();
    client.close();
    http.stop(0);
    zk.close();
  }

  private Task restCallTask(String id, String path) throws Exception {
    return mapper.readValue("{\"type\":\"rest-call\",\"id\":\"" + id + "\",\"callParams\":{\"uri\":\"http://127.0.0.1:"
        + http.getAddress().getPort() + path + "\"}}", Task.class);
  }

  /**
   * Polls every 50 ms for up to ten seconds, and fails the test if the deadline passes while the
   * condition is still false.
   */
  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting until " + what);
      }
      Thread.sleep(50);
    }
  }

  /**
   * Wraps the checked RESTError so the status can be read inside a BooleanSupplier.
   */
  private String status(String job) {
    try {
      return jobs.getJob(job).getStatus();
    } catch (RESTError e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void scheduledTaskFiresRunsAndIsRecorded() throws Throwable {
    // A stored task shows up at once as the job task:ping with status ready, before any config is
    // set.
    tasks.createEntity(restCallTask("ping", "/ping"));
    List<JobView> listed = jobs.listJobs(null, null, null);
    assertEquals(1, listed.size());
    assertEquals("task:ping", listed.get(0).getResource().getSimpleName());
    assertEquals("ready", listed.get(0).getStatus());

    // 0/1 in the seconds field fires every second, so the first run comes about a second after
    // this call.
    jobs.setJobConfig("task:ping", mapper.readValue(
        "{\"enabled\":true,\"triggers\":[{\"type\":\"cron\",\"enabled\":true,\"expression\":\"0/1 * * * * ?\"}]}", JobConfig.class));
    // Once setJobConfig returns, the trigger is already in the scheduler and the job view shows a
    // next start time.
    assertTrue(scheduling.getScheduler().getNextRunTime("task:ping").isPresent());
    assertTrue(jobs.getJob("task:ping").getNextStartTime() != null);

    await("the trigger fired and the task called its service", () -> calls.get() > 0);
    // A call to /ping is not enough. The run enters the history only once the controller sees it
    // end, so the history is polled separately.
    await("the run is in the job history", () -> {
      try {
        return !jobs.listJobHistory("task:ping", 10).isEmpty();
      } catch (RESTError e) {
        throw new IllegalStateException(e);
      }
    });
    JobRunView run = jobs.listJobHistory("task:ping", 10).get(0);
    assertEquals("success", run.getStatus());
    assertEquals("success", status("task:ping"));

    // The reset clears the triggers and takes the job off the scheduler.
    jobs.resetJobConfig("task:ping");
    assertTrue(jobs.getJobConfig("task:ping").getTriggers().isEmpty());
    assertFalse(scheduling.getScheduler().getNextRunTime("task:ping").isPresent());

    // Deleting the task removes its job as well, since jobs of the task back-end come from the
    // stored tasks.
    tasks.deleteEntity("ping", null);
    assertTrue(tasks.getAllEntities().isEmpty());
    assertTrue(jobs.listJobs(null, null, null).isEmpty());
  }

  @Test
  public void runningTaskIsStartedAndAborted() throws Throwable {
    tasks.createEntity(restCallTask("slow", "/slow"));

    // START returns while /slow still blocks, so the job reads running at once.
    assertTrue(jobs.controlJob("task:slow", new JobActionRequest(JobAction.START, "test")).isSuccess());
    assertEquals("running", status("task:slow"));

    assertTrue(jobs.controlJob("task:slow", new JobActionRequest(JobAction.ABORT, "test")).isSuccess());
    // The abort takes effect later, so the status is polled until it reads aborted.
    await("the job is aborted", () -> "aborted".equals(status("task:slow")));
    // The job listing filters by status: the job now appears under aborted and no longer under
    // running.
    assertEquals(1, jobs.listJobs(Collections.singletonList("aborted"), null, null).size());
    assertTrue(jobs.listJobs(Collections.singletonList("running"), null, null).isEmpty());
  }

  @Test
  public void badTriggersAndUnknownJobsAreRefused() throws Throwable {
    tasks.createEntity(restCallTask("ping", "/ping"));
    try {
      // "every monday" is not a cron expression, so setJobConfig refuses it with 400 and schedules
      // nothing.
      jobs.setJobConfig("task:ping", mapper.readValue(
          "{\"enabled\":true,\"triggers\":[{\"type\":\"cron\",\"enabled\":true,\"expression\":\"every monday\"}]}", JobConfig.class));
      fail("a bad cron expression must be refused");
    } catch (RESTError expected) {
      assertEquals(400, expected.getHttpStatus());
    }
    try {
      // A task id that is not stored is refused with 404.
      jobs.getJob("task:nothing-here");
      fail("an unknown task is not a job");
    } catch (RESTError expected) {
      assertEquals(404, expected.getHttpStatus());
    }
    try {
      // A collection resource is not a job here, and it is refused with 400 rather than 404.
      jobs.getJob("collection:ping");
      fail("a collection is no job");
    } catch (RESTError expected) {
      assertEquals(400, expected.getHttpStatus());
    }
    assertFalse(scheduling.getScheduler().getNextRunTime("task:ping").isPresent());
    // No run took place, because /ping was never called.
    assertEquals(0, calls.get());
  }

  @Test
  public void jobChainedOnAnotherRunsWhenItSucceeds() throws Throwable {
    tasks.createEntity(restCallTask("ping", "/ping"));
    tasks.createEntity(restCallTask("pong", "/pong"));
    // A job trigger: pong starts when ping succeeds. Setting it also adds one link, whose object
    // is task:ping.
    jobs.setJobConfig("task:pong", mapper.readValue(
        "{\"enabled\":true,\"triggers\":[{\"type\":\"job\",\"enabled\":true,\"triggerType\":\"ON_SUCCESS\",\"otherJob\":\"task:ping\"}]}",
        JobConfig.class));
    assertEquals(1, links.size());
    assertEquals("task:ping", links.get(0).getObject().getSimpleName());

    // Only ping is started. pong runs because the leader starts it once ping has ended with
    // success.
    jobs.controlJob("task:ping", new JobActionRequest(JobAction.START, "test"));

    await("the chained job ran", () -> pongs.get() == 1);
    // ping ran exactly once, so the chain did not start ping a second time.
    assertEquals(1, calls.get());
  }

  // the old scheduler API lists a schedule's running job and stops it through /jobs
  @Test
  public void oldSchedulerApiListsAndStopsARunningSchedule() throws Throwable {
    // The adaptor reaches the job and task resources through the same client component.
    SchedulerAdaptorResource scheduler = new SchedulerAdaptorResource(null, clients, mapper);
    // an hourly schedule whose first run is an hour away
    scheduler.addSchedule(mapper.readValue("{\"id\":\"slow\",\"repeatUnit\":\"hour\",\"interval\":1,\"active\":true,"
        + "\"startTime\":" + (System.currentTimeMillis() + 3600_000L) + ","
        + "\"callParams\":{\"uri\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/slow\"}}", Schedule.class));
    // Nothing is running yet, because the first start time is an hour away.
    assertTrue(scheduler.getRunningJobs().isEmpty());

    // The schedule with id slow is the job task:slow, and it is started here straight through
    // /jobs.
    jobs.controlJob("task:slow", new JobActionRequest(JobAction.START, "test"));
    assertEquals(1, scheduler.getRunningJobs().size());
    assertEquals("running", scheduler.getRunningJob("slow").get("status"));

    // Stopping goes through /jobs, so the job status ends as aborted and the adaptor then reports
    // nothing for slow.
    scheduler.stopRunningJob("slow");
    await("the job is aborted", () -> "aborted".equals(status("task:slow")));
    assertTrue(scheduler.getRunningJob("slow").isEmpty());
  }
}
