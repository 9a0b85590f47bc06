/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.validator.plugins;

import java.util.Date;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;
import net.padlocksoftware.padlock.validator.ValidationParameters;
import net.padlocksoftware.padlock.validator.ValidatorPlugin;

/**
 * The expiry check. The stand-in reads no expiry from a licence, so no time remains and the check
 * fails.
 */
public class ExpiredPlugin implements ValidatorPlugin {

  private static final LicenseTest TEST = new LicenseTest("padlock.expired", "Expiration test",
      "The licence has not expired", "The licence has expired");

  public long getTimeRemaining(Date now, License license) {
    return 0L;
  }

  @Override
  public TestResult validate(License license, ValidationParameters validationParameters) {
    return new TestResult(TEST, getTimeRemaining(new Date(), license) > 0);
  }

  @Override
  public String getName() {
    return "Expiration validation";
  }

  @Override
  public String getDescription() {
    return "Checks that the licence has not expired.";
  }
}
