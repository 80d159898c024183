/*
 * Guice module, auto-bound as a singleton, that resolves every ResourceLoader injection to
 * BlobStoreResourceLoader.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.AbstractModule;
import com.ixsadex.apollo.component.BlobStoreResourceLoader;
import com.ixsadex.apollo.component.ResourceLoader;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class IndexPipelineModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(ResourceLoader.class).to(BlobStoreResourceLoader.class);
  }
}
