package com.ixsadex.hadoop.cache;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ships small files to the tasks of a job through Hadoop's distributed cache, by name.
 */
public class DistributedCacheHandler {
  private static final Logger log = LoggerFactory.getLogger(DistributedCacheHandler.class);

  /** Adds the file to the job's cache and records its URI in the job conf under name. */
  public static void addFileToCache(JobConf conf, Path path, String name) throws IOException {
    // Qualified, so the recorded URI carries scheme and authority, e.g. file:/tmp/p.json, instead
    // of a path relative to this process.
    URI uri = path.getFileSystem(conf).makeQualified(path).toUri();
    DistributedCache.addCacheFile(uri, conf);
    // Recording the URI under name is what lets getFileFromCache find the file by name alone.
    conf.set(name, uri.toString());
  }

  /**
   * In a task: the text of the cached file recorded under name; "" when it is not among the
   * task's local cache files, null on error.
   */
  public static String getFileFromCache(JobConf conf, String name) {
    try {
      // An unset name makes Path throw, so the result is null. Only the file name is compared: of
      // two cached files sharing a name, the first local match wins.
      String fileName = new Path(conf.get(name)).getName();
      Path[] localFiles = DistributedCache.getLocalCacheFiles(conf);
      // Null when the task has no local cache files at all.
      if (localFiles != null) {
        for (Path local : localFiles) {
          if (local.getName().equals(fileName)) {
            // The file is read as UTF-8.
            return new String(Files.readAllBytes(Paths.get(local.toUri().getPath())), StandardCharsets.UTF_8);
          }
        }
      }
      return "";
    } catch (Exception e) {
      log.error("Error reading cached file '" + name + "': " + e.getMessage(), e);
      // null tells a failure apart from "", which means not found.
      return null;
    }
  }
}
