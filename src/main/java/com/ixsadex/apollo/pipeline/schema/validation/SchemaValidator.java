package com.ixsadex.apollo.pipeline.schema.validation;

import com.ixsadex.apollo.pipeline.StageConfig;

import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ObjectNode;

/**
 * Builds stage configs from their schema defaults.
 */
public class SchemaValidator {
  private final ObjectMapper mapper;

  public SchemaValidator(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  /**
   * A config of the given class with every property at its default, named after its type (e.g.
   * id "field-mapping").
   */
  public StageConfig newDefaultStageConfig(Class<? extends StageConfig> clazz) throws Exception {
    String type = StageConfig.getType(clazz);
    ObjectNode node = mapper.createObjectNode();
    node.put("type", type);
    // The id equals the type name, so two default configs of one type share an id.
    node.put("id", type);
    // Every other property is absent, so constructors apply their own null defaults and primitive
    // flags read as false.
    return mapper.readValue(node, clazz);
  }
}
