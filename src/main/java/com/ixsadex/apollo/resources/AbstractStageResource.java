/*
 * Base for the REST resources of one pipeline type's stages: it registers through
 * CuratorRegisteredResource and keeps the StageConfigStore from which subclasses read stage
 * configs.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.StageConfigStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;

import javax.servlet.ServletContext;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the stage resources of one pipeline type: the stage instances (configs) are read from its store.
 */
public abstract class AbstractStageResource extends CuratorRegisteredResource {
  /**
   * Set once in the constructor and shared with subclasses, which read the stage instances from
   * it.
   */
  protected final StageConfigStore store;

  public AbstractStageResource(AbstractCamelPipeline<?, ?, ?> camel, StageConfigStore store,
                               CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                               ConfigurationComponent config, ObjectMapper mapper, ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.store = store;
  }
}
