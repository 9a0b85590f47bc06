package com.ixsadex.connectors.config;

/**
 * Base of the "properties" object of a connector's datasource config: the connector-specific
 * settings, declared as annotated fields by the subclass.
 */
public abstract class BaseProps {
}
