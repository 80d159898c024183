package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

/**
* Defines semantics for how to read a list of pipeline documents from an entity.
* The media type parameter is used for content negotiation to decide the media format of the incoming message.
* Input requests with the right media type will be routed here.
*/

public abstract class AbstractPipelineDocumentMessageBodyReader implements MessageBodyReader<List<PipelineDocument>> {

  @Override
  public final boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    if (Collection.class.isAssignableFrom(type)) {
      // The cast assumes the declared type is parameterized; a raw Collection parameter would
      // throw ClassCastException here, unlike the guarded check in the writers.
      ParameterizedType parameterizedType = ((ParameterizedType) genericType);
      Type actualType = parameterizedType.getActualTypeArguments()[0];
      // Both conditions must hold: the media type must match the subclass's format, and the
      // element type must accept a PipelineDocument, so List<Object> qualifies too.
      return isMediaTypeCompatible(mediaType) && ((Class) actualType).isAssignableFrom(PipelineDocument.class);
    } else {
      return false;
    }
  }

  /**
   * Subclasses decide which wire format they read; this is the only hook they supply to
   * isReadable.
   */
  public abstract boolean isMediaTypeCompatible(MediaType mediaType);
}
