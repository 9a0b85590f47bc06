/*
 * Wraps a Padlock license imported from Java properties bytes and answers validity, expiry and
 * capability queries from it. Validation uses the embedded public key and runs the host-name and
 * expiry plugins; a pass is cached for one day through nextCheck, while a failure records each
 * failed test's message in validationErrors and is checked again on the next call. Capabilities
 * are plain license properties, and getLicenseInfo bundles validity, expiry, capabilities, errors
 * and the installed flag.
 */
package com.ixsadex.apollo.license;

import com.ixsadex.apollo.common.LicenseInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.padlocksoftware.padlock.license.ImportException;
import net.padlocksoftware.padlock.license.LicenseIO;
import net.padlocksoftware.padlock.license.TestResult;
import net.padlocksoftware.padlock.validator.Validator;
import net.padlocksoftware.padlock.validator.ValidatorException;
import net.padlocksoftware.padlock.validator.plugins.ExpiredPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for a Padlock Software license.
 */
public class PadlockLicense implements License {

  private final static Logger logger = LoggerFactory.getLogger(PadlockLicense.class);
  /**
   * 86,400,000 ms; after a successful validation, isValid returns true without rechecking until
   * this much time has passed.
   */
  private final static int CHECK_CACHE_INTERVAL = 60 * 60 * 24 * 1000;  // 1 day
  private final byte[] data;
  private net.padlocksoftware.padlock.license.License padlockLicense;
  /**
   * Time after which isValid validates again; constructed one millisecond in the past so the first
   * call always validates.
   */
  private Date nextCheck;
  private String host = null;
  /**
   * Read only by getExpirationDate; isValid adds its own new instance to each Validator.
   */
  private ExpiredPlugin expiredPlugin = new ExpiredPlugin();
  /**
   * Failure messages from the latest validation; cleared at the start of each run, so after a pass
   * it is empty.
   */
  private List<String> validationErrors = new ArrayList<>();
  /**
   * True for bytes from the store or from setLicense, false for file licenses loaded by
   * DefaultLicenseManager.
   */
  private final boolean isInstalled;

  // public key used to verify the license signature
  private static final String publicKey = "308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281807a73c580ca20a92cc8061f54e38b44fb45b446fb6841876319ddad9318134ec58d40ae3263044538e9da5f6c4b013f66db233a291aaf151e12c4e8d12a5eca2a018f7291cb42d1422bd06ec5f89bcf2ca3ed95f9187a9c3bf97b82376ebc471ab3a099cad9291ddc9f00000db6fd0fb33f459bbe131ca05bc446951bc255f8f0";

  /**
   * Class constructor.
   *
   * @param data The license data as byte array
   * @param isInstalled Whether or not the license file has already been installed.
   */
  public PadlockLicense(byte[] data, boolean isInstalled) {
    this.data = data;
    final Properties licenseProperties = loadProperties(data);
    try {
      // An import failure is logged with the properties and rethrown, so no instance exists
      // without a Padlock license.
      padlockLicense = LicenseIO.importLicense(licenseProperties);
    } catch (ImportException ie) {
      logger.error("Failed to import the license with properties {}", licenseProperties, ie);
      throw ie;
    }
    nextCheck = new Date(System.currentTimeMillis() - 1L);
    this.isInstalled = isInstalled;
  }

  private Properties loadProperties(byte[] data) {
    Properties props = new Properties();
    InputStream is = new ByteArrayInputStream(data);
    try {
      // Any IOException is swallowed, leaving whatever properties were read before it for the
      // import step.
      props.load(is);
    } catch (IOException e) {
      // ignore this exception
    }
    return props;
  }

  @Override
  public byte[] getData() {
    return data;
  }


  /**
   * Check that this license is valid for use.
   *
   * @return True if valid, otherwise false.
   */
  public boolean isValid() throws LicenseException {
    // Validation runs only once nextCheck has passed; within the cached day this method goes
    // straight to returning true.
    if ((new Date()).after(nextCheck)) {
      try {
        Validator validator = new Validator(padlockLicense, publicKey);
        // A new HostNameValidator per run resolves the local host name again each time validation
        // happens.
        HostNameValidator hostNameValidator = new HostNameValidator();
        validator.addPlugin(hostNameValidator);
        ExpiredPlugin expiredPlugin = new ExpiredPlugin();
        validator.addPlugin(expiredPlugin);
        validationErrors.clear();
        // this method will throw an exception if unable to verify the license identifier
        validator.validate();
      } catch (ValidatorException e) {
        // The exception carries the license state; each failed test's failed message becomes a
        // validation error.
        final List<TestResult> failedTests = e.getLicenseState().getFailedTests();
        if (failedTests.size() > 0) {
          for (TestResult testResult : failedTests) {
            String failedMessage = testResult.getTest().getFailedMessage();
            validationErrors.add(failedMessage);
            logger.error("License failed test: " + failedMessage);
          }
          // nextCheck is not advanced on failure, so every later call validates again.
          return false;
        }
        // An exception with no failed tests means validity could not be decided, so it is raised
        // instead of returning false.
        throw new LicenseException("License validation process failed, cannot determine whether the license is valid!", e);
      }
      // Example: a pass at time T moves nextCheck in place to T + 86,400,000 ms, so calls before
      // then return true directly.
      nextCheck.setTime(System.currentTimeMillis() + CHECK_CACHE_INTERVAL);
    }

    return true;
  }

  public boolean isCapable(String capability) throws LicenseException {
    // Short-circuits, so the property is not read when validation fails; a present but empty
    // property still counts as capable.
    return isValid() && getLicensedCapability(capability) != null;
  }

  public Date getExpirationDate() {
    Date now = new Date();
    // Adds Padlock's remaining time to now; for example, 3,600,000 ms remaining gives a date one
    // hour ahead.
    return new Date(now.getTime() + expiredPlugin.getTimeRemaining(now,padlockLicense));
  }

  public String getLicensedCapability(String capability) {
    return padlockLicense.getProperty(capability);
  }

  /**
   * @return Collection of capabilities present in the License, empty if the License didn't have any
   */
  public Map<String, String> getLicensedCapabilities() {
    final Map<String, String> result = new HashMap<>();
    // Every property except email and host, the HostNameValidator pattern, is copied into a new
    // map built on each call.
    for (Object prop : padlockLicense.getProperties().keySet()) {
      // some info should not be included into returned value, e.g. "email", "host"
      if (!prop.equals("email") && !prop.equals("host")) {
        result.put(prop.toString(), padlockLicense.getProperty(prop.toString()));
      }
    }
    return result;
  }

  @Override
  public LicenseInfo getLicenseInfo() {
    // Calls isValid, so building the info may run validation, refresh validationErrors or throw
    // LicenseException.
    return new LicenseInfo(isValid(), getExpirationDate(), getLicensedCapabilities(), validationErrors, isInstalled());
  }

  @Override
  public boolean isInstalled() {
    return isInstalled;
  }
}
