/*
 * Copies the given entries once into a list, and each create hands out a new iterator over that
 * same list.
 */
package com.ixsadex.apollo.exec;

import com.google.common.collect.Lists;
import java.util.Iterator;
import java.util.List;

/**
 * A classpath of the given entries.
 */
public class ExplicitClassPath extends AbstractClassPath {

  private final List<String> entries;

  public ExplicitClassPath(Iterator<String> entries) {
    this.entries = Lists.newArrayList(entries);
  }

  @Override
  public Iterator<String> create() {
    return entries.iterator();
  }
}
