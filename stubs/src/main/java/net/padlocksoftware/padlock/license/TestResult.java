/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.license;

/**
 * The outcome of one licence check.
 */
public class TestResult {

  private final LicenseTest test;
  private final boolean passed;

  public TestResult(LicenseTest test, boolean passed) {
    this.test = test;
    this.passed = passed;
  }

  public LicenseTest getTest() {
    return test;
  }

  public boolean passed() {
    return passed;
  }
}
