/*
 * Implements Ignite's cache interceptor callbacks without changing anything. Reads return the
 * stored value, puts keep the new value, removals go ahead, and the after-hooks do nothing.
 */
package com.ixsadex.apollo.util;

import java.io.Serializable;

import javax.cache.Cache;

import org.apache.ignite.cache.CacheInterceptor;
import org.apache.ignite.lang.IgniteBiTuple;
import org.jetbrains.annotations.Nullable;

public class NoopIgniteInterceptor implements CacheInterceptor, Serializable {
  @Nullable
  public Object onGet(Object key, @Nullable Object val) {
    return val;
  }

  @Nullable
  public Object onBeforePut(Cache.Entry entry, Object newVal) {
    // Returning null here would cancel the update
    return newVal;
  }

  public void onAfterPut(Cache.Entry entry) {
  }

  @Nullable
  public IgniteBiTuple onBeforeRemove(Cache.Entry entry) {
    // A null tuple does not cancel the removal.
    return null;
  }

  public void onAfterRemove(Cache.Entry entry) {
  }
}
