/*
 * Builds the Guice context for command-line use and shuts it down again. By default one module
 * scans the command package for classes carrying the gogo Command annotation and adds each one to
 * a multibound set of Action. A second module eagerly binds the ZooKeeper configuration, Curator
 * and configuration components, plus one ObjectMapper instance from ObjectMapperFactory. The
 * inherited listener receives these modules through getModules. close shuts the inherited
 * lifecycle manager first and then stops loading across the inherited configuration tree; stop
 * only delegates to close.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.felix.gogo.commands.Action;
import org.apache.felix.gogo.commands.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class CLIGuiceContext extends ApolloGuiceContextListener implements Closeable {
	/**
	 * The caller's list is stored as given, not copied, so later changes to it are what getModules
	 * returns.
	 */
	final List<? extends Module> modules;

	public CLIGuiceContext() {
		this(defaultModules());
	}

	public CLIGuiceContext(List<? extends Module> modules) {
		this.modules = modules;
	}

	private static final Logger log = LoggerFactory.getLogger(CLIGuiceContext.class);

	/**
	 * A new empty set comes back on every call, so this context reports no base packages of its
	 * own.
	 */
	@Override
	protected Collection<String> allBasePackages() {
		return Sets.newHashSet();
	}

	@Override
	protected Iterable<? extends Module> getModules() {
		return modules;
	}

	public static List<? extends Module> defaultModules() {
		List<Module> list = new ArrayList<Module>();
		list.add(new Module() {
			@Override
			public void configure(Binder binder) {
				// The scanner takes a collection of annotation types; here it holds only Command,
				// so only classes with that annotation are collected.
				List<Class<? extends Annotation>> annotations = new ArrayList<Class<? extends Annotation>>(1);
				annotations.add(Command.class);
				ClasspathScanner scanner = new ClasspathScanner(
						Sets.newHashSet("com.ixsadex.apollo.command"),
						annotations
				);
				Set<Class<?>> classes = scanner.getClasses();
				Multibinder<Action> multibinder = Multibinder.newSetBinder(binder, Action.class);
				for (Class<?> aClass : classes) {
					// The cast is unchecked, and each scanned class becomes one element of the
					// Set<Action> binding, so injecting that set yields one instance per command
					// class found.
					multibinder.addBinding().to((Class<? extends Action>) aClass);
				}
			}
		});
		list.add(new Module() {
			@Override
			public void configure(Binder binder) {
				// Eager singletons are built when the injector is created rather than on first
				// lookup.
				binder.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
				binder.bind(CuratorComponent.class).asEagerSingleton();
				binder.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
				binder.bind(ConfigurationComponent.class).asEagerSingleton();
			}
		});
		return list;
	}

	public void stop() {
		close();
	}

	@Override
	public void close() {
		// The lifecycle manager is closed before the configuration sources are told to stop
		// loading.
		lifecycleManager.close();
		stopConfiguration(config);
	}

	/**
	 * Walks the configuration tree depth-first: a dynamic source stops polling, and an aggregated
	 * one recurses into each child, so nested aggregates are reached too. A source that is both
	 * kinds gets both treatments, and null matches neither check and does nothing.
	 */
	private void stopConfiguration(Configuration config) {
		if (config instanceof DynamicConfiguration) {
			((DynamicConfiguration) config).stopLoading();
		}
		if (config instanceof AggregatedConfiguration) {
			for (AbstractConfiguration configuration : ((AggregatedConfiguration) config).getConfigurations()) {
				stopConfiguration(configuration);
			}
		}
	}
}
