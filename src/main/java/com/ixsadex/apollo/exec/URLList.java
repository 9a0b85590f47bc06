package com.ixsadex.apollo.exec;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.xbean.finder.filter.Filter;
import org.apache.xbean.finder.filter.Filters;

/**
 * An ordered list of classpath URLs that can be narrowed by a filter on their external form.
 */
public class URLList implements Iterable<URL> {

  private final List<URL> urls;

  public URLList(List<URL> urls) {
    this.urls = urls;
  }

  public int size() {
    return urls.size();
  }

  public URLList filter(Filter filter) {
    List<URL> kept = new ArrayList<>();
    for (URL url : urls) {
      if (filter.accept(url.toExternalForm())) {
        kept.add(url);
      }
    }
    return new URLList(kept);
  }

  /**
   * The URLs whose external form matches the regular expression.
   */
  public URLList matching(String pattern) {
    return filter(Filters.patterns(pattern));
  }

  @Override
  public Iterator<URL> iterator() {
    return urls.iterator();
  }

  @Override
  public String toString() {
    return urls.toString();
  }
}
