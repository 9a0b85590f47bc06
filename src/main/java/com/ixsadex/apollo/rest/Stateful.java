package com.ixsadex.apollo.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method whose state lives in one node of the cluster (a job, a schedule...).
 * The stateful interception service routes such calls: with {@link #param()} the request goes to
 * the node that owns the item named by that path parameter, with {@link #redirectAll()} it goes to
 * the leader, and with {@link #collectAll()} the answers of all nodes are gathered.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Stateful {

  /** The path parameter that names the item, empty when none. */
  String param() default "";

  boolean collectAll() default false;

  boolean redirectAll() default false;
}
