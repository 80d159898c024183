package com.ixsadex.apollo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the service a resource (or client interface) belongs to in service discovery.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceName {
  /**
   * The unversioned name, e.g. "introspect". Runtime retention lets it be read by reflection.
   */
  String value();
}
