/*
 * Daemon thread that, once started, records the heap and non-heap bytes in use into two registry
 * histograms, sleeps for one period, and repeats. Being a daemon, it does not keep the JVM alive.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;

import java.lang.management.MemoryMXBean;
import java.util.concurrent.TimeUnit;

/**
 * Daemon thread that samples heap and non-heap memory use into histograms once every period.
 */
public class JVMMeterHistograms extends Thread {
  private final MemoryMXBean memory;
  private final long periodMs;
  private final Histogram heap;
  private final Histogram nonHeap;

  public JVMMeterHistograms(MetricRegistry registry, MemoryMXBean memory, long period, TimeUnit unit) {
    super("jvm-meter-histograms");
    setDaemon(true);
    this.memory = memory;
    // The period is stored in milliseconds for Thread.sleep; e.g. 10 with TimeUnit.SECONDS gives
    // 10000.
    this.periodMs = unit.toMillis(period);
    this.heap = registry.histogram("mem.heap.used.histogram");
    this.nonHeap = registry.histogram("mem.non-heap.used.histogram");
  }

  @Override
  public void run() {
    while (true) {
      heap.update(memory.getHeapMemoryUsage().getUsed());
      nonHeap.update(memory.getNonHeapMemoryUsage().getUsed());
      try {
        Thread.sleep(periodMs);
      } catch (InterruptedException e) {
        // Interrupting the thread while it sleeps ends the loop and the thread.
        return;
      }
    }
  }
}
