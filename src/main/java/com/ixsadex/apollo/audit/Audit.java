package com.ixsadex.apollo.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells how calls of a resource method are audited: at all, with the request entity, with the
 * response entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
  /**
   * All three default to true: an annotated method is audited with both entities unless a flag is
   * set false.
   */
  boolean enabled() default true;

  boolean inputEntity() default true;

  boolean outputEntity() default true;
}
