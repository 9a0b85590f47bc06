/*
 * Stand-in for org.apache.tika.client.TikaProcessPool, the client of a pool of forked
 * "tika-fork-main" JVMs, which no Maven artifact serves. This replacement parses in the calling
 * JVM instead: each parse runs on a worker thread of a bounded pool (maxTotal workers, waiting up
 * to maxWaitMillis for one when blockWhenExhausted) and is cut off after the parse timeout; the
 * body text, up to maxBytesReturned bytes, is written as UTF-8 to the output stream and the
 * metadata is returned. The fork-related settings (java path, work directory, main path, heap,
 * idle and eviction settings) are kept but have no effect.
 */
package org.apache.tika.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

public class TikaProcessPool implements AutoCloseable {
  private final String javaPath;
  private final String workDirectory;
  private final String tikaForkMainPath;
  private final int maxHeapMb;
  private final int maxTotal;
  private final boolean blockWhenExhausted;
  private final long maxWaitMillis;
  private final Semaphore permits;
  private final ExecutorService workers;

  public TikaProcessPool(String javaPath, String workDirectory, String tikaForkMainPath, int maxHeapMb,
                         int minIdle, int maxIdle, int maxTotal, boolean blockWhenExhausted, long maxWaitMillis,
                         long timeBetweenEvictionRunsMillis, long minEvictableIdleTimeMillis,
                         long softMinEvictableIdleTimeMillis) {
    this.javaPath = javaPath;
    this.workDirectory = workDirectory;
    this.tikaForkMainPath = tikaForkMainPath;
    this.maxHeapMb = maxHeapMb;
    this.maxTotal = maxTotal > 0 ? maxTotal : Runtime.getRuntime().availableProcessors();
    this.blockWhenExhausted = blockWhenExhausted;
    this.maxWaitMillis = maxWaitMillis;
    this.permits = new Semaphore(this.maxTotal, true);
    this.workers = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "tika-process-pool");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Parses the stream and returns its metadata; the body text goes to the output stream.
   * parseConfig may hold "parseContent" (default true). A timeout or a limit of zero or less means
   * no limit.
   */
  public Metadata parse(String resourceName, String contentType, Properties parseConfig, InputStream in,
                        OutputStream out, long parseTimeoutMs, long maxBytesReturned) throws Exception {
    acquire();
    try {
      Future<Metadata> result = workers.submit(() -> doParse(resourceName, contentType, parseConfig, in, out, maxBytesReturned));
      try {
        return parseTimeoutMs > 0 ? result.get(parseTimeoutMs, TimeUnit.MILLISECONDS) : result.get();
      } catch (TimeoutException e) {
        result.cancel(true);
        throw new IOException("Parsing " + resourceName + " timed out after " + parseTimeoutMs + " ms", e);
      } catch (ExecutionException e) {
        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
    } finally {
      permits.release();
    }
  }

  private void acquire() throws IOException, InterruptedException {
    if (!blockWhenExhausted) {
      if (!permits.tryAcquire()) {
        throw new IOException("All " + maxTotal + " Tika parsers are busy");
      }
    } else if (maxWaitMillis < 0) {
      permits.acquire();
    } else if (!permits.tryAcquire(maxWaitMillis, TimeUnit.MILLISECONDS)) {
      throw new IOException("No Tika parser became free within " + maxWaitMillis + " ms");
    }
  }

  private Metadata doParse(String resourceName, String contentType, Properties parseConfig, InputStream in,
                           OutputStream out, long maxBytesReturned) throws IOException, SAXException, org.apache.tika.exception.TikaException {
    Metadata metadata = new Metadata();
    if (resourceName != null) {
      metadata.set(Metadata.RESOURCE_NAME_KEY, resourceName);
    }
    if (contentType != null) {
      metadata.set(Metadata.CONTENT_TYPE, contentType);
    }
    boolean parseContent = parseConfig == null || Boolean.parseBoolean(parseConfig.getProperty("parseContent", "true"));
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    int limit = maxBytesReturned > 0 && maxBytesReturned < Integer.MAX_VALUE ? (int) maxBytesReturned : -1;
    WriteOutContentHandler text = new WriteOutContentHandler(writer, limit);
    Parser parser = new AutoDetectParser();
    ParseContext context = new ParseContext();
    context.set(Parser.class, parser);
    try {
      parser.parse(in, parseContent ? new BodyContentHandler(text) : new org.xml.sax.helpers.DefaultHandler(), metadata, context);
    } catch (SAXException e) {
      if (!text.isWriteLimitReached(e)) {
        throw e;
      }
      metadata.set("X-Fusion-Write-Limit-Reached", "true");
    } finally {
      writer.flush();
    }
    return metadata;
  }

  @Override
  public void close() {
    workers.shutdownNow();
  }

  @Override
  public String toString() {
    return "TikaProcessPool{in-process, maxTotal=" + maxTotal + ", workDirectory=" + workDirectory + ", main=" + tikaForkMainPath
        + ", java=" + javaPath + ", maxHeapMb=" + maxHeapMb + "}";
  }
}
