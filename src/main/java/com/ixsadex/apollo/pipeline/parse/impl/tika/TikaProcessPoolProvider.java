/*
 * Supplies one TikaProcessPool for the whole JVM, created lazily on the first get and reused by
 * every later caller. The pool's size, heap, idle and eviction settings come from system
 * properties named by SYSTEM_PROPERTY_PREFIX plus each setting's name, falling back to the string
 * defaults declared here. The forked program's path and the work directory also come from system
 * properties.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.google.inject.Provider;

import java.io.File;

import org.apache.tika.client.TikaProcessPool;

public class TikaProcessPoolProvider implements Provider<TikaProcessPool> {

  /**
   * Each setting is read from this prefix plus its name; e.g.
   * "com.ixsadex.tika-fork-parser.maxTotal" falls back to "5".
   */
  public static final String SYSTEM_PROPERTY_PREFIX = "com.ixsadex.tika-fork-parser.";

  /**
   * The defaults are strings so they can serve directly as System.getProperty fallbacks before
   * being parsed.
   */
  public static final String MAX_HEAP_MB = "maxHeapMb";
  public static final String MAX_HEAP_MB_DEFAULT_VALUE = "256";

  public static final String MIN_IDLE = "minIdle";
  public static final String MIN_IDLE_DEFAULT = "-1";

  public static final String MAX_IDLE = "maxIdle";
  public static final String MAX_IDLE_DEFAULT = "-1";

  public static final String MAX_TOTAL = "maxTotal";
  public static final String MAX_TOTAL_DEFAULT = "5";

  public static final String BLOCK_WHEN_EXHAUSTED = "blockWhenExhausted";
  public static final String BLOCK_WHEN_EXHAUSTED_DEFAULT = "true";

  public static final String MAX_WAIT_MILLIS = "maxWaitMillis";
  public static final String MAX_WAIT_MILLIS_DEFAULT = "-1";


  public static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS = "timeBetweenEvictionRunsMillis";
  public static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS_DEFAULT = "60000";

  public static final String MIN_EVICTABLE_IDLE_TIME_MILLIS = "minEvictableIdleTimeMillis";
  public static final String MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT = "60000";

  public static final String SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS = "softMinEvictableIdleTimeMillis";
  public static final String SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT = "-1";

  /**
   * volatile so that a thread which sees a non-null value in get also sees the fully built pool.
   */
  private static volatile TikaProcessPool tikaProcessPool = null;

  @Override
  public TikaProcessPool get() {
    // This first check takes no lock; the synchronized init checks again, so concurrent first
    // calls build only one pool.
    if (tikaProcessPool == null) {
      initTikaProcessPool();
    }
    return tikaProcessPool;
  }

  private static synchronized void initTikaProcessPool() {
    // This second check runs under the class lock, so a thread that waited returns here once
    // another thread has built the pool.
    if (tikaProcessPool != null) {
      return;
    }
    try {
      // An unset var.dir is concatenated as the text null.
      final String workDirectoryPath = System.getProperty("var.dir") + File.separator + "work";
      File tikaForkWorkDir = new File(workDirectoryPath, "tika-fork-parser");
      // Creates any missing parent directories too.
      tikaForkWorkDir.mkdirs();
      // com.ixsadex.tika-fork-main.path overrides the apollo.home/apps/tika-fork-main default. For
      // example, -Dcom.ixsadex.tika-fork-parser.maxHeapMb=512 gives 512, and leaving it unset
      // gives 256. Boolean.valueOf yields false for any text other than true, ignoring case.
      tikaProcessPool = new TikaProcessPool(
              null,
              tikaForkWorkDir.getAbsolutePath(),
              System.getProperty("com.ixsadex.tika-fork-main.path", System.getProperty("apollo.home") + File.separator + "apps" + File.separator + "tika-fork-main"),
              Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_HEAP_MB, MAX_HEAP_MB_DEFAULT_VALUE)),
              Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MIN_IDLE, MIN_IDLE_DEFAULT)),
              Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_IDLE, MAX_IDLE_DEFAULT)),
              Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_TOTAL, MAX_TOTAL_DEFAULT)),
              Boolean.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + BLOCK_WHEN_EXHAUSTED, BLOCK_WHEN_EXHAUSTED_DEFAULT)),
              Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MAX_WAIT_MILLIS, MAX_WAIT_MILLIS_DEFAULT)),
              Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + TIME_BETWEEN_EVICTION_RUNS_MILLIS, TIME_BETWEEN_EVICTION_RUNS_MILLIS_DEFAULT)),
              Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + MIN_EVICTABLE_IDLE_TIME_MILLIS, MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT)),
              Long.valueOf(System.getProperty(SYSTEM_PROPERTY_PREFIX + SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS, SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS_DEFAULT))
      );
    } catch (Exception e) {
      // A non-numeric setting makes valueOf throw NumberFormatException, which ends up here. get
      // then fails with this RuntimeException, and the field stays null, so the next call tries
      // again.
      throw new RuntimeException("Could not initialize tika process pool.", e);
    }

  }
}
