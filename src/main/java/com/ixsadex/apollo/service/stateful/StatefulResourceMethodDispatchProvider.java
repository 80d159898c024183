/*
 * Dispatch provider layered over another provider. For each resource method it takes the
 * delegate's dispatcher. When the Java method carries the Stateful annotation, it wraps that
 * dispatcher in a RedirectingStatefulDispatcher sharing this provider's service cache, client, job
 * store and metric registry. Methods without the annotation keep the delegate's dispatcher
 * unchanged.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.rest.Stateful;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Gives {@link Stateful} resource methods a {@link RedirectingStatefulDispatcher} in front of the
 * delegate's dispatcher; other methods keep the delegate's.
 */
public class StatefulResourceMethodDispatchProvider implements ResourceMethodDispatchProvider {
  private final ResourceMethodDispatchProvider delegate;
  private final ServiceCache serviceCache;
  private final ClientComponent clientComponent;
  private final StatefulJobStoreFactory jobStoreFactory;
  private final MetricRegistry metricRegistry;

  public StatefulResourceMethodDispatchProvider(ResourceMethodDispatchProvider delegate, ServiceCache serviceCache,
                                                ClientComponent clientComponent, StatefulJobStoreFactory jobStoreFactory,
                                                ObjectMapper objectMapper, MetricRegistry metricRegistry) {
    this.delegate = delegate;
    this.serviceCache = serviceCache;
    this.clientComponent = clientComponent;
    this.jobStoreFactory = jobStoreFactory;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public RequestDispatcher create(AbstractResourceMethod method) {
    RequestDispatcher dispatcher = delegate.create(method);
    // A null from the delegate is returned as is. The annotation is read from the Java method
    // itself, not from the resource class.
    if (dispatcher == null || method.getMethod().getAnnotation(Stateful.class) == null) {
      return dispatcher;
    }
    // Each create call for an annotated method builds one redirecting dispatcher, which then
    // handles every request to that method.
    return new RedirectingStatefulDispatcher(dispatcher, method, serviceCache, clientComponent, jobStoreFactory, metricRegistry);
  }
}
