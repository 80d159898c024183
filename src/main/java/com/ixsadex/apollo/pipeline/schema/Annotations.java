/*
 * Two runtime-retained annotations that attach JSON-schema information to config properties on
 * fields, methods or constructor parameters; the class only groups them.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON-schema metadata for the properties of configuration classes.
 */
public final class Annotations {
  private Annotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
  public @interface SchemaProperty {
    String title();

    String description() default "";

    String[] hints() default {};
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
  public @interface StringProperty {
    // Defaults to 0, meaning no minimum length unless one is set.
    int minLength() default 0;
  }
}
