package com.ixsadex.apollo.common.util;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Stream helpers. */
public class StreamUtils {

  private StreamUtils() {
  }

  /**
   * Pairs the elements of two lists by index, lazily; the stream is as long as the shorter list.
   */
  public static <A, B> Stream<Pair<A, B>> zip(List<A> left, List<B> right) {
    int size = Math.min(left.size(), right.size());
    return IntStream.range(0, size).mapToObj(i -> new Pair<>(left.get(i), right.get(i)));
  }
}
