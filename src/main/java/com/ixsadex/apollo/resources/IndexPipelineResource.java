/*
 * Stores index pipelines and runs documents through them on Camel for a given collection. The
 * index endpoints turn the request body into PipelineDocuments: a JSON list, CSV rows, JSON
 * objects, or one raw-content document that a stored index stage may parse. They all pass these to
 * indexPipelineDocument, which, like debugPipelineDocument, goes through run. run checks the
 * pipeline and the collection, writes the documents into an IndexPipelineExchange, makes sure the
 * pipeline's Camel route exists, sends the exchange with collection, simulate and
 * bufferDocsForSolr as parameters, then drains the returned exchange. createPipeline drops an
 * existing route so that the next run rebuilds it from the stored definition.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.CountingStageCallback;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.DebugCollectingStageCallback;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.IndexPipelineExchange;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.sun.jersey.api.core.ResourceContext;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

import shaded.org.apache.solr.internal.csv.CSVParser;
import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * The index pipelines: stores them, and runs documents through pipeline {id} for collection {collection} on
 * Camel (its "solr-index" stage indexes them into the collection's Solr collection). Request bodies of CSV
 * (header line first), JSON or other types are read into documents, or parsed by the stored stage stageId.
 */
@Singleton
@ServiceName("index-pipelines")
@Path("/index-pipelines")
public class IndexPipelineResource extends CuratorRegisteredResource implements IndexPipelineClientResource {
  private final IndexCamelPipeline camel;
  private final IndexPipelineStore pipelineStore;
  private final CollectionComponent collectionComponent;
  private final MetricRegistry metricRegistry;
  private final ObjectMapper mapper;
  /**
   * Injected by Jersey; readRaw uses it to obtain the IndexStageResource instance that parses raw
   * bodies.
   */
  @Context
  private ResourceContext rc;

