package com.ixsadex.apollo.util;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.RatioGauge;
import com.google.common.util.concurrent.ForwardingBlockingQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A blocking queue decorator which instruments all supported blocking queue operations.
 * Exposes the following metrics:
 * <ul>
 *   <li>name.add - A meter of add operations performed</li>
 *   <li>name.remove - A meter of removal operations performed</li>
 *   <li>name.size - A gauge of the current size of the queue</li>
 *   <li>name.sizeRatio - A gauge of the current size of the queue over its total capacity (size plus remaining capacity); not registered if the remaining capacity of the delegate queue is Integer.MAX_VALUE</li>
 * </ul>
 *
 * @param <T> the element type of the queue
 */
public class InstrumentedBlockingQueue<T> extends ForwardingBlockingQueue<T> {
  private final BlockingQueue<T> delegate;
  private final Meter addMeter;
  private final Meter removeMeter;

  public InstrumentedBlockingQueue(final MetricRegistry metricRegistry,
                                   final String name,
                                   final BlockingQueue<T> delegate) {
    this.delegate = delegate;

    // meter() returns the existing meter when the name is already registered, so queues sharing a
    // name share add and remove counts.
    addMeter = metricRegistry.meter(MetricRegistry.name(name, "add"));
    removeMeter = metricRegistry.meter(MetricRegistry.name(name, "remove"));
    // register() rejects a name that is already taken. Removing first lets a newer queue with the
    // same name replace the gauge, which then reports the newest delegate.
    metricRegistry.remove(MetricRegistry.name(name, "size"));
    metricRegistry.register(MetricRegistry.name(name, "size"), new Gauge<Integer>() {
      @Override
      public Integer getValue() {
        return delegate.size();
      }
    });

    // Unbounded queues report Integer.MAX_VALUE remaining capacity, so they get no ratio. The
    // check runs once, at construction.
    if (delegate.remainingCapacity() < Integer.MAX_VALUE) {
      metricRegistry.remove(MetricRegistry.name(name, "sizeRatio"));
      metricRegistry.register(MetricRegistry.name(name, "sizeRatio"), new RatioGauge() {
        @Override
        protected Ratio getRatio() {
          int size = delegate.size();
          int remainingCapacity = delegate.remainingCapacity();

          // Size 25 with 75 remaining gives 0.25. The double keeps the sum from overflowing int. A
          // queue with zero capacity gives 0/0, reported as NaN.
          return Ratio.of(size, size + (double) remainingCapacity);
        }
      });
    }
  }

  @Override
  public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
    // Marked before delegating, so attempts are counted even when the offer fails or times out.
    // The same holds for polls that return null.
    addMeter.mark();
    return super.offer(t, timeout, unit);
  }

  @Override
  public T poll(long timeout, TimeUnit unit) throws InterruptedException {
    removeMeter.mark();
    return super.poll(timeout, unit);
  }

  @Override
  public void put(T t) throws InterruptedException {
    addMeter.mark();
    super.put(t);
  }

  @Override
  public T take() throws InterruptedException {
    removeMeter.mark();
    return super.take();
  }

  @Override
  public T poll() {
    removeMeter.mark();
    return super.poll();
  }

  @Override
  public boolean offer(T o) {
    addMeter.mark();
    return super.offer(o);
  }

  @Override
  public T remove() {
    removeMeter.mark();
    return super.remove();
  }

  @Override
  public T element() {
    return super.element();
  }

  @Override
  public boolean add(T element) {
    addMeter.mark();
    return super.add(element);
  }

  @Override
  public boolean remove(Object object) {
    removeMeter.mark();
    return super.remove(object);
  }

  @Override
  protected BlockingQueue<T> delegate() {
    return delegate;
  }
}
