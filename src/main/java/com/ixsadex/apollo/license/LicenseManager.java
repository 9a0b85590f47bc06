package com.ixsadex.apollo.license;

import com.ixsadex.apollo.common.LicenseInfo;

import java.util.Date;

/**
 * Exposes the license currently in use. LicenseException is unchecked, so methods without a throws
 * clause, such as getLicense, can still raise it when validation cannot finish.
 */
public interface LicenseManager {

  /**
   * @return LicenseInfo with details about the current license information
   */
  LicenseInfo getLicense();

  /**
   * Installs new license
   *
   * @param data license properties represented in a form of byte array
   * @throws LicenseException in case if anything goes wrong with loading the new license (e.g. license file is corrupted)
   */
  void setLicense(byte[] data) throws LicenseException;

  /**
   * @return byte array representing the license
   * @throws LicenseException if the license check hasn't been done or if the license check failed
   */
  byte[] exportLicense() throws LicenseException;

  /**
   * @return true of installed license is valid, false otherwise.
   * @throws LicenseException if it fails to check the license or it not found
   */
  boolean isLicenseValid() throws LicenseException;

  /**
   * @param capability name of desired capability
   * @return true if installed license capability is valid, false otherwise
   * @throws LicenseException if it fails to check the license or it not found
   */
  boolean isCapable(String capability) throws LicenseException;

  /**
   * Returns the capability from the license identified by the capability argument.
   *
   * @param capability a String value indicating which capability to get.
   * @return the value of capability corresponding to the capability argument.
   */
  String getCapability(String capability);

  /**
   * Returns the expiration date for the license.
   *
   * @return the license expiration date.
   */
  Date getLicenseExpirationDate();
}
