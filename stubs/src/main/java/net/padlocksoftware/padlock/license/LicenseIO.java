/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.license;

import java.util.Properties;

/**
 * Reads a licence from its properties.
 */
public class LicenseIO {

  private LicenseIO() {
  }

  public static License importLicense(Properties properties) throws ImportException {
    if (properties == null || properties.isEmpty()) {
      throw new ImportException("The licence has no properties");
    }
    Properties copy = new Properties();
    copy.putAll(properties);
    return new License(copy);
  }
}
