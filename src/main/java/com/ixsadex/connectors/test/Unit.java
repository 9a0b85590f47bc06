package com.ixsadex.connectors.test;

/**
 * JUnit category of fast tests that need no running services.
 */
public interface Unit {
}
