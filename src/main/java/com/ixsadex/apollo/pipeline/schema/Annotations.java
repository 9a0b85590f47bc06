/*
 * Declares the runtime-retained annotations that describe configuration classes as schema
 * metadata. These are a type-level Schema, a per-field or per-method SchemaProperty, type-specific
 * constraint annotations for strings, numbers, integers, booleans, arrays, maps and enums, and
 * annotations for grouping and overrides. Because each one is retained at RUNTIME, schema-building
 * code can read them by reflection. The static newSchemaProperty factories build SchemaProperty
 * values directly in code, and SchemaPropertyRefFactory lets a subclass hand out such values by
 * field name. The two default supplier classes act as annotation defaults, since annotation
 * members cannot default to null.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

public class Annotations {
    private static final Logger LOG = LoggerFactory.getLogger(Annotations.class);

    /**
     * Builds a SchemaProperty instance at runtime with no annotated element behind it. Each member
     * simply returns the captured argument, so the hints array is returned as passed, and later
     * changes a caller makes to that array show up here.
     */
    public static SchemaProperty newSchemaProperty(String name, String title, String description, String defaultValue, Class<? extends Supplier<String>> defaultValueSupplier, String group, boolean required, String[] hints) {
        return new SchemaProperty() {
            @Override
            public Class<? extends Annotation> annotationType() {
                // Reporting SchemaProperty here lets code that checks annotationType() treat this
                // object like a declared annotation.
                return SchemaProperty.class;
            }

            @Override
            public String name() {
                return name;
            }

            @Override
            public String title() {
                return title;
            }

            @Override
            public String description() {
                return description;
            }

            @Override
            public String defaultValue() {
                return defaultValue;
            }

            @Override
            public Class<? extends Supplier<String>> defaultValueSupplier() {
                return defaultValueSupplier;
            }

            @Override
            public String group() {
                return group;
            }

            @Override
            public boolean required() {
                return required;
            }

            @Override
            public String[] hints() {
                return hints;
            }
        };
    }

    /**
     * Shorter overload that supplies DefaultDefaultValueSupplier, the same class the annotation
     * uses as its default, so both ways of building a SchemaProperty report the same supplier.
     */
    public static SchemaProperty newSchemaProperty(String name, String title, String description, String defaultValue, String group, boolean required, String[] hints) {
        return newSchemaProperty(name, title, description, defaultValue, DefaultDefaultValueSupplier.class, group, required, hints);
    }


    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface UseSchemaGrouping {
        Class<? extends Object> value();
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target(FIELD)
    public @interface MapProperty {
        int minProperties() default -1;

        int maxProperties() default -1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(FIELD)
    public @interface EnumProperty {

    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(FIELD)
    public @interface ArrayProperty {
        int minItems() default -1;

        int maxItems() default -1;

        String defaultValue() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(FIELD)
    public @interface BooleanProperty {
        boolean defaultValue() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(FIELD)
    public @interface NumberProperty {
        double[] allowedValues() default {};

        double minimum() default Double.MIN_VALUE;

        boolean exclusiveMinimum() default false;

        double maximum() default Double.MAX_VALUE;

        boolean exclusiveMaximum() default false;

        double multipleOf() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(FIELD)
    public @interface IntegerProperty {
        long[] allowedValues() default {};

        long minimum() default Long.MIN_VALUE;

        boolean exclusiveMinimum() default false;

        long maximum() default Long.MAX_VALUE;

        boolean exclusiveMaximum() default false;

        long multipleOf() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({FIELD, METHOD})
    public @interface StringProperty {
        String[] allowedValues() default {};

        // Defaults to DefaultAllowedValuesSupplier, whose get() yields an empty array.
        Class<? extends Supplier<String[]>> allowedValuesSupplier() default DefaultAllowedValuesSupplier.class;

        String format() default "";

        int minLength() default -1;

        int maxLength() default -1;

        String pattern() default "";

        String defaultValue() default "";

        boolean encrypted() default false;

        FusionResourceType reference() default FusionResourceType.NULL;

        BlobResourceType blobType() default BlobResourceType.NULL;
    }


    public static class DefaultAllowedValuesSupplier implements Supplier<String[]> {
        @Override
        public String[] get() {
            return new String[0];
        }
    }

    /**
     * Returns the empty string; it is the default supplier both for the annotation and for the
     * shorter newSchemaProperty overload.
     */
    public static class DefaultDefaultValueSupplier implements Supplier<String> {
        @Override
        public String get() {
            return "";
        }
    }

    @Retention(RUNTIME)
    public @interface SchemaPropertyGroup {
        String label();

        String[] properties();
    }

    @Inherited
    @Retention(RUNTIME)
    @Target({TYPE})
    public @interface SchemaPropertyGroups {
        SchemaPropertyGroup[] value();
    }

    @Inherited
    @Retention(RUNTIME)
    @Target({FIELD, METHOD})
    public @interface SchemaProperty {
        String name() default "";

        // title has no default, so every @SchemaProperty usage must set it explicitly.
        String title();

        String description() default "";

        String defaultValue() default "";

        Class<? extends Supplier<String>> defaultValueSupplier() default DefaultDefaultValueSupplier.class;

        String group() default "";

        boolean required() default false;

        String[] hints() default {};
    }

    @Inherited
    @Retention(RUNTIME)
    @Target({TYPE})
    public @interface Schema {
        String type();

        String title();

        String description();

        String category() default "Other";

        int categoryPriority() default 1;

        boolean unsafe() default false;
    }

    @Inherited
    @Retention(RUNTIME)
    @Target(ANNOTATION_TYPE)
    public @interface SchemaPropertyOverride {
        String field();

        String title() default "";

        String description() default "";

        String defaultValue() default "";

        String[] defaultValueArray() default {};

        boolean required() default false;

        String[] hints() default {};
    }

    @Inherited
    @Retention(RUNTIME)
    @Target(TYPE)
    public @interface SchemaPropertyOverrides {
        SchemaPropertyOverride[] values() default {};
    }

    @Inherited
    @Retention(RUNTIME)
    @Target(FIELD)
    public @interface SchemaPropertyRef {
        /**
         * Names a SchemaPropertyRefFactory subclass, whose apply method turns a field name into a
         * SchemaProperty.
         */
        Class<? extends SchemaPropertyRefFactory> clazz();
    }

    /**
     * Base for factories that resolve a SchemaProperty by field name: subclasses declare public
     * no-argument getters that return SchemaProperty, and apply locates them by reflection on the
     * runtime class.
     */
    public static class SchemaPropertyRefFactory implements Function<String, SchemaProperty> {
        @Override
        public com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty apply(String field) {
            // Derives the getter name by upper-casing the first character, e.g. field "apiKey"
            // becomes "getApiKey"; an empty field name throws StringIndexOutOfBoundsException
            // here.
            final String getField = "get" + field.substring(0, 1).toUpperCase() + field.substring(1);
            try {
                // getClass() resolves against the concrete subclass, and getMethod only finds
                // public methods, including inherited ones, so a non-public getter or one that
                // takes parameters is not found.
                Method method = getClass().getMethod(getField);
                return (SchemaProperty) method.invoke(this);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                LOG.error(getClass().getName() + " class has no method " + getField, e);
                // Throwables.propagate rethrows the checked exception wrapped in a
                // RuntimeException, so after the error is logged the caller sees an unchecked
                // failure.
                Throwables.propagate(e);
            }
            return null;
        }
    }

}
