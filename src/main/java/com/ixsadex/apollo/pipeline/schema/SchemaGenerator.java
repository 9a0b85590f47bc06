/*
 * Builds a JSON-schema-like ObjectType tree from Java classes by reading schema annotations on
 * their fields and public methods. processObject is the entry point: it first recurses up the
 * superclass chain so parent properties land in the same ObjectType, then adds the class's own
 * properties via processField, which dispatches on the Java type to the string, enum, integer,
 * number, boolean, collection, map or nested-object builders. Collections and maps recurse through
 * createArrayType and createMapType, and nested classes go back through processObject. A
 * per-thread record of the outermost class lets a collection of that class point to the root as
 * "#" instead of recursing.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.EnumProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.MapProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRefFactory;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.UseSchemaGrouping;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build a schema json from java classes by introspecting
 * annotations.
 *
 */
public class SchemaGenerator {
  /**
   * Holds the class that started the current generation on this thread, so calls on separate
   * threads do not see each other's root; only the call that set it clears it, and createArrayType
   * compares element classes against it to detect self-reference.
   */
  private static ThreadLocal<Class> topLevelObject = new ThreadLocal<>();
  /**
   * Shared mapper used to parse JSON default values for collection and object properties.
   */
  private static final ObjectMapper objectMapper = ObjectMapperFactory.create();
  private static final Logger LOG = LoggerFactory.getLogger(SchemaGenerator.class);

  /**
   * Returns the schema for clazz; subClass is the class whose SchemaPropertyOverrides may replace
   * annotation values while collecting clazz's properties, and is null for a root call.
   */
  public static ObjectType processObject(Class clazz, Class subClass) {
    // Only the outermost call on a thread claims the root slot; recursive calls for superclasses
    // and nested types find it already set and leave it alone.
    boolean isTopLevel = false;
    if (topLevelObject.get() == null) {
      isTopLevel = true;
      topLevelObject.set(clazz);
    }

    try {
    Class<?> superClazz = clazz.getSuperclass();
    ObjectType schema;
    // Recursion ends at a class with no superclass (Object), so the schema object is created once
    // at the top of the hierarchy and each level adds to the instance returned by its parent.
    if (superClazz == null) {
      schema = ObjectType.create();
    } else {
      // Passing clazz as the subclass lets the parent's properties pick up overrides declared on
      // clazz.
      schema = processObject(superClazz, clazz);
    }

    Annotations.Schema schemaAnnot = (Annotations.Schema) clazz.getAnnotation(Annotations.Schema.class);
    if (schemaAnnot != null) {
      schema.withTitle(schemaAnnot.title())
              .withDescription(schemaAnnot.description())
              .withCategory(schemaAnnot.category())
              .withUnsafe(schemaAnnot.unsafe());
      schema.withCategoryPriority(schemaAnnot.categoryPriority());
    }

    // Interface-declared properties are added to the same ordered set, so they are processed in
    // the loop below together with the class's own.
    Set<AccessibleProperty> properties = getAnnotatedProperties(clazz, subClass);
    ReflectionUtils.getAnnotatedPropertiesForInterfaceHierarchy(clazz, subClass, properties);
    Set<String> allParams = new HashSet<>();
    for (AccessibleProperty property : properties) {
      schema.withProperty(property.getName(), processField(property));
      // Hidden properties still appear in the schema; they are only left out of the names eligible
      // for base grouping.
      if (!property.isHidden()) {
        allParams.add(property.getName());
      }
      if (property.isRequired()) {
        schema.withRequired(property.getName());
      }
    }

    // Names already placed in a group on this class, so base grouping does not put them in a
    // second group.
    Set<String> groupedParams = new HashSet<>();
    SchemaPropertyGroups groups = (SchemaPropertyGroups) clazz.getAnnotation(SchemaPropertyGroups.class);
    if (groups != null) {
      for (SchemaPropertyGroup group : groups.value()) {
        schema.withPropertyGroup(group.label(), group.properties());
        groupedParams.addAll(Arrays.asList(group.properties()));
      }
    }
    // Falls back to the grouping recorded by the superclass level, so a @UseSchemaGrouping on a
    // parent also groups the properties each subclass adds.
    UseSchemaGrouping baseSchemaGrouping = (clazz.getAnnotation(UseSchemaGrouping.class) != null) ?
            (UseSchemaGrouping) clazz.getAnnotation(UseSchemaGrouping.class) :
            schema.getUseSchemaGrouping();
    if (baseSchemaGrouping != null) {
      schema.withUseSchemaGrouping(baseSchemaGrouping);
      schema = initBaseSchemaGrouping(allParams, groupedParams, schema, baseSchemaGrouping.value());
    }

    // Clears the root slot before overrides are applied; the finally block repeats this so an
    // exception cannot leave a stale root on the thread.
    if (isTopLevel) topLevelObject.set(null);

    SchemaPropertyOverrides defValOverrides =
            (SchemaPropertyOverrides) clazz.getAnnotation(SchemaPropertyOverrides.class);
    // Overrides run after the superclass's, because the parent level returned first, so on
    // conflict a subclass override is the last one applied.
    if (defValOverrides != null && defValOverrides.values().length > 0)
      for (SchemaPropertyOverride override : defValOverrides.values()) {
          applyPropertyOverrides(schema, override);
      }

    return schema;
    } finally {
      if (isTopLevel) topLevelObject.set(null);
    }
  }

