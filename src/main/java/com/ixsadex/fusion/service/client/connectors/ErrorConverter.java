/*
 * Copies a schema validation error into its protobuf form, setting each proto field only when the
 * source supplies a value, so absent ones keep their proto defaults.
 */
package com.ixsadex.fusion.service.client.connectors;

import com.google.common.base.Strings;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.schema.ValidationError;

public class ErrorConverter {

  public static CommonProtos.ValidationError fromValidationError(ValidationError validationError) {
    final CommonProtos.ValidationError.Builder builder = CommonProtos.ValidationError.newBuilder();
    // Field and code skip empty strings as well as null, while message skips only null, so an
    // empty message is still set.
    if (!Strings.isNullOrEmpty(validationError.getField())) {
      builder.setField(validationError.getField());
    }
    if (validationError.getValue() != null) {
      // The value goes through ObjectProtosConverter.toValue, which turns types it cannot map into
      // strings.
      builder.setValue(ObjectProtosConverter.toValue(validationError.getValue()));
    }
    if (validationError.getMessage() != null) {
      builder.setMessage(validationError.getMessage());
    }
    if (!Strings.isNullOrEmpty(validationError.getCode())) {
      builder.setCode(validationError.getCode());
    }
    return builder.build();
  }
}
