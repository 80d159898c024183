/*
 * Registers a Guice type listener that matches every injected type. After each injection it reads
 * every field declared directly on the injectee's runtime class that carries governator's
 * Configuration annotation. It writes the field's current value under the annotation's key into
 * the "hard-coded default" child of the Archaius aggregated configuration. That child is looked up
 * once, when the module is configured, and the cast assumes the global config instance is an
 * AggregatedConfiguration. Fields inherited from superclasses are not visited, because
 * getDeclaredFields covers only the class itself.
 */
package com.ixsadex.apollo.service;

import com.google.common.base.Supplier;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;

import java.lang.reflect.Field;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice configuration inspector module, registering a listener that can detect all @Configuration annotations
 * in an injected class. This technique would also work with @Inject methods, but for simplicity right now we
 * just care about fields
 */
class ConfigurationModule implements Module {
	private static final Logger log = LoggerFactory.getLogger(ConfigurationModule.class);

	@Override
	public void configure(Binder binder) {
		final Configuration config = ((AggregatedConfiguration) ConfigurationManager.getConfigInstance()).getConfiguration("hard-coded default");

		binder.bindListener(Matchers.any(), new TypeListener() {

			@Override
			public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {

				encounter.register(new InjectionListener<I>() {
					@Override
					public void afterInjection(I injectee) {
						// This runs for every injected object of any type, so the reflection cost
						// is paid on each injection.
						for (Field field : injectee.getClass().getDeclaredFields()) {
							if (field.isAnnotationPresent(com.netflix.governator.annotations.Configuration.class)) {
								handleConfigurationField(field, injectee);
							}
						}
					}

					private void handleConfigurationField(Field field, I injectee) {

						com.netflix.governator.annotations.Configuration annotation = field.getAnnotation(com.netflix.governator.annotations.Configuration.class);
						String key = annotation.value();
						try {
							// The accessible flag is restored after the read, so a private field
							// is left with the access state it had before.
							final boolean wasAccessible = field.isAccessible();
							field.setAccessible(true);
							Object value = field.get(injectee);
							if (!wasAccessible) field.setAccessible(false);
							// A Supplier is unwrapped and its get is called twice, once for the
							// null check and once for the stored value. A null result is skipped,
							// while a non-Supplier value is stored as is, even when it is null.
							if (value instanceof Supplier) {
								//noinspection unchecked
								if (((Supplier)value).get() != null)
									config.setProperty(key, ((Supplier)value).get());
							} else config.setProperty(key, value);
						} catch (IllegalAccessException e) {
							// Only IllegalAccessException is caught here; the key is logged and
							// the remaining fields are still handled.
							log.warn("Cannot access " + key + ". This is not fatal, but this configuration option " +
									"won't show up in the Configuration REST endpoint. Error was: ", e);
						}

					}
				});
			}
		});
	}
}
