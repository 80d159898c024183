/*
 * Each call builds a new mapper with indented output and no failure on empty beans or unknown
 * properties. It adds mixins that trim Throwable and RESTError output, the Optional module, and a
 * UTC date format.
 */
package com.ixsadex.apollo.common.jackson;

import com.ixsadex.apollo.common.error.RESTError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.map.DeserializationConfig;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.map.SerializationConfig;

/**
 * Builds the JSON mapper configured the way the whole service reads and writes JSON.
 */
public final class ObjectMapperFactory {
  private ObjectMapperFactory() {
  }

  public static ObjectMapper create() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // RESTError drops cause as well as the internals that ThrowableMixin hides for every other
    // Throwable.
    mapper.getSerializationConfig().addMixInAnnotations(RESTError.class, RESTErrorMixin.class);
    mapper.getSerializationConfig().addMixInAnnotations(Throwable.class, ThrowableMixin.class);
    // Lets an abstract MultivaluedMap property be read as Jersey's implementation.
    mapper.getDeserializationConfig().addMixInAnnotations(MultivaluedMap.class, MultivaluedMapMixin.class);
    // reading a RESTError back must not touch Throwable internals (Java 17 refuses access to setCause)
    mapper.getDeserializationConfig().addMixInAnnotations(Throwable.class, RESTErrorMixin.class);
    mapper.registerModule(new ApolloModule());
    // Dates are formatted in UTC with milliseconds and a literal Z suffix.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    mapper.setDateFormat(df);
    return mapper;
  }
}
