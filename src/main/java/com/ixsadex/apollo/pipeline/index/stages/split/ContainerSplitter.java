package com.ixsadex.apollo.pipeline.index.stages.split;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers a stream to the registered splitters and lets the first that accepts it split it. The
 * "splitters" setting limits and orders the splitters tried; without it all are tried, by name.
 */
public class ContainerSplitter {
  private static final Logger LOG = LoggerFactory.getLogger(ContainerSplitter.class);

  /** How many bytes a splitter may read while deciding. */
  public static final int MARK_LIMIT = 1024 * 1024;

  private final List<Splitter> splitters = new ArrayList<>();

  @Inject
  public ContainerSplitter(Set<Splitter> splitters) {
    this.splitters.addAll(splitters);
    this.splitters.sort(Comparator.comparing(Splitter::getName));
  }

  /**
   * Splits the stream if a splitter accepts it and returns whether one did. The size may be
   * negative when unknown. When no splitter accepts it, the stream is back at its start if it
   * supports mark and reset.
   */
  public boolean maybeSplit(InputStream is, String id, String mimeType, long size, PipelineDocument container,
                            SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
    if (is == null || id == null) {
      return false;
    }
    ContainerSplitterConfig splitterConfig = config == null ? new ContainerSplitterConfig() : config;
    InputStream stream = is.markSupported() ? is : new BufferedInputStream(is);
    for (Splitter splitter : selected(splitterConfig)) {
      stream.mark(MARK_LIMIT);
      boolean accepted;
      try {
        accepted = splitter.shouldSplit(stream, id, mimeType, size, splitterConfig);
      } finally {
        stream.reset();
      }
      if (accepted) {
        LOG.debug("Splitting {} with {}", id, splitter);
        splitter.splitContainer(id, container, stream, callback, splitterConfig);
        return true;
      }
    }
    return false;
  }

  private List<Splitter> selected(ContainerSplitterConfig config) {
    List<String> names = config.getSplitters();
    if (names == null || names.isEmpty()) {
      return splitters;
    }
    List<Splitter> selected = new ArrayList<>();
    for (String name : names) {
      for (Splitter splitter : splitters) {
        if (splitter.getName().equalsIgnoreCase(name)) {
          selected.add(splitter);
        }
      }
    }
    return selected;
  }
}
