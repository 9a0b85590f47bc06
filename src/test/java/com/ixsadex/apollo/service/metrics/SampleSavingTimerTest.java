/*
 * Checks that CircularQueue keeps its capacity of 5 while eight threads add 100,000 items each at
 * once.
 */
package com.ixsadex.apollo.service.metrics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The bounded queue that keeps a timer's slow samples.
 */
public class SampleSavingTimerTest {

  @Test
  public void circularQueueStaysBoundedUnderConcurrentAdds() throws Exception {
    SampleSavingTimer.CircularQueue<Integer> queue = new SampleSavingTimer.CircularQueue<>(5);
    ExecutorService threads = Executors.newFixedThreadPool(8);
    try {
      List<Future<?>> adds = new ArrayList<>();
      for (int t = 0; t < 8; t++) {
        adds.add(threads.submit(() -> {
          for (int i = 0; i < 100000; i++) {
            queue.add(i);
          }
        }));
      }
      for (Future<?> add : adds) {
        // get waits for each task and rethrows any exception from an add, so a failing add fails
        // the test.
        add.get();
      }
    } finally {
      threads.shutdownNow();
    }
    // The size and the array copy must agree at capacity, 800,000 adds later.
    assertEquals(5, queue.size());
    assertEquals(5, queue.toArray().length);
  }
}
