/*
 * Wraps a Codahale Timer and also keeps a few example payloads from operations slower than the
 * timer's recent 99th percentile. A caller times one operation with time(sample) and ends it with
 * stop or close. That records the elapsed nanoseconds in the delegate timer and compares them to a
 * 99th-percentile value that is recomputed at most once a minute. Slower samples pass through the
 * transformer into a five-slot ring buffer, exposed as the "slow" metric set beside the "timer"
 * metric. The rate, count and snapshot methods forward to the delegate.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.collect.ForwardingQueue;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SampleSavingTimer<T> implements MetricSet, Metered, Sampling {
    protected final Timer timer;
    protected final com.google.common.base.Function<T,?> sampleTransformer;
    protected final Clock clock = Clock.defaultClock();
    /**
     * Holds only the five most recent transformed slow samples, as Object because the
     * transformer's output type is unconstrained.
     */
    protected final SlowSamples<Object> samples = new SlowSamples<Object>(5);
    /**
     * A starting value of zero makes the first percentile read recompute at once instead of
     * returning the initial 0.
     */
    private long lastPercentileCheck = 0;
    private double lastPercentile = 0;
    private final long updateInterval = TimeUnit.MINUTES.toMillis(1);

    public SampleSavingTimer() {
        this(new Timer(), com.google.common.base.Functions.identity());
    }

    public SampleSavingTimer(com.google.common.base.Function<T, ?> sampleTransformer) {
        this(new Timer(), sampleTransformer);
    }
    public SampleSavingTimer(Timer t) {
        this(t, com.google.common.base.Functions.identity());
    }
    public SampleSavingTimer(Timer delegateTimer, com.google.common.base.Function<T, ?> sampleTransformer) {
        this.sampleTransformer = sampleTransformer;
        this.timer = delegateTimer;
    }

    public
    void update(long duration, TimeUnit unit) {
        timer.update(duration, unit);
    }

    public
    T time(Callable<T> event) throws Exception {
        return timer.time(event);
    }

    public
    Timer.Context time() {
        return timer.time();
    }

    public
    long getCount() {
        return timer.getCount();
    }

    public
    double getFifteenMinuteRate() {
        return timer.getFifteenMinuteRate();
    }

    public
    double getFiveMinuteRate() {
        return timer.getFiveMinuteRate();
    }

    public
    double getMeanRate() {
        return timer.getMeanRate();
    }

    public
    double getOneMinuteRate() {
        return timer.getOneMinuteRate();
    }


    public Snapshot getSnapshot() {
        return timer.getSnapshot();
    }

    /**
     * The returned context reads the clock at construction, so timing starts here, and the sample
     * is kept for possible slow recording.
     */
    public SamplingContext<T> time(T sample) {
        return new SamplingContext<T>(sample, this, clock);
    }

    /**
     * The transformer result is stored, not the raw sample; a null result is dropped by
     * SlowSamples.add.
     */
    public void registerSlowSample(T sample) {
        Object recordableSample = sampleTransformer.apply(sample);
        samples.add(recordableSample);
    }

    /**
     * A new map is built on each call, but it holds the same timer and the same slow-sample
     * buffer, behind a freshly made "slow" set.
     */
    public Map<String, Metric> getMetrics() {
        Map<String, Metric> m = new HashMap<String, Metric>();
        m.put("timer", timer);
        m.put("slow", samples.getMetricSet());
        return m;
    }

    /**
     * Uses wall-clock milliseconds, not the timing Clock. With the last check at 1,000,000 ms, a
     * read at 1,060,000 keeps the cached value and a read at 1,060,001 takes a new snapshot.
     */
    private void updatePercentileIfNecessary() {
        final long now = System.currentTimeMillis();
        if (updateInterval + lastPercentileCheck < now) {
            lastPercentileCheck = now;
            lastPercentile = getSnapshot().get99thPercentile();
        }

    }

    /**
     * Codahale timers keep durations in nanoseconds, so this value is directly comparable to the
     * elapsed ticks measured by SamplingContext.
     */
    public double get99thPercentile() {
        updatePercentileIfNecessary();
        return lastPercentile;
    }

    public static class SamplingContext<T> implements Closeable {
        private final SampleSavingTimer<T> timer;
        private final Clock clock;
        private final long startTime;
        private final T sample;

        private SamplingContext(T sample, SampleSavingTimer<T> timer, Clock clock) {
            this.timer = timer;
            this.clock = clock;
            this.startTime = clock.getTick();
            this.sample = sample;
        }

        /**
         * Stops recording the elapsed time, updates the timer and returns the elapsed time in nanoseconds
         * If the time ended up being larger than the last observed 99th percentile, will also register the
         * sample as a slow operation sample.
         * @return Elapsed time, in nanoseconds
         */
        public long stop() {
            // Clock ticks are nanoseconds, which matches the NANOSECONDS unit passed to update.
            final long elapsed = clock.getTick() - startTime;
            timer.update(elapsed, TimeUnit.NANOSECONDS);
            // The sample is recorded before the comparison, so on the first stop the percentile
            // includes the operation itself.
            if (elapsed > timer.get99thPercentile()) {
                timer.registerSlowSample(sample);
            }
            return elapsed;
        }

        /**
         * Lets the context be used in try-with-resources; every call runs stop, so each call
         * records another measurement.
         */
        @Override
        public void close()  {
            stop();
        }
    }

    private static class SlowSamples<T> {
        protected final Queue<T> slowExamplesBuffer;
        /**
         * Reads go through CircularQueue.toArray, which copies under the put lock, so a reader
         * gets a separate list that later adds do not change.
         */
        protected final Gauge<Collection<T>> slowExamplesGauge = new Gauge<Collection<T>>() {

            @Override
            public Collection<T> getValue() {
                return Arrays.asList((T[]) slowExamplesBuffer.toArray());
            }
        };

        private SlowSamples(int size) {
            slowExamplesBuffer = new CircularQueue<T>(size);
        }

        /**
         * Null is skipped here because ArrayDeque rejects null elements.
         */
        public void add(T t) {
            if (t != null) {
                slowExamplesBuffer.add(t);
            }
        }


        public MetricSet getMetricSet() {
            return new MetricSet() {
                @Override
                public Map<String, Metric> getMetrics() {
                    Map<String, Metric> m = new HashMap<String, Metric>();
                    m.put("examples", slowExamplesGauge);
                    return m;
                }
            };
        }

    }

    /**
     * A bounded queue that evicts its oldest element instead of refusing new ones.
     */
    public static class CircularQueue<T> extends ForwardingQueue<T> {
        final int size;
        final ArrayDeque<T> delegate;
        final Lock putLock = new ReentrantLock(false);

        public CircularQueue(int size) {
            this.size = size;
            this.delegate = new ArrayDeque<T>(size);
        }

        @Override
        protected Queue<T> delegate() {
            return delegate;
        }

        public boolean offer(T o) {
            // Eviction and the offer run under the lock, as does toArray, so readers see a whole queue.
            putLock.lock();
            try {
                // With size 5 and five elements held, a sixth offer first drops the oldest, so the
                // deque never grows past size.
                if (delegate.size() >= size) {
                    delegate.pollFirst();
                }
                return delegate.offer(o);
            } finally {
                putLock.unlock();
            }
        }

        @Override
        public Object[] toArray() {
            putLock.lock();
            try {
                return delegate.toArray();
            } finally {
                putLock.unlock();
            }
        }

        /**
         * Sends add through offer, so additions made through either method evict in the same way.
         */
        public boolean add(T element) {
            return offer(element);
        }
    }
}
