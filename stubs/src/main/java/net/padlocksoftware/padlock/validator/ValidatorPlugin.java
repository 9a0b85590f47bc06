/*
 * Stand-in for the Padlock Software licensing library (net.padlocksoftware.padlock), which no Maven
 * repository serves. It is NOT that library: it cannot verify a licence signature, so every licence
 * it is given is refused (see Validator). Only the members Fusion's licence code calls exist.
 */
package net.padlocksoftware.padlock.validator;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.TestResult;

/**
 * An extra check run by the Validator.
 */
public interface ValidatorPlugin {

  TestResult validate(License license, ValidationParameters validationParameters);

  String getName();

  String getDescription();
}
