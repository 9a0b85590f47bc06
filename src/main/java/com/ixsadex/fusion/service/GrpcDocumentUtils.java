/*
 * Converts between the ScalarValue protobuf oneof and plain Java objects: fromValue unboxes
 * whichever case is set, and toValue picks the case from the runtime type of its argument.
 */
package com.ixsadex.fusion.service;

import com.google.protobuf.ByteString;
import com.ixsadex.fusion.service.proto.document.ScalarValue;

public class GrpcDocumentUtils {
  public static Object fromValue(ScalarValue value) {
    switch (value.getValueCase()) {
      case DOUBLE_VALUE: return value.getDoubleValue();
      case FLOAT_VALUE:  return value.getFloatValue();
      case INT_VALUE:    return value.getIntValue();
      case LONG_VALUE:   return value.getLongValue();
      case BOOL_VALUE:   return value.getBoolValue();
      case STRING_VALUE: return value.getStringValue();
      // Returns a fresh byte array copied out of the ByteString, so writing to it does not change
      // the message.
      case BYTE_VALUE:   return  value.getByteValue().toByteArray();
      case VALUE_NOT_SET:  return null;
      default: {
        return null;
      }
    }
  }

  public static ScalarValue toValue(Object value) {
    // A null input yields a ScalarValue with no case set, which fromValue maps back to null.
    if (value == null) {
      return ScalarValue.newBuilder().build();
    }
    if (value instanceof Double) {
      return ScalarValue.newBuilder().setDoubleValue((Double) value).build();
    }
    if (value instanceof Float) {
      return ScalarValue.newBuilder().setFloatValue((Float) value).build();
    }
    if (value instanceof Integer) {
      return ScalarValue.newBuilder().setIntValue((Integer) value).build();
    }
    if (value instanceof Long) {
      return ScalarValue.newBuilder().setLongValue((Long) value).build();
    }
    if (value instanceof Boolean) {
      return ScalarValue.newBuilder().setBoolValue((Boolean) value).build();
    }
    if (value instanceof String) {
      return ScalarValue.newBuilder().setStringValue((String) value).build();
    }
    if (value instanceof byte[]) {
      return ScalarValue.newBuilder().setByteValue(ByteString.copyFrom((byte[]) value)).build();
    }
    // Any other type falls back to its toString form and reads back as a String, e.g. Short 7
    // returns as "7".
    return ScalarValue.newBuilder().setStringValue(value.toString()).build();
  }
}