  /**
   * Copies groups declared on the baseSchemaGrouping class, keeping only members collected at this
   * level and not yet grouped. Example: base group "Advanced" = [a, b, c], classParams = {a, c,
   * d}, groupedParams = {c}, gives a group "Advanced" with [a]; a group left empty is not added.
   */
  public static ObjectType initBaseSchemaGrouping(Set<String> classParams, Set<String> groupedParams, ObjectType schema, Class baseSchemaGrouping) {
    SchemaPropertyGroups baseSchemaGroups = (SchemaPropertyGroups) baseSchemaGrouping.getAnnotation(SchemaPropertyGroups.class);
    if (baseSchemaGroups != null) {
      for (SchemaPropertyGroup grp : baseSchemaGroups.value()) {
        List<String> fieldsToProcess = new LinkedList<String>();
        List<String> grpValues = Arrays.asList(grp.properties());
        for (String param : grpValues) {
          if (classParams.contains(param) && !groupedParams.contains(param)) {
            fieldsToProcess.add(param);
          }
        }
        if (!fieldsToProcess.isEmpty()) {
          schema.withPropertyGroup(grp.label(), fieldsToProcess.toArray(new String[0]));
        }
      }
    }
    return schema;
  }

  /**
   * Root entry point; no subclass overrides apply to the top class's own properties.
   */
  public static ObjectType processObject(Class clazz) {
    return processObject(clazz, null);
  }

    /**
     * Changes an already-built property schema in place; the override is located by its field name
     * in the schema's property map.
     */
    private static void applyPropertyOverrides(ObjectType schema, SchemaPropertyOverride override) {
        AnyType p = schema.getProperties().get(override.field());
      // A scalar default string is converted to match the property type, e.g. "5" on an
      // IntegerType becomes Long 5 and "true" on a BooleanType becomes Boolean.TRUE; any other
      // type keeps the string.
      if (StringUtils.isNotEmpty(override.defaultValue())){
        if (p instanceof IntegerType) {
          p.withDefaultValue(Long.valueOf(override.defaultValue()));
        } else if (p instanceof BooleanType){
          p.withDefaultValue(Boolean.valueOf(override.defaultValue()));
        } else if (p instanceof NumberType){
          p.withDefaultValue(Double.valueOf(override.defaultValue()));
        } else {
          p.withDefaultValue(override.defaultValue());
        }
      } else if (override.defaultValueArray() != null && override.defaultValueArray().length != 0){
        p.withDefaultValue(Arrays.asList(override.defaultValueArray()));
      }
      if (StringUtils.isNotEmpty(override.description())) {
        p.withDescription(override.description());
      }
      if (StringUtils.isNotEmpty(override.title())) {
        p.withTitle(override.title());
      }
      if (override.hints() != null && override.hints().length > 0) {
        // Hints are replaced, not merged with the existing ones.
        p.hints = new HashSet<>(Arrays.asList(override.hints()));
      }
      // Every override brings the required list into line with override.required(): a field that
      // is listed and not required is removed, and one that is required and not listed is added.
      if (schema.getRequired() != null && (schema.getRequired().contains(override.field()) && !override.required())) {
        schema.getRequired().remove(override.field());
      } else if ((schema.getRequired() == null || !schema.getRequired().contains(override.field()))
              && override.required()) {
        schema.withRequired(override.field());
      }
    }

