package com.ixsadex.apollo.pipeline.index.config.route;

import com.ixsadex.apollo.pipeline.StageConfig;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A step that sends the documents out of the pipeline's route to escapeUri (a Camel endpoint) and
 * continues the pipeline with what arrives at returnUri.
 */
@JsonTypeName("camel-escape-route")
public class CamelEscapeRouteConfig extends StageConfig {
  /**
   * Both URIs are stored as given: no default is set and null is accepted here.
   */
  private final String escapeUri;
  private final String returnUri;

  @JsonCreator
  public CamelEscapeRouteConfig(@JsonProperty("id") String id, @JsonProperty("escapeUri") String escapeUri,
                                @JsonProperty("returnUri") String returnUri) {
    super(id);
    this.escapeUri = escapeUri;
    this.returnUri = returnUri;
  }

  public String getEscapeUri() {
    return escapeUri;
  }

  public String getReturnUri() {
    return returnUri;
  }
}
