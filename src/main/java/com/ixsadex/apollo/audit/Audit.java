package com.ixsadex.apollo.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that is used to indicate that a method or a type should be logged
 * for auditing purpose.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Audit {
    // required to indicate if enable or not
    boolean enabled();

    // optional field to indicate if request need to record in audit.
    boolean inputEntity() default true;

    // optional field to indicate if response need to record in audit.
    boolean outputEntity() default true;
}
