package com.ixsadex.apollo.pipeline.query;

import com.google.common.base.Optional;
import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A representation of a query request and its associated response. Also tracks total time taken
 * to service the request + response.
 * <p/>
 * A QueryRequestAndResponse must always contain at least a Request instance to be valid, but a
 * Response instance is optional.
 * <p/>
 * The Request instance contains the incoming request info (parameters, headers, etc.) and the Response
 * instance has the outgoing response info (headers and possibly the entity body).
 * <p/>
 * Since the path cannot change in a request we don't track that here.
 */
@SuppressWarnings("unused")
public class QueryRequestAndResponse implements Aggregatable {

  /**
   * Always non-null, because the constructor rejects a null request.
   */
  public final Request request;
  public final Optional<Response> response;
  public long totalTime;

  public static final String REQUEST = "request.";
  public static final String REQUEST_PARAMS = "request.params";
  public static final String REQUEST_HEADERS = "request.headers";
  public static final String REQUEST_HTTP_METHOD = "request.httpMethod";

  public static final String RESPONSE = "response.";
  public static final String RESPONSE_HEADERS = "response.headers";
  public static final String RESPONSE_ENTITY = "response.entity";

  public static final String TOTAL_TIME = "totalTime";

  /**
   * Kept private so instances come only from newRequest or create, which both pass through this
   * null check.
   */
  private QueryRequestAndResponse(Request req, Response resp) {
    if (req == null) {
      throw new IllegalStateException("Request cannot be null");
    }
    this.request = req;
    this.response = Optional.fromNullable(resp);
  }

  /**
   * Returns a new instance that shares this request object; this instance keeps its own response
   * and time.
   */
  public QueryRequestAndResponse withResponse(MultivaluedMap<String, String> headers, Object entity, long totalTime) {
    Response resp = new Response(headers, entity);
    return QueryRequestAndResponse.create(this.request, resp, totalTime);
  }

  public static QueryRequestAndResponse newRequest(MultivaluedMap<String, String> queryParams, MultivaluedMap<String, String>
    headers, String httpMethod) {
    Request req = new Request(queryParams, headers, httpMethod);
    return new QueryRequestAndResponse(req, null);
  }

  @JsonCreator
  public static QueryRequestAndResponse create(@JsonProperty("request") Request req, @JsonProperty("response") Response resp, @JsonProperty("totalTime") long totalTime) {
    QueryRequestAndResponse inst = new QueryRequestAndResponse(req, resp);
    inst.totalTime = totalTime;
    return inst;
  }

  /**
   * @param field The name of the field to get
   * @return an (maybe empty) list of field values
   */
  public List<Object> getFieldValues(String field) {
    List<Object> res = null;
    if (field.equals(REQUEST_HTTP_METHOD)) {
      // The http method may be null, so this can be a one-element list that holds null.
      res = Collections.singletonList((Object) request.getHttpMethod());
    } else if (field.equals(RESPONSE_ENTITY)) {
      Response r = response.orNull();
      if (r != null && r.initialEntity != null) {
        res = Collections.singletonList(r.initialEntity);
      }
    } else if (field.equals(TOTAL_TIME)) {
      res = Collections.singletonList((Object) totalTime);
    } else if (field.startsWith(REQUEST_HEADERS)) {
      // A field that equals the prefix exactly, such as "request.headers" with no key, throws from
      // substring.
      field = field.substring(REQUEST_HEADERS.length() + 1);
      res = (List) (request.headers.get(field));
    } else if (field.startsWith(REQUEST_PARAMS)) {
      field = field.substring(REQUEST_PARAMS.length() + 1);
      // Reads the mutable params, while getFieldNames lists the names from initialParams.
      res = (List) (request.getParams().get(field));
    } else if (field.startsWith(RESPONSE_HEADERS)) {
      field = field.substring(RESPONSE_HEADERS.length() + 1);
      Response r = response.orNull();
      if (r != null) {
        res = (List) (r.headers.get(field));
      }
    }
    if (res == null) {
      res = Collections.emptyList();
    }
    return res;
  }

  /**
   * @param field The name of the field to get
   * @return the value or null
   */
  public Object getFirstFieldValue(String field) {
    List<Object> lst = getFieldValues(field);
    if (lst.isEmpty()) {
      return null;
    }
    return lst.get(0);
  }

