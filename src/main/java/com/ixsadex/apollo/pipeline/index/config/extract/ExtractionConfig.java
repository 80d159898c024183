package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The config of an extraction stage: its rules, applied in order.
 */
public abstract class ExtractionConfig<R extends ExtractionRule> extends StageConfig {
  private final List<R> rules = new ArrayList<R>();

  protected ExtractionConfig(String id, List<R> rules) {
    super(id);
    if (rules != null) {
      // A copy of the given list, so later changes to it do not show; a null list gives no rules.
      this.rules.addAll(rules);
    }
  }

  public List<R> getRules() {
    return rules;
  }
}
