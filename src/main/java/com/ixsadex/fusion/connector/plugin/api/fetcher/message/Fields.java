package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

import java.util.Map;

/**
 * An item carrying field values, i.e. the data that is indexed.
 */
public interface Fields
{
    Map<String, Object> getFields();

    default boolean hasFields()
    {
        return getFields() != null && !getFields().isEmpty();
    }
}
