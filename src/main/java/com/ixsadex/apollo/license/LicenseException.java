package com.ixsadex.apollo.license;

/**
 * The license could not be read or validated. Unchecked, so license checks can be made anywhere.
 */
public class LicenseException extends RuntimeException {
  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Exception cause) {
    super(message, cause);
  }
}
