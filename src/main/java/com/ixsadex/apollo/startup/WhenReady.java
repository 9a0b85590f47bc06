package com.ixsadex.apollo.startup;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method that runs once every one of its parameters is ready. Parameters are
 * matched by type against the objects that the {@link DependencyManager} has seen become ready
 * (injected objects become ready when all of their own WhenReady methods have run). The owning
 * object counts as ready only after all of its WhenReady methods returned without an exception.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WhenReady {
}
