/*
 * Decides whether a connector described by a datasource map may be used under the current license,
 * and records the answer in that map under LICENSED_KEY. isConnectorLicensed reads the type and
 * connector entries and requires at least one of them to be non-empty. It then hands both to
 * doLicenseValidation, which either returns normally or throws a RESTError built by throwError.
 * The caller's throwException flag decides whether that error propagates or becomes a false
 * result. Values starting with the custom. prefix skip the license lookup entirely.
 */
package com.ixsadex.resources;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.LicenseInfo;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.connectors.ConnectorsConstants;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorsLicenseValidator {
    /**
     * Key under which the boolean outcome is written into the caller's datasource map.
     */
    static final String LICENSED_KEY = "licensed";

    /**
     * A type or connector name starting with this prefix is treated as a custom connector and
     * needs no license entry.
     */
    private static final String CUSTOM_CONNECTOR_NAMESPACE = "custom.";

    private static final String CONNECTOR_NOT_LICENSED = " is not licensed.";
    private static final String CONNECTOR_LICENSE_EXPIRED = " license expired. Please contact Acme Search for renewal.";
    private static final String DATASOURCE_DATA_IS_REQUIRED = "Connector configuration is required.";
    private static final String DATASOURCE_DATA_ATTRIBUTE_REQUIRED = "Connector type is required.";
    private static final String NO_LICENSE_INFO = "Unable to retrieve Fusion License information." +
            "Please check the logs.";
    private static final String NO_CONNECTORS_LICENSED = "License does not exist for any Connector. Please contact " +
            "Acme Search to obtain a proper Connector license";

    private final Logger LOG = LoggerFactory.getLogger(ConnectorsLicenseValidator.class);

    private LicenseComponent licenseComponent;

    public ConnectorsLicenseValidator(LicenseComponent licenseComponent) {
        this.licenseComponent = licenseComponent;
    }

    /**
     * Returns true, and stores true in the map, when doLicenseValidation passes. A null map, or
     * one with neither attribute, always throws whatever throwException is; only errors from the
     * license check itself become a false result. The map must be mutable, because the result is
     * put into it.
     */
    public boolean isConnectorLicensed(Map<String, Object> datasourceMap, boolean throwException)
            throws RESTError {

        boolean licensed = true;

        if (datasourceMap == null) {
            throwError(Response.Status.BAD_REQUEST.getStatusCode(), ConnectorsConstants.CONNECTORS_INFO_NOT_PROVIDED,
                    DATASOURCE_DATA_IS_REQUIRED);
        }

        // Both entries are cast to String, so a non-string value fails with ClassCastException
        // rather than a RESTError.
        String connectorType = (String) datasourceMap.get("type");
        String connectorName = (String) datasourceMap.get("connector");

        validateAttributes(connectorType, connectorName);

        try {
            doLicenseValidation(connectorType, connectorName);
        } catch (RESTError e) {
            licensed = false;

            if (throwException) {
                throw e;
            } else {
                // The false result is still recorded in the map, so the map and the return value
                // agree.
                datasourceMap.put(LICENSED_KEY, licensed);
                return licensed;
            }
        }

        datasourceMap.put(LICENSED_KEY, licensed);
        return licensed;
    }

    /**
     * Counts the non-empty attributes and fails with 400 only when the count is zero. For example,
     * type "" and connector "web" give a count of 1 and pass.
     */
    private void validateAttributes(String connectorType, String connectorName) throws RESTError {
        int attributesCount = 0;
        if (!Strings.isNullOrEmpty(connectorType)) {
            attributesCount++;
        }

        if (!Strings.isNullOrEmpty(connectorName)) {
            attributesCount++;
        }
        if (attributesCount == 0) {
            throwError(Response.Status.BAD_REQUEST.getStatusCode(), ConnectorsConstants
                    .CONNECTORS_INFO_MISSING_ATTRIBUTE, DATASOURCE_DATA_ATTRIBUTE_REQUIRED);

        }
    }

    /**
     * Returns normally when the connector is allowed and throws otherwise. A custom prefix or a
     * "*" capability allows anything. Otherwise the type or the name must appear in the
     * comma-separated fusion.connectors capability, and the license expiration date must still be
     * in the future.
     */
    private void doLicenseValidation(String connectorType, String connectorName) throws RESTError {
        if ((connectorType != null && connectorType.startsWith(CUSTOM_CONNECTOR_NAMESPACE))
                || (connectorName != null && connectorName.startsWith(CUSTOM_CONNECTOR_NAMESPACE))) {
            return;
        }
        LicenseInfo license = licenseComponent.getLicenseInfo();

        // throwError always throws, so the code below only runs with a non-null license; a missing
        // license is a 500 rather than a 403.
        if (license == null) {
            String errorMsg = NO_LICENSE_INFO;
            LOG.error(errorMsg);
            throwError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ConnectorsConstants.CONNECTORS_LICENSE_NOT_INIT,
                    errorMsg);
        }

        Map<String, String> capabilities = license.getLicensedCapabilities();
        String connectorLicensing = capabilities.get("fusion.connectors");
        // A license without the connectors capability gives a 403 for every non-custom connector.
        if (connectorLicensing == null) {
            String errorMsg = NO_CONNECTORS_LICENSED;
            LOG.error(errorMsg);
            throwError(Response.Status.FORBIDDEN.getStatusCode(), ConnectorsConstants
                            .NO_CONNECTORS_LICENSED,
                    errorMsg);
        }

        if (connectorLicensing.equals("*")) {
            return;
        }

        // Entries are compared exactly after splitting on commas, with no trimming. With "web,
        // jdbc" the second entry is " jdbc", which does not equal "jdbc".
        String[] connectorsTypes = connectorLicensing.split(",");
        Optional<String> typeFound = Arrays.stream(connectorsTypes)
                .filter(t -> t.equals(connectorType) || t.equals(connectorName)).findFirst();

        String msgPrefix = getMessagePrefix(connectorType, connectorName);
        if (typeFound.isPresent()) {
            // Expiry is checked only after a match is found, so an unlisted connector gets the
            // not-licensed error even on an expired license.
            if (license.getExpirationDate().after(new Date())) {
                return;
            }
            String errorMsg = msgPrefix + CONNECTOR_LICENSE_EXPIRED;
            LOG.error(errorMsg);
            throwError(Response.Status.FORBIDDEN.getStatusCode(), ConnectorsConstants.CONNECTOR_LICENSE_EXPIRED,
                    errorMsg);
        } else {
            throwError(Response.Status.FORBIDDEN.getStatusCode(), ConnectorsConstants
                    .CONNECTOR_NOT_LICENSED, msgPrefix + CONNECTOR_NOT_LICENSED);
        }
    }

    /**
     * Builds the message subject from whichever attributes are non-empty; for example, type "web"
     * and name "web.v2" give "web or web.v2".
     */
    private String getMessagePrefix(String connectorType, String connectorName) {
        if (!Strings.isNullOrEmpty(connectorType) && !Strings.isNullOrEmpty(connectorName)) {
            return connectorType + " or " + connectorName;
        } else if (!Strings.isNullOrEmpty(connectorType)) {
            return connectorType;
        } else {
            return connectorName;
        }
    }

    /**
     * Wraps the error type's message and the detail text in a RESTError with the given HTTP status
     * and throws it. It never returns normally, which the callers rely on after their null checks.
     */
    private void throwError(int status, ErrorType errorType, String message) throws RESTError {
        RESTError error = RESTError.create(status, errorType.message, message, null, null);
        throw error;
    }
}
