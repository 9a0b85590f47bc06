package com.ixsadex.apollo.config;

/**
 * Configuration values read from property files can carry stray whitespace around them; text
 * values are trimmed, other values are passed on unchanged.
 */
public final class ConfigValueTrimmer {

    private ConfigValueTrimmer() {
    }

    public static Object trimValueIfNeeded(Object value) {
        if (value instanceof String) {
            return ((String) value).trim();
        }
        return value;
    }
}
