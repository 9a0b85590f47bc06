package com.ixsadex;

import org.junit.Assert;

/**
 * Base of the tests kept with the connectors: JUnit assertions, inherited so tests can call them
 * unqualified.
 */
public abstract class SharedTestBase extends Assert {
}
