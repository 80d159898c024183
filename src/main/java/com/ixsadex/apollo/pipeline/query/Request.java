package com.ixsadex.apollo.pipeline.query;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.core.util.UnmodifiableMultivaluedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonAutoDetect;
import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

// The http method is nullable
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Request {
  /**
   * One read-only empty map shared by every Request that is built without params or headers.
   */
  private static final MultivaluedMap<String, String> EmptyParams = new UnmodifiableMultivaluedMap<String, String>(new MultivaluedMapImpl());

  /**
   * The params as first received, wrapped read-only; edits go to mutableParams.
   */
  @JsonProperty("initialParams")
  public final MultivaluedMap<String, String> initialParams;
  @JsonProperty("headers")
  public final MultivaluedMap<String, String> headers;
  // mutable set of parameters initialized from the initial parameters from the request
  // in case we want to change the parameters before executing the query
  private final String httpMethod;
  private final MultivaluedMap<String, String> mutableParams = new MultivaluedMapImpl();

  public Request(MultivaluedMap<String, String> queryParams, MultivaluedMap<String, String> headers, String httpMethod) {
    if (queryParams != null) {
      // mutableParams starts as a copy of the query params, so later edits leave initialParams
      // untouched.
      initialParams = new UnmodifiableMultivaluedMap<String, String>(queryParams);
      mutableParams.putAll(queryParams);
    } else {
      initialParams = EmptyParams;
    }

    if (headers != null) {
      this.headers = new UnmodifiableMultivaluedMap<String, String>(headers);
    } else {
      this.headers = EmptyParams;
    }
    this.httpMethod = httpMethod;
  }

  @JsonCreator
  public static Request create(@JsonProperty("initialParams") MultivaluedMapImpl initialParams,
                               @JsonProperty("headers") MultivaluedMapImpl headers,
                               @JsonProperty("params") MultivaluedMapImpl mutableParams,
                               @JsonProperty("httpMethod") String httpMethod) {
    // The copied initial params are overlaid with the saved params, so keys present in both take
    // the saved values.
    Request request = new Request(initialParams, headers, httpMethod);
    if (mutableParams != null) {
      request.mutableParams.putAll(mutableParams);
    }
    return request;
  }

  /**
   * Adds a param.
   *
   * @param param The parameter name to be added
   * @param value The parameter's value
   */
  public void addParam(String param, String value) {
    mutableParams.add(param, value);
  }

  /**
   * Puts a single param value.
   *
   * @param param The parameter name to be added
   * @param value The parameter's value
   */
  public void putSingleParam(String param, String value) {
    mutableParams.putSingle(param, value);
  }

  public void putSingleParamIfAbsent(String param, String value) {
    // Locking makes the check and the put one step only against other callers of this method; the
    // other mutators do not lock.
    synchronized (mutableParams) {
      if (!mutableParams.containsKey(param)) {
        mutableParams.putSingle(param, value);
      }
    }
  }

  /**
   * Puts a multi-value param
   *
   * @param param  The param name
   * @param values The values
   */
  public void putParams(String param, List<String> values) {
    // Copies the list so the caller's list can change afterwards without affecting the params.
    mutableParams.put(param, new ArrayList<String>(values));
  }

  /**
   * Merges the given params.
   *
   * @param params Params.
   */
  public void putAll(MultivaluedMap<String, String> params) {
    mutableParams.putAll(params);
  }

  public void clearParams() {
    mutableParams.clear();
  }

  /**
   * @param param The param name
   * @return returns true if the map contains a parameter with the param name. This will return true
   * for params without any values.
   */
  public boolean hasParam(String param) {
    return mutableParams.containsKey(param);
  }

  /**
   * @param param The param name
   * @return A possibly empty list of values for this param. Note that this returns a read-only view.
   * To modify the params you must use the other methods in this class (ex:  removeParam or putParams).
   */
  @JsonIgnore
  public Collection<String> getParam(String param) {
    List<String> params = mutableParams.get(param);
    if (params == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(params);
  }

  @JsonIgnore
  public String getFirstParam(String param) {
    return mutableParams.getFirst(param);
  }

  public Collection<String> removeParam(String param) {
    return mutableParams.remove(param);
  }

  public String getFirstFieldValue(String param) {
    // Throws NullPointerException when the param is absent and IndexOutOfBoundsException when it
    // has no values; getFirstParam is the lenient form.
    return mutableParams.get(param).get(0);
  }

  @JsonProperty("params")
  public MultivaluedMap<String, String> getParams() {
    // Returns the live map, so callers can change params through it directly.
    return mutableParams;
  }

  @JsonProperty("httpMethod")
  public String getHttpMethod() {
    return httpMethod;
  }
}
