/*
 * Holds the single License that every LicenseManager query is answered from. At construction it
 * loads the license stored under license-props; when that one is not valid it tries a
 * license.properties file in the user's .fusion directory, then one in the conf directory under
 * apollo.home, and keeps the first valid file license. File licenses are held only in memory,
 * while setLicense validates uploaded bytes, writes them to the store and only then swaps them in.
 * Queries delegate to the held license, so a PadlockLicense may revalidate during any of them.
 */
package com.ixsadex.apollo.license;

import com.ixsadex.apollo.common.LicenseInfo;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class DefaultLicenseManager implements LicenseManager {

  private static final String LICENSE_PROPS = "license-props";
  private static final String LICENSE_FILE = "license.properties";
  private static final Logger LOG = LoggerFactory.getLogger(DefaultLicenseManager.class);
  private final ItemReadWriteStore<byte[]> licenseStore;
  /**
   * Starts as the stored license or a NoneLicense and is replaced only by a valid file license or
   * by setLicense.
   */
  private License license;

  @Inject
  public DefaultLicenseManager(ItemReadWriteStore<byte[]> licenseStore, ConfigurationComponent configurationComponent) {
    this.licenseStore = licenseStore;
    license = loadInstalledLicense();
    // An invalid stored license, NoneLicense included, triggers the file fallbacks; isValid on a
    // PadlockLicense can throw LicenseException here, which is unchecked and escapes the
    // constructor.
    if (!license.isValid()) {
      String fusionHome = configurationComponent.getString("apollo.home", "/opt/fusion");
      // First fallback is license.properties in .fusion under the user.home system property, so
      // the home-directory file wins over the one under apollo.home.
      Optional<License> licenseMaybe = loadLicense(Paths.get(System.getProperty("user.home"), "/.fusion/", LICENSE_FILE));
      if (licenseMaybe.isPresent()) {
        license = licenseMaybe.get();
      } else {
        licenseMaybe = loadLicense(Paths.get(fusionHome, "/conf/", LICENSE_FILE));
        if (licenseMaybe.isPresent()) {
          license = licenseMaybe.get();
        } else {
          // Reached only when neither file gave a valid license; license keeps whatever the store
          // produced.
          LOG.error("Cannot load any override license, defaulting to NoneLicense");
        }
      }
    }
    LOG.info("License Manager is successfully initialized.");
  }

  private License loadInstalledLicense() {
    // The returned item carries a presence flag; an absent key means nothing was ever installed.
    ItemReadStore.ItemAndVersion<byte[]> maybeLicenseProps = licenseStore.getItem(LICENSE_PROPS);
    License license;
    if (maybeLicenseProps.isPresent()) {
      try {
        // Stored bytes are marked installed and not validated here; if Padlock cannot import them
        // the constructor throws and the catch falls back to a NoneLicense.
        license = new PadlockLicense(maybeLicenseProps.get(), true);
        LOG.info("Currently installed License is successfully loaded. License Info: {}", license.getLicenseInfo());
      } catch (Exception e) {
        LOG.error("Cannot initialize installed License from ZK", e);
        license = new NoneLicense();
      }
    } else { // no license is installed
      license = new NoneLicense();
    }

    return license;
  }

  private Optional<License> loadLicense(Path path) {
    final byte[] contents;
    try {
      // Any read failure, such as an absent file, returns empty without logging, so a fallback
      // file that does not exist is silent.
      contents = Files.readAllBytes(path);
    } catch (IOException e) {
      return Optional.empty();
    }
    LOG.info("License file is found at {}, loading license... ", path);

    try {
      // Marked not installed and never written to the store, so this license is held only in
      // memory.
      License license = new PadlockLicense(contents, false);
      if (license.isValid()) {
        LOG.info("License is successfully loaded and will be used (but not installed). License Info: {}", license.getLicenseInfo());
        return Optional.of(license);
      } else {
        LOG.info("The License is invalid, skipping it. License Info: {}", license.getLicenseInfo());
      }
    } catch (Exception e) {
      // Import failures and a LicenseException from validation both end here, returning empty so
      // the next fallback is tried.
      LOG.error("Cannot initialize License: ", e);
    }
    return Optional.empty();
  }

  @Override
  public LicenseInfo getLicense() {
    return license.getLicenseInfo();
  }


  @Override
  public void setLicense(byte[] data) throws LicenseException {
    try {
      // Validation runs before the store write, so rejected bytes are never persisted.
      final License newLicense = new PadlockLicense(data, true);
      // verify
      if (!newLicense.isValid()) {
        final String errorStr = "Cannot install new Fusion license: it is not valid: " + newLicense.getLicenseInfo().getValidationErrors();
        LOG.error(errorStr);
        throw new LicenseException(errorStr);
      }

      // The in-memory license changes only after this write returns; if it throws, the previous
      // license stays in effect.
      licenseStore.putItem(LICENSE_PROPS, data, -1);

      // set this now since someone just uploaded a new file
      license = newLicense;
      LOG.info("LicenseManager: successfully installed new Fusion license");
    } catch (LicenseException le) {
      // Rethrown unchanged so the validation message is not wrapped by the generic handler below.
      throw le;
    } catch (Exception e) {
      // Import errors and store failures are wrapped here with their message and cause.
      final String errorString = "Cannot install new Fusion license: " + e.getMessage();
      LOG.error(errorString);
      throw new LicenseException(errorString, e);
    }
  }

  @Override
  public byte[] exportLicense() throws LicenseException {
    if (license != null) {
      // Returns the raw bytes the license was built from, or the placeholder text of a
      // NoneLicense.
      return license.getData();
    }
    return null;
  }

  @Override
  public boolean isLicenseValid() throws LicenseException {
    // On a PadlockLicense this may run a full validation when the cached check has lapsed.
    final boolean result = license.isValid();
    LOG.debug("LicenseManager: isLicenseValid(): {}", result);
    return result;
  }

  @Override
  public boolean isCapable(String capability) throws LicenseException {
    final boolean result = license.isCapable(capability);
    LOG.debug("LicenseManager: isCapable({}): {}", capability, result);
    return result;
  }

  @Override
  public String getCapability(String capability) {
    // Returns the raw property value, or null from a NoneLicense; unlike isCapable it does not
    // check validity.
    final String result = license.getLicensedCapability(capability);
    LOG.debug("LicenseManager: licenseChecker.getLicensedCapability({}) returned {}", capability, result);
    return result;
  }

  @Override
  public Date getLicenseExpirationDate() {
    final Date result = license.getExpirationDate();
    LOG.debug("LicenseManager: licenseChecker.getExpirationDate() returned {}", result);
    return result;
  }
}
