/*
 * Holds an immutable description of a key (id, algorithm, size, type, creation time and raw bytes)
 * that Jackson reads and writes through the annotated constructor and getters. The Date and the
 * byte array are copied on the way in and on the way out, so callers never share the mutable
 * objects stored here.
 */
package com.ixsadex.apollo.security.keys;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Date;

public class KeyMetadata {
    private final String id;
    private final String algorithm;
    private final Integer size;
    private final KeyType type;
    private final Date createdOn;
    private final byte[] value;

    @JsonCreator
    public KeyMetadata(@JsonProperty("id") String id,
                       @JsonProperty("algorithm") String algorithm,
                       @JsonProperty("size") Integer size,
                       @JsonProperty("type") KeyType type,
                       @JsonProperty("createdOn") Date createdOn,
                       @JsonProperty("value") byte[] value) {
        this.id = id;
        this.algorithm = algorithm;
        this.size = size;
        this.type = type;
        // createdOn must be non-null; a null value makes getTime() throw NullPointerException
        // during construction or deserialization.
        this.createdOn = new Date(createdOn.getTime());
        // A null value stays null rather than becoming an empty array, and getValue mirrors this.
        if (value == null) {
            this.value = null;
        } else {
            this.value = Arrays.copyOf(value, value.length);
        }
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("algorithm")
    public String getAlgorithm() {
        return algorithm;
    }

    @JsonProperty("size")
    public Integer getSize() {
        return size;
    }

    @JsonProperty("type")
    public KeyType getType() {
        return type;
    }

    @JsonProperty("createdOn")
    public Date getCreatedOn() {
        return new Date(createdOn.getTime());
    }

    @JsonProperty("value")
    public byte[] getValue() {
        if (value == null) {
            return null;
        }
        return Arrays.copyOf(value, value.length);
    }

    public static enum KeyType {
        SECRET;

        /**
         * Matches case-insensitively against the lowercase names, so "SECRET" and "secret" both
         * yield SECRET; a null or unknown string throws IllegalArgumentException.
         */
        @JsonCreator
        public static KeyType forValue(String value) {
            for (KeyType keyType : values()) {
                if (keyType.toString().equalsIgnoreCase(value)) {
                    return keyType;
                }
            }
            throw new IllegalArgumentException("Unsupported KeyType type: " + value);
        }

        @JsonValue
        @Override
        public String toString() {
            // Lowercasing makes the JSON output "secret", which forValue accepts back.
            return super.toString().toLowerCase();
        }
    }
}
