/*
 * Sets up the service's shared metrics when Guice runs configure. One MetricRegistry and one
 * HealthCheckRegistry are created and bound as instances, so every injection point receives the
 * same objects. JVM memory, thread, GC, file-descriptor and buffer-pool metrics are registered
 * under distinct prefixes, and the registry is published over JMX. A JVMMeterHistograms instance
 * is started on the registry with the platform memory bean and a one-minute period. The
 * resource-method dispatch adapter is bound with that same registry.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;
import com.google.inject.Binder;
import com.google.inject.Module;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CodaHaleMetricsModule implements Module {
    @Override
    public void configure(Binder binder) {
        MetricRegistry registry = new MetricRegistry();
        binder.bind(MetricRegistry.class).toInstance(registry);
        HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
        binder.bind(HealthCheckRegistry.class).toInstance(healthCheckRegistry);
        // install JVM instrumentation package
        registry.registerAll(withPrefix("mem", new MemoryUsageGaugeSet()));
        registry.registerAll(withPrefix("thread", new ThreadStatesGaugeSet()));
        registry.registerAll(withPrefix("gc", new GarbageCollectorMetricSet()));
        registry.register("file-descriptor.ratio", new FileDescriptorRatioGauge());
        registry.registerAll(withPrefix("buffer-pool", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer())));
        // JmxReporter listens to the registry, so metrics registered after this point, such as the
        // adapter's timers, are exposed as well.
        JmxReporter reporter = JmxReporter.forRegistry(registry).build();
        reporter.start();

        // Receives the same registry, the platform memory bean and a one-minute period, and is
        // started right away, during module configuration.
        JVMMeterHistograms jvmMeterThread = new JVMMeterHistograms(registry, ManagementFactory.getMemoryMXBean(), 1, TimeUnit.MINUTES);
        jvmMeterThread.start();

        // Bind instance of custom bridge dispatch driver
        binder.bind(InstrumentedResourceMethodDispatchAdapter.class).toInstance(new InstrumentedResourceMethodDispatchAdapter(registry));
    }

    /**
     * Copies the wrapped set's metrics once into a new map keyed "prefix.name", so prefix "gc"
     * with key "x" gives "gc.x". The returned set always hands back this fixed map, so metrics the
     * wrapped set adds later are not seen.
     */
    private MetricSet withPrefix(String prefix, MetricSet metricSet) {
        Map<String, Metric> m = new HashMap<String, Metric>();
        for (Map.Entry<String, Metric> stringMetricEntry : metricSet.getMetrics().entrySet()) {
            m.put(prefix + "." + stringMetricEntry.getKey(), stringMetricEntry.getValue());
        }

        return new MetricSet() {
            @Override
            public Map<String, Metric> getMetrics() {
                return m;
            }
        };
    }
}