  /**
   * @param field a field name
   * @return this (for chaining)
   */
  public Aggregatable removeFields(String field) {
    // The http method and the entity cannot be changed, so these calls do nothing for those
    // fields.
    if (!field.equals(REQUEST_HTTP_METHOD) && !field.equals(RESPONSE_ENTITY)) {
      if (field.equals(TOTAL_TIME)) {
        // Removing totalTime resets it to zero, because a primitive cannot be absent.
        totalTime = 0;
      } else if (field.startsWith(REQUEST_HEADERS)) {
        field = field.substring(REQUEST_HEADERS.length() + 1);
        // Request headers are wrapped unmodifiable by Request, so any write to them is expected to
        // throw.
        request.headers.remove(field);
      } else if (field.startsWith(REQUEST_PARAMS)) {
        field = field.substring(REQUEST_PARAMS.length() + 1);
        request.getParams().remove(field);
      } else if (field.startsWith(RESPONSE_HEADERS)) {
        field = field.substring(RESPONSE_HEADERS.length() + 1);
        Response r = response.orNull();
        if (r != null) {
          r.headers.remove(field);
        }
      }
    }
    return this;
  }

  /**
   * Sets a field to have a single (given) field value.
   *
   * @param field a field name
   * @param value the value to set
   * @return this (for chaining)
   */
  public Aggregatable setField(String field, Object value) {
    if (!field.equals(REQUEST_HTTP_METHOD) && !field.equals(RESPONSE_ENTITY)) {
      if (field.equals(TOTAL_TIME)) {
        // Throws NumberFormatException for values that are not numeric.
        totalTime = Long.parseLong(String.valueOf(value));
      } else if (field.startsWith(REQUEST_HEADERS)) {
        field = field.substring(REQUEST_HEADERS.length() + 1);
        request.headers.putSingle(field, String.valueOf(value));
      } else if (field.startsWith(REQUEST_PARAMS)) {
        field = field.substring(REQUEST_PARAMS.length() + 1);
        request.getParams().putSingle(field, String.valueOf(value));
      } else if (field.startsWith(RESPONSE_HEADERS)) {
        field = field.substring(RESPONSE_HEADERS.length() + 1);
        Response r = response.orNull();
        if (r != null) {
          r.headers.putSingle(field, String.valueOf(value));
        }
      }
    }
    return this;
  }

  /**
   * Adds a field value.
   *
   * @param field a field name
   * @param value the value to add
   * @return this (for chaining)
   */
  public Aggregatable addField(String field, Object value) {
    if (!field.equals(REQUEST_HTTP_METHOD) && !field.equals(RESPONSE_ENTITY)) {
      if (field.equals(TOTAL_TIME)) {
        // totalTime holds one value, so adding to it replaces it, just as setField does.
        totalTime = Long.parseLong(String.valueOf(value));
      } else if (field.startsWith(REQUEST_HEADERS)) {
        field = field.substring(REQUEST_HEADERS.length() + 1);
        request.headers.add(field, String.valueOf(value));
      } else if (field.startsWith(REQUEST_PARAMS)) {
        field = field.substring(REQUEST_PARAMS.length() + 1);
        request.getParams().add(field, String.valueOf(value));
      } else if (field.startsWith(RESPONSE_HEADERS)) {
        field = field.substring(RESPONSE_HEADERS.length() + 1);
        Response r = response.orNull();
        if (r != null) {
          r.headers.add(field, String.valueOf(value));
        }
      }
    }
    return this;
  }

  @Override
  public Aggregatable clear() {
    return this;
  }

  @Override
  public Set<String> getFieldNames() {
    Set<String> res = new HashSet<String>();
    // totalTime is always listed, even while it is zero.
    res.add(TOTAL_TIME);
    if (request.getHttpMethod() != null) {
      res.add(REQUEST_HTTP_METHOD);
    }
    for (String s : request.headers.keySet()) {
      res.add(REQUEST_HEADERS + "." + s);
    }
    // Param names added or removed after construction do not appear here.
    for (String s : request.initialParams.keySet()) {
      res.add(REQUEST_PARAMS + "." + s);
    }

    Response r = response.orNull();
    if (r != null) {
      if (r.initialEntity != null) {
        res.add(RESPONSE_ENTITY);
      }
      for (String s : r.headers.keySet()) {
        res.add(RESPONSE_HEADERS + "." + s);
      }
    }

    return res;
  }
}
