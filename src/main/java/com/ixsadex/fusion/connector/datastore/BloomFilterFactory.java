package com.ixsadex.fusion.connector.datastore;

import com.google.common.hash.Funnels;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bloom filter factory that provides String bloom filter implementations.
 */
public class BloomFilterFactory {
  /**
   * Create a new CountingStringBloomFilter
   * @param expectedSize n - The expected insertions that will be made
   * @param falsePositiveProbability p - Desired probability of false positives. For example on a billion elements for a 0.001% false positive rate create with n=1000000000 and p=0.00001.
   * @return a configured CountingStringBloomFilter
   */
  public static CountingStringBloomFilter countingBloomFilter(int expectedSize, double falsePositiveProbability) {
    return new CountingStringBloomFilter(expectedSize, falsePositiveProbability);
  }

  /**
   * Create a new scalable string bloom filter that grow the number of maximum expected elements as
   * insertions are made to the collection.
   *
   * @param expectedSizePerFilter - The expected insertions per filter
   * @param falsePositiveProbability - The false positive probability p per filter.
   * @return a ScalableStringBloomFilter
   */
  public static BloomFilter<String> expandingBloomFilter(int expectedSizePerFilter, double falsePositiveProbability) {
    return new ScalableStringBloomFilter(expectedSizePerFilter, falsePositiveProbability);
  }

  /**
   * A StringBloomFilter that keeps track of the number of elements added.
   */
  private final static class CountingStringBloomFilter implements BloomFilter<String> {
    private final AtomicInteger size = new AtomicInteger();
    // only the String funnel is supported
    private final com.google.common.hash.BloomFilter<String> filter;
    private final int n;

    public CountingStringBloomFilter(int n, double p) {
      this.n = n;
      // Strings are hashed as their UTF-8 bytes, and the filter is sized for n insertions at false
      // positive rate p.
      this.filter = com.google.common.hash.BloomFilter.create(Funnels.stringFunnel(Charset.forName("UTF-8")), n, p);
    }

    @Override
    public boolean put(String value) {
      boolean result = filter.put(value);
      // Counts every call, including repeated values, so size() and isFull() track insertions
      // rather than distinct strings.
      size.incrementAndGet();
      return result;
    }

    @Override
    public boolean mightContain(String value) {
      return filter.mightContain(value);
    }

    @Override
    public boolean doesNotContain(String value) {
      return !mightContain(value);
    }

    @Override
    public int size() {
      return size.get();
    }

    public boolean isFull() {
      // Full after n puts, since the rate p only holds up to n insertions.
      return size.get() >= n;
    }
  }

  /**
   * A ScalableStringBloomFilter uses under the cover a linked list of CountingStringBloomFilter that
   * will replicate the full filter with the set capacity and false positive percentage when
   * the max number of insertion is reached.
   */
  private final static class ScalableStringBloomFilter implements BloomFilter<String> {
    private final LinkedList<CountingStringBloomFilter> filters = new LinkedList<>();
    private final int n;
    private final double p;
    private AtomicInteger filterCount = new AtomicInteger(1);

    public ScalableStringBloomFilter(int n, double p) {
      this.n = n;
      this.p = p;
      filters.add(new CountingStringBloomFilter(n, p));
    }

    @Override
    public boolean put(String value) {
      // New values only ever go to the last filter; earlier filters are never written to again.
      CountingStringBloomFilter last = filters.getLast();
      boolean result = last.put(value);

      if (last.isFull()) {
        expand();
      }

      return result;
    }

    private synchronized void expand() {
      // Checked again under the lock so that concurrent puts that both saw the same full filter
      // append only one new filter.
      if (filters.getLast().isFull()) {
        filters.add(new CountingStringBloomFilter(n, p));
        filterCount.incrementAndGet();
      }
    }

    @Override
    public boolean mightContain(String value) {
      // With a single filter, this skips streaming over the list.
      if (filterCount.get() == 1) {
        return filters.getFirst().mightContain(value);
      }
      else {
        // A value may be in any filter, so all of them are checked. The false positive chance adds
        // up across filters: 3 filters at p=0.001 give up to about 0.003.
        return filters.stream().anyMatch(f -> f.mightContain(value));
      }
    }

    @Override
    public boolean doesNotContain(String value) {
      return !mightContain(value);
    }

    @Override
    public int size() {
      // The sum of per-filter counts, which is the total number of put calls.
      return filters.stream().mapToInt(CountingStringBloomFilter::size).sum();
    }

  }
}
