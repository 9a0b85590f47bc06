/*
 * Registers the archiving component's error types under component "ARCH", with codes 0 to 10, when
 * the class is initialised. Once this class has loaded, ErrorType.valueOf maps each string back to
 * its constant: "ARCH-2" gives VerNotExist, whose toString is "ARCH-0002: Version does not exist".
 */
package com.ixsadex.apollo.common.error;

public class ArchivingErrors {
    public static final String COMPONENT = "ARCH";

    public static final ErrorType General = register(0, "Archiving error");
    public static final ErrorType RawDocNotExist = register(1, "Raw document does not exist");
    public static final ErrorType VerNotExist = register(2, "Version does not exist");
    public static final ErrorType ChunkNotExist = register(3, "Chunk does not exist");
    public static final ErrorType CollectionMetadataNotExist = register(4, "Collection archiving metadata does not exist");
    public static final ErrorType CurrVerNotExist = register(5, "Current version does not exist");
    public static final ErrorType InvalidState = register(6, "Invalid archiving state");
    public static final ErrorType InvalidInput = register(7, "Invalid input");
    public static final ErrorType CantConnectToStorage = register(8, "Cannot connect to archive storage");
    public static final ErrorType CantDeleteCurrVersion = register(9, "The current version cannot be deleted");
    public static final ErrorType VerWasPurged = register(10, "Version was purged");

    /**
     * The registry keeps the first type for each component and code, so reusing a code here would
     * not replace the earlier entry.
     */
    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
