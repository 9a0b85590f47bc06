package com.ixsadex.connectors.mock;

/**
 * Lives in a shared library of the mock connector; the connector calls it to show that classes of
 * shared libraries load.
 */
public final class MockSharedClass {

  private MockSharedClass() {
  }

  public static String mockSharedString(String connector) {
    return MockSharedClass.class.getSimpleName() + " loaded by " + connector + " from "
        + MockSharedClass.class.getProtectionDomain().getCodeSource();
  }
}