  /**
   * Chooses the SchemaProperty that describes a member. Without a SchemaPropertyRef it returns the
   * member's own annotation, or, when subClass carries an override whose field equals the
   * annotation's name, a synthetic annotation taking title, required, hints, description and
   * default from the override and keeping the name, group and default supplier.
   */
  private static SchemaProperty resolveFieldSchemaProperty(AccessibleObject field, Class<?> clazz, Class<?> subClass) {
    SchemaPropertyRef ref = field.getAnnotation(SchemaPropertyRef.class);
    if (ref == null) {
      SchemaProperty p = field.getAnnotation(SchemaProperty.class);
      if (p != null && subClass != null) {
        try {
          SchemaPropertyOverrides defValOverrides =
                  subClass.getAnnotation(SchemaPropertyOverrides.class);
          if (defValOverrides != null && defValOverrides.values().length > 0)
            for (SchemaPropertyOverride override : defValOverrides.values()) {
              // Matching uses the annotation's explicit name, so a member whose name() is empty
              // only matches an override whose field is also empty.
              if (override.field().equals(p.name())) {
                return new SchemaProperty() {
                  @Override
                  public Class<? extends Annotation> annotationType() {return p.annotationType();}

                  @Override
                  public String title() { return override.title(); }

                  @Override
                  public boolean required() { return override.required(); }

                  @Override
                  public String name() { return p.name(); }

                  @Override
                  public String[] hints() { return override.hints(); }

                  @Override
                  public String group() { return p.group(); }

                  @Override
                  public String description() { return override.description(); }

                  @Override
                  public String defaultValue() { return override.defaultValue(); }

                  @Override
                  public Class<? extends Supplier<String>> defaultValueSupplier() { return p.defaultValueSupplier(); }
                };
              }
            }
          return p;
        }
        catch (NullPointerException e) {
          // If reading the overrides fails with a null pointer, the plain annotation is used.
          return field.getAnnotation(SchemaProperty.class);
        }
      }
      return p;
    }
    // With a SchemaPropertyRef, a factory class built through its no-arg constructor produces the
    // annotation from the Java member name; if the factory returns null the member's own
    // SchemaProperty is used.
    try {
      String name;
      if (field instanceof Field) {
        name = ((Field)field).getName();
      } else if (field instanceof Method) {
        name = ((Method)field).getName();
      } else {
        throw new IllegalStateException(field.toString() + " should be either field or method");
      }
      SchemaProperty res = ((SchemaPropertyRefFactory)ref.clazz().newInstance()).apply(name);
      if (res != null) {
        return res;
      }
    } catch (IllegalAccessException|InstantiationException e) {
      LOG.error(clazz + " class has no field or method " + field, e);
      // Rethrows the reflective failure as an unchecked exception, so the fallback below is
      // reached only when the factory returned null.
      Throwables.propagate(e);
    }
    return field.getAnnotation(SchemaProperty.class);
  }

  /**
   * Collects every member carrying a resolvable SchemaProperty: declared fields of this class of
   * any visibility, then public methods including inherited ones, in that order inside an
   * insertion-ordered set.
   */
  public static Set<AccessibleProperty> getAnnotatedProperties(Class<?> clazz, Class<?> subClass) {
    Set<AccessibleProperty> properties = new LinkedHashSet<>();
    for (Field field : clazz.getDeclaredFields()) {
      SchemaProperty schemaProperty = resolveFieldSchemaProperty(field, clazz, subClass);
      if (schemaProperty != null) {
        // An explicit annotation name wins over the Java field name.
        String name = schemaProperty.name().isEmpty() ? field.getName() : schemaProperty.name();
        properties.add(
            new AccessibleProperty(name, field, field.getType(), field.getGenericType(), schemaProperty.required()));
      }
    }
    for (Method method : clazz.getMethods()) {
      SchemaProperty schemaProperty = resolveFieldSchemaProperty(method, clazz, subClass);
      if (schemaProperty != null) {
        String name = schemaProperty.name().isEmpty() ? getPropertyNameFromMethod(method) : schemaProperty.name();
        properties.add(new AccessibleProperty(name, method, method.getReturnType(), method.getGenericReturnType(),
            schemaProperty.required()));
      }
    }
    return properties;
  }

  /**
   * Derives a bean-style name: "getMaxSize" becomes "maxSize", and "isEnabled" becomes "enabled"
   * only when the return type is the Boolean wrapper; any other name, including an "is" method
   * returning primitive boolean, is kept as written.
   */
  private static String getPropertyNameFromMethod(Method method) {
    String name = method.getName();
    if (name.startsWith("get")) {
      name = name.substring("get".length());
      name = name.substring(0, 1).toLowerCase() + name.substring(1);
    } else if (name.startsWith("is") && Boolean.class.equals(method.getReturnType())) {
      name = name.substring("is".length());
      name = name.substring(0, 1).toLowerCase() + name.substring(1);
    }
    return name;
  }

