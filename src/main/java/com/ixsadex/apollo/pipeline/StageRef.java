package com.ixsadex.apollo.pipeline;

import java.util.HashMap;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A reference to a stored stage config by id; its stage params override fields of the stored
 * config when the pipeline is built.
 */
@JsonTypeName("stage-ref")
public class StageRef extends StageConfig {
  /**
   * A copy of the given params, so later changes to the caller's map do not show here.
   */
  private final Map<String, Object> stageParams = new HashMap<String, Object>();

  @JsonCreator
  public StageRef(@JsonProperty("id") String id, @JsonProperty("stageParams") Map<String, Object> stageParams) {
    super(id);
    // A missing stageParams reads as an empty map.
    if (stageParams != null) {
      this.stageParams.putAll(stageParams);
    }
  }

  public Map<String, Object> getStageParams() {
    return stageParams;
  }

  @Override
  public boolean equals(Object o) {
    // The cast holds because super.equals has already checked that the classes match.
    return super.equals(o) && stageParams.equals(((StageRef) o).stageParams);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + stageParams.hashCode();
  }
}
