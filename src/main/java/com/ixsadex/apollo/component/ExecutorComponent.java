package com.ixsadex.apollo.component;

import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.ExecutorService;

/**
 * Hands out the thread pools of the process, so they are named, measured and shut down together.
 * Thread names are formats with one {@code %d} for the thread number, e.g. "job-pool-%d".
 */
public interface ExecutorComponent {

  /**
   * The cached (unbounded, idle threads expire) pool of that name, created on first use and shared
   * by all callers asking for the same name.
   */
  ListeningExecutorService getOrCreateCachedThreadPool(String name);

  /**
   * The fixed-size pool of that name, created on first use and shared by all callers asking for
   * the same name.
   */
  ListeningExecutorService getOrCreateFixedThreadPool(int threads, String name);

  /**
   * A new fixed-size pool for the caller alone.
   */
  ListeningExecutorService newFixedThreadPool(int threads, String nameFormat);

  /**
   * A new cached pool for the caller alone.
   */
  ExecutorService newCachedThreadPool(String nameFormat);
}
