/*
 * Validates objects against JSON schemas. The object is first turned into a Jackson tree with the
 * injected mapper, then validateNode recurses through it and dispatches on the schema class to the
 * string, number, array and object checks. Each failure is added to one shared list with a dotted
 * path such as a.b[2] and a message key, so validation goes on after the first error. A ref of #
 * starts again at the root schema, which is passed down through every call. The class also builds
 * default configurations from schema defaults and compiles user regular expressions, throwing
 * RESTValidationError when a check fails.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.JsonConfig;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BaseNumberType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.RefType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.inject.Inject;

/**
 * Checks objects against their JSON schema: the object is turned into a JSON tree with the given
 * mapper and each value is checked against the schema of its property. Errors name the property
 * by its dotted path.
 */
public class SchemaValidator {
  private final ObjectMapper objectMapper;

  @Inject
  public SchemaValidator(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  /**
   * For callers still on Jackson 1: objects are read with a default Jackson 2 mapper.
   */
  public SchemaValidator(org.codehaus.jackson.map.ObjectMapper legacyMapper) {
    // The legacy mapper argument is not used. Values are converted by a new Jackson 2 mapper with
    // its default settings.
    this(new ObjectMapper());
  }

  /**
   * Validates the object against the schema generated from its class.
   */
  public <T> ValidationResult validate(T object) {
    // Generates the schema from the runtime class on every call. A null object fails here with a
    // NullPointerException.
    return validate(object, SchemaGenerator.processObject(object.getClass()));
  }

  public <E> ValidationResult validate(E object, ObjectType schema) {
    List<ValidationError> errors = new ArrayList<>();
    // A JsonNode is validated as it is, without conversion. ValidationResult still holds the
    // object that was passed in.
    JsonNode node = object instanceof JsonNode ? (JsonNode) object : objectMapper.valueToTree(object);
    // The root path is absent, so top-level errors on the object itself have an empty name and its
    // fields get bare names.
    validateNode(Optional.absent(), node, schema, schema, errors);
    return new ValidationResult(object, errors);
  }

  /**
   * Validates a stage or job configuration and throws a RESTValidationError listing the errors
   * when it is not valid.
   */
  public <C> void validateStageConfig(C config) throws RESTValidationError {
    if (config == null) {
      // A null config is reported as one required error on config, since validate needs the
      // object's class to build a schema.
      throw new RESTValidationError(new ValidationError("config", null, "value.required"));
    }
    validate(config).throwIfNotValid();
  }

  /**
   * A configuration of the class with the default value of each property of its schema.
   */
  public StageConfig newDefaultStageConfig(Class<? extends StageConfig> clazz) throws Exception {
    ObjectType schema = SchemaGenerator.processObject(clazz);
    ObjectNode node = defaults(schema);
    // Sets the type property from JsonConfig for the class, replacing any default stored under
    // that key, before the tree is read back as the class.
    node.put("type", JsonConfig.getType(clazz));
    return objectMapper.treeToValue(node, clazz);
  }

  /**
   * Builds a tree of schema defaults. Nested objects that have no default are recursed into only
   * when they declare no additionalProperties. Properties that meet neither condition are left
   * out.
   */
  private ObjectNode defaults(ObjectType schema) {
    ObjectNode node = objectMapper.createObjectNode();
    for (Map.Entry<String, AnyType> entry : schema.getProperties().entrySet()) {
      AnyType type = entry.getValue();
      if (type.getDefaultValue() != null) {
        node.set(entry.getKey(), objectMapper.valueToTree(type.getDefaultValue()));
      } else if (type instanceof ObjectType && ((ObjectType) type).getAdditionalProperties() == null) {
        // A nested object is set only where its defaults cover its required properties; an optional
        // object with a required property left empty (the Solr stage's "unmapped" rule) stays unset.
        ObjectNode nested = defaults((ObjectType) type);
        Set<String> required = ((ObjectType) type).getRequired();
        // For example, nested defaults {a: 1} with required [a, b] lack b, so the object is left
        // out. An empty nested tree is never set.
        if (nested.size() > 0 && (required == null || required.stream().allMatch(nested::has))) {
          node.set(entry.getKey(), nested);
        }
      }
    }
    return node;
  }

  /**
   * Compiles a regular expression of the named property, or throws a RESTValidationError when it
   * is not valid.
   */
  public static Pattern parseRegex(String name, String regex) throws RESTValidationError {
    // A null regex means the property is unset, so null is returned rather than an error.
    if (regex == null) {
      return null;
    }
    try {
      return Pattern.compile(regex);
    } catch (PatternSyntaxException e) {
      throw new RESTValidationError(new ValidationError(name, regex, "value.invalid.regex", e));
    }
  }

  /**
   * The dotted path of a property under its parent path, if there is one.
   */
  public static String resolveName(Optional<String> parent, String name) {
    // resolveName(Optional.of("a"), "b") gives a.b. An absent or empty parent gives just b, so
    // top-level names have no leading dot.
    return parent.isPresent() && !parent.get().isEmpty() ? parent.get() + "." + name : name;
  }

  private void validateNode(Optional<String> path, JsonNode node, AnyType schema, ObjectType root, List<ValidationError> errors) {
    // Skips values that are missing or JSON null, and properties that have no schema.
    // validateObject reports absent required values instead.
    if (schema == null || node == null || node.isNull() || node.isMissingNode()) {
      return;
    }
    String name = path.or("");
    if (schema instanceof RefType) {
      // Only the whole-document reference is followed; any other $ref is not checked. The path
      // stays the same, so errors inside keep their position.
      if ("#".equals(((RefType) schema).getTypeRef())) {
        validateNode(path, node, root, root, errors);
      }
    } else if (schema instanceof StringType) {
      validateString(name, node, (StringType) schema, errors);
    } else if (schema instanceof IntegerType) {
      // Also accepts floats with a whole value: 3.0 passes because rint(3.0) equals 3.0, while 3.5
      // fails as value.not.integer.
      if (!node.isIntegralNumber() && !(node.isNumber() && node.asDouble() == Math.rint(node.asDouble()))) {
        errors.add(new ValidationError(name, value(node), "value.not.integer"));
      } else {
        validateNumber(name, node, (BaseNumberType<?, ?>) schema, errors);
      }
    } else if (schema instanceof NumberType) {
      if (!node.isNumber()) {
        errors.add(new ValidationError(name, value(node), "value.not.number"));
      } else {
        validateNumber(name, node, (BaseNumberType<?, ?>) schema, errors);
      }
    } else if (schema instanceof BooleanType) {
      if (!node.isBoolean()) {
        errors.add(new ValidationError(name, value(node), "value.not.boolean"));
      }
    } else if (schema instanceof ArrayType) {
      validateArray(path, node, (ArrayType<?>) schema, root, errors);
    } else if (schema instanceof ObjectType) {
      validateObject(path, node, (ObjectType) schema, root, errors);
    }
  }

  private void validateString(String name, JsonNode node, StringType schema, List<ValidationError> errors) {
    // Any value that is not text fails, except a number under the date-time format. In both cases
    // no further string checks run.
    if (!node.isTextual()) {
      // dates may be written as epoch millis
      if (!(node.isNumber() && "date-time".equals(schema.getFormat()))) {
        errors.add(new ValidationError(name, value(node), "value.not.string"));
      }
      return;
    }
    String text = node.asText();
    // Allowed values match ignoring case: with allowed [Foo], the text foo passes.
    if (!schema.getAllowedValues().isEmpty()
        && schema.getAllowedValues().stream().noneMatch(allowed -> allowed.equalsIgnoreCase(text))) {
      errors.add(new ValidationError(name, text, "value.not.allowed"));
    }
    // Lengths are counted in UTF-16 chars by String.length, so a character outside the basic plane
    // counts as two.
    if (schema.getMinLength() != null && text.length() < schema.getMinLength()) {
      errors.add(new ValidationError(name, text, "value.too.short"));
    }
    if (schema.getMaxLength() != null && text.length() > schema.getMaxLength()) {
      errors.add(new ValidationError(name, text, "value.too.long"));
    }
    // Uses find, not matches, so an unanchored pattern may match any part of the text. The pattern
    // is compiled again on every check.
    if (schema.getPattern() != null && !Pattern.compile(schema.getPattern()).matcher(text).find()) {
      errors.add(new ValidationError(name, text, "value.pattern.mismatch"));
    }
    // The regex format means the text itself must compile as a regular expression. The compile
    // exception is kept with the error.
    if ("regex".equals(schema.getFormat())) {
      try {
        Pattern.compile(text);
      } catch (PatternSyntaxException e) {
        errors.add(new ValidationError(name, text, "value.invalid.regex", e));
      }
    }
  }

  private void validateNumber(String name, JsonNode node, BaseNumberType<?, ?> schema, List<ValidationError> errors) {
    double value = node.asDouble();
    if (schema.getMinimum() != null) {
      double min = schema.getMinimum().doubleValue();
      // Values and bounds are compared as doubles. With minimum 5 exclusive, 5 fails as
      // value.too.small and 5.1 passes; without exclusive, 5 passes.
      if (value < min || (schema.isExclusiveMinimum() && value == min)) {
        errors.add(new ValidationError(name, value(node), "value.too.small"));
      }
    }
    if (schema.getMaximum() != null) {
      double max = schema.getMaximum().doubleValue();
      if (value > max || (schema.isExclusiveMaximum() && value == max)) {
        errors.add(new ValidationError(name, value(node), "value.too.large"));
      }
    }
    // A multipleOf of zero is skipped to avoid dividing by it. The quotient may be up to 1e-9 from
    // a whole number to absorb float error: 0.3 / 0.1 gives 2.9999999999999996, which passes.
    if (schema.getMultipleOf() != null && schema.getMultipleOf().doubleValue() != 0) {
      double quotient = value / schema.getMultipleOf().doubleValue();
      if (Math.abs(quotient - Math.rint(quotient)) > 1e-9) {
        errors.add(new ValidationError(name, value(node), "value.not.multiple"));
      }
    }
    // Allowed values are compared numerically, so both 2 and 2.0 match an allowed 2L.
    if (!schema.getAllowedValues().isEmpty()
        && schema.getAllowedValues().stream().noneMatch(allowed -> allowed.doubleValue() == value)) {
      errors.add(new ValidationError(name, value(node), "value.not.allowed"));
    }
  }

  private void validateArray(Optional<String> path, JsonNode node, ArrayType<?> schema, ObjectType root, List<ValidationError> errors) {
    String name = path.or("");
    if (!node.isArray()) {
      errors.add(new ValidationError(name, value(node), "value.not.array"));
      return;
    }
    if (schema.getMinItems() != null && node.size() < schema.getMinItems()) {
      errors.add(new ValidationError(name, value(node), "items.too.few"));
    }
    if (schema.getMaxItems() != null && node.size() > schema.getMaxItems()) {
      errors.add(new ValidationError(name, value(node), "items.too.many"));
    }
    // Duplicates are found by JsonNode equality. Only one error is added, however many duplicates
    // there are.
    if (Boolean.TRUE.equals(schema.getUniqueItems())) {
      Set<JsonNode> seen = new HashSet<>();
      for (JsonNode item : node) {
        if (!seen.add(item)) {
          errors.add(new ValidationError(name, value(node), "items.not.unique"));
          break;
        }
      }
    }
    // Each item is checked against the item schema with a path such as tags[0], or just [0] at the
    // top level. With no item schema, validateNode skips the items.
    for (int i = 0; i < node.size(); i++) {
      validateNode(Optional.of(name + "[" + i + "]"), node.get(i), schema.getItems(), root, errors);
    }
  }

  private void validateObject(Optional<String> path, JsonNode node, ObjectType schema, ObjectType root, List<ValidationError> errors) {
    String name = path.or("");
    if (!node.isObject()) {
      errors.add(new ValidationError(name, value(node), "value.not.object"));
      return;
    }
    // A required property that is absent or JSON null is reported under its full path with a null
    // value.
    if (schema.getRequired() != null) {
      for (String required : schema.getRequired()) {
        JsonNode child = node.get(required);
        if (child == null || child.isNull()) {
          errors.add(new ValidationError(resolveName(path, required), null, "value.required"));
        }
      }
    }
    // The count covers every field present, including undeclared ones and explicit nulls.
    if (schema.getMinProperties() != null && node.size() < schema.getMinProperties()) {
      errors.add(new ValidationError(name, value(node), "properties.too.few"));
    }
    if (schema.getMaxProperties() != null && node.size() > schema.getMaxProperties()) {
      errors.add(new ValidationError(name, value(node), "properties.too.many"));
    }
    Object additional = schema.getAdditionalProperties();
    Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      // Declared properties use their own schema. Other fields use additionalProperties only when
      // it is a schema; otherwise the null schema makes validateNode skip them, so undeclared
      // fields never cause an error here.
      AnyType propertySchema = schema.getProperties().get(field.getKey());
      if (propertySchema == null && additional instanceof AnyType) {
        propertySchema = (AnyType) additional;
      }
      validateNode(Optional.of(resolveName(path, field.getKey())), field.getValue(), propertySchema, root, errors);
    }
  }

  private Object value(JsonNode node) {
    // Scalars become plain Java values for the error, while arrays and objects become their JSON
    // text.
    return node.isValueNode() ? objectMapper.convertValue(node, Object.class) : node.toString();
  }
}
