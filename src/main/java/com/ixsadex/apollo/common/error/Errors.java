/*
 * Registers the general error types under component ERR with codes 0 to 20, through
 * ErrorType.register, as the static fields initialise in declaration order. The component keeps
 * codes apart from other groups: code 0 here is "ERR-0000", while BlobErrors' code 0 is
 * "BLOB-0000". Each code is the number clients see in the error string, for example
 * TimeoutExceeded as "ERR-0016".
 */
package com.ixsadex.apollo.common.error;

public class Errors {
    public static final String COMPONENT = "ERR";

    public static final ErrorType Unknown = register(0, "An unknown error occurred");
    public static final ErrorType General = register(1, "An error occurred");

    public static final ErrorType JsonMapping = register(2, "Could not map JSON to Java object");
    public static final ErrorType WebApplication = register(3, "A web application error occurred");
    public static final ErrorType JsonParse = register(4, "Could not parse JSON");
    public static final ErrorType JsonGenerate = register(5, "Could not generate JSON from Java object");
    public static final ErrorType JsonUnknown = register(6, "An unknown JSON error occurred");

    public static final ErrorType ZooKeeper = register(7, "Error accessing ZooKeeper");
    public static final ErrorType ZKPersistence = register(8, "Error in ZooKeeper-based persistence");
    public static final ErrorType ApiVersion = register(9, "Invalid API version given");
    public static final ErrorType SolrError = register(10, "Solr error");
    public static final ErrorType ZKUnavailable = register(11, "Could not establish connection with Zookeeper");
    public static final ErrorType ResourceAlreadyExists = register(12, "Resource already exists");
    public static final ErrorType ParameterNotSupported = register(13, "Parameter not supported");
    /**
     * The message only describes the ID rules; nothing in this class checks an ID against them.
     */
    public static final ErrorType InvalidID = register(14, "ID may only contain A-Z, a-z, 0-9, underscores and dashes and cannot be longer than 128 characters");
    public static final ErrorType NotAuthorized = register(15, "Insufficient permissions to do this action");
    public static final ErrorType TimeoutExceeded = register(16, "Maximum wait time was exceeded.");
    public static final ErrorType NoResponse = register(17, "No Response from resource");
    /**
     * Its message text differs from the "Got an unexpected null value" string that
     * FusionResourceClientV3 matches.
     */
    public static final ErrorType NullResponse = register(18, "Response was null when we expected a value");
    public static final ErrorType NotLicensed = register(19, "Capability or Feature is not licensed");
    public static final ErrorType NotFound = register(20, "Not found");

    /**
     * COMPONENT is a compile-time constant, so it is available to the field initialisers above.
     */
    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
