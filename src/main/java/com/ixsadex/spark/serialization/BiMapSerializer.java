/*
 * Writes a HashBiMap for Kryo as a variable-length entry count followed by each key and value with
 * its class, and rebuilds the map by reading them back in the same order.
 */
package com.ixsadex.spark.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.HashBiMap;

import java.util.Map;

/**
 * Kryo serializer for Guava's HashBiMap: the entry count, then each key and value with its class.
 */
public class BiMapSerializer extends Serializer<HashBiMap<Object, Object>> {

  public BiMapSerializer() {
    // Kryo then records null maps itself, and write is never handed null.
    setAcceptsNull(false);
  }

  @Override
  public void write(Kryo kryo, Output output, HashBiMap<Object, Object> map) {
    output.writeInt(map.size(), true);
    for (Map.Entry<Object, Object> e : map.entrySet()) {
      kryo.writeClassAndObject(output, e.getKey());
      kryo.writeClassAndObject(output, e.getValue());
    }
  }

  @Override
  public HashBiMap<Object, Object> read(Kryo kryo, Input input, Class<HashBiMap<Object, Object>> type) {
    int size = input.readInt(true);
    HashBiMap<Object, Object> map = HashBiMap.create(size);
    // Registers the new map before its entries are read, so a key or value that refers back to
    // this map resolves to it when Kryo reference tracking is on.
    kryo.reference(map);
    for (int i = 0; i < size; i++) {
      Object key = kryo.readClassAndObject(input);
      Object value = kryo.readClassAndObject(input);
      // HashBiMap.put throws when the value is already bound to another key, so input holding
      // duplicate values fails here.
      map.put(key, value);
    }
    return map;
  }
}
