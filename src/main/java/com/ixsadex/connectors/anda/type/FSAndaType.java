package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

import java.util.Collections;
import java.util.Map;

/**
 * Anda type of a filesystem-like source crawled through an {@link FS} implementation, walked by
 * {@link FSFetcher}. The properties the FS class declares are offered under "f.fs." keys.
 */
public abstract class FSAndaType extends AndaType {

  public static final String FS_PREFIX = FETCHER_PREFIX + FSFetcher.FS_PREFIX;

  protected FSAndaType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);
  }

  public abstract Class<? extends FS> getFSClass();

  /** The keys of the FS class's property constants the datasource can set. */
  public abstract String[] getFSProperties();

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return FSFetcher.class;
  }

  /** The FS class, for the fetcher. */
  @Override
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
    return Collections.singletonMap(FSFetcher.FS_CLASS, getFSClass());
  }

  @Override
  public String[] getFetcherProperties() {
    return new String[0];
  }

  @Override
  protected Map<String, Class<?>> getPropertyClasses() {
    Map<String, Class<?>> classes = super.getPropertyClasses();
    classes.put(FS_PREFIX, getFSClass());
    return classes;
  }

  @Override
  protected String[] getPropertyNames(String prefix) {
    return FS_PREFIX.equals(prefix) ? getFSProperties() : super.getPropertyNames(prefix);
  }
}
