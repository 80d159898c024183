package com.ixsadex.apollo.rest.providers;

import com.google.common.base.Optional;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Provider class for reading and writing RawResponse objects
 */

@Provider
@Produces({"application/*", "text/*"})
@Consumes({"application/*", "text/*"})
public class RawResponseMessageBodyProvider implements MessageBodyReader<WriteableResponse>, MessageBodyWriter<RawResponse> {
  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Only the target class is checked, so the @Consumes wildcards are the only limit on media
    // type.
    return WriteableResponse.class.isAssignableFrom(type);
  }

  @Override
  public WriteableResponse readFrom(Class<WriteableResponse> type, Type genericType, Annotation[] annotations, MediaType httpContentType, MultivaluedMap<String, String> multivaluedMap, InputStream entityStream) throws IOException, WebApplicationException {
    // There are three cases. With no content type, both values are absent. With a content type but
    // no charset, only the media type is kept. With "text/plain; charset=UTF-8", both the media
    // type and the UTF-8 charset are kept.
    if (httpContentType != null) {
      String charsetParameter = httpContentType.getParameters().get("charset");
      if (charsetParameter != null) {
        // Charset.forName throws when the charset name is unknown or malformed, so such a request
        // fails here and does not fall back to an absent charset.
        return RawResponse.create(entityStream, Optional.of(httpContentType), Optional.of(Charset.forName(
          charsetParameter)));
      } else {
        return RawResponse.create(entityStream, Optional.of(httpContentType), Optional.<Charset>absent());
      }
    } else {
      return RawResponse.create(entityStream, Optional.<MediaType>absent(), Optional.<Charset>absent());
    }

  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return RawResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(RawResponse rawResponse, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Returning -1 tells JAX-RS that the length is not known in advance.
    return -1;
  }

  @Override
  public void writeTo(RawResponse rawResponse, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> multivaluedMap, OutputStream entityStream) throws IOException, WebApplicationException {
    // Send the raw response's own media type back to the client as the Content-Type
    if (rawResponse.getMediaType().isPresent()) {
      // putSingle replaces any Content-Type already picked by negotiation, so the client sees the
      // stored type. This has to happen before the body is written, because headers are committed
      // with the first byte.
      multivaluedMap.putSingle("Content-Type", rawResponse.getMediaType().get());
    }
    rawResponse.write(entityStream);
  }
}
