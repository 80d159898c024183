package com.ixsadex.apollo.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import shaded.org.codehaus.jackson.JsonParser;
import shaded.org.codehaus.jackson.JsonToken;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Supports application/vnd.ixsadex-document. The input may be a single JSON document or an array of JSON
 * documents; both map into a List of {@link PipelineDocument}s on the input, and a List is written on the output.
 */
@Provider
@Consumes("application/vnd.ixsadex-document;qs=0.9")
@Produces("application/vnd.ixsadex-document;qs=0.9")
public class PipelineDocumentMessageBodyProvider extends AbstractPipelineDocumentMessageBodyReader
        implements MessageBodyWriter<List<PipelineDocument>> {

  private final ObjectMapper mapper;
  private final Timer pipelineDocTimer;

  @Inject
  public PipelineDocumentMessageBodyProvider(ObjectMapper mapper, MetricRegistry metricRegistry) {
    this.mapper = mapper;
    pipelineDocTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.pipeline"));

  }

  /**
   * Supports the Apollo extension related to processing pipeline documents
   */
  @Override
  public boolean isMediaTypeCompatible(MediaType mediaType) {
    return mediaType.isCompatible(ExtraMediaTypes.PIPELINE_DOCUMENT_TYPE);
  }

  /**
   * Reads either a JSON array of documents or a single JSON document, based on the first token of the stream
   */
  @Override
  public List<PipelineDocument> readFrom(Class<List<PipelineDocument>> aClass, Type type, Annotation[] annotations,
                                         MediaType mediaType, MultivaluedMap<String, String> stringStringMultivaluedMap, InputStream inputStream)
          throws IOException, WebApplicationException {
    JsonParser jsonParser = mapper.getJsonFactory().createJsonParser(inputStream);
    // Only the first token is peeked, so leading whitespace is fine; an empty body yields null and
    // is rejected like any other token that starts no document.
    JsonToken firstToken = jsonParser.nextToken();
    Iterator<PipelineDocument> iterator;
    // An array yields one document per element; a lone object is wrapped so both shapes return a
    // List.
    if (JsonToken.START_ARRAY.equals(firstToken)) {
      Timer.Context tc = pipelineDocTimer.time();
      try {
        // readValuesAs is lazy, so the documents are read into the returned list here, inside the timer.
        return Lists.newArrayList(jsonParser.readValuesAs(PipelineDocument.class));
      } finally {
        tc.stop();
      }
    } else if (JsonToken.START_OBJECT.equals(firstToken)) {
      Timer.Context tc = pipelineDocTimer.time();
      try {
        PipelineDocument doc = jsonParser.readValueAs(PipelineDocument.class);
        iterator = Iterators.<PipelineDocument>singletonIterator(doc);
      } finally {
        tc.stop();
      }
    } else {
      // Scalars and other top-level tokens are rejected rather than coerced into a document.
      throw new IOException("Expected JSON document or array of JSON document");
    }
    // Drains the iterator fully, so the whole body is materialized in memory before returning.
    return Lists.newArrayList(iterator);
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Unlike isReadable, this checks the generic type and element type before casting, so raw or
    // wildcard-typed collections are simply declined.
    if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
      ParameterizedType parameterizedType = ((ParameterizedType) genericType);
      Type actualType = parameterizedType.getActualTypeArguments()[0];
      if (actualType instanceof Class) {
        return isMediaTypeCompatible(mediaType) && ((Class) actualType).isAssignableFrom(PipelineDocument.class);
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public long getSize(List<PipelineDocument> pipelineDocuments, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    // -1 tells the container the length is unknown, so the response is sent without a precomputed
    // Content-Length.
    return -1;
  }

  @Override
  public void writeTo(List<PipelineDocument> pipelineDocuments, Class<?> aClass, Type type, Annotation[] annotations,
                      MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream)
          throws IOException, WebApplicationException {
    mapper.writeValue(outputStream, pipelineDocuments);
  }
}