  @Inject
  public IndexPipelineResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                               ConfigurationComponent config, ServletContext context, IndexCamelPipeline camel,
                               IndexPipelineStore pipelineStore, CollectionComponent collectionComponent,
                               MetricRegistry metricRegistry, ObjectMapper mapper) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.camel = camel;
    this.pipelineStore = pipelineStore;
    this.collectionComponent = collectionComponent;
    this.metricRegistry = metricRegistry;
    this.mapper = mapper;
  }

  /** Stores the pipeline, replacing one with its id; its route is rebuilt when it is next used. */
  @Override
  public Pipeline createPipeline(Pipeline pipeline) throws RESTError {
    // Without an id there is no key to store under, so this is a 400 before anything is written.
    if (!pipeline.id.isPresent()) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "The pipeline has no id");
    }
    // Stored first, so the route removed below is rebuilt from this definition the next time
    // ensurePipeline runs for it.
    pipelineStore.putItem(pipeline.getId(), pipeline);
    try {
      // Only a pipeline that already has a route is removed; a new pipeline gets its route on
      // first use.
      if (camel.getContext().getRoute(camel.getRouteIdForPipeline(pipeline)) != null) {
        camel.removePipeline(pipeline);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not replace pipeline " + pipeline.getId(), e);
    }
    return pipeline;
  }

  @Override
  public List<PipelineDocument> indexPipelineDocument(String pipelineId, String collectionId, Boolean simulate, Boolean echo,
                                                      Boolean bufferDocsForSolr, String eventsCollection, String eventsPipeline,
                                                      String eventTypes, List<PipelineDocument> documents, RequestParams params)
      throws RESTError {
    // Every run made through this method is counted in the metric registry by the
    // CountingStageCallback.
    List<PipelineDocument> out = run(pipelineId, collectionId, simulate, bufferDocsForSolr, documents,
        new CountingStageCallback<PipelineDocument>(metricRegistry));
    // With echo false the run still happens, and the caller gets an empty list.
    return echo ? out : Collections.<PipelineDocument>emptyList();
  }

  @Override
  public List<PipelineDocument> indexCsv(String pipelineId, String collectionId, Boolean simulate, Boolean echo,
                                         Boolean bufferDocsForSolr, String eventsCollection, String eventsPipeline,
                                         String eventTypes, String stageId, Boolean skipParsing, RequestParams params,
                                         InputStream entityStream) throws RESTError, IOException {
    // Either flag sends the body down the raw path: skipParsing keeps it as one raw document, and
    // a stageId lets that stage parse it. Only with neither is the body read as CSV.
    List<PipelineDocument> docs = skipParsing || stageId != null
        ? readRaw(collectionId, stageId, skipParsing, entityStream) : readCsv(entityStream);
    return indexPipelineDocument(pipelineId, collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
        eventsPipeline, eventTypes, docs, params);
  }

  @Override
  public List<PipelineDocument> indexJson(String pipelineId, String collectionId, Boolean simulate, Boolean echo,
                                          Boolean bufferDocsForSolr, String eventsCollection, String eventsPipeline,
                                          String eventTypes, String stageId, Boolean skipParsing, Boolean autoDetectFormat,
                                          RequestParams params, InputStream entityStream) throws RESTError, IOException {
    // Same choice as in indexCsv, with readJson used when neither skipParsing nor stageId is set.
    List<PipelineDocument> docs = skipParsing || stageId != null
        ? readRaw(collectionId, stageId, skipParsing, entityStream) : readJson(entityStream, autoDetectFormat);
    return indexPipelineDocument(pipelineId, collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
        eventsPipeline, eventTypes, docs, params);
  }

  @Override
  public List<PipelineDocument> indexBytes(String pipelineId, String collectionId, Boolean simulate, Boolean echo,
                                           Boolean bufferDocsForSolr, String eventsCollection, String eventsPipeline,
                                           String eventTypes, String stageId, Boolean skipParsing, RequestParams params,
                                           InputStream entityStream) throws RESTError, IOException {
    // No CSV or JSON reading here: the body becomes one raw document, parsed by stageId when one
    // is given and skipParsing is false.
    return indexPipelineDocument(pipelineId, collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
        eventsPipeline, eventTypes, readRaw(collectionId, stageId, skipParsing, entityStream), params);
  }

  @Override
  public IndexPipelineDebugResponse debugPipelineDocument(String pipelineId, String collectionId, Boolean simulate,
                                                          Boolean echo, Boolean bufferDocsForSolr, String eventsCollection,
                                                          String eventsPipeline, String eventTypes,
                                                          List<PipelineDocument> documents, RequestParams params)
      throws RESTError {
    // Collects per-stage output during the run; finish receives the final documents before the
    // collected output is read.
    DebugCollectingStageCallback callback = new DebugCollectingStageCallback();
    List<PipelineDocument> out = run(pipelineId, collectionId, simulate, bufferDocsForSolr, documents, callback);
    callback.finish(out);
    IndexPipelineDebugResponse response = new IndexPipelineDebugResponse();
    // Stage output is always returned; the final documents are returned only with echo.
    response.stages.addAll(callback.getCollectedOutput());
    if (echo) {
      response.docs.addAll(out);
    }
    return response;
  }

  /** Runs the documents through the pipeline and returns its output. */
  private List<PipelineDocument> run(String pipelineId, String collectionId, Boolean simulate, Boolean bufferDocsForSolr,
                                     List<PipelineDocument> documents, StageCallback<PipelineDocument> callback)
      throws RESTError {
    // The pipeline is checked before the collection, so a request where both are unknown gets the
    // pipeline's 404.
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = pipelineStore.getItem(pipelineId);
    if (!pipeline.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No index pipeline with id '" + pipelineId + "'");
    }
    if (!collectionComponent.hasCollection(collectionId)) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection " + collectionId);
    }
    // These three keys are the parameters the Camel route receives with the exchange.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("collection", collectionId);
    params.put("simulate", simulate);
    params.put("bufferDocsForSolr", bufferDocsForSolr);
    IndexPipelineExchange exchange = new IndexPipelineExchange(callback, metricRegistry);
    // All input documents are written before the send, so the whole batch goes through the route
    // in one exchange.
    for (PipelineDocument doc : documents) {
      exchange.write(doc);
    }
    try {
      // Builds the route if it is missing, for example after createPipeline removed it.
      camel.ensurePipeline(pipeline.get());
      // The output drained below comes from the exchange the route returns, not the one written
      // above.
      exchange = camel.sendToPipeline(pipeline.get(), exchange, params);
    } catch (Exception e) {
      // Failures in building the route and in sending both become a 500 naming the pipeline.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Pipeline " + pipelineId + " failed", e);
    }
    List<PipelineDocument> out = new ArrayList<PipelineDocument>();
    while (exchange.hasNext()) {
      out.add(exchange.next());
    }
    return out;
  }

  /** The body as one document holding the raw content, parsed by the stored stage stageId unless skipParsing. */
  private List<PipelineDocument> readRaw(String collectionId, String stageId, boolean skipParsing, InputStream in)
      throws RESTError, IOException {
    PipelineDocument doc = PipelineDocument.newDocument();
    // The whole body is read into memory as bytes in the RAW_CONTENT field.
    doc.addField(PipelineDocument.RAW_CONTENT, IOUtils.toByteArray(in));
    if (skipParsing || stageId == null) {
      return Collections.singletonList(doc);
    }
    // The output of testStage replaces the raw document, so a parsing stage can hand any number of
    // documents to the pipeline.
    return rc.getResource(IndexStageResource.class).testStage(stageId, collectionId, Collections.singletonList(doc));
  }

  /** One document per line after the header line, whose names are the field names; empty values are left out. */
  private static List<PipelineDocument> readCsv(InputStream in) throws IOException {
    CSVParser parser = new CSVParser(new InputStreamReader(in, StandardCharsets.UTF_8));
    // The first line names the fields; an empty body gives a null header, the loop never runs, and
    // no documents are returned.
    String[] header = parser.getLine();
    List<PipelineDocument> docs = new ArrayList<PipelineDocument>();
    for (String[] line = header == null ? null : parser.getLine(); line != null; line = parser.getLine()) {
      Map<CharSequence, Object> row = new LinkedHashMap<CharSequence, Object>();
      for (int i = 0; i < line.length && i < header.length; i++) {
        if (!line[i].isEmpty()) {
          row.put(header[i], line[i]);
        }
      }
      // Rows whose document has no id get a generated one.
      docs.add(withId(PipelineDocumentUtils.fromMap(row)));
    }
    return docs;
  }

  /**
   * One document per object (the body is one object or an array of them). With autoDetectFormat an object with a
   * "fields" array is read as a PipelineDocument; other objects map their keys to fields.
   */
  @SuppressWarnings("unchecked")
  private List<PipelineDocument> readJson(InputStream in, boolean autoDetectFormat) throws IOException {
    JsonNode body = mapper.readTree(in);
    List<PipelineDocument> docs = new ArrayList<PipelineDocument>();
    // An array body yields one document per element; any other body is wrapped as a single
    // element.
    for (JsonNode node : body.isArray() ? body : Collections.singletonList(body)) {
      // path gives a missing node rather than null when there is no "fields" key, so isArray is
      // false and the object is mapped key by key. Only that mapped form goes through withId; for
      // example, {"title":"x"} becomes a document with field title and a generated id.
      docs.add(autoDetectFormat && node.path("fields").isArray() ? mapper.readValue(node, PipelineDocument.class)
          : withId(PipelineDocumentUtils.fromMap(mapper.readValue(node, Map.class))));
    }
    return docs;
  }

  private static PipelineDocument withId(PipelineDocument doc) {
    // The id of a freshly created document is borrowed, so generated ids come from the same source
    // as those of new documents.
    if (doc.getId() == null) {
      doc.setId(PipelineDocument.newDocument().getId());
    }
    return doc;
  }
}
