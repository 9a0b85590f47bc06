/*
 * Placeholder license used when nothing usable is installed: it is never valid, grants no
 * capability, reports the epoch as expiry, exports a comment-only text and carries one fixed
 * validation error for LicenseInfo.
 */
package com.ixsadex.apollo.license;

import com.google.common.base.Charsets;
import com.ixsadex.apollo.common.LicenseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NoneLicense implements License {
  /**
   * Holds exactly one message, added in the constructor, which getLicenseInfo reports as the
   * reason the license is invalid.
   */
  final List<String> validationErrors = new ArrayList<>();

  public NoneLicense() {
    validationErrors.add("No Fusion License is present.");
  }

  @Override
  public boolean isValid() throws LicenseException {
    return false;
  }

  @Override
  public boolean isCapable(String capability) throws LicenseException {
    return false;
  }

  @Override
  public Date getExpirationDate() {
    // Date(0) is the epoch, 1 January 1970 UTC, a date already in the past.
    return new Date(0);
  }

  @Override
  public String getLicensedCapability(String capability) {
    return null;
  }

  /**
   * @return Collection of capabilities present in the License, empty if the License didn't have any
   */
  @Override
  public Map<String, String> getLicensedCapabilities() {
    return Collections.emptyMap();
  }

  @Override
  public LicenseInfo getLicenseInfo() {
    return new LicenseInfo(isValid(), getExpirationDate(), getLicensedCapabilities(), validationErrors, isInstalled());
  }

  @Override
  public boolean isInstalled() {
    return false;
  }

  @Override
  public byte[] getData() {
    // A properties-format comment line with no properties, which is what exportLicense hands out
    // while no license is loaded.
    return "# No License".getBytes(Charsets.UTF_8);
  }
}
