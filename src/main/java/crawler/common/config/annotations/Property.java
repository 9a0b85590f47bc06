package crawler.common.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code public static final String} constant of a crawler component as the key of one
 * of its configuration properties. {@link crawler.common.config.CrawlConfig.View} falls back to
 * {@link #defaultValue()} when a key has no value; {@link #EMPTY} means "no default".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    String EMPTY = "__EMPTY__";

    enum Type {
        STRING,
        SECRET,
        INTEGER,
        LONG,
        BOOLEAN
    }

    String title();

    Type type() default Type.STRING;

    String defaultValue() default EMPTY;

    String desc() default "";

    String uiHints() default "";
}
