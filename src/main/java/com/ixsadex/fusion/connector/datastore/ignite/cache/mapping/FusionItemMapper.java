/*
 * Converts fetch items to and from flat map documents for the cache by serializing the whole
 * IgniteFetchItem as JSON under "data_s" and keeping the cache key under "id". The Gson instance
 * is transient, so readResolve replaces any Java-deserialized mapper with a freshly built one.
 */
package com.ixsadex.fusion.connector.datastore.ignite.cache.mapping;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.fusion.connector.datastore.ignite.model.IgniteFetchItem;

import java.io.Serializable;
import java.util.Map;

public class FusionItemMapper implements Serializable {
    private static final String ID_FIELD = "id";
    private static final String DATA_FIELD = "data_s";
    /**
     * Gson is not serialized, so it is null after Java deserialization until readResolve supplies
     * a new instance.
     */
    private final transient Gson gson;

    public FusionItemMapper() {
        GsonBuilder builder = new GsonBuilder();
        // Map<String, Object> targets get a custom deserializer instead of Gson's default map
        // handling.
        builder.registerTypeAdapter(
                new TypeToken<Map<String, Object>>(){}.getType(), new GsonMapDeserializerDoubleAsIntFix());
        gson = builder
                .create();
    }

    /**
     * Called by Java serialization after reading; returning a new mapper restores the transient
     * gson field, which would otherwise be null.
     */
    private Object readResolve() {
        return new FusionItemMapper();
    }

    /**
     * Guava's ImmutableMap rejects null keys, so a null key throws NullPointerException, while a
     * null item serializes as the JSON text "null".
     */
    public Map<String, Object> toMapDocument(final String key, final IgniteFetchItem object) {
        return ImmutableMap.<String, Object>builder()
                .put(ID_FIELD, key)
                .put(DATA_FIELD, gson.toJson(object))
                .build();
    }

    public IgniteFetchItem fromMapDocument(final Map<String, Object> document) {
        if (document == null) {
            return null;
        }
        // A document with no "data_s" entry passes null to Gson, which returns null; a non-String
        // value throws ClassCastException.
        return gson.fromJson((String) document.get(DATA_FIELD), IgniteFetchItem.class);
    }

    public String getCacheKey(final Map<String, Object> document) {
        return (String) document.get(ID_FIELD);
    }

}
