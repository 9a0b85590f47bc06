package com.ixsadex.apollo.pipeline.index.stages.split;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits one kind of container (archives, CSV files, text files, ...) into documents. The name
 * is what the "splitters" setting lists to enable it.
 */
public abstract class Splitter {
  private final String name;

  protected Splitter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Whether this splitter handles the stream. It may read from the stream; the caller restores
   * the stream afterwards.
   */
  public boolean shouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
    return doShouldSplit(is, id, mimeType, size, config);
  }

  protected abstract boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException;

  public abstract void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback,
                                      ContainerSplitterConfig config) throws IOException;

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + name + ")";
  }
}
