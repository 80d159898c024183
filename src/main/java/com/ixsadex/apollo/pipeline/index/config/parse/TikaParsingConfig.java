/*
 * Holds the settings of the tika-parsing stage, built from JSON through the annotated constructor:
 * four flags and three field names. Field names missing from the JSON get defaults at
 * construction, so the getters, equals and hashCode never see null for them. Equality and hashing
 * combine the inherited part with all seven settings.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Objects;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Parses the raw content in sourceField with Tika into bodyField and metadata fields; embedded
 * files become child documents pointing to their parent in parentIdField unless flattenCompound.
 */
@JsonTypeName("tika-parsing")
public class TikaParsingConfig extends StageConfig {
  /**
   * When false, the stage detects the content type first and skips content, or embedded files,
   * whose type is image.
   */
  private final boolean includeImages;
  /**
   * When true, embedded files are parsed into the parent's own text instead of into child
   * documents.
   */
  private final boolean flattenCompound;
  /**
   * When true, a parse error is recorded on the document instead of being thrown.
   */
  private final boolean addFailedDocs;
  /**
   * When false, the source field is removed before parsing.
   */
  private final boolean addOriginalContent;
  private final String sourceField;
  private final String bodyField;
  private final String parentIdField;

  @JsonCreator
  public TikaParsingConfig(@JsonProperty("id") String id,
                           @JsonProperty("includeImages") boolean includeImages,
                           @JsonProperty("flattenCompound") boolean flattenCompound,
                           @JsonProperty("addFailedDocs") boolean addFailedDocs,
                           @JsonProperty("addOriginalContent") boolean addOriginalContent,
                           @JsonProperty("sourceField") String sourceField,
                           @JsonProperty("bodyField") String bodyField,
                           @JsonProperty("parentIdField") String parentIdField) {
    super(id);
    this.includeImages = includeImages;
    this.flattenCompound = flattenCompound;
    this.addFailedDocs = addFailedDocs;
    this.addOriginalContent = addOriginalContent;
    // Null falls back to the pipeline's raw content field; the body and parent id fields below
    // fall back in the same way, to "body" and "parent_id".
    this.sourceField = sourceField == null ? PipelineDocument.RAW_CONTENT : sourceField;
    this.bodyField = bodyField == null ? "body" : bodyField;
    this.parentIdField = parentIdField == null ? "parent_id" : parentIdField;
  }

  public boolean isIncludeImages() {
    return includeImages;
  }

  public boolean isFlattenCompound() {
    return flattenCompound;
  }

  public boolean isAddFailedDocs() {
    return addFailedDocs;
  }

  public boolean isAddOriginalContent() {
    return addOriginalContent;
  }

  public String getSourceField() {
    return sourceField;
  }

  public String getBodyField() {
    return bodyField;
  }

  public String getParentIdField() {
    return parentIdField;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    // The cast is reached only after super.equals accepts o; the three strings are compared with
    // equals directly because the constructor never leaves them null.
    TikaParsingConfig that = (TikaParsingConfig) o;
    return includeImages == that.includeImages && flattenCompound == that.flattenCompound
      && addFailedDocs == that.addFailedDocs && addOriginalContent == that.addOriginalContent
      && sourceField.equals(that.sourceField) && bodyField.equals(that.bodyField) && parentIdField.equals(that.parentIdField);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), includeImages, flattenCompound, addFailedDocs, addOriginalContent,
      sourceField, bodyField, parentIdField);
  }
}
