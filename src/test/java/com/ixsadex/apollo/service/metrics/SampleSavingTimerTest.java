/*
 * Three threads each register 100,000 slow samples while a fourth keeps reading the "examples"
 * gauge of the timer's "slow" metric set. The gauge must never report more than five samples and
 * must report exactly five at the end. The pool has four threads, so writers and reader run at
 * once.
 */
package com.ixsadex.apollo.service.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class SampleSavingTimerTest {
  @Test
  @SuppressWarnings("unchecked")
  public void slowSamplesStayFiveWhileThreadsAddThemAndAReporterReads() throws Exception {
    final SampleSavingTimer<Integer> timer = new SampleSavingTimer<>();
    // The gauge is reached through getMetrics, the way a reporter would read it.
    final Gauge<Collection<?>> examples = (Gauge<Collection<?>>) ((MetricSet) timer.getMetrics().get("slow")).getMetrics().get("examples");
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<?>> tasks = new ArrayList<>();
    for (int t = 0; t < 3; t++) {
      tasks.add(pool.submit(() -> {
        for (int i = 0; i < 100_000; i++) timer.registerSlowSample(i);
      }));
    }
    tasks.add(pool.submit(() -> {
      // A failed assertion here fails only this task; it reaches the test through Future.get.
      for (int i = 0; i < 100_000; i++) assertTrue(examples.getValue().size() <= 5);
    }));
    try {
      // get rethrows any task's failure wrapped in ExecutionException, and the pool is shut down
      // either way.
      for (Future<?> task : tasks) task.get();
    } finally {
      pool.shutdown();
    }
    assertEquals(5, examples.getValue().size());
  }
}
