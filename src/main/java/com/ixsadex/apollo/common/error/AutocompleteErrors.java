/*
 * Registers the autocomplete indexing error as "AUTOCOMPLETE" code 0, so "AUTOCOMPLETE-0" resolves
 * to IndexError.
 */
package com.ixsadex.apollo.common.error;

public class AutocompleteErrors {
    public static final String COMPONENT = "AUTOCOMPLETE";

    public static final ErrorType IndexError = register(0, "Error indexing autocomplete documents");

    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
