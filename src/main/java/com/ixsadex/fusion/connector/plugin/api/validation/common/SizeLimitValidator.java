/*
 * Checks an item's size in bytes against configured bounds, both inclusive, reading them again on
 * each call.
 */
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.constants.FetchInputValidatorConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

/**
 * Rejects items smaller than the minimum or (when the maximum is not negative) larger than the
 * maximum size, in bytes.
 */
public class SizeLimitValidator {

  private final SizeLimitConfig.Properties config;

  public SizeLimitValidator(SizeLimitConfig.Properties config) {
    this.config = config;
  }

  public FetchInputValidationResult validate(long sizeBytes) {
    Integer max = config.maxSizeBytes();
    Integer min = config.minSizeBytes();
    // A negative maximum disables the upper bound. Example: with a maximum of 1000, a size of 1000
    // passes and 1001 is too large.
    if (max != null && max >= 0 && sizeBytes > max) {
      return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.TOO_LARGE).build();
    }
    // A null or negative minimum rejects nothing; because the maximum is checked first, an item
    // that breaks both bounds gets TOO_LARGE.
    if (min != null && sizeBytes < min) {
      return FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.TOO_SMALL).build();
    }
    return FetchInputValidationResult.builder().build();
  }
}
