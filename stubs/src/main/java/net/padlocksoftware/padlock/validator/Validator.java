/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.validator;

import java.util.ArrayList;
import java.util.List;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseState;
import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;

/**
 * Validates a licence: its signature and the added plugins. The stand-in cannot verify a signature,
 * so the signature check always fails and validate() always throws.
 */
public class Validator {

  private static final LicenseTest SIGNATURE_TEST = new LicenseTest("padlock.signature", "Signature test",
      "The licence signature is valid", "The licence signature cannot be verified: no licence verifier is installed");

  private final License license;
  private final List<ValidatorPlugin> plugins = new ArrayList<>();

  public Validator(License license, String publicKey) {
    this.license = license;
  }

  public void addPlugin(ValidatorPlugin plugin) {
    plugins.add(plugin);
  }

  public void validate() throws ValidatorException {
    List<TestResult> results = new ArrayList<>();
    results.add(new TestResult(SIGNATURE_TEST, false));
    ValidationParameters parameters = new ValidationParameters();
    for (ValidatorPlugin plugin : plugins) {
      results.add(plugin.validate(license, parameters));
    }
    throw new ValidatorException("The licence is not valid", new LicenseState(results));
  }
}