  /**
   * An Optional<T> property is described as T. Checks run in this order, so enums are caught
   * before the string test, and Pattern, URL, URI and Date count as strings. Everything else is
   * treated as a nested object.
   */
  public static AnyType processField(AccessibleProperty accessibleProperty) {
    // The resolved SchemaProperty is required here and its title, description and hints are
    // applied after the type-specific builder, so they take precedence over values that builder
    // set.
    AccessibleObject accessibleObject = accessibleProperty.getAccessibleObject();
    Type type = accessibleProperty.getGenericType();
    Class<?> clazz;
    // Only a parameterized Optional is unwrapped; a raw Optional keeps Optional as its class and
    // falls through to the nested-object case.
    if (accessibleProperty.getType().equals(Optional.class) && type instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) type;
      clazz = (Class) pt.getActualTypeArguments()[0];
    } else {
      clazz = accessibleProperty.getType();
    }

    // subClass is null here, so subclass overrides are not applied at this step; processObject
    // applies them to the finished property schema afterwards.
    SchemaProperty schemaProperty = resolveFieldSchemaProperty(accessibleObject, clazz, null);
    if (schemaProperty == null) {
      throw new IllegalStateException("Missing required @SchemaProperty annotation");
    }

    AnyType fieldSchema;
    if (isEnumType(clazz)) {
      fieldSchema = processEnum(accessibleObject, clazz);
    } else if (isStringType(clazz)) {
      fieldSchema = processString(accessibleObject, clazz, null);
    } else if (isIntegerType(clazz)) {
      fieldSchema = processInteger(accessibleObject);
    } else if (isNumberType(clazz)) {
      fieldSchema = processNumber(accessibleObject, true);
    } else if (isBooleanType(clazz)) {
      fieldSchema = processBoolean(accessibleObject);
    } else if (isArrayType(clazz)) {
      // Collections and maps cast the generic type to ParameterizedType, so a raw List or Map
      // property fails with a ClassCastException.
      fieldSchema = processArray(accessibleObject, (ParameterizedType) type, clazz);
    } else if (isMapType(clazz)) {
      fieldSchema = processMap(accessibleObject, (ParameterizedType) type);
    } else {
      // A nested class is processed as its own subclass, so overrides declared on that class apply
      // to its own properties.
      fieldSchema = processObject(clazz, clazz);
      SchemaProperty schemaPropertyObject = resolveFieldSchemaProperty(accessibleObject, clazz, null);
      String defaultValue = resolveSchemaPropertyDefaultValue(schemaPropertyObject);

      if (!defaultValue.isEmpty()) {
        // An object default is a JSON document for the nested class; its values are spread onto
        // the matching child property schemas.
        resolveObjectDefaultValue((ObjectType)fieldSchema, defaultValue, clazz);
      }
    }

    //Apply schema property
    fieldSchema.withTitle(schemaProperty.title());
    fieldSchema.withDescription(schemaProperty.description());
    fieldSchema.withHints(schemaProperty.hints());
    fieldSchema.withAccessibleProperty(accessibleProperty);

