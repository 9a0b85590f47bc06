package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.common.filesystem.FS;

import java.util.Map;

/**
 * Anda type of a filesystem-like source crawled through an {@link FS} implementation. The
 * properties the FS class declares are offered under "f.fs." keys.
 */
public abstract class FSAndaType extends AndaType {

  public static final String FS_PREFIX = FETCHER_PREFIX + "fs.";

  protected FSAndaType(String category, String typeDescription, String title) {
    super(category, typeDescription, title);
  }

  public abstract Class<? extends FS> getFSClass();

  /** The keys of the FS class's property constants the datasource can set. */
  public abstract String[] getFSProperties();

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
