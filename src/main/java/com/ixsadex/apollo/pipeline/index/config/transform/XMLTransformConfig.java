/*
 * Holds the settings of the xml-transform stage as built from JSON: the field with the XML, the
 * XPath of the records, per-field XPath rules, constant fields and parent handling. The two nested
 * classes are the JSON shapes of the list entries. Only the body field gets a default; everything
 * else is stored as given.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Splits the XML in bodyField into one document per record under rootXPath, e.g.
 * {"type":"xml-transform","rootXPath":"/rss/channel/item","mappings":[{"field":"title_s",
 * "xpath":"/rss/channel/item/title"}],"metadata":[{"field":"source_s","value":"rss"}]}.
 */
@JsonTypeName("xml-transform")
public class XMLTransformConfig extends StageConfig {
  private final String bodyField;
  private final String rootXPath;
  /**
   * Filled from the constructor argument so that a null list becomes empty; getMappings returns
   * this list itself, not a copy.
   */
  private final List<XPathMappingRule> mappings = new ArrayList<XPathMappingRule>();
  /**
   * Unlike mappings, kept as given, so getMetadata returns null when the JSON omits it.
   */
  private final List<AdditionalMetadata> metadata;
  /**
   * No default here, unlike the tika-parsing config's "parent_id", so it stays null when absent.
   */
  private final String parentIdField;
  private final boolean keepParent;

  @JsonCreator
  public XMLTransformConfig(@JsonProperty("id") String id, @JsonProperty("bodyField") String bodyField,
                            @JsonProperty("rootXPath") String rootXPath,
                            @JsonProperty("mappings") List<XPathMappingRule> mappings,
                            @JsonProperty("metadata") List<AdditionalMetadata> metadata,
                            @JsonProperty("parentIdField") String parentIdField,
                            @JsonProperty("keepParent") boolean keepParent) {
    super(id);
    // Null falls back to "body", the same default the tika-parsing config uses for its text
    // output.
    this.bodyField = bodyField == null ? "body" : bodyField;
    this.rootXPath = rootXPath;
    if (mappings != null) {
      this.mappings.addAll(mappings);
    }
    this.metadata = metadata;
    this.parentIdField = parentIdField;
    this.keepParent = keepParent;
  }

  public String getBodyField() {
    return bodyField;
  }

  public String getRootXPath() {
    return rootXPath;
  }

  public List<XPathMappingRule> getMappings() {
    return mappings;
  }

  public List<AdditionalMetadata> getMetadata() {
    return metadata;
  }

  public String getParentIdField() {
    return parentIdField;
  }

  public boolean isKeepParent() {
    return keepParent;
  }

  /** The values at xpath go to field. */
  public static class XPathMappingRule {
    private final String field;
    private final String xpath;
    /**
     * Read from JSON as a primitive, so an absent value gives false.
     */
    private final boolean multiValue;

    @JsonCreator
    public XPathMappingRule(@JsonProperty("field") String field, @JsonProperty("xpath") String xpath,
                            @JsonProperty("multiValue") boolean multiValue) {
      this.field = field;
      this.xpath = xpath;
      this.multiValue = multiValue;
    }

    public String getField() {
      return field;
    }

    public String getXpath() {
      return xpath;
    }

    /**
     * Named getMultiValue rather than isMultiValue; the JSON property name is still multiValue.
     */
    public boolean getMultiValue() {
      return multiValue;
    }
  }

  /** A field and value added to every record's document. */
  public static class AdditionalMetadata {
    private final String field;
    private final String value;

    @JsonCreator
    public AdditionalMetadata(@JsonProperty("field") String field, @JsonProperty("value") String value) {
      this.field = field;
      this.value = value;
    }

    public String getField() {
      return field;
    }

    public String getValue() {
      return value;
    }
  }
}
