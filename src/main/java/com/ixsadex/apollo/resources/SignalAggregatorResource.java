/*
 * Runs aggregation jobs on this node and manages aggregation definitions in AggregationStore. run
 * parses time and rows and picks the output collection. Under the jobs lock it refuses a second
 * running job for the same collection and aggregation, then registers a new AggregationJob, which
 * runs on the request thread or on the daemon pool. The jobs map keeps the latest job per key
 * after it ends, so status, stop and output deletion can still find it; lookups build the key as
 * collection + ":" + id. Solr clients come from SearchClusterComponent through solr, which maps
 * failures to 404 or 500.
 */
package com.ixsadex.apollo.resources;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.service.aggregation.AggregationJob;
import com.ixsadex.apollo.service.aggregation.AggregationStore;
import com.ixsadex.apollo.service.aggregation.AggregatorFactory;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import shaded.org.apache.solr.client.solrj.SolrClient;
import shaded.org.apache.solr.client.solrj.util.ClientUtils;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ObjectNode;

/**
 * The aggregator service: aggregation definitions kept in the {@link AggregationStore}, and aggregation jobs run
 * on this node over a collection's events. A job is known by its collection and aggregation id; the latest run of
 * each stays here with its status. Results go to the definition's outputCollection, or back to the collection.
 */
@Singleton
@ServiceName("aggregator")
@Path("/aggregator")
public class SignalAggregatorResource extends CuratorRegisteredResource implements SignalAggregatorClientResource {

  /**
   * Page size used when the rows parameter is absent.
   */
  public static final int DEFAULT_ROWS = 1000;

