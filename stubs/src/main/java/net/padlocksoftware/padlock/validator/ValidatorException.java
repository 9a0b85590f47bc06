/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.validator;

import net.padlocksoftware.padlock.license.LicenseState;

/**
 * A licence that failed validation; the state holds the failed checks.
 */
public class ValidatorException extends Exception {

  private final LicenseState licenseState;

  public ValidatorException(String message, LicenseState licenseState) {
    super(message);
    this.licenseState = licenseState;
  }

  public LicenseState getLicenseState() {
    return licenseState;
  }
}
