/*
 * Registers collection and schema error types under component "COLL", codes 0 to 9, at class
 * initialisation. Until this class is loaded, ErrorType.valueOf cannot resolve "COLL-…" strings to
 * these constants and returns unregistered types.
 */
package com.ixsadex.apollo.common.error;

public class CollectionErrors {
    public static final String COMPONENT = "COLL";

    public static final ErrorType Unknown = register(0, "An unknown collection error occurred");
    public static final ErrorType NotExists = register(1, "Collection does not exist");
    public static final ErrorType Exists = register(2, "Collection already exists");
    public static final ErrorType SolrAPI = register(3, "Error calling the Solr API");
    /**
     * Codes act as identities: "COLL-4" has to keep meaning this error for valueOf lookups to stay
     * stable.
     */
    public static final ErrorType UnsupportedOperationInNonCloudMode = register(4, "Operation not supported when Solr is not in cloud mode");
    public static final ErrorType FieldNotExists = register(5, "Field does not exist");
    public static final ErrorType FieldExists = register(6, "Field already exists");
    public static final ErrorType ForbidRemovingField = register(7, "This field cannot be removed");
    public static final ErrorType TaxonomyCategoryNotExist = register(8, "Taxonomy category does not exist");
    public static final ErrorType TaxonomyCategoryExists = register(9, "Taxonomy category already exists");

    private static ErrorType register(int code, String message) {
        return ErrorType.register(COMPONENT, code, message);
    }
}
