/*
 * Registers a Jackson module that writes a Guava Optional as its contained value, and reads any
 * Optional property by deserializing its content type and wrapping the result. The serializer is
 * added in the constructor and the deserializer lookup in setupModule, so both take effect once
 * the module is registered with a mapper.
 */
package com.ixsadex.apollo.common.jackson;

import com.google.common.base.Optional;

import java.io.IOException;

import shaded.org.codehaus.jackson.JsonGenerator;
import shaded.org.codehaus.jackson.JsonParser;
import shaded.org.codehaus.jackson.Version;
import shaded.org.codehaus.jackson.map.BeanDescription;
import shaded.org.codehaus.jackson.map.BeanProperty;
import shaded.org.codehaus.jackson.map.DeserializationConfig;
import shaded.org.codehaus.jackson.map.DeserializationContext;
import shaded.org.codehaus.jackson.map.DeserializerProvider;
import shaded.org.codehaus.jackson.map.Deserializers;
import shaded.org.codehaus.jackson.map.JsonDeserializer;
import shaded.org.codehaus.jackson.map.JsonSerializer;
import shaded.org.codehaus.jackson.map.SerializerProvider;
import shaded.org.codehaus.jackson.map.module.SimpleModule;
import shaded.org.codehaus.jackson.type.JavaType;

/**
 * The service's own (de)serializers: a Guava Optional is written as its value (or null) and read back from it.
 */
public class ApolloModule extends SimpleModule {

  @SuppressWarnings({"rawtypes", "unchecked"})
  public ApolloModule() {
    super("ApolloModule", new Version(1, 0, 0, null));
    // An absent Optional becomes a JSON null; a present one is written with whatever serializer
    // its value's type has.
    addSerializer(Optional.class, new JsonSerializer<Optional>() {
      @Override
      public void serialize(Optional value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        provider.defaultSerializeValue(value.orNull(), jgen);
      }
    });
  }

  @Override
  public void setupModule(SetupContext context) {
    super.setupModule(context);
    context.addDeserializers(new Deserializers.Base() {
      @Override
      public JsonDeserializer<?> findBeanDeserializer(final JavaType type, DeserializationConfig config,
          DeserializerProvider provider, BeanDescription beanDesc, BeanProperty property) {
        // Returning null lets Jackson look for other deserializers for any type that is not
        // Optional.
        if (type.getRawClass() != Optional.class) return null;
        // A raw Optional, with no type parameter, has its content read as Object.
        final JavaType contentType = type.containedTypeCount() > 0 ? type.containedType(0) : config.constructType(Object.class);
        return new JsonDeserializer<Optional<?>>() {
          @Override
          public Optional<?> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return Optional.fromNullable(ctxt.getDeserializerProvider()
                .findTypedValueDeserializer(ctxt.getConfig(), contentType, null).deserialize(jp, ctxt));
          }

          @Override
          public Optional<?> getNullValue() {
            // A JSON null yields an absent Optional instead of a null reference.
            return Optional.absent();
          }
        };
      }
    });
  }
}
