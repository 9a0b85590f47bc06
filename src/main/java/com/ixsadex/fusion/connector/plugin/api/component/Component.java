package com.ixsadex.fusion.connector.plugin.api.component;

/**
 * A part a connector plugin provides: a fetcher, validator, config suggester, ...
 */
public interface Component {
}
