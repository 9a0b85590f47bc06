/*
 * A multivalued map backed by a ConcurrentHashMap, so several threads can add and read keys at
 * once; like any ConcurrentHashMap, it rejects null keys.
 */
package com.ixsadex.apollo.pipeline.query;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.AbstractMultivaluedMap;

public class ConcurrentMultivaluedHashMap<K, V> extends AbstractMultivaluedMap<K, V> implements Serializable {

    private static final long serialVersionUID = 554992285530689586L;

    public ConcurrentMultivaluedHashMap() {
        super(new ConcurrentHashMap<>());
    }

    /**
     * Builds a fresh map and puts every key-to-list entry of this store into it, so keys added to
     * or removed from either map later do not show up in the other.
     */
    public ConcurrentMultivaluedHashMap<K, V> copy() {
        ConcurrentMultivaluedHashMap<K, V> map = new ConcurrentMultivaluedHashMap<>();
        map.putAll(store);
        return map;
    }

}
