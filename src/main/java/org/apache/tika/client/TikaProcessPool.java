/*
 * Runs parses in child JVMs of `TikaForkMain`, using the stdin/stdout protocol written by
 * `exchange`. `parse` borrows a process, runs `exchange` on a daemon thread so the caller can give
 * up after a timeout, and returns the process with a health flag. The pool's monitor guards
 * `idle`, `total` and `closed`. `borrow` and `giveBack` keep `total` equal to processes started
 * and not yet destroyed, and use `wait`/`notifyAll` to hand slots between callers. `close` stops
 * new borrows; a process still on loan is destroyed when it comes back.
 */
package org.apache.tika.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.tika.metadata.Metadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of forked JVMs running {@link TikaForkMain}, so that a parser that crashes, hangs or eats
 * the heap takes down only its own process. A process is reused for parse after parse; one that
 * times out or fails on the wire is killed and replaced on demand. The process classpath is the jars
 * of the tika-fork-main directory when it has any, else the classpath this class was loaded from.
 */
public class TikaProcessPool implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(TikaProcessPool.class);

  private final String javaPath;
  private final File workDirectory;
  private final String tikaForkMainPath;
  private final int maxHeapMb;
  private final int maxIdle;
  private final int maxTotal;
  private final boolean blockWhenExhausted;
  private final long maxWaitMillis;
  private final long minEvictableIdleTimeMillis;

  /**
   * The idle set is used as a stack (push/pop), so the most recently returned process is reused
   * first.
   */
  private final Deque<ForkedProcess> idle = new ArrayDeque<>();
  private int total;
  private boolean closed;
  /**
   * Each in-flight exchange gets a thread from this cached pool; the threads are daemons, so they
   * never keep the JVM alive.
   */
  private final ExecutorService exchanges = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "tika-fork-exchange");
    thread.setDaemon(true);
    return thread;
  });

  public TikaProcessPool(String javaPath, String workDirectory, String tikaForkMainPath, int maxHeapMb,
                         int minIdle, int maxIdle, int maxTotal, boolean blockWhenExhausted, long maxWaitMillis,
                         long timeBetweenEvictionRunsMillis, long minEvictableIdleTimeMillis,
                         long softMinEvictableIdleTimeMillis) {
    // Without a path, the child uses the java binary of the running JVM.
    this.javaPath = javaPath != null ? javaPath
        : System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    this.workDirectory = new File(workDirectory);
    this.tikaForkMainPath = tikaForkMainPath;
    this.maxHeapMb = maxHeapMb;
    this.maxIdle = maxIdle;
    // A `maxTotal` of zero or less means one process per available processor, for example 8 on an
    // 8-core machine.
    this.maxTotal = maxTotal > 0 ? maxTotal : Runtime.getRuntime().availableProcessors();
    this.blockWhenExhausted = blockWhenExhausted;
    this.maxWaitMillis = maxWaitMillis;
    this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
  }

  /**
   * Parses the stream in a forked process and returns the metadata found; the body text, at most
   * maxBytesReturned characters, goes to out as UTF-8. A timeout or limit of zero or less means none.
   */
  public Metadata parse(String resourceName, String contentType, Properties parseConfig, InputStream in,
                        OutputStream out, long parseTimeoutMs, long maxBytesReturned) throws Exception {
    ForkedProcess process = borrow();
    // `healthy` stays false on a timeout or wire failure, because the child's streams may be
    // mid-frame; `giveBack` then kills the process instead of reusing it.
    boolean healthy = false;
    try {
      Future<Object> answer = exchanges.submit(
          () -> process.exchange(resourceName, contentType, parseConfig, in, maxBytesReturned));
      Object result;
      try {
        result = parseTimeoutMs > 0 ? answer.get(parseTimeoutMs, TimeUnit.MILLISECONDS) : answer.get();
      } catch (TimeoutException e) {
        // This interrupts the exchange thread; the process itself is destroyed in `giveBack`
        // because `healthy` is still false.
        answer.cancel(true);
        throw new IOException("Parsing " + resourceName + " timed out after " + parseTimeoutMs + " ms");
      } catch (ExecutionException e) {
        throw new IOException("Tika fork process failed on " + resourceName, e.getCause());
      }
      // A String result is the child's error answer. The protocol is still in step, so the process
      // is kept even though this parse throws.
      healthy = true;
      if (result instanceof String) {
        throw new IOException("Parsing " + resourceName + " failed: " + result);
      }
      Parsed parsed = (Parsed) result;
      out.write(parsed.body);
      return parsed.metadata;
    } finally {
      giveBack(process, healthy);
    }
  }

  private synchronized ForkedProcess borrow() throws IOException, InterruptedException {
    // The deadline is fixed once, so repeated wakeups share one budget. For example, with 500 ms
    // and a wakeup after 300 ms, the next wait is at most 200 ms.
    long deadline = System.currentTimeMillis() + maxWaitMillis;
    while (true) {
      if (closed) {
        throw new IOException("Tika process pool is closed");
      }
      while (!idle.isEmpty()) {
        ForkedProcess process = idle.pop();
        // A dead process, or one idle longer than `minEvictableIdleTimeMillis` (for example 90 s
        // against 60 s), is destroyed and its slot freed, and the next idle one is tried.
        if (process.isAlive() && (minEvictableIdleTimeMillis <= 0
            || System.currentTimeMillis() - process.lastUsed < minEvictableIdleTimeMillis)) {
          return process;
        }
        process.destroy();
        total--;
      }
      if (total < maxTotal) {
        // The slot is counted before starting the JVM and given back if the start fails, so a
        // failed start does not leak capacity.
        total++;
        try {
          return new ForkedProcess();
        } catch (IOException e) {
          total--;
          throw e;
        }
      }
      if (!blockWhenExhausted) {
        throw new IOException("All " + maxTotal + " Tika fork processes are busy");
      }
      // A negative `maxWaitMillis` waits until `giveBack` or `close` notifies. With 0, left is
      // already at most 0, so the call throws at once.
      if (maxWaitMillis < 0) {
        wait();
      } else {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
          throw new IOException("No Tika fork process became free within " + maxWaitMillis + " ms");
        }
        wait(left);
      }
    }
  }

  private synchronized void giveBack(ForkedProcess process, boolean healthy) {
    // A process is kept only if healthy, the pool is open, it is alive and there is room.
    // `maxIdle` below 0 means unlimited and 0 means every returned process is destroyed.
    if (healthy && !closed && process.isAlive() && (maxIdle < 0 || idle.size() < maxIdle)) {
      process.lastUsed = System.currentTimeMillis();
      idle.push(process);
    } else {
      process.destroy();
      total--;
    }
    // Borrowers are woken in both cases, since either an idle process or a free slot has appeared.
    notifyAll();
  }

  @Override
  public synchronized void close() {
    closed = true;
    // Only idle processes are destroyed here; borrowed ones are destroyed in `giveBack`, which now
    // sees `closed`.
    idle.forEach(ForkedProcess::destroy);
    idle.clear();
    exchanges.shutdownNow();
    // Waiting borrowers wake, see `closed` and throw.
    notifyAll();
  }

  private String classpath() {
    File dir = tikaForkMainPath == null ? null : new File(tikaForkMainPath);
    if (dir != null && dir.isDirectory()) {
      List<String> parts = new ArrayList<>();
      for (File d : new File[] {dir, new File(dir, "lib")}) {
        File[] jars = d.listFiles((x, name) -> name.endsWith(".jar"));
        if (jars != null && jars.length > 0) {
          parts.add(d.getAbsolutePath() + File.separator + "*");
        }
      }
      if (!parts.isEmpty()) {
        return String.join(File.pathSeparator, parts);
      }
    }
    // In a web application the parsers sit in the webapp's class loader, not on java.class.path.
    List<String> parts = new ArrayList<>();
    // The loop walks from `TikaForkMain`'s loader up to the root, taking each `file:` URL of every
    // `URLClassLoader`; `java.class.path` is appended last.
    for (ClassLoader cl = TikaForkMain.class.getClassLoader(); cl != null; cl = cl.getParent()) {
      if (cl instanceof URLClassLoader) {
        for (URL url : ((URLClassLoader) cl).getURLs()) {
          if ("file".equals(url.getProtocol())) {
            parts.add(FileUtils.toFile(url).getAbsolutePath());
          }
        }
      }
    }
    parts.add(System.getProperty("java.class.path"));
    return String.join(File.pathSeparator, parts);
  }

  private static class Parsed {
    byte[] body;
    Metadata metadata = new Metadata();
  }

  private class ForkedProcess {
    final Process process;
    final DataOutputStream toChild;
    final DataInputStream fromChild;
    /**
     * `lastUsed` is set at start and again on each healthy return; `borrow` compares it with
     * `minEvictableIdleTimeMillis`.
     */
    long lastUsed = System.currentTimeMillis();

    ForkedProcess() throws IOException {
      // `ProcessBuilder` needs an existing working directory, so it is created first.
      workDirectory.mkdirs();
      List<String> command = new ArrayList<>();
      command.add(javaPath);
      command.add("-Xmx" + maxHeapMb + "m");
      command.add("-Djava.awt.headless=true");
      command.add("-cp");
      command.add(classpath());
      command.add(TikaForkMain.class.getName());
      ProcessBuilder builder = new ProcessBuilder(command).directory(workDirectory)
          .redirectError(ProcessBuilder.Redirect.appendTo(new File(workDirectory, "tika-fork-main.log")));
      Map<String, String> env = builder.environment();
      // Removing `JAVA_TOOL_OPTIONS` keeps JVM options set in this process's environment from
      // being applied to the child JVM.
      env.remove("JAVA_TOOL_OPTIONS");
      process = builder.start();
      toChild = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
      fromChild = new DataInputStream(new BufferedInputStream(process.getInputStream()));
      log.debug("Started tika-fork-main process {}", process);
    }

    boolean isAlive() {
      return process.isAlive();
    }

    void destroy() {
      process.destroyForcibly();
    }

    /** Sends one request; returns the Parsed answer, or the child's error message. */
    Object exchange(String name, String contentType, Properties config, InputStream in, long maxBytes)
        throws IOException {
      writeNullable(name);
      writeNullable(contentType);
      Properties props = config == null ? new Properties() : config;
      Set<String> keys = props.stringPropertyNames();
      // The pair count goes first, because the child reads exactly that many key/value pairs
      // before the byte limit.
      toChild.writeInt(keys.size());
      for (String key : keys) {
        toChild.writeUTF(key);
        toChild.writeUTF(props.getProperty(key));
      }
      toChild.writeLong(maxBytes);
      byte[] buffer = new byte[64 * 1024];
      int n;
      while ((n = in.read(buffer)) >= 0) {
        // Zero-length reads are skipped because an empty chunk means end of content. For example,
        // a 100 KB stream might go as 65536 and 36864 byte chunks, then 0.
        if (n > 0) {
          toChild.writeInt(n);
          toChild.write(buffer, 0, n);
        }
      }
      toChild.writeInt(0);
      // The request must be flushed before the blocking read of the reply, or both sides would
      // wait on each other.
      toChild.flush();

      // The reply is read in the same order `TikaForkMain` writes it: status, then an error string
      // or body length, body and counted metadata.
      if (fromChild.readByte() != TikaForkMain.OK) {
        return fromChild.readUTF();
      }
      Parsed parsed = new Parsed();
      parsed.body = new byte[fromChild.readInt()];
      fromChild.readFully(parsed.body);
      int names = fromChild.readInt();
      for (int i = 0; i < names; i++) {
        String key = fromChild.readUTF();
        int values = fromChild.readInt();
        for (int j = 0; j < values; j++) {
          // `add` keeps every value of a multi-valued name, in the order sent.
          parsed.metadata.add(key, fromChild.readUTF());
        }
      }
      return parsed;
    }

    private void writeNullable(String value) throws IOException {
      toChild.writeBoolean(value != null);
      if (value != null) {
        toChild.writeUTF(value);
      }
    }
  }
}
