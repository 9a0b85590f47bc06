/*
 * Converts between protobuf Value trees and plain Java objects in both directions. Reading, the
 * ObjectValue and ArrayValue overloads walk nested objects and arrays into HashMaps and Lists, and
 * convert(Value) handles the leaves. Writing, toValue picks a Value kind from the runtime type,
 * hands maps to ConfigConverter and recurses through collections and object arrays. Unmapped kinds
 * or types are logged and turned into strings, so conversion does not fail on them.
 */
package com.ixsadex.fusion.service.client.connectors;

import com.google.protobuf.ByteString;
import com.ixsadex.fusion.proto.object.ObjectProtos.ArrayValue;
import com.ixsadex.fusion.proto.object.ObjectProtos.ObjectValue;
import com.ixsadex.fusion.proto.object.ObjectProtos.Value;
import com.ixsadex.fusion.schema.TypeInf;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectProtosConverter {

  private static final Logger logger = LoggerFactory.getLogger(ObjectProtosConverter.class);

  public static Map<String, Object> convert(ObjectValue value) {
    final Map<String, Object> pm = new HashMap<>();

    // Nested objects become maps and arrays become lists; other kinds go through applyKey to
    // convert(Value), so a NULL value is stored as a null entry under its key.
    value.getFieldsMap().forEach((k, v) -> {
      switch (v.getKindCase()) {
        case OBJECT:
          pm.put(k, convert(v.getObject()));
          break;
        case ARRAY:
          pm.put(k, convert(v.getArray()));
          break;
        default:
          applyKey(k, v, pm);
          break;
      }
    });
    return pm;
  }


  public static List<Object> convert(ArrayValue listValue) {
    return listValue.getValuesList()
        .stream()
        .map(v -> {
          // Any exception from an element is rethrown unchecked, so one bad element aborts the
          // whole list.
          try {
            return convert(v);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        })
        .collect(Collectors.toList());
  }


  private static void applyKey(String k, Value v, Map<String, Object> pm) {
    pm.put(k, convert(v));
  }

  public static Object convert(Value v) {
    switch (v.getKindCase()) {
      case DECIMAL:
        return v.getDecimal();
      case INTEGER:
        return v.getInteger();
      case BYTES:
        // The bytes are copied out of the immutable ByteString into a new array.
        return v.getBytes().toByteArray();
      case STRING:
        return v.getString();
      case BOOLEAN:
        return v.getBoolean();
      case OBJECT:
        return convert(v.getObject());
      case ARRAY:
        return convert(v.getArray());
      case NULL:
        return null;
      // Unknown kinds, including an unset value, are logged and returned as the proto's text form
      // instead of failing.
      default:
        logger.warn("unrecognized type for Value: {}", v.getKindCase());
        return v.toString();
    }
  }

  public static Value toValue(Object v) {
    // Decimal types are widened to double and integer types to long; a Number that TypeInf puts in
    // neither group falls to the string fallback at the end.
    if (v instanceof Number) {
      final Number num = (Number) v;
      if (TypeInf.isDecimalType(v.getClass())) {
        return Value.newBuilder().setDecimal(num.doubleValue()).build();
      } else if (TypeInf.isIntegerType(v.getClass())) {
        return Value.newBuilder().setInteger(num.longValue()).build();
      }
    } else if (v instanceof String) {
      return Value.newBuilder().setString((String) v).build();
    } else if (v instanceof Boolean) {
      return Value.newBuilder().setBoolean((Boolean) v).build();
    } else if (v instanceof Map) {
      return Value.newBuilder().setObject(
          ConfigConverter.convert((Map) v)
      ).build();
    } else if (v instanceof byte[]) {
      return Value.newBuilder().setBytes(
          ByteString.copyFrom((byte[]) v)).build();
    } else if (v instanceof Collection) {
      return Value.newBuilder().setArray(ArrayValue.newBuilder().addAllValues(
          ((Collection<Object>) v).stream()
              .map(z -> toValue(z))
              .collect(Collectors.toList())
      )).build();
    } else if (v instanceof Object[]) {
      final Object[] list = (Object[]) v;
      return Value
          .newBuilder()
          .setArray(ArrayValue.newBuilder()
              .addAllValues(Arrays.asList(list).stream()
                  .map(z -> toValue(z))
                  .collect(Collectors.toList())
              ))
          .build();
    }

    logger.warn("Unable to map to Value: {}", v);

    // Anything unmatched ends up here as text; for example an int[] is not an Object[] and so
    // becomes its String.valueOf form.
    return Value.newBuilder().setString(String.valueOf(v)).build();
  }

}
