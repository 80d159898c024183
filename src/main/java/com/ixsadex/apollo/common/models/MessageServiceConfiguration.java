/*
 * A base for polymorphic message-service settings that Jackson serializes with a "type" property
 * taken from each subclass's @JsonTypeName. Empty values are left out of the output. Each instance
 * records its message type at construction by looking up its concrete class in a shared,
 * size-bounded cache. That lookup reads the annotation once per class and gives null when it is
 * missing.
 */
package com.ixsadex.apollo.common.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeInfo;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base for all configuration details for a message service.
 * Message service implementations should annotate subclasses with {@literal @}JsonTypeName,
 * whose value is used as the message type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public abstract class MessageServiceConfiguration {

  private static transient Logger log = LoggerFactory.getLogger(MessageServiceConfiguration.class);
  @Annotations.SchemaProperty(title = "Service Type", description = "Identifies the type of message this configuration handles",
    hints = {"hidden", "readonly"})
  @Annotations.StringProperty(minLength = 1)
  protected String serviceType;
  protected final String messageType;

  protected MessageServiceConfiguration(final String serviceType) {
    // getClass() is the concrete subclass, so its own annotation is read; messageType is null when
    // that class has none.
    this.messageType = getMessageTypeInfo(this.getClass());
    this.serviceType = serviceType;
  }

  @JsonProperty("serviceType")
  public String getServiceType() {
    return serviceType;
  }

  @JsonProperty("serviceType")
  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * Gets the JsonTypeName value for this class.
   * @param configClass -- The class to get the type of.
   * @return The JsonTypeName value for this class.
   */
  public static String getMessageTypeInfo(final Class<? extends MessageServiceConfiguration> configClass) {
    try {
      // When the loader returns null, Guava refuses to cache it and throws
      // InvalidCacheLoadException. An unannotated class is therefore logged and looked up again on
      // every construction.
      return cache.get(configClass);
    } catch (ExecutionException e) {
      log.error("Error getting type for StageConfig class " + configClass.getCanonicalName() + ": ", e);
      return null;
    } catch (CacheLoader.InvalidCacheLoadException e) {
      log.error("Error getting type for StageConfig: ", e);
      return null;
    }
  }

  /**
   * At most 200 classes are held; an evicted class is just loaded again on its next lookup.
   */
  private static LoadingCache<Class<? extends MessageServiceConfiguration>, String> cache = CacheBuilder.newBuilder()
    .maximumSize(200)
    .build(new CacheLoader<Class<? extends MessageServiceConfiguration>, String>() {
      @Override
      public String load(Class<? extends MessageServiceConfiguration> key) throws Exception {
        JsonTypeName tn = key.getAnnotation(JsonTypeName.class);
        if (tn != null) {
          return tn.value();
        }
        return null;
      }
    });
}
