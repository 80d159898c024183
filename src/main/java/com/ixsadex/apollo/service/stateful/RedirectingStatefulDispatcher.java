/*
 * Per-request dispatcher for a stateful resource method. Unless the request carries the
 * remote-dispatch header, it asks the job store which instance owns the job named in the URL. If
 * another instance owns it and is found among the service instances, the call is forwarded there
 * and that instance's response becomes this request's response. In every other case the wrapped
 * local dispatcher runs.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import javax.ws.rs.WebApplicationException;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Sends a call about a job another instance owns to that instance and answers with its response;
 * calls about jobs of this instance, and calls forwarded here, are dispatched locally.
 */
public class RedirectingStatefulDispatcher extends AbstractStatefulDispatcher {
  private final RequestDispatcher local;
  private final StatefulJobStoreFactory jobStoreFactory;

  public RedirectingStatefulDispatcher(RequestDispatcher local, AbstractResourceMethod method, ServiceCache serviceCache,
                                       ClientComponent clientComponent, StatefulJobStoreFactory jobStoreFactory,
                                       MetricRegistry metricRegistry) {
    super(method, serviceCache, clientComponent, metricRegistry);
    this.local = local;
    this.jobStoreFactory = jobStoreFactory;
  }

  @Override
  public void dispatch(Object resource, HttpContext context) {
    // A request carrying the header skips the ownership lookup entirely and goes straight to the
    // local dispatcher.
    if (context.getRequest().getHeaderValue(REMOTE_DISPATCH_HEADER) == null) {
      try {
        // The lookup also claims the job for this instance when no instance owns it yet, so the
        // first call about a job settles its owner.
        Optional<String> owner = jobStoreFactory.remoteOwner(getJobType(), getJobIdFromURL(context.getUriInfo()), getServiceName());
        if (owner.isPresent()) {
          Optional<ServiceInstance<ResourceDescriptor>> instance = getServiceInstanceForJob(getServiceName(), owner.get());
          // An owner that is not among the found service instances falls through to local
          // dispatch.
          if (instance.isPresent()) {
            // Blocks until the remote call completes; its result replaces this request's response,
            // and the local method never runs.
            context.getResponse().setResponse(toResponseFuture(dispatchRemotely(context, getServiceName(), instance)).get());
            return;
          }
        }
      } catch (Exception e) {
        // Any checked or unchecked failure in the lookup or the forwarding becomes a
        // WebApplicationException.
        throw new WebApplicationException(e);
      }
    }
    local.dispatch(resource, context);
  }
}
