package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Renames fields by rules; the first rule whose source matches a field name applies, and fields
 * no rule matches get the unmapped rule (or stay as they are when it is null).
 */
@JsonTypeName("field-mapping")
public class FieldMappingConfig extends StageConfig {
  /**
   * Order matters: the stage applies the first rule whose map returns non-null.
   */
  private final List<FieldMappingRule> rules = new ArrayList<FieldMappingRule>();
  private final FieldMappingRule unmapped;

  @JsonCreator
  public FieldMappingConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<FieldMappingRule> rules,
                            @JsonProperty("unmapped") FieldMappingRule unmapped) {
    super(id);
    // A null list leaves rules empty, so callers can iterate without a check.
    if (rules != null) {
      this.rules.addAll(rules);
    }
    this.unmapped = unmapped;
  }

  public List<FieldMappingRule> getRules() {
    return rules;
  }

  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && rules.equals(((FieldMappingConfig) o).rules)
      && Objects.equals(unmapped, ((FieldMappingConfig) o).unmapped);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), rules, unmapped);
  }

  public enum Operation {
    /** The values go to the target field and the source field is removed. */
    MOVE
  }

  /**
   * source is a field name, or a regular expression between slashes that must match the whole
   * name, e.g. "/field_(.*)/"; the target may then use its groups, e.g. "field_$1_s".
   */
  public static class FieldMappingRule {
    private final String source;
    private final String target;
    private final Operation operation;
    private final Pattern pattern;

    @JsonCreator
    public FieldMappingRule(@JsonProperty("source") String source, @JsonProperty("target") String target,
                            @JsonProperty("operation") Operation operation) {
      this.source = source;
      this.target = target;
      // A missing operation defaults to MOVE, the only one defined.
      this.operation = operation == null ? Operation.MOVE : operation;
      // source must be non-null. Only a source of two or more characters wrapped in slashes is a
      // pattern: "/" alone stays a literal name, and "//" compiles an empty pattern that matches
      // only an empty name.
      boolean regex = source.length() > 1 && source.startsWith("/") && source.endsWith("/");
      this.pattern = regex ? Pattern.compile(source.substring(1, source.length() - 1)) : null;
    }

    public String getSource() {
      return source;
    }

    public String getTarget() {
      return target;
    }

    public Operation getOperation() {
      return operation;
    }

    /** The target name for a field name, or null when the source does not match it. */
    public String map(String fieldName) {
      if (pattern == null) {
        // A literal source must equal the whole field name exactly.
        return source.equals(fieldName) ? target : null;
      }
      Matcher m = pattern.matcher(fieldName);
      if (!m.matches()) {
        return null;
      }
      // Since matches() covered the whole name, appendReplacement writes only the target with its
      // $n groups filled in. For example, "/field_(.*)/" with "field_$1_s" maps "field_title" to
      // "field_title_s". A literal $ or \ in target must be escaped.
      StringBuffer sb = new StringBuffer();
      m.appendReplacement(sb, target);
      return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof FieldMappingRule)) return false;
      FieldMappingRule that = (FieldMappingRule) o;
      // The compiled pattern is left out because it follows from source.
      return source.equals(that.source) && Objects.equals(target, that.target) && operation == that.operation;
    }

    @Override
    public int hashCode() {
      return Objects.hash(source, target, operation);
    }
  }
}
