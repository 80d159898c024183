package com.ixsadex.hadoop;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.pipeline.index.IndexPipelineModule;
import com.ixsadex.apollo.pipeline.index.IndexStageModule;
import com.ixsadex.apollo.service.CLIGuiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's injector inside a Hadoop task JVM, pointed at the given ZooKeeper, so that the
 * index stages (and what they need) can be built there. Started once per JVM.
 */
public class ApolloDependencies {
  public static final String ZOOKEEPER_CONNECT = "com.ixsadex.apollo.zookeeper.connect";
  /**
   * One per JVM, guarded by the synchronized start.
   */
  private static Injector injector;

  public static synchronized void start(String zkConnect) throws Exception {
    // Later calls are ignored, whatever their zkConnect: the first address stays in effect.
    if (injector == null) {
      List<Module> modules = new ArrayList<Module>(CLIGuiceContext.defaultModules());
      modules.add(new IndexPipelineModule());
      modules.add(new IndexStageModule());
      injector = new Context(modules, zkConnect).startInjector();
    }
  }

  public static <T> T getInstance(Class<T> clazz) {
    // Only valid after start. Before it, injector is null and this throws NullPointerException.
    return injector.getInstance(clazz);
  }

  private static class Context extends CLIGuiceContext {
    private final String zkConnect;

    Context(List<? extends Module> modules, String zkConnect) {
      super(modules);
      this.zkConnect = zkConnect;
    }

    @Override
    protected void installConfiguration() {
      super.installConfiguration();
      // Set after the inherited configuration is installed, so this address is the one used.
      getConfiguration().setProperty(ZOOKEEPER_CONNECT, zkConnect);
    }

    Injector startInjector() throws Exception {
      // init builds the injector; start runs only once it exists.
      Injector res = init();
      start();
      return res;
    }
  }
}
