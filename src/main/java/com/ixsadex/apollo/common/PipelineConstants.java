package com.ixsadex.apollo.common;

/**
 * Names of the pipelines the service creates.
 */
public final class PipelineConstants {
  private PipelineConstants() {
  }

  /**
   * @return the id of the default pipeline of a collection, e.g. "c1-default"
   */
  public static String getDefaultPipelineForCollection(String collectionId) {
    // The collection id is used unchanged. A null id gives "null-default".
    return collectionId + "-default";
  }
}
