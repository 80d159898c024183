package com.ixsadex.apollo.common.models;

import java.util.List;
import java.util.Objects;

/**
 * The REST API of one service: its class, base URI and methods. It is the service-discovery
 * payload, so it keeps a plain field shape both Jackson mappers (discovery's and the REST one)
 * read and write.
 */
public class ResourceDescriptor {
  public String name;
  public String uri;
  public String baseApiUri;
  /**
   * Compared in order by equals, so the same methods in another order make an unequal descriptor.
   */
  public List<ResourceMethodDescriptor> methods;

  public ResourceDescriptor() {
  }

  public ResourceDescriptor(String name, String uri, String baseApiUri, List<ResourceMethodDescriptor> methods) {
    this.name = name;
    this.uri = uri;
    this.baseApiUri = baseApiUri;
    this.methods = methods;
  }

  /**
   * Field by field, with null fields equal only to null, so two services that publish the same
   * shape are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourceDescriptor)) return false;
    ResourceDescriptor that = (ResourceDescriptor) o;
    return Objects.equals(name, that.name) && Objects.equals(uri, that.uri)
        && Objects.equals(baseApiUri, that.baseApiUri) && Objects.equals(methods, that.methods);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, uri, baseApiUri, methods);
  }

  @Override
  public String toString() {
    return "ResourceDescriptor{name='" + name + "', uri='" + uri + "', baseApiUri='" + baseApiUri + "', methods=" + methods + '}';
  }
}
