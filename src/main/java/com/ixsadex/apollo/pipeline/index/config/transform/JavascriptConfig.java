/*
 * Carries the script text for the javascript stage, read from JSON by the annotated constructor.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A JavaScript run on each document, e.g. "function(doc){ doc.addField('a_s','b'); return doc; }".
 */
@JsonTypeName("javascript")
public class JavascriptConfig extends StageConfig {
  private final String script;

  @JsonCreator
  public JavascriptConfig(@JsonProperty("id") String id, @JsonProperty("script") String script) {
    super(id);
    // Kept exactly as given, null included; nothing here checks or compiles it.
    this.script = script;
  }

  public String getScript() {
    return script;
  }
}
