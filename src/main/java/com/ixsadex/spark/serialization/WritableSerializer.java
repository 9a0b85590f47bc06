/*
 * Lets Kryo carry Hadoop Writables by wrapping Kryo's Output and Input in data streams and
 * delegating to the value's own write and readFields. Reading first creates a fresh instance
 * through Kryo.
 */
package com.ixsadex.spark.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Kryo serializer for Hadoop Writables: the value's own write/readFields, on a new instance made
 * with the class's no-argument constructor.
 */
public class WritableSerializer extends Serializer<Writable> {

  @Override
  public void write(Kryo kryo, Output output, Writable writable) {
    try {
      DataOutputStream out = new DataOutputStream(output);
      writable.write(out);
      // Pushes anything held in the wrapper through to Kryo's Output before Kryo writes the next
      // object.
      out.flush();
    } catch (IOException e) {
      throw new KryoException("Failed to write " + writable.getClass().getName(), e);
    }
  }

  @Override
  public Writable read(Kryo kryo, Input input, Class<Writable> type) {
    try {
      // Kryo's instantiator strategy decides how the instance is made, normally through the
      // class's no-argument constructor.
      Writable writable = kryo.newInstance(type);
      // No length is written, so readFields must consume exactly what write produced, or later
      // objects in the same input are misread.
      writable.readFields(new DataInputStream(input));
      return writable;
    } catch (IOException e) {
      throw new KryoException("Failed to read " + type.getName(), e);
    }
  }
}
