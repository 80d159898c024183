package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.OpenNlpExtractorConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.route.CamelEscapeRouteConfig;
import com.ixsadex.apollo.pipeline.index.config.solr.SolrIndexConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.JavascriptConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.XMLTransformConfig;

import java.util.Objects;

import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonSubTypes;
import shaded.org.codehaus.jackson.annotate.JsonTypeInfo;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base of every stage configuration. Subclasses carry {@literal @}JsonTypeName, whose value is the
 * stage type written as "type". The service's own types are listed here, since a mapper keeps the
 * readers it built first; others are learned where stages are registered.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(StageRef.class), @JsonSubTypes.Type(CamelEscapeRouteConfig.class),
  @JsonSubTypes.Type(TikaParsingConfig.class), @JsonSubTypes.Type(FieldMappingConfig.class), @JsonSubTypes.Type(SolrIndexConfig.class),
  @JsonSubTypes.Type(JavascriptConfig.class), @JsonSubTypes.Type(XMLTransformConfig.class), @JsonSubTypes.Type(LookupExtractionConfig.class),
  @JsonSubTypes.Type(OpenNlpExtractorConfig.class), @JsonSubTypes.Type(ExclusionListFilterConfig.class)})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class StageConfig {
  // Not written as a field: getIdValue writes it instead, so an absent id is left out by NON_NULL
  // rather than written as an Optional.
  @JsonIgnore
  private final Optional<String> id;

  // Absent in the JSON, it reads as false, so the stage is not skipped.
  @JsonProperty("skip")
  private boolean skip;

  /** A script that must evaluate to a Boolean; the stage runs only when it is true. */
  public String condition;

  protected StageConfig(String id) {
    this.id = Optional.fromNullable(id);
  }

  @JsonIgnore
  public Optional<String> getId() {
    return id;
  }

  // Private but annotated, so Jackson still writes it as "id". An absent id gives null, which is
  // then omitted.
  @JsonProperty("id")
  private String getIdValue() {
    return id.orNull();
  }

  public boolean getSkip() {
    return skip;
  }

  // Not written as a field, because JsonTypeInfo already writes "type" from the JsonTypeName.
  @JsonIgnore
  public String getType() {
    return getType(getClass());
  }

  /**
   * The JsonTypeName value of a config class, or null when it has none.
   */
  public static String getType(Class<? extends StageConfig> configClass) {
    JsonTypeName tn = configClass.getAnnotation(JsonTypeName.class);
    // A config class without JsonTypeName gets null, and toString then shows "null(...)".
    return tn != null ? tn.value() : null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof, so configs of different types with the same id are never
    // equal. StageRef's cast in equals relies on this.
    if (o == null || getClass() != o.getClass()) return false;
    StageConfig that = (StageConfig) o;
    return skip == that.skip && id.equals(that.id) && Objects.equals(condition, that.condition);
  }

  @Override
  public int hashCode() {
    // Includes the class to agree with the class check in equals.
    return Objects.hash(getClass(), id, skip, condition);
  }

  @Override
  public String toString() {
    return getType() + "(" + id.orNull() + ")";
  }
}
