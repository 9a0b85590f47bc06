/*
 * Holds an immutable snapshot of a license check. Jackson reads it through the annotated
 * constructor and writes it back through the annotated getters, leaving out null members. The
 * collections are copied on the way in, so the snapshot cannot change after construction.
 */
package com.ixsadex.apollo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the installed license says: whether it is valid and installed, when it expires, the
 * capabilities it grants, and why it is invalid if it is.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LicenseInfo {
  private final boolean valid;
  private final Date expirationDate;
  private final Map<String, String> licensedCapabilities;
  private final List<String> validationErrors;
  private final boolean installed;

  @JsonCreator
  public LicenseInfo(@JsonProperty("valid") boolean valid,
                     @JsonProperty("expirationDate") Date expirationDate,
                     @JsonProperty("licensedCapabilities") Map<String, String> licensedCapabilities,
                     @JsonProperty("validationErrors") List<String> validationErrors,
                     @JsonProperty("installed") boolean installed) {
    this.valid = valid;
    this.expirationDate = expirationDate;
    // A null map becomes an empty one, so getLicensedCapabilities never returns null and the JSON
    // shows {} rather than omitting the field; otherwise the entries are copied into a
    // LinkedHashMap, keeping their order, and wrapped read-only, so later edits to the caller's
    // map do not show here.
    this.licensedCapabilities = licensedCapabilities == null ? Collections.emptyMap()
        : Collections.unmodifiableMap(new LinkedHashMap<>(licensedCapabilities));
    // The errors list follows the same rule: null gives an empty list, and anything else gives an
    // unmodifiable copy.
    this.validationErrors = validationErrors == null ? Collections.emptyList()
        : Collections.unmodifiableList(new ArrayList<>(validationErrors));
    this.installed = installed;
  }

  @JsonProperty("valid")
  public boolean isValid() {
    return valid;
  }

  @JsonProperty("expirationDate")
  public Date getExpirationDate() {
    return expirationDate;
  }

  @JsonProperty("licensedCapabilities")
  public Map<String, String> getLicensedCapabilities() {
    return licensedCapabilities;
  }

  @JsonProperty("validationErrors")
  public List<String> getValidationErrors() {
    return validationErrors;
  }

  @JsonProperty("installed")
  public boolean isInstalled() {
    return installed;
  }

  @Override
  public String toString() {
    // Only the capability names are printed, not their values.
    return "LicenseInfo{valid=" + valid + ", installed=" + installed + ", expirationDate=" + expirationDate
        + ", capabilities=" + licensedCapabilities.keySet() + ", validationErrors=" + validationErrors + "}";
  }
}
