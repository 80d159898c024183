/*
 * Tells the auto-loading base which classes to bind. It binds classes carrying the stages
 * package's Stage annotation that are IndexStage subclasses.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.service.AutoLoadingModule;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;

/**
 * Binds every {@literal @}Stage index stage class into the set of index stages.
 */
@AutoBindSingleton
public class IndexStageModule extends AutoLoadingModule {
  @Override
  protected Collection<Class<? extends Annotation>> getAnnotationsToScanFor() {
    // This Stage is the annotation from the stages package, not the Stage interface of the
    // pipeline package.
    return Collections.<Class<? extends Annotation>>singletonList(Stage.class);
  }

  @Override
  protected TypeLiteral<?> getBaseClass() {
    // The anonymous subclass keeps the wildcard generic type at runtime, which a plain Class
    // literal cannot express.
    return new TypeLiteral<IndexStage<? extends StageConfig>>() {};
  }
}
