/*
 * Runtime-retained type annotation whose type value is the key ParserGuiceModule binds a parser
 * class under and DefaultParserFactory looks up from a stage config.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserDiscoveryAnnotation {
    /**
     * @return parser type
     */
    String type();
}
