package com.ixsadex.apollo.agent.jackson;

/**
 * A configuration read polymorphically by its "type" property; its subtypes come from a
 * {@link DiscoverableRegistry}.
 */
public interface PolymorphicConfig {
}
