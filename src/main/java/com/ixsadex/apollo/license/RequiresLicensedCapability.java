package com.ixsadex.apollo.license;

/**
 * Implemented by configurations (e.g. pipeline stages) that may only be used when the license
 * grants a capability, such as "fusion.ai".
 */
public interface RequiresLicensedCapability {
  String getRequiredLicensedCapability();
}
