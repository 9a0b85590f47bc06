/*
 * Declares the source field, its transport encoding and the inherit-fields flag that both parsing
 * configs expose, plus the encoding enum that Jackson reads case-insensitively.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public interface ParsingConfig {

  public enum TransportEncoding {
    BINARY("binary"),
    BASE64("base64");

    /**
     * The static block fills this map once with each constant's type, lower-cased, so forValue
     * only needs to lower-case its input before a lookup.
     */
    private static Map<String, TransportEncoding> types = new HashMap<String, TransportEncoding>();
    static {
      for (final TransportEncoding transport: TransportEncoding.values()) {
        types.put(transport.getType().toLowerCase(), transport);
      }
    }

    private final String type;

    private TransportEncoding(final String type) {
      this.type = type;
    }

    public String getType() {
      return this.type;
    }

    @JsonCreator
    public static TransportEncoding forValue(final String value) {
      // So "Base64" finds BASE64; an unknown name throws IllegalArgumentException.
      if (types.containsKey(value.toLowerCase())) {
        return types.get(value.toLowerCase());
      }
      throw new IllegalArgumentException("Unknown TransportEncoding type: " + value);
    }

    @Override
    @JsonValue
    public String toString() {
      return super.toString().toLowerCase();
    }
  }

  String getSourceField();
  TransportEncoding getSourceTransportEncoding();
  Boolean isInheritFields();
}
