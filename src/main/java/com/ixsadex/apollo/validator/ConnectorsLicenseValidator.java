/*
 * Checks a connector data source against the installed license. isLicensed requires a non-empty
 * map with a non-empty "connector" string. It then reads the comma-separated "fusion.connectors"
 * capability, turns each entry into an anchored pattern with "*" wildcards, and requires a match
 * plus an expiration date after now. Every failure is raised as a RESTError carrying an HTTP
 * status and error type; isLicensed either rethrows it or logs it and returns false.
 */
package com.ixsadex.apollo.validator;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.connectors.ConnectorsConstants;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator which checks if a specific Connector is licensed and not expired
 */
public class ConnectorsLicenseValidator {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorsLicenseValidator.class);

    private final LicenseComponent licenseComponent;

    public ConnectorsLicenseValidator(LicenseComponent licenseComponent)
    {
        this.licenseComponent = licenseComponent;
    }

    public boolean isLicensed(Map<String, Object> dataSource, boolean throwException) throws RESTError
    {
        // These input checks run outside the try, so their errors propagate even when
        // throwException is false.
        if (dataSource == null || dataSource.isEmpty())
        {
            throwRESTError(Response.Status.BAD_REQUEST, ConnectorsConstants.CONNECTORS_INFO_NOT_PROVIDED, "Connector configuration is required.");
        }
        checkArgument("connector", dataSource);

        try
        {
            String connector = (String) dataSource.get("connector");
            doLicenseValidation(connector);
            return true;
        } catch (RESTError e)
        {
            // Only license failures from doLicenseValidation reach this catch; false is returned
            // after logging when the caller opts out of exceptions.
            if (throwException)
            {
                throw e;
            }

            logger.error(e.getErrorMessage(), e);
            return false;
        }
    }


    private void doLicenseValidation(String connector) throws RESTError
    {
        if (!licenseComponent.isCapabilityLicensed("fusion.connectors"))
        {
            throwRESTError(Response.Status.FORBIDDEN, ConnectorsConstants.NO_CONNECTORS_LICENSED,
                    "License does not exist for any Connector. Please contact IxsaDex to obtain a proper Connector license");
        }

        // The capability is a comma-separated list such as "sql.*, rest"; spaces around entries
        // are trimmed in createPattern.
        String connectorsLicenseChain = (String) licenseComponent.getCapability("fusion.connectors").get();
        String[] licensedConnectors = connectorsLicenseChain.split(",");

        List<Pattern> patterns =
                Stream.of(licensedConnectors).map(t -> createPattern(t)).collect(Collectors.toList());

        // E.g. entry "sql.*" becomes ^sql\..*$, which accepts "sql.mysql" but not "sqlx".
        boolean isValid = patterns.stream().anyMatch(p -> p.matcher(connector).matches());

        if (isValid)
        {
            Date currentDate = new Date();
            // after() is strict, so an expiration date equal to the current time counts as
            // expired.
            if (!((Date) licenseComponent.getExpirationDate().get()).after(currentDate))
            {
                throwRESTError(Response.Status.FORBIDDEN, ConnectorsConstants.CONNECTOR_LICENSE_EXPIRED,
                        String.format("%s license expired. Please contact Ixsadex for renewal.", connector));
            }
        }
        else
        {
            throwRESTError(Response.Status.FORBIDDEN, ConnectorsConstants.CONNECTOR_NOT_LICENSED,
                    String.format("%s is not licensed.", connector));
        }
    }

    public static void checkArgument(String property, Map<String, Object> dataSource) throws RESTError
    {
        // A missing key yields the empty default, which is rejected just like an empty value.
        String value = (String) dataSource.getOrDefault(property, "");
        if (Strings.isNullOrEmpty(value))
        {
            throwRESTError(Response.Status.BAD_REQUEST, ConnectorsConstants.CONNECTORS_INFO_MISSING_ATTRIBUTE, "Connector type is required.");
        }
    }

    // Turns a license entry with '*' wildcards into an anchored regular expression
    private Pattern createPattern(String type)
    {
        // Dots are escaped before "*" is replaced, so the ".*" inserted for a wildcard keeps its
        // regex meaning.
        String pattern = String.format("^%s$", type.trim()).replace(".", "\\.").replace("*", ".*");
        return Pattern.compile(pattern);
    }

    /**
     * Always throws; callers depend on it to stop at the failed check, even though the code after
     * each call still follows in the source.
     */
    public static void throwRESTError(Response.StatusType status, ErrorType errorType, String message) throws RESTError
    {
        throw new RESTError(status, errorType, message);
    }

}
