/*
 * Wraps every resource method dispatch provider that Jersey passes in with a
 * StatefulResourceMethodDispatchProvider, and is registered as a JAX-RS provider so Jersey finds
 * it. Guice injects the collaborators once, at construction. Each adapt call then hands those same
 * instances to a new wrapper, so all wrapped providers share one service cache, client component,
 * job store factory, mapper and metric registry.
 */
package com.ixsadex.apollo.rest;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.service.stateful.StatefulResourceMethodDispatchProvider;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;

import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * {@link ResourceMethodDispatchAdapter} that wraps each dispatch provider in a
 * {@link StatefulResourceMethodDispatchProvider}.
 */
@Provider
public class StatefulResourceMethodDispatchAdapter implements ResourceMethodDispatchAdapter {
  private static final Logger LOG = LoggerFactory.getLogger(StatefulResourceMethodDispatchAdapter.class);

  private final ServiceCache serviceCache;
  private final ClientComponent clientComponent;
  private final StatefulJobStoreFactory jobStoreFactory;
  private final MetricRegistry metricRegistry;
  private final ObjectMapper objectMapper;

  @Inject
  public StatefulResourceMethodDispatchAdapter(final ServiceProviderCacheComponent serviceCacheProvider,
                                               final ClientComponent clientComponent,
                                               final StatefulJobStoreFactory jobStoreFactory,
                                               final ObjectMapper objectMapper,
                                               final MetricRegistry metricRegistry) {
    // The service cache is pulled from its provider component once, here, so every later adapt
    // call reuses this single cache instead of calling get() again.
    this.serviceCache = serviceCacheProvider.get();
    this.clientComponent = clientComponent;
    this.jobStoreFactory = jobStoreFactory;
    this.objectMapper = objectMapper;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public ResourceMethodDispatchProvider adapt(final ResourceMethodDispatchProvider provider) {
    final String className = provider.getClass().getName();
    // Logged once per adapted provider, which shows at startup which concrete dispatch providers
    // were wrapped.
    LOG.info("Adapting " + className + " with " + getClass().getName());
    // The incoming provider goes into the wrapper together with the shared collaborators, and the
    // adapter keeps no reference to it.
    return new StatefulResourceMethodDispatchProvider(provider, serviceCache, clientComponent,
      jobStoreFactory, objectMapper, metricRegistry);
  }
}
