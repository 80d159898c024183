package com.ixsadex.apollo.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method of a clustered service whose job lives on one instance: calls are
 * forwarded to the instance that owns the job.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Stateful {
  /** Path template parameter whose first segment is the job id. */
  String param() default "";

  /** Job type; empty means the resource's service name. */
  String type() default "";

  /** Send every call to the one owner of the job "_redirect". */
  boolean redirectAll() default false;
}