    return fieldSchema;
  }

  // Uses defaultValue if set, otherwise the value from defaultValueSupplier
  private static String resolveSchemaPropertyDefaultValue(SchemaProperty schemaProperty) {

    // Take default value first
    if (schemaProperty.defaultValue() !=  null && !schemaProperty.defaultValue().isEmpty()) {
      // A non-empty defaultValue wins and the supplier is not instantiated. Every caller treats an
      // empty result as no default.
      return schemaProperty.defaultValue();
    }

    // Fall back to the supplier
    Class<? extends Supplier<String>> supplierClass = schemaProperty.defaultValueSupplier();
    Supplier<String> supplier;
    try {
      // The supplier class needs an accessible no-arg constructor; a new instance is made on every
      // call.
      supplier = supplierClass.newInstance();
    }
    catch (InstantiationException|IllegalAccessException e) {
      throw new IllegalArgumentException("Invalid default value Supplier - could not instantiate", e);
    }

    return supplier.get();
  }

  public static StringType processString(AccessibleObject accessibleObject, Class<?> clazz, Class<?> subType) {
    // Starts from the format implied by the Java class, which a non-empty StringProperty.format
    // replaces below.
    StringType fieldSchema = createStringType(clazz);

    SchemaProperty schemaProperty = resolveFieldSchemaProperty(accessibleObject, clazz, subType);
    String def = resolveSchemaPropertyDefaultValue(schemaProperty);

    if (!def.isEmpty()) {
      fieldSchema.withDefaultValue(def);
    }

    StringProperty annot = accessibleObject.getAnnotation(StringProperty.class);
    if (annot != null) {
      if (!annot.format().isEmpty()) {
        fieldSchema.withFormat(annot.format());
      }

      // -1 is the unset marker for both length bounds; 0 is a real bound.
      if (annot.minLength() > -1) {
        fieldSchema.withMinLength(annot.minLength());
      }

      if (annot.maxLength() > -1) {
        fieldSchema.withMaxLength(annot.maxLength());
      }

      if (!annot.pattern().isEmpty()) {
        // Compiling up front makes an invalid regex fail with PatternSyntaxException during
        // generation instead of being emitted.
        Pattern.compile(annot.pattern()); // confirm pattern compiles

        fieldSchema.withPattern(annot.pattern());
      }

      // The NULL constants mark no reference; any other resource type is emitted by its name.
      if (!annot.reference().equals(FusionResourceType.NULL)) {
        fieldSchema.withReference(annot.reference().getName());
      }

      if (!annot.blobType().equals(BlobResourceType.NULL)) {
        fieldSchema.withBlobReference(annot.blobType().getName());
      }

      fieldSchema.withEncrypted(annot.encrypted());

      // Allowed values are the static list followed by the supplier's values, in that order, with
      // no de-duplication.
      List<String> allowedValues = new ArrayList<>(Arrays.asList(annot.allowedValues()));

      Class<? extends Supplier<String[]>> supplierClass = annot.allowedValuesSupplier();
      Supplier<String[]> supplier;
      try {
        supplier = supplierClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        throw new IllegalArgumentException("Invalid allowedValues Supplier - could not instantiate", e);
      }
      allowedValues.addAll(Arrays.asList(supplier.get()));

      fieldSchema.withAllowedValues(allowedValues.toArray(new String[0]));
    }
    return fieldSchema;
  }

  /**
   * Assignability is used, so subclasses also match, e.g. java.sql.Timestamp extends Date and gets
   * "date-time"; URL and URI share the "url" format and plain strings get none.
   */
  public static StringType createStringType(Class<?> clazz) {
    StringType fieldSchema = StringType.create();

    //Set basic formats
    if (Pattern.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("regex");
    } else if (Date.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("date-time");
    } else if (URL.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("url");
    } else if (URI.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("url");
    }

    return fieldSchema;
  }

  /**
   * Both class arguments are null because only the member's own annotation is needed; overrides
   * are not consulted here.
   */
  public static IntegerType processInteger(AccessibleObject accessibleObject) {
    IntegerType fieldSchema = IntegerType.create();

    SchemaProperty schemaProperty = resolveFieldSchemaProperty(accessibleObject, null, null);

    String def = resolveSchemaPropertyDefaultValue(schemaProperty);

    if (!def.isEmpty()) {
      // A non-numeric default throws NumberFormatException from Long.valueOf.
      fieldSchema.withDefaultValue(Long.valueOf(def));
    }

    IntegerProperty annot = accessibleObject.getAnnotation(IntegerProperty.class);
    if (annot != null) {
      // Long.MIN_VALUE and Long.MAX_VALUE are the unset markers for the bounds, and a multipleOf
      // of 0 means no constraint.
      if (annot.minimum() > Long.MIN_VALUE) {
        fieldSchema.withMinimum(annot.minimum(), annot.exclusiveMinimum());
      }

      if (annot.maximum() < Long.MAX_VALUE) {
        fieldSchema.withMaximum(annot.maximum(), annot.exclusiveMaximum());
      }

      if (annot.multipleOf() != 0) {
        fieldSchema.withMultipleOf(annot.multipleOf());
      }

      for (long value : annot.allowedValues()) {
        // withAllowedValues is called once per value with a one-element array.
        fieldSchema.withAllowedValues(new Long[]{value});
      }
    }
    return fieldSchema;
  }

  /**
   * addDefaultValue is false when the number describes collection items, so a property default is
   * not copied onto each element.
   */
  public static NumberType processNumber(AccessibleObject accessibleObject, Boolean addDefaultValue) {
    NumberType fieldSchema = NumberType.create();

    SchemaProperty schemaProperty = resolveFieldSchemaProperty(accessibleObject, null, null);

    if (addDefaultValue) {
      String def = resolveSchemaPropertyDefaultValue(schemaProperty);

      if (!def.isEmpty()) {
        fieldSchema.withDefaultValue(Double.valueOf(def));
      }
    }

    NumberProperty annot = accessibleObject.getAnnotation(NumberProperty.class);
    if (annot != null) {
      // Skips the minimum when it equals Double.MIN_VALUE, the smallest positive double, or when
      // it is at or below -Double.MAX_VALUE.
      if (annot.minimum() != Double.MIN_VALUE && annot.minimum() > -Double.MAX_VALUE) {
        fieldSchema.withMinimum(annot.minimum(), annot.exclusiveMinimum());
      }

      if (annot.maximum() < Double.MAX_VALUE) {
        fieldSchema.withMaximum(annot.maximum(), annot.exclusiveMaximum());
      }

      if (annot.multipleOf() != 0) {
        fieldSchema.withMultipleOf(annot.multipleOf());
      }

      for (double value : annot.allowedValues()) {
        fieldSchema.withAllowedValues(new Double[]{value});
      }
    }

    return fieldSchema;
  }

  public static BooleanType processBoolean(AccessibleObject accessibleObject) {
    BooleanType fieldSchema = BooleanType.create();

    SchemaProperty schemaProperty = resolveFieldSchemaProperty(accessibleObject, null, null);

    String def = resolveSchemaPropertyDefaultValue(schemaProperty);

    if (!def.isEmpty()) {
      // Boolean.valueOf yields true only for "true" in any letter case; every other non-empty
      // string becomes false.
      fieldSchema.withDefaultValue(Boolean.valueOf(def));
    }

    BooleanProperty annot = accessibleObject.getAnnotation(BooleanProperty.class);

    return fieldSchema;
  }

  public static StringType processEnum(AccessibleObject accessibleObject, Class<?> clazz) {
    // The enum constants become the allowed values before the default is checked against them.
    StringType fieldSchema = createEnumType(clazz);

    SchemaProperty schemaProperty = resolveFieldSchemaProperty(accessibleObject, clazz, null);
    String def = resolveSchemaPropertyDefaultValue(schemaProperty);

    if (!def.isEmpty()) {
      //Make sure the def value is in allowedValues
      if (!fieldSchema.getAllowedValues().contains(def)) {
        throw new IllegalArgumentException("Invalid default value '" + def + "' for enum " + clazz);
      }
      fieldSchema.withDefaultValue(def);
    }

    EnumProperty annot = accessibleObject.getAnnotation(EnumProperty.class);

    return fieldSchema;
  }

  public static StringType createEnumType(Class<?> clazz) {
    Object[] constants = clazz.getEnumConstants();
    String[] strings = new String[constants.length];
    for (int i = 0; i < constants.length; i++) {
      // Uses toString, so an enum that overrides toString exposes that text, lower-cased, rather
      // than its constant name.
      strings[i] = constants[i].toString().toLowerCase();
    }
    return StringType.create().withAllowedValues(strings);
  }

  /**
   * Parses the default as JSON into the declared collection type, e.g. List<String> with
   * "[\"a\",\"b\"]" gives [a, b]; a value that is not valid JSON, such as plain a, is stored as
   * the one-element list [a].
   */
  private static void resolveArrayDefaultValue(ArrayType<?> arraySchema, String defVal, ParameterizedType type) {
    if (defVal != null && !defVal.isEmpty()) {
      try {
        Collection<?> defaultValue = objectMapper.readValue(
                defVal, objectMapper.getTypeFactory().constructType(type)
        );
        arraySchema.withDefaultValue(defaultValue);
      } catch (IOException e) {
        LOG.debug("Schema default value '" + defVal + "' cannot be deserialized as json, treating as single value");
        arraySchema.withDefaultValue(Collections.singletonList(defVal));
      }
    }
  }

  /**
   * Deserializes the default into the property's class, then walks the annotated properties of the
   * resulting object and sets each non-null value as the default of the child schema with the same
   * name; names without a child schema are ignored.
   */
  private static void resolveObjectDefaultValue(ObjectType objectSchema, String defaultValue, Class<?> type) {
    if (Strings.isNullOrEmpty(defaultValue)) {
      return;
    }

    try {
      Object defaultObject = objectMapper.readValue(
              defaultValue, objectMapper.getTypeFactory().constructType(type)
      );

      Map<String, AnyType> schemaProperties = objectSchema.getProperties();
      Set<AccessibleProperty> propertySet = new HashSet<>();
      ReflectionUtils.getAnnotatedPropertiesForClassHierarchy(defaultObject.getClass(), propertySet);
      for (AccessibleProperty property : propertySet) {
        Object value = ReflectionUtils.getValueForProperty(defaultObject, property);
        if (schemaProperties.get(property.getName()) != null && value != null) {
          schemaProperties.get(property.getName()).withDefaultValue(value);
        }
      }
    } catch (IOException e) {
      // On a parse failure the raw string becomes the object schema's own default.
      LOG.warn("Schema default value '" + defaultValue + "' cannot be deserialized as " + type);
      objectSchema.withDefaultValue(defaultValue);
    }
  }

  /**
   * Matches by type name, so only exactly String, Integer and Boolean are accepted, not primitives
   * or subclasses.
   */
  private static boolean isPrimitiveOrString(Type type){
    String stringType = type.getTypeName();
    return  stringType.equals("java.lang.String") ||
            stringType.equals("java.lang.Integer") ||
            stringType.equals("java.lang.Boolean");
  }

  /**
   * clazz is non-null only when called from processField; nested collections pass null, so only
   * the outermost collection reads the SchemaProperty default.
   */
  private static ArrayType<?> processArray(AccessibleObject accessibleObject, ParameterizedType type, Class<?> clazz) {
    ArrayType<?> arraySchema = createArrayType(accessibleObject, type);

    ArrayProperty arrayProperty = accessibleObject.getAnnotation(ArrayProperty.class);
    if (arrayProperty != null) {
      // -1 is the unset marker for both item bounds.
      if (arrayProperty.minItems() > -1) {
        arraySchema.withMinItems(arrayProperty.minItems());
      }

      if (arrayProperty.maxItems() > -1) {
        arraySchema.withMaxItems(arrayProperty.maxItems());
      }
    }
    if (clazz != null){
      SchemaProperty schemaProperty = resolveFieldSchemaProperty(accessibleObject, clazz, null);
      String defVal = resolveSchemaPropertyDefaultValue(schemaProperty);
      // Applied after createArrayType handled any ArrayProperty default, so when both are present
      // the SchemaProperty default is set last.
      resolveArrayDefaultValue(arraySchema, defVal, type);
    }

    return arraySchema;
  }

  public static ArrayType<?> processArray(AccessibleObject accessibleObject, ParameterizedType type) {
    return processArray(accessibleObject, type, null);
  }

  /**
   * Builds the item schema from the single type argument. Element builders are given the same
   * member, so the property's StringProperty, IntegerProperty and similar annotations constrain
   * each item.
   */
  public static ArrayType<?> createArrayType(AccessibleObject accessibleObject, ParameterizedType type) {
    if (!Collection.class.isAssignableFrom((Class) type.getRawType())) {
      throw new IllegalArgumentException("Expected Collection type, found " + (Class) type.getRawType());
    }

    Type[] typeParams = type.getActualTypeArguments();
    if (typeParams.length != 1) {
      throw new IllegalStateException("Expected one type param for an array type, saw " + typeParams.length);
    }

    ArrayType<?> arraySchema;
    Type itemType = typeParams[0];
    if (itemType instanceof ParameterizedType) {
      Type itemRawType = ((ParameterizedType) itemType).getRawType();
      Class<?> itemRawClass = (Class<?>) itemRawType;
      if (Collection.class.isAssignableFrom(itemRawClass)) {
        // A collection of collections recurses through the public overload, so inner levels
        // receive no SchemaProperty default.
        arraySchema = ArrayType.createArrayArray(processArray(accessibleObject, (ParameterizedType) itemType));
      } else if (Map.class.isAssignableFrom(itemRawClass)) {
        arraySchema = ArrayType.createObjectArray(processMap(accessibleObject, (ParameterizedType) itemType));
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      Class<?> clazz = (Class<?>) itemType;
      if (isStringType(clazz)) {
        arraySchema = ArrayType.createStringArray(processString(accessibleObject, clazz, null));
      } else if (isEnumType(clazz)) {
        arraySchema = ArrayType.createStringArray(processEnum(accessibleObject, clazz));
      } else if (isIntegerType(clazz)) {
        arraySchema = ArrayType.createIntegerArray(processInteger(accessibleObject));
      } else if (isNumberType(clazz)) {
        arraySchema = ArrayType.createNumberArray(processNumber(accessibleObject, false));
      } else if (isBooleanType(clazz)) {
        arraySchema = ArrayType.createBooleanArray(processBoolean(accessibleObject));
      } else if (clazz.equals(topLevelObject.get())) {
        // Self reference to the top-level object
        arraySchema = ArrayType.createRefArray(RefType.create().withTypeRef("#"));
      } else {
        arraySchema = ArrayType.createObjectArray(processObject(clazz, null));
      }
    }

    Class<?> rawClass = (Class<?>) type.getRawType();
    // uniqueItems follows the collection kind: List allows duplicates, Set does not, and any other
    // Collection such as a Queue is rejected.
    if (List.class.isAssignableFrom(rawClass)) {
      arraySchema.withUniqueItems(false);
    } else if (Set.class.isAssignableFrom(rawClass)) {
      arraySchema.withUniqueItems(true);
    } else {
      throw new RuntimeException("Only List and Set collection types are supported");
    }

    ArrayProperty arrayProperty = accessibleObject.getAnnotation(ArrayProperty.class);
    if (arrayProperty != null) {
      String defVal = arrayProperty.defaultValue();
      resolveArrayDefaultValue(arraySchema, defVal, type);
    }

    return arraySchema;
  }

  /**
   * minProperties and maxProperties use -1 as the unset marker; the map shape itself comes from
   * createMapType.
   */
  public static ObjectType processMap(AccessibleObject accessibleObject, ParameterizedType type) {
    ObjectType fieldSchema = createMapType(accessibleObject, type);

    MapProperty mapProperty = accessibleObject.getAnnotation(MapProperty.class);
    if (mapProperty != null) {
      if (mapProperty.minProperties() > -1) {
        fieldSchema.withMinProperties(mapProperty.minProperties());
      }

      if (mapProperty.maxProperties() > -1) {
        fieldSchema.withMaxProperties(mapProperty.maxProperties());
      }
    }
    return fieldSchema;
  }

  public static ObjectType createMapType(AccessibleObject accessibleObject, ParameterizedType type) {
    if (!Map.class.isAssignableFrom((Class) type.getRawType())) {
      throw new IllegalArgumentException("Expected Map, found " + (Class) type.getRawType());
    }

    Type[] typeParams = type.getActualTypeArguments();
    if (typeParams.length != 2) {
      throw new IllegalStateException("Expected 2 type params for a Map, saw " + typeParams.length);
    }

    // The key type must be exactly String.class; a subtype or type variable is rejected.
    if (typeParams[0] != String.class) {
      throw new IllegalStateException("Only String keys are allowed for Maps, not " + typeParams[0]);
    }

    AnyType valueSchema;
    Type valueType = typeParams[1];
    if (valueType instanceof ParameterizedType) {
      Type itemRawType = ((ParameterizedType) valueType).getRawType();
      Class<?> itemRawClass = (Class<?>) itemRawType;
      if (Collection.class.isAssignableFrom(itemRawClass)) {
        valueSchema = processArray(accessibleObject, (ParameterizedType) valueType);
      } else if (Map.class.isAssignableFrom(itemRawClass)) {
        valueSchema = processMap(accessibleObject, (ParameterizedType) valueType);
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      Class<?> clazz = (Class<?>) valueType;
      if (isStringType(clazz)) {
        valueSchema = processString(accessibleObject, clazz, null);
      } else if (isEnumType(clazz)) {
        valueSchema = processEnum(accessibleObject, clazz);
      } else if (isIntegerType(clazz)) {
        valueSchema = processInteger(accessibleObject);
      } else if (isNumberType(clazz)) {
        valueSchema = processNumber(accessibleObject, true);
      } else if (isBooleanType(clazz)) {
        valueSchema = processBoolean(accessibleObject);
      } else {
        valueSchema = processObject(clazz, null);
      }
    }

    // A map becomes an object with no named properties whose additionalProperties schema describes
    // every value.
    return ObjectType.create().withAdditionalProperties(valueSchema);
  }

  public static boolean isIntegerType(Class<?> clazz) {
    // isAssignableFrom on a primitive class matches only that same primitive, so each line matches
    // exactly one type; byte, Byte and BigInteger are not integers here and fall through to later
    // checks.
    return short.class.isAssignableFrom(clazz) ||
            Short.class.isAssignableFrom(clazz) ||
            int.class.isAssignableFrom(clazz) ||
            Integer.class.isAssignableFrom(clazz) ||
            long.class.isAssignableFrom(clazz) ||
            Long.class.isAssignableFrom(clazz);
  }

  /**
   * BigDecimal and other Number subclasses are not covered, so processField treats them as nested
   * objects.
   */
  public static boolean isNumberType(Class<?> clazz) {
    return double.class.isAssignableFrom(clazz) ||
            Double.class.isAssignableFrom(clazz) ||
            float.class.isAssignableFrom(clazz) ||
            Float.class.isAssignableFrom(clazz);
  }

  public static boolean isBooleanType(Class<?> clazz) {
    return boolean.class.isAssignableFrom(clazz) ||
            Boolean.class.isAssignableFrom(clazz);
  }

  public static boolean isStringType(Class<?> clazz) {
    return String.class.isAssignableFrom(clazz) ||
            Pattern.class.isAssignableFrom(clazz) ||
            URL.class.isAssignableFrom(clazz) ||
            URI.class.isAssignableFrom(clazz) ||
            Date.class.isAssignableFrom(clazz);
  }

  public static boolean isEnumType(Class<?> clazz) {
    return clazz.isEnum();
  }

  public static boolean isMapType(Class<?> clazz) {
    return Map.class.isAssignableFrom(clazz);
  }

  /**
   * Any Collection counts, but createArrayType accepts only List and Set kinds.
   */
  public static boolean isArrayType(Class<?> clazz) {
    return Collection.class.isAssignableFrom(clazz);
  }

}
