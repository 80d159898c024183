/*
 * Matches waiting WhenReady methods against a registry of ready objects and posts each match as a
 * Call event on the bus. Found events and ready announcements update the registry or the waiting
 * list under the object's lock, then rescan. run may execute concurrently: it invokes the method,
 * and after the instance's last method succeeds it announces that instance ready, which can
 * release further waiters. Closing drops the waiting list and ignores later announcements, but
 * Calls already posted still run.
 */
package com.ixsadex.apollo.startup;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each {@link WhenReady} method once, on the event bus's executor, as soon as a ready object of each of its
 * parameter types exists. An injected object without such methods is ready at once; one with them is ready when
 * all of them have completed; any other object is ready when announced through {@link #ready(Object)}.
 */
public class EventBusDependencyManager implements DependencyManager, Closeable {
  private static final Logger log = LoggerFactory.getLogger(EventBusDependencyManager.class);
  private final EventBus eventBus;
  /**
   * Holds one ready object per exact runtime class. Announcing a second object of the same class
   * replaces the first and keeps its position in iteration order.
   */
  private final Map<Class<?>, Object> ready = new LinkedHashMap<>();
  private final List<Waiting> waiting = new ArrayList<>();
  private boolean closed;

  public EventBusDependencyManager(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  @Subscribe
  public synchronized void found(AnnotatedDependencyFinder.Found found) {
    if (found.methods.isEmpty()) {
      ready(found.instance);
    } else if (!closed) {
      waiting.add(new Waiting(found.instance, found.methods));
      dispatch();
    }
  }

  @Override
  public synchronized void ready(Object component) {
    if (closed) return;
    ready.put(component.getClass(), component);
    // A new ready object can satisfy parameters of any waiting method, so the whole waiting list
    // is rescanned.
    dispatch();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void run(Call call) {
    String name = call.method.getDeclaringClass().getSimpleName() + "." + call.method.getName();
    try {
      log.info("Running {}: its dependencies are ready", name);
      call.method.setAccessible(true);
      call.method.invoke(call.waiting.instance, call.args);
    } catch (InvocationTargetException e) {
      // A method that throws, or that cannot be invoked, returns without decrementing remaining,
      // so its instance is never announced ready.
      log.error("Error in " + name, e.getCause());
      return;
    } catch (Exception e) {
      log.error("Could not run " + name, e);
      return;
    }
    synchronized (this) {
      // Runs under the lock because several Calls of one instance may finish at once. With two
      // methods, remaining goes from 2 to 1 to 0, and only the completion that reaches 0 announces
      // the instance.
      if (--call.waiting.remaining == 0) ready(call.waiting.instance);
    }
  }

  private void dispatch() {
    for (Iterator<Waiting> it = waiting.iterator(); it.hasNext(); ) {
      Waiting w = it.next();
      // A method is removed as soon as all its arguments exist, so it is posted only once. A
      // Waiting leaves the list when all its methods are posted, while remaining still counts the
      // ones not yet finished.
      for (Iterator<Method> methods = w.methods.iterator(); methods.hasNext(); ) {
        Method method = methods.next();
        Object[] args = argumentsFor(method);
        if (args != null) {
          methods.remove();
          eventBus.post(new Call(w, method, args));
        }
      }
      if (w.methods.isEmpty()) it.remove();
    }
  }

  private Object[] argumentsFor(Method method) {
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      for (Object o : ready.values()) {
        // There is no break, so the last fitting ready object in map order wins. For m(DataSource,
        // SolrClient) with only a DataSource ready, i=1 finds nothing and null keeps m waiting. A
        // method with no parameters gets an empty array and is posted at once.
        if (types[i].isInstance(o)) args[i] = o;
      }
      if (args[i] == null) return null;
    }
    return args;
  }

  @Override
  public synchronized void close() {
    closed = true;
    waiting.clear();
  }

  static class Waiting {
    final Object instance;
    final List<Method> methods;
    int remaining;

    Waiting(Object instance, List<Method> methods) {
      this.instance = instance;
      // Copied because dispatch removes entries from this list.
      this.methods = new ArrayList<>(methods);
      this.remaining = methods.size();
    }
  }

  /**
   * A {@link WhenReady} method whose arguments are all ready.
   */
  public static class Call {
    final Waiting waiting;
    final Method method;
    final Object[] args;

    Call(Waiting waiting, Method method, Object[] args) {
      this.waiting = waiting;
      this.method = method;
      this.args = args;
    }
  }
}
