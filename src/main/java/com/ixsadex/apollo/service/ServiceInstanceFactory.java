/*
 * Turns a JAX-RS resource class into a Curator service-discovery instance. The registered URI is
 * the servlet context path, then "/v1", then the class's Path value. For example, context
 * "/apollo" and Path "items" give "/apollo/v1/items" and the spec
 * "{scheme}://{address}:{port}/apollo/v1/items". The class must carry ServiceName and have Path on
 * itself or on an interface it directly implements. The payload is a ResourceDescriptor built from
 * Jersey's introspected model: one ResourceMethodDescriptor per resource method and per
 * sub-resource method, each listing its path and query parameters. Host and port come from
 * ConfigurationComponent.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.AbstractSubResourceMethod;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;

/**
 * Uses JAX-RS metadata to gather the service name, version, and description at startup, to enable curator discovery support.
 */
@Singleton
public class ServiceInstanceFactory {

	private final ConfigurationComponent config;
	private final ServletContext context;

	@Inject
	public ServiceInstanceFactory(ConfigurationComponent config, ServletContext context) {
		this.config = config;
		this.context = context;
	}

	public ServiceInstance<ResourceDescriptor> create(Class<? extends CuratorRegisteredResource> resourceClass) throws Exception {
		// UriBuilder.path(Class) appends the value of the class's Path annotation.
		URI baseUri = UriBuilder.fromPath(context.getContextPath()).path("/v1").path(resourceClass).build();
		// The URI is percent-decoded before the placeholders are prepended, so the spec holds
		// literal characters rather than escapes.
		String uriSpec = "{scheme}://{address}:{port}" + URLDecoder.decode(baseUri.toString(), "UTF-8");

		ServiceName serviceNameAnnot = resourceClass.getAnnotation(ServiceName.class);
		// The checks run in this order: a missing ServiceName raises a checked Exception, while a
		// present ServiceName on a class without Path raises IllegalStateException.
		if (serviceNameAnnot != null) {

			if (isAnnotatedResourceClass(resourceClass)) {
				// The discovery name is the annotation value passed through
				// Version.getServiceNameWithVersion.
				String serviceName = Version.getServiceNameWithVersion(serviceNameAnnot.value());
				AbstractResource resource = IntrospectionModeller.createResource(resourceClass);
				ResourceDescriptor resourceRep = createResourceWrapper(resource, baseUri, resourceClass.getName());

				ServiceInstanceBuilder<ResourceDescriptor> builder = ServiceInstance.builder();
				return builder.name(serviceName)
						.address(config.getAppHostname())
						.port(config.getAppPort())
						.payload(resourceRep)
						.uriSpec(new UriSpec(uriSpec))
						.build();
			} else {
				throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
			}
		} else {
			throw new Exception("Missing required @ServiceName annotation on resource class " + resourceClass.getName());
		}

	}

	/**
	 * Only the class itself and the interfaces it lists directly are checked; super-interfaces of
	 * those interfaces are not searched.
	 */
	public static boolean isAnnotatedResourceClass(Class<?> resourceClass) {
		if (resourceClass.isAnnotationPresent(Path.class)) {
			return true;
		} else {
			for (Class<?> iface : resourceClass.getInterfaces()) {
				if (iface.isAnnotationPresent(Path.class)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resource methods are added before sub-resource methods, and the LinkedList keeps that order
	 * in the descriptor. The descriptor gets the class name, the decoded base URI and the literal
	 * "/v1" prefix.
	 */
	public static ResourceDescriptor createResourceWrapper(AbstractResource resource, URI baseUri, String className) throws UnsupportedEncodingException {
		List<ResourceMethodDescriptor> methods = new LinkedList<>();

		for (AbstractResourceMethod srm : resource.getResourceMethods()) {
			methods.add(createResourceMethodWrapper(srm, baseUri));
		}

		for (AbstractSubResourceMethod srm : resource.getSubResourceMethods()) {
			methods.add(createResourceMethodWrapper(srm, baseUri));
		}

		return new ResourceDescriptor(
				className,
				URLDecoder.decode(baseUri.toString(), "UTF-8"),
				"/v1",
				methods);
	}

	public static ResourceMethodDescriptor createResourceMethodWrapper(AbstractResourceMethod method, URI baseUri) throws UnsupportedEncodingException {
		String uri = baseUri.toString();
		// Only a sub-resource method has its own path appended to the base. For example, base
		// "/apollo/v1/items" plus sub-path "stats" gives "/apollo/v1/items/stats"; a plain
		// resource method keeps the base URI.
		if (method instanceof AbstractSubResourceMethod) {
			uri = UriBuilder.fromUri(uri).path(((AbstractSubResourceMethod) method).getPath().getValue()).build().toString();
		}
		uri = URLDecoder.decode(uri, "UTF-8");
		String name = method.getMethod().getName();
		String verb = method.getHttpMethod();
		Boolean hasEntity = method.hasEntity();
		List<ResourceMethodDescriptor.ParamNameAndClass> pathParams = new ArrayList<>();
		List<ResourceMethodDescriptor.ParamNameAndClass> queryParams = new ArrayList<>();
		// Parameters from sources other than PATH and QUERY, such as headers or the entity, are
		// left out. Each kept parameter is recorded by its source name and its simple class name,
		// for example "String".
		if (method.getParameters() != null && method.getParameters().size() > 0) {
			for (Parameter param : method.getParameters()) {
				if (param.getSource() == Parameter.Source.PATH) {
					pathParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getParameterClass().getSimpleName()));
				} else if (param.getSource() == Parameter.Source.QUERY) {
					queryParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getParameterClass().getSimpleName()));
				}
			}
		}
		return new ResourceMethodDescriptor(uri, name, verb, pathParams, queryParams, hasEntity);
	}
}
