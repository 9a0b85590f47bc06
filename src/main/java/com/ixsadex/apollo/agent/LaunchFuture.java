/*
 * Completes a future once a set of services settles, found by polling the agent's status on a
 * shared background pool. The constructor submits a task that calls pollUntil with a predicate.
 * The predicate stops on any FAILED or NOT_FOUND service, or once no service is STARTING. The last
 * StatusResponse becomes the result; a timeout, repeated status failures or interruption complete
 * it exceptionally instead. pollUntil is static and public, so it can be reused with other
 * predicates.
 */
package com.ixsadex.apollo.agent;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.agent.model.BaseResponse;
import com.ixsadex.apollo.agent.model.LaunchResponse;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchFuture extends AbstractFuture<BaseResponse> {

  /**
   * A cached pool adds a thread per concurrent future and reuses idle ones; daemon threads let the
   * JVM exit while polls are still pending.
   */
  private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("launchFuture-pool-%d").setDaemon(true).setUncaughtExceptionHandler((t,e)->{LoggerFactory.getLogger(LaunchFuture.class).info("Error while starting: ",e);}).build());
  /**
   * Counts consecutive unsuccessful responses only, since any success resets the counter; for
   * example, 19 failures, one success and then 20 more failures throw on the last one.
   */
  private static final int MAX_FAILURES = 20;

  private static final Logger log = LoggerFactory.getLogger(LaunchFuture.class);
  private final Agent agent;

  public LaunchFuture(Agent agent,
               LaunchResponse toWatch,
               long pollIntervalMillis,
               long maxWait,
               TimeUnit maxWaitTimeUnit) {
    // Reduces the launch response to its service names and delegates to the list constructor.
    this(agent,
        toWatch.getServices().stream().map(ServiceStatus::getServiceName).collect(Collectors.toList()),
        pollIntervalMillis, maxWait, maxWaitTimeUnit);
  }

  public LaunchFuture(Agent agent,
               List<String> serviceNames,
               long pollIntervalMillis,
               long maxWait,
               TimeUnit maxWaitTimeUnit) {
    this.agent = agent;
    threadPool.submit(() -> {
      try {
        // block until complete.
        set(pollUntil(agent,
            serviceNames,
            pollIntervalMillis,
            maxWaitTimeUnit.toMillis(maxWait),
            (serviceStatuses) -> {
              // Example: [RUNNING, STARTING] keeps polling, [RUNNING, FAILED] stops at once, and
              // an empty list stops on the first successful poll.
              boolean starting = false;
              for (ServiceStatus serviceStatus : serviceStatuses) {
                // if any are marked as FAILED, no use waiting for the others.
                // not found indicates a failed delete
                if (serviceStatus.getState().equals(Agent.State.FAILED) ||
                    serviceStatus.getState().equals(Agent.State.NOT_FOUND)) {
                  return true;
                } else {
                  if (serviceStatus.getState().equals(Agent.State.STARTING)) {
                    starting = true;
                  }
                }
              }
              // only actually stop waiting if there are none STARTING. If any are still STARTING, keep waiting.
              return !starting;
            }));
      } catch (Exception e) {
        // Any exception, including the timeout or the failure limit from pollUntil, completes the
        // future exceptionally rather than leaving it pending.
        setException(e);
      }
    });
  }

  public static StatusResponse pollUntil(Agent agent,
                                  List<String> serviceNames,
                                  long pollIntervalMillis,
                                  Long maxWaitMillis,
                                  Predicate<List<ServiceStatus>> predicate) throws InterruptedException, TimeoutException {
    // maxWaitMillis may be null to poll without limit. The timeout is checked after each poll and
    // before sleeping, so at least one status call always happens. With maxWait 1000 and an
    // interval of 300, polls run near 0, 300, 600, 900 and 1200 ms, and the check after the 1200
    // ms poll throws.
    int successiveFailures = 0;
    long start = System.currentTimeMillis();
    while (true) {
      StatusResponse status = agent.status(new StatusRequest(serviceNames));
      if(status.isSuccessful()) {
        successiveFailures = 0;
        log.debug(" - polling for job completion. Service states are now {} ",
            Joiner.on(", ").join(status.getServices().stream().map((s) -> s.getState().name()).iterator()));

        // call the predicate. if it is true, stop polling
        if (predicate.test(status.getServices())) return status;
      } else if (++successiveFailures >= MAX_FAILURES) {
        throw new IllegalStateException("Failed " + successiveFailures +
            " times in a row to get status of the '" + serviceNames.get(0) + "' service." +
            " Exiting. Service may still be running");
      }

      if (maxWaitMillis != null && System.currentTimeMillis() - start > maxWaitMillis) {
        throw new TimeoutException("Waited " + maxWaitMillis);
      }
      // Interruption during the sleep escapes as InterruptedException, which the constructor's
      // task turns into an exceptional result.
      Thread.sleep(pollIntervalMillis);
    }
  }
}
