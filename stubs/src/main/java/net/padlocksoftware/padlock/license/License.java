/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.license;

import java.util.Properties;

/**
 * The properties of an imported licence. A stand-in licence is never signed.
 */
public class License {

  private final Properties properties;

  License(Properties properties) {
    this.properties = properties;
  }

  public String getProperty(String name) {
    return properties.getProperty(name);
  }

  public Properties getProperties() {
    return properties;
  }

  public boolean isSigned() {
    return false;
  }
}
