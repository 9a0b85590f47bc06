/*
 * Marks a builder type with the function type names it handles, and is kept at runtime so those
 * names can be read by reflection.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FunctionName {
    String[] value();
}
