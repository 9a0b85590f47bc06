/*
 * Checks a data map against an ObjectType tree. validate clears the error list and starts at the
 * root with validateObject, which checks required keys and passes each present property to
 * validateValue. validateValue picks a checker by the schema node's class and recurses into
 * objects and array items. Findings accumulate in one list with dotted field paths. Before
 * validate runs, isValid is true and the list is empty.
 */
package com.ixsadex.fusion.schema;

import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ArrayType;
import com.ixsadex.fusion.schema.types.BooleanType;
import com.ixsadex.fusion.schema.types.NumberType;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.types.StringType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks configuration data against its schema: required properties, value types, string
 * lengths and patterns, number bounds and array sizes. Properties the schema does not name are not
 * checked.
 */
public class SchemaValidator extends BaseSchemaValidator {

  private final ObjectType schema;
  private final Map<String, Object> data;
  private final List<ValidationError> validationErrors = new ArrayList<>();

  public SchemaValidator(ObjectType schema, Map<String, Object> data) {
    this.schema = schema;
    this.data = data;
  }

  public void validate() {
    validationErrors.clear();
    // The root path is empty, so top-level keys have no prefix.
    validateObject("", schema, data);
  }

  public boolean isValid() {
    return validationErrors.isEmpty();
  }

  public List<ValidationError> getValidationErrors() {
    // This is the live list, which the next validate call clears.
    return validationErrors;
  }

  /**
   * For example, ("", "url") gives "url" and ("auth", "user") gives "auth.user".
   */
  private static String path(String prefix, String key) {
    return prefix.isEmpty() ? key : prefix + "." + key;
  }

  @SuppressWarnings("unchecked")
  private void validateObject(String prefix, ObjectType type, Object value) {
    // A value that is not a map is reported once, and its properties are then skipped.
    if (!(value instanceof Map)) {
      error(prefix, value, "value.wrong.type", "expected an object");
      return;
    }
    Map<String, Object> map = (Map<String, Object>) value;
    for (String required : type.getRequired()) {
      // A key present with a null value fails as required, while an empty string passes.
      if (map.get(required) == null) {
        error(path(prefix, required), null, "value.required", "value is required");
      }
    }
    for (Map.Entry<String, AnyType> property : type.getProperties().entrySet()) {
      Object propertyValue = map.get(property.getKey());
      // Null or absent properties are not type-checked; only the required list flags them. Keys
      // the schema does not name are never looked at.
      if (propertyValue != null) {
        validateValue(path(prefix, property.getKey()), property.getValue(), propertyValue);
      }
    }
  }

  /**
   * IntegerType subclasses NumberType, so it reaches validateNumber. Node classes with no branch
   * here pass unchecked.
   */
  private void validateValue(String field, AnyType type, Object value) {
    if (type instanceof ObjectType) {
      validateObject(field, (ObjectType) type, value);
    } else if (type instanceof StringType) {
      validateString(field, (StringType) type, value);
    } else if (type instanceof NumberType) {
      validateNumber(field, (NumberType) type, value);
    } else if (type instanceof BooleanType) {
      // Only a real Boolean passes, so the string "true" is an error here.
      if (!(value instanceof Boolean)) {
        error(field, value, "value.wrong.type", "expected a boolean");
      }
    } else if (type instanceof ArrayType) {
      validateArray(field, (ArrayType) type, value);
    }
  }

  private void validateString(String field, StringType type, Object value) {
    if (!(value instanceof String)) {
      error(field, value, "value.wrong.type", "expected a string");
      return;
    }
    String s = (String) value;
    if (type.getMinLength() != null && s.length() < type.getMinLength()) {
      error(field, value, "value.too.short", "length must be at least " + type.getMinLength());
    }
    if (type.getMaxLength() != null && type.getMaxLength() >= 0 && s.length() > type.getMaxLength()) {
      error(field, value, "value.too.long", "length must be at most " + type.getMaxLength());
    }
    if (type.getPattern() != null && !type.getPattern().isEmpty()) {
      try {
        // find searches anywhere in the string, so "[0-9]" accepts "a1b"; a full match needs ^ and
        // $ in the pattern. The pattern is compiled on each call.
        if (!Pattern.compile(type.getPattern()).matcher(s).find()) {
          error(field, value, "value.pattern.mismatch", "value must match " + type.getPattern());
        }
      } catch (PatternSyntaxException e) {
        // A pattern that will not compile is recorded as a schema error, with its message taken
        // from the exception.
        validationErrors.add(new ValidationError(field, value, "schema.pattern.invalid", e));
      }
    }
  }

  private void validateNumber(String field, NumberType type, Object value) {
    if (!(value instanceof Number)) {
      error(field, value, "value.wrong.type", "expected a number");
      return;
    }
    double d = ((Number) value).doubleValue();
    // 3.0 passes and 3.5 fails, and the bounds below are still checked either way.
    if (type instanceof NumberType.IntegerType && d != Math.rint(d)) {
      error(field, value, "value.wrong.type", "expected a whole number");
    }
    // Both bounds are inclusive, so a value equal to the minimum or maximum passes.
    if (type.getMinimum() != null && d < type.getMinimum()) {
      error(field, value, "value.too.small", "value must be at least " + type.getMinimum());
    }
    if (type.getMaximum() != null && d > type.getMaximum()) {
      error(field, value, "value.too.large", "value must be at most " + type.getMaximum());
    }
  }

  private void validateArray(String field, ArrayType type, Object value) {
    if (!(value instanceof Collection)) {
      error(field, value, "value.wrong.type", "expected an array");
      return;
    }
    Collection<?> values = (Collection<?>) value;
    if (type.getMinItems() != null && values.size() < type.getMinItems()) {
      error(field, value, "value.too.few.items", "at least " + type.getMinItems() + " items are required");
    }
    if (type.getItems() != null) {
      int i = 0;
      for (Object item : values) {
        // Null items are skipped, but the index still advances, so paths such as "tags.2" match
        // list positions.
        if (item != null) {
          validateValue(field + "." + i, type.getItems(), item);
        }
        i++;
      }
    }
  }

  private void error(String field, Object value, String code, String message) {
    validationErrors.add(new ValidationError(field, value, code, message));
  }
}
