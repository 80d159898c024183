package com.ixsadex.apollo.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.solr.client.solrj.util.ClientUtils;
import shaded.org.apache.solr.common.SolrInputDocument;
import shaded.org.apache.solr.handler.loader.XMLLoader;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
* Defines the semantics for how documents encoded as Solr XML can be converted into a list of Pipeline Documents.
* Also supports converting Pipeline Documents into Solr XML Documents.
*/
@Provider
@Consumes("application/vnd.solr-document")
@Produces("application/vnd.solr-document")
public class SolrXMLDocumentEntityProvider extends AbstractPipelineDocumentMessageBodyReader
        implements MessageBodyWriter<List<PipelineDocument>> {

  private final Timer solrXMLTimer;
  private final Timer pipelineDocTimer;
  /**
   * The factory is static but reassigned by every constructor call, so the most recently built
   * provider's factory is shared by all instances.
   */
  private static XMLInputFactory inputFactory;

  private static final Logger log = LoggerFactory.getLogger(SolrXMLDocumentEntityProvider.class);

  @Inject
  public SolrXMLDocumentEntityProvider(ObjectMapper mapper, MetricRegistry metricRegistry) {
    // Two timers are registered but this class never starts either of them in the shown methods.
    solrXMLTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.generic"));
    pipelineDocTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.pipeline"));
    inputFactory = XMLInputFactory.newInstance();
    // Do not resolve DTDs or external entities in incoming XML
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    // Both properties must be set before any reader is created; readers built from the factory
    // take the settings at creation time.
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  /**
   * Supports the Solr XML document media type
   */
  @Override
  public boolean isMediaTypeCompatible(MediaType mediaType) {
    return mediaType.isCompatible(ExtraMediaTypes.SOLR_XML_DOCUMENT_TYPE);
  }

  /**
  * Converts an incoming response into a list of pipeline documents. Currently only one document is being supported at a time.
  * The return type is still a list. This is done for consistency with the rest of the APIs that handle pipeline documents.
  */
  @Override
  public List<PipelineDocument> readFrom(Class<List<PipelineDocument>> aClass, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> stringStringMultivaluedMap, InputStream inputStream) throws IOException, WebApplicationException {
    XMLStreamReader parser = null;

    try {
      parser = inputFactory.createXMLStreamReader(inputStream);
      // Advances past the document start so XMLLoader begins at the first element; only one doc
      // element is read, and anything after it is ignored.
      parser.next();
      XMLLoader loader = new XMLLoader();
      SolrInputDocument doc = loader.readDoc(parser);
      PipelineDocument pipelineDocument = PipelineDocumentUtils.convertSolrInputDocumentToPipelineDocument(doc);
      return Collections.singletonList(pipelineDocument);

    } catch (XMLStreamException e) {
      log.error("Error parsing XML. Exception " + e.toString());
      throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Determine whether the passed in type is a collection of pipeline documents that can be written as Solr XML.
   */
  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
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
    return -1;
  }

  /**
   * Responsible for writing to the client to the given outputStream
   */
  @Override
  public void writeTo(List<PipelineDocument> pipelineDocuments, Class<?> aClass, Type type, Annotation[]
    annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream)
          throws IOException, WebApplicationException {

    // Currently only one document being supported in output at a time.
    if(pipelineDocuments.size() == 1) {
      PipelineDocument doc = pipelineDocuments.get(0);
      SolrInputDocument solrInputDocument = PipelineDocumentUtils.convertPipelineDocumentToSolr(doc);
      try {
        writeXML(solrInputDocument, outputStream);
      } catch (Exception e) {
        throw new WebApplicationException(e);
      }
    } else {
      log.info("More than one pipeline document is being returned as output. Not returning anything");
    }
  }

  /**
   * Write the Solr Document out as XML
   */
  private void writeXML(SolrInputDocument doc, OutputStream entityStream) throws Exception {
    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(entityStream, StandardCharsets.UTF_8));
    ClientUtils.writeXML(doc, bufferedWriter);
    // Closing the writer flushes buffered XML; without it the output could be lost. It also closes
    // the container's entity stream.
    bufferedWriter.close();
    entityStream.close();
  }


}
