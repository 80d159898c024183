/*
 * Declares the JAX-RS client contract for the aggregator service under /aggregator, with JSON as
 * the default request and response format. The operations fall into two groups. The first is job
 * endpoints under "jobs", addressed by collection and optionally by job id. The second is
 * aggregation-definition endpoints under "aggregations" for create, list, read, replace and
 * delete. Two nested value types carry responses. JobList implements Combinable, so several job
 * listings can be merged into one. AggregationStatus is a JSON-mapped status record that keeps any
 * unrecognised JSON properties in a side map, so they survive a read and re-write.
 */
package com.ixsadex.apollo.client.resources;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.Combinable;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.Stateful;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import shaded.org.codehaus.jackson.annotate.JsonAnyGetter;
import shaded.org.codehaus.jackson.annotate.JsonAnySetter;
import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.node.ObjectNode;

/**
 * The class-level Path, Produces and Consumes apply to every method below, so each method path is
 * relative to /aggregator and exchanges JSON unless a method overrides it.
 */
@ServiceName("aggregator")
@Path("/aggregator")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public interface SignalAggregatorClientResource {

  /**
   * Shares the "jobs" path with listAllJobs; only the HTTP method tells the two apart, and this
   * one stops every job regardless of collection.
   */
  @DELETE
  @Path("jobs")
  void stopAllJobs() throws RESTError;

  @GET
  @Path("jobs")
  @Produces(value = MediaType.APPLICATION_JSON)
  JobList listAllJobs() throws RESTError, URISyntaxException;

  /**
   * Has no method-level Path, so it maps to the resource root /aggregator itself; the result is a
   * three-level map of string keys whose leaves are untyped values.
   */
  @GET
  Map<String, Map<String, Map<String, Object>>> getWorkerStatus() throws RESTError;

  /**
   * The aggregation to run comes from the JSON body, not from a stored id. The time, rows, sync
   * and spark query parameters are passed as raw strings and are null when absent from the
   * request. UriInfo is supplied by the JAX-RS context, not by the caller.
   */
  @POST
  @Path("jobs/{collection}")
  AggregationStatus execUndefinedAggregation(@PathParam("collection") String collection,
                                             @QueryParam("time") String time,
                                             @QueryParam("rows") String rows,
                                             @QueryParam("sync") String sync,
                                             @QueryParam("spark") String spark,
                                             ObjectNode aggrRequestParams,
                                             @Context UriInfo info) throws RESTError;

  @GET
  @Path("jobs/{collection}")
  @Produces(value = MediaType.APPLICATION_JSON)
  List<String> listJobs(@PathParam("collection") String collection) throws RESTError;

  /**
   * Takes the same query parameters as execUndefinedAggregation but has no body; the aggregation
   * is selected by the id path segment instead.
   */
  @POST
  @Path("jobs/{collection}/{id}")
  @Stateful(param = "id")
  AggregationStatus execDefinedAggregation(@PathParam("collection") String collection,
                                           @PathParam("id") String id,
                                           @QueryParam("time") String time,
                                           @QueryParam("rows") String rows,
                                           @QueryParam("sync") String sync,
                                           @QueryParam("spark") String spark,
                                           @Context UriInfo info) throws RESTError;

  /**
   * DELETE on jobs/{collection} stops only that collection's jobs, unlike stopAllJobs, which uses
   * the bare "jobs" path.
   */
  @DELETE
  @Path("jobs/{collection}")
  void stopJobsForCollection(@PathParam("collection") String collection) throws RESTError;

  /**
   * Returns an untyped map, whereas the exec methods return the typed AggregationStatus.
   */
  @GET
  @Path("jobs/{collection}/{id}")
  @Stateful(param = "id")
  Map<String, Object> getJobStatus(@PathParam("collection") String collection,
                                   @PathParam("id") String id) throws RESTError;

  @DELETE
  @Path("jobs/{collection}/{id}")
  @Stateful(param = "id")
  void stopJob(@PathParam("collection") String collection,
               @PathParam("id") String id) throws RESTError;

  /**
   * Besides the id path segment, this takes a separate jobId query parameter, so the two
   * identifiers travel independently.
   */
  @DELETE
  @Path("jobs/{collection}/{id}/output")
  @Stateful(param = "id")
  void deleteJobOutput(@PathParam("collection") String collection,
                       @PathParam("id") String id,
                       @QueryParam("jobId") String jobId) throws RESTError;

  /**
   * POST creates a definition from the body, while updateAggregation uses PUT to replace the one
   * at a given id.
   */
  @POST
  @Path("aggregations")
  void postAggregation(AggregationType aggregationType) throws RESTError;

  @GET
  @Path("aggregations")
  List<String> listAggregations() throws RESTError;

  @GET
  @Path("aggregations/{id}")
  AggregationType getAggregation(@PathParam("id") String id) throws RESTError;

  @DELETE
  @Path("aggregations/{id}")
  void deleteAggregation(@PathParam("id") String id) throws RESTError;

  @PUT
  @Path("aggregations/{id}")
  void updateAggregation(@PathParam("id") String id, AggregationType aggregationType) throws RESTError;

  /**
   * Unknown JSON properties are dropped on deserialisation instead of causing a failure.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  class JobList implements Combinable<JobList> {
    /**
     * Null when the JSON had no activeJobs; otherwise an unmodifiable view over the map handed to
     * the constructor, so changes made to that map through other references still show here.
     */
    final Map<String, List<String>> activeJobs;

    @JsonCreator
    public JobList(@JsonProperty("activeJobs")Map<String, List<String>> activeJobs) {
      if (activeJobs != null) {
        this.activeJobs = Collections.unmodifiableMap(activeJobs);
      } else {
        this.activeJobs = activeJobs;
      }
    }

    public Map<String, List<String>> getActiveJobs() {
      return activeJobs;
    }

    @Override
    public JobList combine(JobList other) {
      if (other == null) return this;
      ListMultimap<String, String> map = ArrayListMultimap.create();
      for (Map.Entry<String, List<String>> entry : activeJobs.entrySet()) {
        map.putAll(entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, List<String>> entry : other.getActiveJobs().entrySet()) {
        map.putAll(entry.getKey(), entry.getValue());
      }
      return new JobList(Multimaps.asMap(map));
    }

    @Override
    public JobList combineError(Throwable error) {
      // errors are ignored; the list is returned unchanged
      return this;
    }

    @Override
    public String toString() {
      return "JobList{" +
          "activeJobs=" + activeJobs +
          '}';
    }

    /**
     * Equality and hashCode both depend only on activeJobs and treat two null maps as equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof JobList)) return false;

      JobList jobList = (JobList) o;

      if (activeJobs != null ? !activeJobs.equals(jobList.activeJobs) : jobList.activeJobs != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return activeJobs != null ? activeJobs.hashCode() : 0;
    }
  }

  class AggregationStatus {
    /**
     * Receives through the any-setter every JSON property without a named field, and the
     * any-getter writes them back out. The map is mutable and returned directly, so callers can
     * change it after construction.
     */
    protected final Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private final String state;
    private final String jobId;
    @JsonProperty("aggregation_time_date")
    private final String aggregationTimeDate;
    private final AggregationType aggregation;
    @JsonProperty("output_collection")
    private final String outputCollection;
    /**
     * The long now and aggregationTime values are each paired with a separate string *_date field;
     * nothing here converts between the two forms.
     */
    @JsonProperty("NOW")
    private final long now;
    @JsonProperty("NOW_date")
    private final String nowDate;
    private final String collection;
    @JsonProperty("aggregation_time")
    private final long aggregationTime;
    @JsonProperty("compound_id")
    private final String compoundId;

    @JsonCreator
    public AggregationStatus(@JsonProperty("state") String state,
                             @JsonProperty("jobId") String jobId,
                             @JsonProperty("aggregation") AggregationType aggregation,
                             @JsonProperty("output_collection") String outputCollection,
                             @JsonProperty("NOW") long now,
                             @JsonProperty("NOW_date") String nowDate,
                             @JsonProperty("aggregation_time") long aggregationTime,
                             @JsonProperty("aggregation_time_date") String aggregationTimeDate,
                             @JsonProperty("collection") String collection,
                             @JsonProperty("compound_id") String compoundId) {
      this.state = state;
      this.jobId = jobId;
      this.aggregationTimeDate = aggregationTimeDate;
      this.aggregation = aggregation;
      this.outputCollection = outputCollection;
      this.now = now;
      this.nowDate = nowDate;
      this.collection = collection;
      this.aggregationTime = aggregationTime;
      this.compoundId = compoundId;
    }

    @JsonProperty("state")
    public String getState() {
      return state;
    }

    @JsonProperty("jobId")
    public String getJobId() {
      return jobId;
    }

    @JsonProperty("aggregation_time_date")
    public String getAggregationTimeDate() {
      return aggregationTimeDate;
    }

    @JsonProperty("aggregation")
    public AggregationType getAggregation() {
      return aggregation;
    }

    @JsonProperty("output_collection")
    public String getOutputCollection() {
      return outputCollection;
    }

    @JsonProperty("NOW")
    public long getNow() {
      return now;
    }

    @JsonProperty("NOW_date")
    public String getNowDate() {
      return nowDate;
    }

    @JsonProperty("collection")
    public String getCollection() {
      return collection;
    }

    @JsonProperty("aggregation_time")
    public long getAggregationTime() {
      return aggregationTime;
    }

    @JsonProperty("compound_id")
    public String getCompoundId() {
      return compoundId;
    }

    /**
     * Called by Jackson for each unmatched property; a repeated name overwrites the earlier value.
     */
    @JsonAnySetter
    public void addAdditionalProperty(String name, Object value) {
      this.additionalProperties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
      return this.additionalProperties;
    }

    /**
     * Compares all eleven fields, including additionalProperties, so two statuses differing only
     * in an unrecognised JSON property are unequal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AggregationStatus)) return false;

      AggregationStatus that = (AggregationStatus) o;

      if (aggregationTime != that.aggregationTime) return false;
      if (now != that.now) return false;
      if (additionalProperties != null ? !additionalProperties.equals(that.additionalProperties) : that.additionalProperties != null)
        return false;
      if (aggregation != null ? !aggregation.equals(that.aggregation) : that.aggregation != null) return false;
      if (aggregationTimeDate != null ? !aggregationTimeDate.equals(that.aggregationTimeDate) : that.aggregationTimeDate != null)
        return false;
      if (collection != null ? !collection.equals(that.collection) : that.collection != null) return false;
      if (compoundId != null ? !compoundId.equals(that.compoundId) : that.compoundId != null) return false;
      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      if (nowDate != null ? !nowDate.equals(that.nowDate) : that.nowDate != null) return false;
      if (outputCollection != null ? !outputCollection.equals(that.outputCollection) : that.outputCollection != null)
        return false;
      if (state != null ? !state.equals(that.state) : that.state != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Because additionalProperties is mutable and part of the hash, adding a property after the
      // object is stored in a hash-based collection changes its hash code there.
      int result = additionalProperties != null ? additionalProperties.hashCode() : 0;
      result = 31 * result + (state != null ? state.hashCode() : 0);
      result = 31 * result + (jobId != null ? jobId.hashCode() : 0);
      result = 31 * result + (aggregationTimeDate != null ? aggregationTimeDate.hashCode() : 0);
      result = 31 * result + (aggregation != null ? aggregation.hashCode() : 0);
      result = 31 * result + (outputCollection != null ? outputCollection.hashCode() : 0);
      // A long is folded to an int by XOR-ing its high and low halves. For example, now = 2^32 + 1
      // gives (2^32 + 1) ^ 1 = 2^32, which casts to int 0.
      result = 31 * result + (int) (now ^ (now >>> 32));
      result = 31 * result + (nowDate != null ? nowDate.hashCode() : 0);
      result = 31 * result + (collection != null ? collection.hashCode() : 0);
      result = 31 * result + (int) (aggregationTime ^ (aggregationTime >>> 32));
      result = 31 * result + (compoundId != null ? compoundId.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "AggregationStatus{" +
          "additionalProperties=" + additionalProperties +
          ", state='" + state + '\'' +
          ", jobId='" + jobId + '\'' +
          ", aggregationTimeDate=" + aggregationTimeDate +
          ", aggregation=" + aggregation +
          ", outputCollection='" + outputCollection + '\'' +
          ", now=" + now +
          ", nowDate=" + nowDate +
          ", collection='" + collection + '\'' +
          ", aggregationTime=" + aggregationTime +
          ", compoundId='" + compoundId + '\'' +
          '}';
    }
  }
}
