package com.ixsadex.apollo.pipeline.index.config.extract;

import java.util.ArrayList;
import java.util.List;

/**
 * What an extraction rule shares: the fields whose text is searched, and the field that receives
 * the text of each entity found.
 */
public abstract class ExtractionRule {
  /**
   * The reference is final but the list stays mutable; a null source gives no fields.
   */
  public final List<String> source = new ArrayList<String>();
  public final String target;

  protected ExtractionRule(List<String> source, String target) {
    if (source != null) {
      this.source.addAll(source);
    }
    this.target = target;
  }
}