  private final AggregationStore store;
  private final AggregatorFactory aggregatorFactory;
  private final SearchClusterComponent searchClusterComponent;
  private final ObjectMapper mapper;
  /**
   * host:port of this node; getWorkerStatus reports this node's job statuses under this key.
   */
  private final String worker;
  /**
   * Concurrent, so readers can iterate it without the lock that run takes. Ended jobs stay until a
   * new run of the same key replaces them.
   */
  private final Map<String, AggregationJob> jobs = new ConcurrentHashMap<>();
  /**
   * A cached pool, so every asynchronous job gets a thread. Daemon threads named aggregation-0,
   * aggregation-1 and so on do not keep the JVM alive.
   */
  private final ExecutorService executor =
      Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("aggregation-%d").build());

  @Inject
  public SignalAggregatorResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                  ConfigurationComponent config, ServletContext context, AggregationStore store,
                                  AggregatorFactory aggregatorFactory, SearchClusterComponent searchClusterComponent,
                                  ObjectMapper mapper) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.store = store;
    this.aggregatorFactory = aggregatorFactory;
    this.searchClusterComponent = searchClusterComponent;
    this.mapper = mapper;
    this.worker = config.getAppHostname() + ":" + config.getAppPort();
  }

  @Override
  public void stopAllJobs() {
    // Calls stop on every known job, ended ones included.
    for (AggregationJob job : jobs.values()) {
      job.stop();
    }
  }

  @Override
  public JobList listAllJobs() {
    Map<String, List<String>> active = new TreeMap<>();
    for (AggregationJob job : jobs.values()) {
      // Only running jobs are listed, grouped by collection with their aggregation ids; the
      // TreeMap sorts the collections.
      if (job.isRunning()) {
        AggregationStatus status = job.getStatus();
        if (!active.containsKey(status.getCollection())) {
          active.put(status.getCollection(), new ArrayList<String>());
        }
        active.get(status.getCollection()).add(status.getAggregation().id);
      }
    }
    return new JobList(active);
  }

  @Override
  public Map<String, Map<String, Map<String, Object>>> getWorkerStatus() {
    Map<String, Map<String, Object>> statuses = new TreeMap<>();
    for (AggregationJob job : jobs.values()) {
      // Every job, running or ended, appears here with its status converted to a map.
      statuses.put(job.getCompoundId(), statusMap(job));
    }
    return Collections.singletonMap(worker, statuses);
  }

  @Override
  public AggregationStatus execUndefinedAggregation(String collection, String time, String rows, String sync, String spark,
                                                    ObjectNode aggrRequestParams, UriInfo info) throws RESTError {
    AggregationType type;
    try {
      type = mapper.readValue(aggrRequestParams, AggregationType.class);
    } catch (IOException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid aggregation", e);
    }
    // An inline aggregation without an id gets a random UUID, so each such call makes a new job
    // key and never conflicts with an earlier inline run.
    if (type.id == null) {
      type.id = UUID.randomUUID().toString();
    }
    return run(collection, type, time, rows, sync);
  }

  @Override
  public List<String> listJobs(String collection) {
    // Built from listAllJobs, so only running jobs count; a collection with none gives an empty
    // list.
    List<String> ids = listAllJobs().getActiveJobs().get(collection);
    return ids != null ? ids : Collections.<String>emptyList();
  }

  @Override
  public AggregationStatus execDefinedAggregation(String collection, String id, String time, String rows, String sync,
                                                  String spark, UriInfo info) throws RESTError {
    // getAggregation answers 404 before run when the definition is not stored.
    return run(collection, getAggregation(id), time, rows, sync);
  }

  @Override
  public void stopJobsForCollection(String collection) {
    for (AggregationJob job : jobs.values()) {
      // Every job whose status names the collection is stopped, whichever aggregation it runs.
      if (job.getStatus().getCollection().equals(collection)) {
        job.stop();
      }
    }
  }

  @Override
  public Map<String, Object> getJobStatus(String collection, String id) throws RESTError {
    return statusMap(job(collection, id));
  }

  @Override
  public void stopJob(String collection, String id) throws RESTError {
    job(collection, id).stop();
  }

  /**
   * Deletes the results the aggregation wrote to its output collection: of one run when jobId is given, else all.
   */
  @Override
  public void deleteJobOutput(String collection, String id, String jobId) throws RESTError {
    // When no job is known on this node, the output collection is worked out from the stored
    // definition, and getAggregation answers 404 if that definition is missing.
    AggregationJob job = jobs.get(collection + ":" + id);
    String output = job != null ? job.getStatus().getOutputCollection() : outputCollection(collection, getAggregation(id));
    // Both ids are escaped, so characters such as colons or spaces in them match literally in the
    // delete query.
    String query = "aggr_id_s:" + ClientUtils.escapeQueryChars(id);
    if (jobId != null) {
      query += " AND aggr_job_id_s:" + ClientUtils.escapeQueryChars(jobId);
    }
    try {
      SolrClient server = solr(output);
      server.deleteByQuery(query);
      server.commit();
    } catch (RESTError e) {
      // RESTErrors from solr are rethrown unchanged, so its 404 does not turn into a 500.
      throw e;
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not delete the output of " + id, e);
    }
  }

  @Override
  public void postAggregation(AggregationType aggregationType) throws RESTError {
    if (aggregationType.id == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "The aggregation has no id");
    }
    try {
      // An ItemVersionException from putItem is answered with 409.
      store.putItem(aggregationType.id, aggregationType, -1, true);
    } catch (ItemStoreException.ItemVersionException e) {
      throw new RESTError(Response.Status.CONFLICT, Errors.General, "Aggregation '" + aggregationType.id + "' exists", e);
    }
  }

  @Override
  public List<String> listAggregations() {
    return store.listItems();
  }

  @Override
  public AggregationType getAggregation(String id) throws RESTError {
    ItemReadStore.ItemAndVersion<AggregationType> item = store.getItem(id);
    if (!item.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Aggregation '" + id + "' not found");
    }
    return item.get();
  }

  @Override
  public void deleteAggregation(String id) throws RESTError {
    if (!store.deleteItem(id)) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Aggregation '" + id + "' not found");
    }
  }

  @Override
  public void updateAggregation(String id, AggregationType aggregationType) throws RESTError {
    if (!store.hasItem(id)) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Aggregation '" + id + "' not found");
    }
    // The path id overrides any id in the body, so the stored definition and its key agree.
    aggregationType.id = id;
    store.putItem(id, aggregationType);
  }

  /**
   * Starts a run unless one of the same aggregation on the collection is running; sync=true returns when it ended.
   */
  private AggregationStatus run(String collection, AggregationType type, String time, String rows, String sync) throws RESTError {
    Long aggregationTime;
    int pageSize;
    try {
      // A string of digits only is taken as epoch milliseconds, so "123" gives 123; anything else
      // must parse as an ISO-8601 instant. A value like "-5" fails that parse and becomes a 400. A
      // null time is passed on as null.
      aggregationTime = time == null ? null : time.matches("\\d+") ? Long.valueOf(time) : Instant.parse(time).toEpochMilli();
      // Non-numeric rows also end in the 400 below.
      pageSize = rows == null ? DEFAULT_ROWS : Integer.parseInt(rows);
    } catch (NumberFormatException | DateTimeParseException e) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid time or rows", e);
    }
    String output = outputCollection(collection, type);
    AggregationJob job;
    // The running check and the put share one lock, so two requests for the same key cannot both
    // pass the check and start two jobs.
    synchronized (jobs) {
      AggregationJob running = jobs.get(collection + ":" + type.id);
      if (running != null && running.isRunning()) {
        throw new RESTError(Response.Status.CONFLICT, Errors.General, "Aggregation '" + type.id + "' is running on '" + collection + "'");
      }
      try {
        // Solr clients for the source and output collections are resolved here; an unknown
        // collection ends as a 404 from solr.
        job = new AggregationJob(collection, type, aggregationTime, pageSize, output, solr(collection), solr(output), aggregatorFactory);
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException from the job constructor becomes a 400 with its message.
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, e.getMessage(), e);
      }
      // Replaces any ended job of the same key, so only the latest run of each is kept.
      jobs.put(job.getCompoundId(), job);
    }
    // Only "true", in any letter case, runs the job on the request thread and returns its final
    // status. Null or any other value returns at once with the status of the job handed to the
    // pool.
    if (Boolean.parseBoolean(sync)) {
      job.run();
    } else {
      executor.execute(job);
    }
    return job.getStatus();
  }

  private static String outputCollection(String collection, AggregationType type) {
    // A definition without outputCollection writes its results back to the source collection.
    return type.outputCollection != null ? type.outputCollection : collection;
  }

  private AggregationJob job(String collection, String id) throws RESTError {
    AggregationJob job = jobs.get(collection + ":" + id);
    if (job == null) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No job of aggregation '" + id + "' on '" + collection + "'");
    }
    return job;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> statusMap(AggregationJob job) {
    // Converted through the mapper, so the status is returned as a plain map.
    return mapper.convertValue(job.getStatus(), Map.class);
  }

  private SolrClient solr(String collection) throws RESTError {
    try {
      // An IllegalArgumentException from the component is treated as an unknown collection (404);
      // any other failure is a 500.
      return searchClusterComponent.getSolrServer(collection);
    } catch (IllegalArgumentException e) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, e.getMessage(), e);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "No Solr client for '" + collection + "'", e);
    }
  }
}
