/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.license;

/**
 * A licence that cannot be read.
 */
public class ImportException extends RuntimeException {

  public ImportException(String message) {
    super(message);
  }
}
