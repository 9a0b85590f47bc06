/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The results of validating a licence.
 */
public class LicenseState {

  private final List<TestResult> results;

  public LicenseState(List<TestResult> results) {
    this.results = Collections.unmodifiableList(new ArrayList<>(results));
  }

  public List<TestResult> getFailedTests() {
    List<TestResult> failed = new ArrayList<>();
    for (TestResult result : results) {
      if (!result.passed()) {
        failed.add(result);
      }
    }
    return failed;
  }
}
