package com.ixsadex.apollo.startup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an injected object that runs once, in the background, as soon as an object of
 * every one of its parameter types is ready; the method gets those objects as arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WhenReady {
}
