/*
 * Holds fixed lowercase, hyphenated string codes naming why an input fails a check: size or depth
 * limits, an invalid item, extension or regex rules, or its existence, modification or file-type
 * state.
 */
package com.ixsadex.fusion.connector.plugin.api.validation.constants;

public class FetchInputValidatorConstants {
    /**
     * The size and depth codes come first; the extension and regex codes that follow pair each
     * exclusion case with an inclusion case.
     */
    public static final String TOO_LARGE = "too-large";
    public static final String TOO_SMALL = "too-small";
    public static final String TOO_DEEP = "too-deep";
    public static final String INVALID_ITEM = "invalid-item";
    public static final String EXCLUDED_EXTENSION = "excluded-extension";
    public static final String MATCHES_EXCLUSION_REGEX = "matches-exclusion-regex";
    public static final String NOT_INCLUDED_EXTENSION = "not-included-extension";
    public static final String DOES_NOT_MATCH_INCLUSIVE_REGEX = "does-not-match-inclusive-regex";
    public static String NOT_EXIST = "does-not-exist";
    public static String NOT_MODIFIED = "not-modified";
    public static String NOT_FILE_OR_DIR = "not-file-or-dir";
}
