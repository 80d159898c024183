package com.ixsadex.apollo.pipeline.index.stages;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.BlobStoreResourceLoader;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.hadoop.ApolloDependencies;
import com.ixsadex.hadoop.pipeline.PipelineProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;

/**
 * Runs index stages as a Hadoop job does: the stages come from ApolloDependencies' injector and
 * the pipeline from JSON. Stages are given as JSON in which ' stands for ", or built by stage().
 * Resources are blobs in the service's ZooKeeper, under names unique to this run.
 */
public final class StageTests {
  /**
   * One random prefix per JVM, so the blob names and pipeline ids of this run do not collide with
   * other runs that share the same ZooKeeper.
   */
  private static final String PREFIX = "e-test-" + UUID.randomUUID() + "-";
  /**
   * Holds every name that putBlob stored, so deleteBlobs can remove them. The list is static, so
   * it is shared by all test classes in the JVM.
   */
  private static final List<String> blobs = new ArrayList<String>();

  private StageTests() {
  }

  private static CuratorFramework curator() throws Exception {
    ApolloDependencies.start(System.getProperty("solr.zkhost", "127.0.0.1:9983"));
    return ApolloDependencies.getInstance(CuratorComponent.class).get();
  }

  public static List<PipelineDocument> run(PipelineDocument doc, String... stages) throws Exception {
    // The dependencies must be started before the processor is built from the config.
    curator();
    // Only the wrapper passes through json(); the stages are joined as given, so callers must
    // already use double quotes.
    String json = json("{'pipeline':{'id':'" + PREFIX + UUID.randomUUID() + "'},'stages':[") + String.join(",", stages) + "]}";
    return PipelineProcessor.createProcessorFromConfig(json).processDocument(doc);
  }

  public static String json(String singleQuoted) {
    // Every single quote becomes a double quote, so no value can hold an apostrophe.
    return singleQuoted.replace('\'', '"');
  }

  public static String stage(Object... keysAndValues) throws Exception {
    Map<Object, Object> map = new LinkedHashMap<Object, Object>();
    // Arguments are read as key/value pairs in order, and a repeated key keeps its last value. An
    // odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return PipelineProcessor.toJSON(map);
  }

  /** Stores a blob and returns its name. */
  public static String putBlob(String name, byte[] data) throws Exception {
    String blob = PREFIX + name;
    // Parent nodes under BLOB_PATH are created if absent. Creating a name that already exists
    // fails, so no name is recorded for it.
    curator().create().creatingParentsIfNeeded().forPath(ZKPaths.makePath(BlobStoreResourceLoader.BLOB_PATH, blob), data);
    blobs.add(blob);
    return blob;
  }

  public static void deleteBlobs() throws Exception {
    for (String blob : blobs) {
      curator().delete().forPath(ZKPaths.makePath(BlobStoreResourceLoader.BLOB_PATH, blob));
    }
    // The list is cleared only after every delete succeeds; if one throws, the names stay.
    blobs.clear();
  }

  /** The innermost cause, as text. */
  public static String rootCause(Throwable e) {
    while (e.getCause() != null) {
      e = e.getCause();
    }
    return e.toString();
  }
}
