/*
 * Drives the old scheduler API's adapter against in-memory fakes. Task and job clients built as
 * dynamic proxies keep what they receive in two maps, and a fake client factory runs each remote
 * call once against the matching fake. One test posts a schedule and reads it back from the stored
 * task and job config; the other checks that an id mismatch is refused before anything is stored.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ClientFactory;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/**
 * The old scheduler API keeps working as an adapter: a schedule posted to /scheduler/schedules
 * becomes a task under /tasks plus its trigger under /jobs/task:{id}/schedule, and reads back.
 */
public class SchedulerAdaptorResourceTest {

  /**
   * These maps are new for each test, since JUnit makes a new instance of the class for every test
   * method.
   */
  private final Map<String, Task> tasks = new HashMap<>();
  private final Map<String, JobConfig> jobConfigs = new HashMap<>();
  private final ObjectMapper mapper = new ObjectMapper();
  private SchedulerAdaptorResource resource;

  /**
   * Dispatches on the method name only, so overloads share one handler; a method with no handler
   * throws UnsupportedOperationException, which fails any test that makes an unexpected call.
   */
  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Map<String, java.util.function.Function<Object[], Object>> calls) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (!calls.containsKey(method.getName())) {
        throw new UnsupportedOperationException(method.getName());
      }
      return calls.get(method.getName()).apply(args);
    });
  }

  @Before
  @SuppressWarnings("unchecked")
  public void setUp() {
    Map<String, java.util.function.Function<Object[], Object>> taskCalls = new HashMap<>();
    // createEntity keeps the task under its own id and returns it, as a server would.
    taskCalls.put("createEntity", a -> { Task t = (Task) a[0]; tasks.put(t.getId(), t); return t; });
    taskCalls.put("getEntity", a -> tasks.get((String) a[0]));
    TaskClientResource taskClient = fake(TaskClientResource.class, taskCalls);

    Map<String, java.util.function.Function<Object[], Object>> jobCalls = new HashMap<>();
    // setJobConfig keeps the config under its first argument, the job id.
    jobCalls.put("setJobConfig", a -> { jobConfigs.put((String) a[0], (JobConfig) a[1]); return a[1]; });
    jobCalls.put("getJobConfig", a -> jobConfigs.get((String) a[0]));
    JobClientResource jobClient = fake(JobClientResource.class, jobCalls);

    Map<Class<?>, Object> clients = new HashMap<>();
    clients.put(TaskClientResource.class, taskClient);
    clients.put(JobClientResource.class, jobClient);
    Map<String, java.util.function.Function<Object[], Object>> factoryCalls = new HashMap<>();
    // Runs the passed runnable once against the fake client for the given class, with no retries;
    // a RESTError is wrapped in IllegalStateException because a Function may not throw checked
    // exceptions.
    factoryCalls.put("executeWithRetries", a -> {
      try {
        ((ClientFactory.RemoteRunnable<Object>) a[1]).run(clients.get((Class<?>) a[0]));
        return null;
      } catch (RESTError e) {
        throw new IllegalStateException(e);
      }
    });
    // Same as executeWithRetries, but returns the function's result.
    factoryCalls.put("getWithRetries", a -> {
      try {
        return ((ClientFactory.RemoteFunction<Object, Object>) a[1]).apply(clients.get((Class<?>) a[0]));
      } catch (RESTError e) {
        throw new IllegalStateException(e);
      }
    });
    resource = new SchedulerAdaptorResource(null, fake(ClientFactory.class, factoryCalls), mapper);
  }

  @Test
  public void scheduleBecomesTaskAndJobTrigger() throws Throwable {
    Schedule schedule = mapper.readValue("{\"id\":\"nightly-refresh\",\"creatorType\":\"app\",\"creatorId\":\"shop\","
        + "\"repeatUnit\":\"hour\",\"interval\":12,\"active\":true,"
        + "\"callParams\":{\"uri\":\"http://127.0.0.1:8765/api/refresh\",\"method\":\"POST\"}}", Schedule.class);

    Map<String, Object> answer = resource.addSchedule(schedule);

    // The answer names the trigger made for the schedule: its id followed by _0_0.
    assertEquals("nightly-refresh_0_0", answer.get("trigger"));
    // Because callParams are given, the task stored under the schedule's id is a service call
    // task.
    assertTrue(tasks.get("nightly-refresh") instanceof Task.ServiceCallTask);
    // Exactly one job config is written, holding the schedule's trigger.
    assertEquals(1, jobConfigs.size());

    // Reading back rebuilds the schedule from the stored task and job config, so each field
    // checked below must survive that round trip.
    Schedule back = resource.getSchedule("nightly-refresh");
    assertEquals("app", back.creatorType);
    assertEquals("shop", back.creatorId);
    assertEquals("hour", back.repeatUnit);
    assertEquals(12, back.interval);
    assertTrue(back.active);
    assertEquals("http://127.0.0.1:8765/api/refresh", back.callParams.uri);
  }

  @Test
  public void updateWithAnotherIdIsRefused() throws Throwable {
    // The body carries id b while the URL names a.
    Schedule schedule = new Schedule("b", null, null, null, null, null, "minute", 5, true, null);
    try {
      resource.updateSchedule("a", schedule);
      fail("the id in the URL must match the schedule's");
    } catch (RESTError expected) {
      assertEquals(400, expected.getHttpStatus());
      // No task is stored, so the mismatch is caught before anything is created.
      assertTrue(tasks.isEmpty());
    }
  }
}
