package com.ixsadex.apollo.agent.jackson;

import java.util.Map;

/**
 * A registry of plug-ins found on the classpath, each with the config class it reads, keyed by
 * its type name.
 */
public interface DiscoverableRegistry<T> {

  Map<String, Class<? extends T>> getConfigTypes();
}
