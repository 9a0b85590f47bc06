/*
 * Registers the blob error types under component BLOB as the static fields initialise, each with a
 * numeric code and message. RESTError renders them with component and zero-padded code, so
 * NotExist becomes "BLOB-0001".
 */
package com.ixsadex.apollo.common.error;

public class BlobErrors {
    public static final String COMPONENT = "BLOB";

    // Blob Errors
    public static final ErrorType General = register(0, "Blob store encountered an error");
    public static final ErrorType NotExist = register(1, "Blob does not exist");
    public static final ErrorType IO = register(2, "Blob storage I/O error");
    public static final ErrorType TooLarge = register(3, "Blob is too large");
    public static final ErrorType TypeNotExist = register(5, "Blobtype does not exist");
    public static final ErrorType FRT_NOT_A_BLOB_TYPE = register(6, "Is a FusionResourceType but not a blob type");
    public static final ErrorType BlobCollectionNotCreated = register(7, "Blob collection could not be created");
    public static final ErrorType VERSION_MISSMATCH = register(8, "Blob version mismatch");

    /**
     * COMPONENT is a compile-time constant, so it is already set when the field initialisers above
     * call this.
     */
    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
