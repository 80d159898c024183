/*
 * Wraps Jersey's dispatch provider so that each resource method's dispatcher is replaced by one
 * that times the call and counts failures. The timer and the error meter are looked up once per
 * method when the dispatcher is created, not per request. The timer is stopped in finally, so
 * failed calls are timed too.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import javax.ws.rs.ext.Provider;

/**
 * Times every resource method, and counts the calls that fail, in the shared metric registry.
 */
@Provider
public class InstrumentedResourceMethodDispatchAdapter implements ResourceMethodDispatchAdapter {
  private final MetricRegistry registry;

  public InstrumentedResourceMethodDispatchAdapter(MetricRegistry registry) {
    this.registry = registry;
  }

  @Override
  public ResourceMethodDispatchProvider adapt(final ResourceMethodDispatchProvider provider) {
    return new ResourceMethodDispatchProvider() {
      @Override
      public RequestDispatcher create(AbstractResourceMethod method) {
        final RequestDispatcher dispatcher = provider.create(method);
        // A null dispatcher from the wrapped provider is passed back as null rather than wrapped.
        if (dispatcher == null) return null;
        // The name is the resource class's name plus the Java method name, e.g. com.x.Foo plus get
        // gives com.x.Foo.get. Overloads with one method name therefore share a timer and a meter.
        String name = MetricRegistry.name(method.getDeclaringResource().getResourceClass(), method.getMethod().getName());
        final Timer timer = registry.timer(name);
        // Errors go to a separate meter named after the timer, e.g. com.x.Foo.get.errors.
        final Meter errors = registry.meter(name + ".errors");
        return new RequestDispatcher() {
          @Override
          public void dispatch(Object resource, HttpContext context) {
            Timer.Context time = timer.time();
            try {
              dispatcher.dispatch(resource, context);
            } catch (RuntimeException e) {
              // Only RuntimeExceptions mark the meter; an Error still stops the timer but is not
              // counted.
              errors.mark();
              throw e;
            } finally {
              time.stop();
            }
          }
        };
      }
    };
  }
}
