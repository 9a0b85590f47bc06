/*
 * Common contract of PadlockLicense and NoneLicense; DefaultLicenseManager holds one at a time and
 * forwards each LicenseManager query to it.
 */
package com.ixsadex.apollo.license;

import com.ixsadex.apollo.common.LicenseInfo;

import java.util.Date;
import java.util.Map;

public interface License {
  public boolean isValid() throws LicenseException;

  public boolean isCapable(String capability) throws LicenseException;

  public Date getExpirationDate();

  public String getLicensedCapability(String capability);

  public Map<String, String> getLicensedCapabilities();

  LicenseInfo getLicenseInfo();

  boolean isInstalled();

  byte[] getData();
}
