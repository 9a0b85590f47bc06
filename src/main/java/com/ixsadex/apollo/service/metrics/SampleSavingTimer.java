/*
 * Wraps a Codahale Timer and passes timing and rate calls through to it. It also keeps up to five
 * example samples whose measured time exceeded the timer's 99th percentile. Callers get a
 * SamplingContext from time(sample); stop() or close() records the elapsed nanoseconds in the
 * timer. If that time is above the cached percentile, the sample is passed through the transformer
 * into a bounded circular queue. getMetrics() exposes the timer as "timer" and the sample buffer
 * as "slow".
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
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ForwardingQueue;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SampleSavingTimer<T> implements MetricSet, Metered, Sampling {
    protected final Timer timer;
    protected final Function<T, ?> sampleTransformer;
    protected final Clock clock = Clock.defaultClock();

    /**
     * Holds transformed samples, which is why it is typed to Object rather than T.
     */
    protected final SlowSamples<Object> samples = new SlowSamples<>(5);
    /**
     * The percentile cache starts at time 0, so the first call to get99thPercentile() always
     * refreshes it.
     */
    private long lastPercentileCheck  = 0;
    private double lastPercentile = 0.0;
    private final long updateInterval = TimeUnit.MINUTES.toMillis(1);

    public SampleSavingTimer() {

        this(new Timer(), Functions.<T>identity());
    }

    public SampleSavingTimer(Timer t) {
        this(t, Functions.<T>identity());
    }

    public SampleSavingTimer(Function<T, ?> sampleTransformer) {
        this(new Timer(), sampleTransformer);
    }

    public SampleSavingTimer(Timer delegateTimer, Function<T, ?> sampleTransformer) {
        this.sampleTransformer = sampleTransformer;
        this.timer = delegateTimer;
    }

    public void update(long duration, TimeUnit unit) {
        timer.update(duration, unit);
    }

    /**
     * Only the delegate timer records this call; a Callable never produces a slow sample.
     */
    public T time(Callable<T> event) throws Exception {
        return timer.time(event);
    }

    public Timer.Context time() {
        return timer.time();
    }

    public long getCount() {
        return timer.getCount();
    }

    public double getFifteenMinuteRate() {
        return timer.getFifteenMinuteRate();
    }

    public double getFiveMinuteRate() {
        return timer.getFiveMinuteRate();
    }

    public double getMeanRate() {
        return timer.getMeanRate();
    }

    public double getOneMinuteRate() {
        return timer.getOneMinuteRate();
    }

    public Snapshot getSnapshot() {
        return timer.getSnapshot();
    }

    /**
     * The clock starts here, so the measured time runs from this call until stop() or close().
     */
    public SamplingContext<T> time(T sample) {
        return new SamplingContext<>(sample, this, clock);
    }

    public void registerSlowSample(T sample) {
        // If the transformer returns null, SlowSamples.add drops the sample.
        Object recordableSample = sampleTransformer.apply(sample);
        samples.add(recordableSample);
    }

    @Override
    public Map<String, Metric> getMetrics() {
        Map<String, Metric> m = new HashMap<>();
        m.put("timer", timer);
        // When this set is registered in a MetricRegistry, the nested set is flattened, giving
        // names such as "slow.examples" under the registered prefix.
        m.put("slow", samples);
        return m;
    }

    private void updatePercentileIfNecessary() {
        final long now = System.currentTimeMillis();
        // The snapshot is recomputed at most once per minute; between refreshes the stale value is
        // returned. Example: with the last check at 10,000 ms, calls up to 70,000 ms reuse the
        // cached value, and a call at 70,001 ms refreshes it.
        if ((updateInterval + lastPercentileCheck ) < now) {
            lastPercentileCheck = now;
            lastPercentile = this.getSnapshot().get99thPercentile();
        }
    }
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

        public long stop() {

            // Ticks from the default clock are nanoseconds, which matches the unit of the timer's
            // snapshot used in the comparison below.
            final long elapsed = clock.getTick() - startTime;
            // The update happens before the percentile check, so on the very first stop the
            // snapshot holds only this value. The 99th percentile then equals the elapsed time,
            // and since the test is strictly greater, the sample is not kept.
            timer.update(elapsed, TimeUnit.NANOSECONDS);
            // Example: with a cached percentile of 2,000,000 ns, a stop after 3,000,000 ns
            // registers the sample, while one after 1,500,000 ns does not.
            if (elapsed > timer.get99thPercentile()) {
                timer.registerSlowSample(sample);
            }
            return elapsed;
        }

        @Override
        public void close() {
            // Allows use in try-with-resources. Each call to stop() or close() records the time
            // again.
            stop();
        }
    }

    private static class SlowSamples<T> implements MetricSet {
        protected final Queue<T> slowExamplesBuffer;
        protected final Gauge<Collection<T>> slowExamplesGauge = new Gauge<Collection<T>>() {
            @Override
            public Collection<T> getValue() {
                // Each read copies the buffer into a new array, so the returned list does not
                // change when later samples arrive.
                final Object[] objects = slowExamplesBuffer.toArray();
                return (Collection<T>) Arrays.asList(objects);
            }
        };

        private SlowSamples(int size) {
            slowExamplesBuffer = new CircularQueue<>(size);

        }
        public void add(T t) {
            if (t != null) {
                slowExamplesBuffer.add(t);
            }
        }

        @Override
        public Map<String, Metric> getMetrics() {
            return Collections.singletonMap("examples", (Metric)slowExamplesGauge);
        }
    }

    /**
     * A queue capped at a fixed size: once the cap is reached, each add or offer first removes the
     * oldest element.
     */
    public static class CircularQueue<T> extends ForwardingQueue<T> {
        final int size;
        final ArrayDeque<T> delegate;
        final Lock putLock = new ReentrantLock(false);

        public CircularQueue(int size) {
            this.size = size;
            // The size is only an initial capacity for the ArrayDeque; the cap is enforced in
            // offer().
            delegate = new ArrayDeque<>(size);
        }

        @Override
        protected Queue<T> delegate() {
            return delegate;
        }

        @Override
        public boolean offer(T o) {
            putLock.lock();
            try {
                // Evicts and adds under the lock, so concurrent callers neither corrupt the deque
                // nor each add after one eviction.
                if (delegate.size() >= size)
                    delegate.pollFirst();
                return delegate.offer(o);
            } finally {
                putLock.unlock();
            }
        }

        /**
         * Sends add through offer() so that eviction also applies to add.
         */
        @Override
        public boolean add(T element) {
            return offer(element);
        }
    }
}
