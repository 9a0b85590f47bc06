package com.ixsadex.fusion.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations on {@link Model} interfaces and their property methods that describe the JSON schema
 * of a configuration: titles, requirements, defaults and value limits.
 */
public final class SchemaAnnotations {

  private SchemaAnnotations() {
  }

  /**
   * Marks the top-level configuration interface of a connector.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface RootSchema {
    String title() default "";

    String description() default "";

    String category() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.METHOD})
  public @interface ObjectSchema {
    String title() default "";

    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface Property {
    /**
     * The property's key in the data; the method name when empty.
     */
    String name() default "";

    String title() default "";

    String description() default "";

    /**
     * UI hints such as "readonly", "hidden", "advanced", "lengthy" or "secret".
     */
    String[] hints() default {};

    boolean required() default false;

    int order() default 0;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface StringSchema {
    String defaultValue() default "";

    int minLength() default 0;

    /**
     * -1 for no limit.
     */
    int maxLength() default -1;

    String pattern() default "";

    /**
     * Stored encrypted, shown redacted.
     */
    boolean encrypted() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface BooleanSchema {
    boolean defaultValue() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface NumberSchema {
    double defaultValue() default 0;

    double minimum() default -Double.MAX_VALUE;

    double maximum() default Double.MAX_VALUE;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface ArraySchema {
    /**
     * The default as a JSON array, e.g. "[]" or "[\"a\"]"; empty for none.
     */
    String defaultValue() default "";

    int minItems() default 0;
  }
}
