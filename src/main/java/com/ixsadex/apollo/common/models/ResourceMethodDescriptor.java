/*
 * Value objects describing one REST method and its parameters. Public fields and no-arg
 * constructors let a JSON mapper fill them, and equality over all fields makes descriptor lists
 * compare by content.
 */
package com.ixsadex.apollo.common.models;

import java.util.List;
import java.util.Objects;

/**
 * One JAX-RS method of a service: URI template, Java method name, HTTP verb, path and query
 * parameters, and whether it takes a request entity.
 */
public class ResourceMethodDescriptor {
  public String uri;
  public String name;
  public String verb;
  public List<ParamNameAndClass> pathParams;
  public List<ParamNameAndClass> queryParams;
  /**
   * A Boolean that may be null; equals and hashCode treat two nulls as equal.
   */
  public Boolean hasEntity;

  public ResourceMethodDescriptor() {
  }

  public ResourceMethodDescriptor(String uri, String name, String verb, List<ParamNameAndClass> pathParams,
                                  List<ParamNameAndClass> queryParams, Boolean hasEntity) {
    this.uri = uri;
    this.name = name;
    this.verb = verb;
    this.pathParams = pathParams;
    this.queryParams = queryParams;
    this.hasEntity = hasEntity;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourceMethodDescriptor)) return false;
    ResourceMethodDescriptor that = (ResourceMethodDescriptor) o;
    // Every field takes part, both parameter lists included, so the lists must match in order as
    // well as content.
    return Objects.equals(uri, that.uri) && Objects.equals(name, that.name) && Objects.equals(verb, that.verb)
        && Objects.equals(pathParams, that.pathParams) && Objects.equals(queryParams, that.queryParams)
        && Objects.equals(hasEntity, that.hasEntity);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri, name, verb, pathParams, queryParams, hasEntity);
  }

  @Override
  public String toString() {
    // Only verb, uri and name appear, e.g. GET {id}/info (getSystemInfo); parameters are left out.
    return verb + " " + uri + " (" + name + ")";
  }

  /** A parameter's name and the simple name of its Java type. */
  public static class ParamNameAndClass {
    public String name;
    public String className;

    public ParamNameAndClass() {
    }

    public ParamNameAndClass(String name, String className) {
      this.name = name;
      this.className = className;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ParamNameAndClass)) return false;
      ParamNameAndClass that = (ParamNameAndClass) o;
      // A null name or className equals only another null, via Objects.equals.
      return Objects.equals(name, that.name) && Objects.equals(className, that.className);
    }

    @Override
    public int hashCode() {
      // Consistent with equals, so instances work as hash keys.
      return Objects.hash(name, className);
    }
  }
}
