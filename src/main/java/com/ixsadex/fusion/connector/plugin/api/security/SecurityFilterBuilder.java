package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * Builds the filter that lets a user see the documents reachable from the access control nodes
 * (user, groups, ...) given.
 */
public interface SecurityFilterBuilder {

  SecurityFilterBuilder withAccessControl(String access);

  SecurityFilter build();

  SecurityFilter denyAll();
}
