/*
 * Shell command "config get", which prints properties from the aggregated configuration held by
 * ConfigurationComponent. The key argument selects the mode. No key lists every property. A value
 * starting with "/" is a regular expression that must match whole names. A value containing "*"
 * becomes a prefix match. Anything else is looked up as an exact name. Each chosen key becomes a
 * "name = value" line, optionally followed by its source (-s) and every location holding it (-a),
 * and the joined text is printed to the session console.
 */
package com.ixsadex.apollo.command;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.PropertyLocation;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.config.ConfigurationUtil;
import com.netflix.config.AggregatedConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.CompleterValues;
import org.apache.felix.gogo.commands.Option;
import org.apache.karaf.shell.console.AbstractAction;

@Command(scope = "config", name = "get", description = "get a configuration property")
public class GetConfigurationAction extends AbstractAction {

  private final ConfigurationComponent configurationComponent;

  @Inject
  public GetConfigurationAction(ConfigurationComponent configurationComponent) {
    this.configurationComponent = configurationComponent;
  }

  /**
   * Null when the argument is omitted, which doExecute treats as "all keys".
   */
  @Argument(required = false, name = "key", description = "the key to look up. If blank, get all keys. Input surrounded with / will be treated as a regular expression. Input ending with * will match all keys that start with the given string.")
  protected String propertyName;

  @Option(name = "-s", aliases = "--source", description = "list the source where properties are defined")
  protected boolean listSource = false;

  @Option(name = "-a", aliases = "--all", description = "list all values for this property in any source")
  protected boolean listAlternatives = false;

  @Override
  protected Object doExecute() throws Exception {
    StringBuilder result = new StringBuilder();
    AggregatedConfiguration configuration = configurationComponent.getConfiguration();
    if (propertyName == null) {
      List<String> keys = lookupPropertiesByPattern(Predicates.<String>alwaysTrue(), configuration);
      buildResultString(keys, configuration, result);
    } else {
      if (propertyName.startsWith("/")) {
        List<String> keys = lookupPropertiesByPattern(new PatternMatcher(stripSlashes(propertyName)), configuration);
        buildResultString(keys, configuration, result);
      } else if (propertyName.contains("*")) {
        // Every asterisk is removed, not only a trailing one. "db*.url*" becomes the prefix
        // "db.url", and a lone "*" becomes the empty prefix, which matches all keys.
        List<String> keys = lookupPropertiesByPattern(new PrefixMatcher(propertyName.replace("*", "")), configuration);
        buildResultString(keys, configuration, result);
      } else {
        // An exact key is printed even if it is undefined; a null value is appended by
        // StringBuilder as the text "null".
        buildResultString(Arrays.asList(propertyName), configuration, result);
      }
    }
    session.getConsole().println(result.toString());
    return null;
  }

  /**
   * Removes at most one leading and one trailing slash. "/a.b/" becomes "a.b", "/x" becomes "x",
   * and "/" alone becomes the empty string.
   */
  private String stripSlashes(String propertyName) {
    String newString = propertyName;
    if (propertyName.startsWith("/")) {
      newString = newString.substring(1);
    }
    if (newString.endsWith("/")) {
      newString = newString.substring(0, newString.length() - 1);
    }
    return newString;
  }

  /**
   * Keys keep the configuration's iteration order; a null predicate counts as matching every key.
   */
  private List<String> lookupPropertiesByPattern(Predicate<String> predicate, AggregatedConfiguration configuration) {
    List<String> results = new ArrayList<String>();
    Iterator<String> propertyNames = configuration.getKeys();
    while (propertyNames.hasNext()) {
      String propertyName = propertyNames.next();
      if (predicate == null || predicate.apply(propertyName)) {
        results.add(propertyName);
      }
    }
    return results;
  }

  private void buildResultString(List<String> keyList, AggregatedConfiguration configuration, StringBuilder result) {
    for (String s : keyList) {
      // Each entry is preceded by a newline, so the printed output starts with an empty line.
      result.append("\n").append(getPropertyOutputForProperty(s, configuration));
    }
  }

  private StringBuilder getPropertyOutputForProperty(String propertyName, AggregatedConfiguration configuration) {
    Object value = configuration.getProperty(propertyName);
    StringBuilder sb = new StringBuilder();
    sb.append(propertyName).append(" = ").append(value);
    if (propertyName != null) {
      if (listSource) {
        String source = ConfigurationUtil.getSourceForProperty(propertyName, configuration);
        if (source == null) {
          sb.append(" - source was not found(!)");
        } else {
          sb.append(" found in ").append(source);
        }
      }
      if (listAlternatives) {
        List<PropertyLocation> alternatives = ConfigurationUtil.getPropertyLocations(propertyName, configuration);
        // One location prints "found only in". With several, the first line names the first
        // location without its value, and each later one adds its value. For example, locations A,
        // B and C give "found in A", "also appears in B with value vB" and "also appears in C with
        // value vC".
        if (alternatives != null && alternatives.size() > 0) {
          if (alternatives.size() == 1) {
            sb.append("\n - found only in ").append(alternatives.get(0).getLocation());
          } else {
            boolean first = true;
            for (PropertyLocation alternative : alternatives) {
              if (first) {
                first = false;
                sb.append("\n - found in ").append(alternatives.get(0).getLocation());
              } else {
                sb.append("\n - also appears in ").append(alternative.getLocation()).append(" with value ").append(alternative.getValue());
              }
            }
          }
        }
      }
    }
    return sb;
  }

  @CompleterValues
  public String[] getPropertyNames() {
    return Iterators.toArray(configurationComponent.getConfiguration().getKeys(), String.class);
  }

  /**
   * Uses matches(), which requires the whole name to match, so the pattern "db" accepts the key
   * "db" but not "db.url"; a null name is rejected.
   */
  static class PatternMatcher implements Predicate<String> {

    final Pattern pattern;

    private PatternMatcher(String regex) {
      pattern = Pattern.compile(regex);
    }

    @Override
    public boolean apply(@Nullable String input) {
      return (input != null && pattern.matcher(input).matches());
    }
  }

  /**
   * The prefix test is case-sensitive, and a null name is rejected.
   */
  private static class PrefixMatcher implements Predicate<String> {

    final String prefix;

    public PrefixMatcher(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public boolean apply(@Nullable String input) {
      return (input != null && input.startsWith(prefix));
    }
  }

}
