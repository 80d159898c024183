package com.ixsadex.apollo.startup;

import com.google.common.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the {@link WhenReady} methods of each injected object and posts them on the event bus for the
 * {@link EventBusDependencyManager}.
 */
public class AnnotatedDependencyFinder {
  private final EventBus eventBus;

  public AnnotatedDependencyFinder(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  public void register(Object instance) {
    List<Method> methods = new ArrayList<>();
    // getMethods yields public methods only, inherited ones included. A non-public method marked
    // WhenReady is never found.
    for (Method method : instance.getClass().getMethods()) {
      if (method.isAnnotationPresent(WhenReady.class)) {
        methods.add(method);
      }
    }
    // Posted even when the list is empty. That is how an object without WhenReady methods becomes
    // ready.
    eventBus.post(new Found(instance, methods));
  }

  /**
   * An injected object and its {@link WhenReady} methods (none: it is ready now).
   */
  public static class Found {
    final Object instance;
    final List<Method> methods;

    Found(Object instance, List<Method> methods) {
      this.instance = instance;
      this.methods = methods;
    }
  }
}
