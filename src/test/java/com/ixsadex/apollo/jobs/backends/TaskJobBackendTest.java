/*
 * Runs the task job back-end against an in-process ZooKeeper server that holds one task,
 * "refresh", whose REST call targets a local HTTP server. The back-end reads the task through the
 * ItemStore and runs it with an InProcessTasksRunner, which sends http calls through a Jersey
 * client. The HTTP handler blocks on the release latch, so a started job stays RUNNING until a
 * test counts the latch down.
 */
package com.ixsadex.apollo.jobs.backends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.call.impl.HttpCall;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.apollo.tasks.ServiceCallExecutor;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.ws.rs.client.Client;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A task stored in ZooKeeper is started as a job through the task back-end behind /jobs, runs in
 * the API process and reports its state.
 */
public class TaskJobBackendTest {

  private TestingServer zk;
  private CuratorFramework curator;
  private HttpServer http;
  private Client client;
  /**
   * One-shot gate shared by the HTTP handler, the test and teardown. Counting it down again has no
   * further effect, so both the test and stop() may release it.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private TaskJobBackend backend;

  @Before
  public void start() throws Exception {
    zk = new TestingServer();
    curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
    curator.start();
    ObjectMapper mapper = new ObjectMapper();
    ItemStore<Task> tasks = new ItemStore<>(curator, new MetricRegistry(), "/tasks",
        ItemReaders.newJacksonReader(mapper, Task.class), ItemWriters.newJacksonWriter(mapper, Task.class));
    // startHttp() runs while the task JSON is built, so the server is listening and its ephemeral
    // port is known before the task is stored. The call URI is /refresh on that port.
    tasks.createItem("refresh", mapper.readValue("{\"type\":\"rest-call\",\"id\":\"refresh\",\"callParams\":{\"uri\":\"http://127.0.0.1:"
        + startHttp() + "/refresh\"}}", Task.class));

    client = new JerseyClientBuilder().build();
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
    ServiceCallExecutor executor = new ServiceCallExecutor(new CallFactory(Collections.singleton(httpCalls)));
    // The lambda returns the same ServiceCallExecutor for every task type, so the rest-call task
    // reaches the http CallBuilder above.
    TaskJobBackend.InProcessTasksRunner runner =
        new TaskJobBackend.InProcessTasksRunner(new DefaultExecutorComponent(new MetricRegistry()), type -> executor);
    backend = new TaskJobBackend(null, tasks, runner, null);
  }

  private int startHttp() throws Exception {
    // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      try {
        // Each request is held until it is released or 10 seconds pass. A time-out or an interrupt
        // both fall through to the reply, so the request still completes.
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      // Status 204 with a length of -1 sends headers and no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    http.start();
    return http.getAddress().getPort();
  }

  @After
  public void stop() throws Exception {
    // The latch is released first, so a request still parked in the handler can finish before the
    // client and the servers close.
    release.countDown();
    client.close();
    http.stop(0);
    curator.close();
    zk.close();
  }

  @Test
  public void startedTaskRunsToSuccess() throws Exception {
    // A stored task that has never been started is expected to report READY.
    assertEquals(JobState.READY, backend.status("refresh").getState());

    // The handler is still holding the call, so start is expected to return RUNNING and status to
    // agree.
    assertEquals(JobState.RUNNING, backend.start("refresh", 0).getState());
    assertEquals(JobState.RUNNING, backend.status("refresh").getState());

    release.countDown();
    // Polls every 50 ms for at most 10 seconds. If the deadline passes while the job is still
    // RUNNING, the assertion below fails and shows that state.
    long deadline = System.currentTimeMillis() + 10000;
    while (backend.status("refresh").getState() == JobState.RUNNING && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    assertEquals(JobState.SUCCESS, backend.status("refresh").getState());
  }

  @Test
  public void unknownTaskIsNotFound() throws Exception {
    try {
      backend.start("no-such-task", 0);
      fail("starting a task that is not stored must fail");
    } catch (JobBackendException.JobNotFoundException expected) {
    }
  }
}
