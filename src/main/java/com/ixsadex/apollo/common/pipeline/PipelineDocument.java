/*
 * Holds a document as a map from each field name to its list of field values, plus metadata and a
 * command list. Names keep their first-insertion order and values their addition order. Jackson
 * sees only the annotated members: it builds the document through the @JsonCreator constructor and
 * writes back the flattened fields, id, metadata and commands. Getters hand out live collections,
 * so callers that change them change the document.
 */
package com.ixsadex.apollo.common.pipeline;

import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import shaded.org.codehaus.jackson.annotate.JsonAutoDetect;
import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * The document that flows through index pipelines: an id, ordered multi-valued fields, metadata
 * and commands. In JSON "fields" is an array of {name, value, annotations} objects.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
  setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class PipelineDocument implements Aggregatable {
  /** The field holding a document's raw content (bytes or text), e.g. for parsing stages. */
  public static final String RAW_CONTENT = "_raw_content_";

  private String id;
  /**
   * Each list holds only fields named by its key. A list that a caller empties through getFields
   * stays here, which getFirstField allows for.
   */
  private final Map<String, List<PipelineField>> fields = new LinkedHashMap<String, List<PipelineField>>();
  /**
   * Not final, because setMetadata replaces the whole map.
   */
  private Map<String, Object> metadata = new LinkedHashMap<String, Object>();
  private final List<Command> commands = new ArrayList<Command>();

  public PipelineDocument() {
  }

  public PipelineDocument(String id) {
    this.id = id;
  }

  @JsonCreator
  public PipelineDocument(@JsonProperty("id") String id, @JsonProperty("fields") List<PipelineField> fields,
                          @JsonProperty("metadata") Map<String, Object> metadata,
                          @JsonProperty("commands") List<Command> commands) {
    this.id = id;
    // Fields are added one by one so values of the same name gather into one list, e.g. [a:1, b:2,
    // a:3] becomes a:[1,3], b:[2].
    if (fields != null) {
      for (PipelineField field : fields) {
        addField(field);
      }
    }
    if (metadata != null) {
      this.metadata.putAll(metadata);
    }
    if (commands != null) {
      this.commands.addAll(commands);
    }
  }

  /** A copy with its own field lists and field objects; values are shared. */
  public PipelineDocument(PipelineDocument doc) {
    // Null fields skip that loop so the copies below are the only fields. Metadata and commands
    // land in the copy's own map and list, but their entries are shared.
    this(doc.id, null, doc.metadata, doc.commands);
    for (PipelineField f : doc.getFlattenedFields()) {
      addField(new PipelineField(f.getName(), f.getValue(), f.getAnnotations()));
    }
  }

  public static PipelineDocument newDocument() {
    return new PipelineDocument(UUID.randomUUID().toString());
  }

  public static PipelineDocument newDocument(String id) {
    return new PipelineDocument(id);
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public PipelineDocument addField(String name, Object value) {
    return addField(new PipelineField(name, value));
  }

  public PipelineDocument addField(PipelineField field) {
    // The first field of a name creates its list and later ones append to it.
    List<PipelineField> values = fields.get(field.getName());
    if (values == null) {
      values = new ArrayList<PipelineField>();
      fields.put(field.getName(), values);
    }
    values.add(field);
    return this;
  }

  @Override
  public PipelineDocument setField(String name, Object value) {
    // Removing the name first moves it to the end of the field order, since LinkedHashMap puts
    // re-added keys last.
    fields.remove(name);
    return addField(name, value);
  }

  @Override
  public PipelineDocument removeFields(String name) {
    fields.remove(name);
    return this;
  }

  @Override
  public PipelineDocument clear() {
    // Clears fields only; metadata, commands and id remain.
    fields.clear();
    return this;
  }

  /** Field name to values, in insertion order; live. */
  public Map<String, List<PipelineField>> getFields() {
    return fields;
  }

  public List<PipelineField> getFields(String name) {
    List<PipelineField> values = fields.get(name);
    // A missing name gets a new detached list, so adding to it does not change the document.
    return values == null ? new ArrayList<PipelineField>() : values;
  }

  public PipelineField getFirstField(String name) {
    List<PipelineField> values = fields.get(name);
    // Null when the name is absent or its list was emptied.
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Object getFirstFieldValue(String name) {
    PipelineField field = getFirstField(name);
    return field == null ? null : field.getValue();
  }

  /** The values of a field, or null when the document has no such field. */
  @Override
  public List<Object> getFieldValues(String name) {
    List<PipelineField> values = fields.get(name);
    if (values == null) {
      return null;
    }
    // A new list, so changing it leaves the fields untouched.
    List<Object> res = new ArrayList<Object>(values.size());
    for (PipelineField field : values) {
      res.add(field.getValue());
    }
    return res;
  }

  /** Every field value of the document, in order. */
  @JsonProperty("fields")
  public List<PipelineField> getFlattenedFields() {
    List<PipelineField> res = new ArrayList<PipelineField>();
    // Groups come out by name in map order, so [a:1, b:2, a:3] is written as a:1, a:3, b:2, and
    // JSON uses this order too.
    for (List<PipelineField> values : fields.values()) {
      res.addAll(values);
    }
    return res;
  }

  @Override
  public Set<String> getFieldNames() {
    // A copy, so callers may add to it, as getAllFieldNames does with the metadata names.
    return new LinkedHashSet<String>(fields.keySet());
  }

  /** The names of the fields and of the metadata. */
  public Set<String> getAllFieldNames() {
    Set<String> names = getFieldNames();
    // A name used both as a field and as metadata appears once.
    names.addAll(metadata.keySet());
    return names;
  }

  @JsonProperty("metadata")
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public void setMetadata(Map<String, Object> metadata) {
    this.metadata = metadata;
  }

  public Object getMetadata(String name) {
    return metadata.get(name);
  }

  public Set<String> getMetadataNames() {
    // A live key view; removing a name here removes the metadata entry.
    return metadata.keySet();
  }

  /** The raw content, the first value of {@link #RAW_CONTENT}. */
  public Object getContent() {
    return getFirstFieldValue(RAW_CONTENT);
  }

  @JsonProperty("commands")
  public List<Command> getCommands() {
    return commands;
  }

  public void addCommands(List<Command> commands) {
    // Appends after any existing commands.
    this.commands.addAll(commands);
  }

  @Override
  public String toString() {
    return "PipelineDocument{id=" + id + ", fields=" + getFlattenedFields() + ", metadata=" + metadata
      + ", commands=" + commands + "}";
  }

  /**
   * An instruction that travels with the documents to the index, e.g. {"name":"commit"} or
   * {"name":"delete","params":{"id":"1"}}.
   */
  public static class Command {
    public final String name;
    public final Map<String, Object> params;

    @JsonCreator
    public Command(@JsonProperty("name") String name, @JsonProperty("params") Map<String, Object> params) {
      this.name = name;
      this.params = params;
    }

    @Override
    public String toString() {
      // Prints the name followed by the params map, e.g. delete{id=1}, or just the name when
      // params is null.
      return name + (params == null ? "" : params.toString());
    }
  }
}
