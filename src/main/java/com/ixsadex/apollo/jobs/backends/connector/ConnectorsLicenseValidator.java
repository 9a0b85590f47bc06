/*
 * Decides whether a named connector may be used under the current license. isLicensed reads the
 * comma-separated connector capability and turns each entry into an anchored regex in which '*' is
 * a wildcard. A connector is accepted when any pattern matches its whole name and the license
 * expiry lies after now. Outcomes come back as ValidationResult values holding a flag and a
 * message rather than as exceptions.
 */
package com.ixsadex.apollo.jobs.backends.connector;

import com.google.inject.Singleton;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class ConnectorsLicenseValidator {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorsLicenseValidator.class);
    private final static String LICENSE_LIST_DELIMITER = ",";
    private final ConnectorsLicenseComponent licenseComponent;

    @Inject
    public ConnectorsLicenseValidator(final ConnectorsLicenseComponent licenseComponent) {
        this.licenseComponent = licenseComponent;

    }

    /**
     * Outcome of a check: valid() carries an empty message, while withError carries the reason to
     * report to the caller.
     */
    public static class ValidationResult {
        private boolean isValid;
        private String message;

        private ValidationResult(final boolean isValid, final String message) {
            this.isValid = isValid;
            this.message = message;
        }

        public static ValidationResult valid() {
            return new ValidationResult(true, "");
        }

        public static ValidationResult withError(String message) {
            return new ValidationResult(false, message);
        }

        public boolean isValid() {
            return isValid;
        }

        public String getMessage() {
            return message;
        }
    }

    public ValidationResult isLicensed(String connector) {

        if (!licenseComponent.isLicensed()) {
            return ValidationResult.withError("Connectors capability is not licensed.");
        }
        if (!licenseComponent.getCapability().isPresent()) {
            return ValidationResult.withError("Connectors capability is not licensed.");
        }

        String connectorsLicenseChain = licenseComponent.getCapability().get();
        // Entries are trimmed in createPattern, so "a, b" yields patterns for "a" and "b".
        String[] licensedConnectors = connectorsLicenseChain.split(LICENSE_LIST_DELIMITER);
        List<Pattern> patterns = Stream.of(licensedConnectors)
                                       .map(this::createPattern)
                                       .collect(Collectors.toList());

        boolean isValid = patterns.stream()
                                  .anyMatch(p -> p.matcher(connector)
                                                  .matches());

        if (isValid) {
            Date currentDate = new Date();
            // The expiry must be strictly later than now, so an expiry equal to the current
            // instant counts as expired. Optional.get() throws NoSuchElementException if the
            // license has a connectors capability but no expiration date.
            if (!licenseComponent.getExpirationDate().get().after(currentDate)) {
                return ValidationResult.withError("Connector license has expired.");
            } else {
                return ValidationResult.valid();
            }
        } else {
            return ValidationResult.withError(String.format("%s is not licensed.", connector));
        }

    }

    /**
     * Example: " fusion.* " is trimmed to "fusion.*" and wrapped as "^fusion.*$". The dot is then
     * escaped to give "^fusion\.*$", and the star becomes ".*" to give "^fusion\..*$". That
     * matches "fusion.web" but not "fusionweb". Other regex characters in an entry are left as
     * regex syntax.
     */
    private Pattern createPattern(String type) {

        String pattern =
                String.format("^%s$", type.trim())
                      .replace(".", "\\.")
                      .replace("*", ".*");

        return Pattern.compile(pattern);
    }


}
