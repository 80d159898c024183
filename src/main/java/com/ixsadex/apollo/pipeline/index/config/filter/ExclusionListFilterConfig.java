/*
 * Carries the exclusion-list-filter stage config, a list of filter rules. Each rule names a field,
 * the values to exclude (given inline or in a resource), and an optional regex that picks the part
 * of a value to compare. RegexPattern compares patterns by their source text and flags, because
 * Pattern has no value equality. That lets rules holding patterns built from the same JSON compare
 * equal.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Removes the field values found in an exclusion list, e.g. {"type":"exclusion-list-filter",
 * "filters":[{"sourceField":"author_s","excludeValues":["spam bot"],"location":"excludes.txt",
 * "regexPattern":{"pattern":"^([^@]+)@","group":1},"skipDocument":false}]}.
 */
@JsonTypeName("exclusion-list-filter")
public class ExclusionListFilterConfig extends StageConfig {
  private final List<ExclusionFilterRule> filters = new ArrayList<ExclusionFilterRule>();

  @JsonCreator
  public ExclusionListFilterConfig(@JsonProperty("id") String id, @JsonProperty("filters") List<ExclusionFilterRule> filters) {
    super(id);
    // A null or missing filters list leaves an empty list.
    if (filters != null) {
      this.filters.addAll(filters);
    }
  }

  public List<ExclusionFilterRule> getFilters() {
    // Returns the live list, so callers can add or remove rules through it.
    return filters;
  }

  /**
   * The values of sourceField found in the lines of the location resource or in excludeValues
   * (compared after the regex, when set) are removed, or drop the whole document with skipDocument.
   */
  public static class ExclusionFilterRule {
    private final String sourceField;
    private final String location;
    /**
     * Unlike filters, this list is kept as given, so it is null when absent from JSON and is the
     * caller's own object.
     */
    private final List<String> excludeValues;
    /**
     * A missing caseSensitive property reads as false, as does skipDocument, since both creator
     * parameters are primitive booleans.
     */
    private final boolean caseSensitive;
    private final boolean skipDocument;
    /**
     * Null when no regexPattern is given; equals compares it with Objects.equals, so null matches
     * only null.
     */
    private final RegexPattern regexPattern;

    @JsonCreator
    public ExclusionFilterRule(@JsonProperty("sourceField") String sourceField, @JsonProperty("location") String location,
                               @JsonProperty("excludeValues") List<String> excludeValues,
                               @JsonProperty("caseSensitive") boolean caseSensitive,
                               @JsonProperty("skipDocument") boolean skipDocument,
                               @JsonProperty("regexPattern") RegexPattern regexPattern) {
      this.sourceField = sourceField;
      this.location = location;
      this.excludeValues = excludeValues;
      this.caseSensitive = caseSensitive;
      this.skipDocument = skipDocument;
      this.regexPattern = regexPattern;
    }

    public String getSourceField() {
      return sourceField;
    }

    public String getLocation() {
      return location;
    }

    public List<String> getExcludeValues() {
      return excludeValues;
    }

    public boolean getCaseSensitive() {
      return caseSensitive;
    }

    public boolean getSkipDocument() {
      return skipDocument;
    }

    public RegexPattern getRegexPattern() {
      return regexPattern;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ExclusionFilterRule)) return false;
      ExclusionFilterRule that = (ExclusionFilterRule) o;
      // excludeValues is compared with List.equals, so the same values in a different order make
      // the rules unequal.
      return Objects.equals(sourceField, that.sourceField) && Objects.equals(location, that.location)
        && Objects.equals(excludeValues, that.excludeValues) && caseSensitive == that.caseSensitive
        && skipDocument == that.skipDocument && Objects.equals(regexPattern, that.regexPattern);
    }

    @Override
    public int hashCode() {
      // Hashes the same fields equals compares, so equal rules share a hash code.
      return Objects.hash(sourceField, location, excludeValues, caseSensitive, skipDocument, regexPattern);
    }
  }

  /**
   * The value compared is the given group of the pattern's last match in the field value.
   */
  public static class RegexPattern {
    private final Pattern pattern;
    /**
     * Group 0 is the whole match, and a missing group property reads as 0. For example, pattern
     * ^([^@]+)@ with group 1 turns "user@host" into "user".
     */
    private final int group;

    @JsonCreator
    public RegexPattern(@JsonProperty("pattern") Pattern pattern, @JsonProperty("group") int group) {
      this.pattern = pattern;
      this.group = group;
    }

    public Pattern getPattern() {
      return pattern;
    }

    public int getGroup() {
      return group;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RegexPattern)) return false;
      RegexPattern that = (RegexPattern) o;
      // Compares the pattern's text and flags, since two Pattern objects compiled from the same
      // text are otherwise unequal.
      return pattern.pattern().equals(that.pattern.pattern()) && pattern.flags() == that.pattern.flags() && group == that.group;
    }

    @Override
    public int hashCode() {
      // Hashes the text and flags rather than the Pattern object, matching what equals compares.
      return Objects.hash(pattern.pattern(), pattern.flags(), group);
    }
  }
}
