package com.ixsadex.fusion.connector.plugin.api.fetcher.type;

/**
 * What a fetcher phase produces: content (documents) or access control items.
 */
public enum FetcherType
{
    CONTENT,
    ACCESS_CONTROL;

    /**
     * The type with the given name, ignoring case; CONTENT when the name is empty or unknown.
     */
    public static FetcherType resolvePhaseType(String name)
    {
        if (name != null) {
            for (FetcherType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return CONTENT;
    }
}
