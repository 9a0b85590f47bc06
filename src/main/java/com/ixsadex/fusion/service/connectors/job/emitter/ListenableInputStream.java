package com.ixsadex.fusion.service.connectors.job.emitter;

import com.codahale.metrics.MetricRegistry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Passes a content stream through and notes, on every read, the time of the read in the shared
 * lastReadTime (so a job can tell a slow stream from a stalled one) and the bytes read in the
 * "pipeline.stream.bytes-read" meter when a registry is given.
 */
public class ListenableInputStream extends FilterInputStream {

  private final AtomicLong lastReadTime;
  private final MetricRegistry metricRegistry;

  public ListenableInputStream(InputStream in, AtomicLong lastReadTime) {
    this(in, lastReadTime, null);
  }

  public ListenableInputStream(InputStream in, AtomicLong lastReadTime, MetricRegistry metricRegistry) {
    super(in);
    this.lastReadTime = lastReadTime;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    readDone(b == -1 ? 0 : 1);
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    readDone(Math.max(n, 0));
    return n;
  }

  private void readDone(int bytes) {
    lastReadTime.set(Instant.now().toEpochMilli());
    if (metricRegistry != null && bytes > 0) {
      metricRegistry.meter("pipeline.stream.bytes-read").mark(bytes);
    }
  }
}
