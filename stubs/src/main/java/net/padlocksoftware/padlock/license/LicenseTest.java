/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.license;

/**
 * One check made on a licence, with the messages for passing and failing it.
 */
public class LicenseTest {

  private final String id;
  private final String name;
  private final String passedMessage;
  private final String failedMessage;

  public LicenseTest(String id, String name, String passedMessage, String failedMessage) {
    this.id = id;
    this.name = name;
    this.passedMessage = passedMessage;
    this.failedMessage = failedMessage;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getPassedMessage() {
    return passedMessage;
  }

  public String getFailedMessage() {
    return failedMessage;
  }
}
