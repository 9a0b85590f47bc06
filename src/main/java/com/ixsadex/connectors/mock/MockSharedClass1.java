package com.ixsadex.connectors.mock;

/**
 * Lives in a shared library of the mock connector; the connector calls it to show that classes of
 * shared libraries load.
 */
public final class MockSharedClass1 {

  private MockSharedClass1() {
  }

  public static String mockSharedString(String connector) {
    return MockSharedClass1.class.getSimpleName() + " loaded by " + connector + " from "
        + MockSharedClass1.class.getProtectionDomain().getCodeSource();
  }
}
