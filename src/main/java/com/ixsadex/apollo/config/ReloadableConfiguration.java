package com.ixsadex.apollo.config;

/**
 * A configuration whose sources can be read again, so that edits to them take effect.
 */
public interface ReloadableConfiguration {

  void reload();
}
