/*
 * Padlock validator plugin that PadlockLicense adds to every validation run. It compares the
 * signed license's host property with the local host name resolved in the constructor, accepting
 * "*" for any host, an exact case-insensitive match, or a pattern starting with "*" matched as a
 * case-insensitive suffix. Each outcome returns one of the shared static TestResult constants,
 * whose failed message tells which check stopped the license and ends up in PadlockLicense's
 * validation errors.
 */
package com.ixsadex.apollo.license;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;
import net.padlocksoftware.padlock.validator.ValidationParameters;
import net.padlocksoftware.padlock.validator.ValidatorPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNameValidator implements ValidatorPlugin {
  static final String LOCALHOST = "localhost";
  private static final Logger LOG = LoggerFactory.getLogger(ValidatorPlugin.class);
  private static final String NAME = "Hostname validation";
  private static final String DESCRIPTION = "Checks if the 'host' license property matches the hostname of the server as reported by Java.";
  private static final String HOST_PROPERTY = "host";
  private static final String ANY_HOST = "*";
  private static final String PASSED_MESSAGE = "The host matches the license property, a wildcard (*) or a left wildcard (*.)";
  private static final TestResult TEST_PASSED =
      new TestResult(new LicenseTest
          ("fusion.license.hostname", "Hostname test", PASSED_MESSAGE, "The host does not match the license property"), true);
  /**
   * The failure constants share the test id and passed message and differ only in the failed
   * message that PadlockLicense collects.
   */
  private static final TestResult TEST_FAILED_INVALID_HOSTNAME =
      new TestResult(new LicenseTest
          ("fusion.license.hostname", "Hostname test", PASSED_MESSAGE, "The hostname passed to initialize HostNameValidator is null or empty"), false);
  private static final TestResult TEST_FAILED_INVALID_LICENSE =
      new TestResult(new LicenseTest
          ("fusion.license.hostname", "Hostname test", PASSED_MESSAGE, "License passed is null or not signed"), false);
  private static final TestResult TEST_FAILED_INVALID_HOST_CAPABILITY =
      new TestResult(new LicenseTest
          ("fusion.license.hostname", "Hostname test", PASSED_MESSAGE, "The host property (capability) in License is not present or empty"), false);
  private static final TestResult TEST_FAILED_HOST_NOT_MATCHED =
      new TestResult(new LicenseTest
          ("fusion.license.hostname", "Hostname test", PASSED_MESSAGE, "The hostname does not match the pattern in License"), false);
  /**
   * Package-private and non-final; set once per instance, falling back to "localhost" when the
   * local host cannot be resolved.
   */
  String hostname;

  public HostNameValidator() {
    try {
      hostname = InetAddress.getLocalHost().getHostName();
      LOG.info("LicenseManager: the exact name for localhost is resolved to be {} and will be used for License validation", hostname);
    } catch (UnknownHostException uhe) {
      LOG.warn("Cannot obtain the exact name for the localhost, defaulting to 'localhost' hostname", uhe);
      hostname = LOCALHOST;
    }
  }

  @Override
  public TestResult validate(net.padlocksoftware.padlock.license.License license, ValidationParameters validationParameters) {
    // Guards the package-private field, which code in this package can overwrite.
    if (hostname == null || hostname.isEmpty()) {
      return TEST_FAILED_INVALID_HOSTNAME;
    }
    // Unsigned licenses are rejected before any property is read.
    if (license == null || !license.isSigned()) {
      return TEST_FAILED_INVALID_LICENSE;
    }

    final String hostProperty = license.getProperty(HOST_PROPERTY);
    if (hostProperty == null || hostProperty.isEmpty()) {
      return TEST_FAILED_INVALID_HOST_CAPABILITY;
    }

    // The bare "*" accepts any host and is tested before the exact and suffix comparisons.
    if (hostProperty.equals(ANY_HOST)) {
      return TEST_PASSED;
    }

    boolean match = hostProperty.equalsIgnoreCase(hostname);

    if (match) {
      return TEST_PASSED;
    } else if (hostProperty.startsWith(ANY_HOST) && hostname.toLowerCase().endsWith(hostProperty.substring(ANY_HOST.length()).toLowerCase())) {
      return TEST_PASSED;
    } else {
      // Logged only for a real mismatch; the earlier failures return without logging.
      LOG.error("LicenseManager: License check failed because the hostname {} does not match the pattern in License: {} ", hostname, hostProperty);
      return TEST_FAILED_HOST_NOT_MATCHED;
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }
}
