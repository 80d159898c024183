package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.curator.utils.ZKPaths;

/**
 * Resources stored as blobs in the service's ZooKeeper: the location is the blob's name under
 * {@link #BLOB_PATH}, e.g. "colours.lst" is the data of the znode /blobs/colours.lst.
 */
@Singleton
public class BlobStoreResourceLoader implements ResourceLoader {
  public static final String BLOB_PATH = "/blobs";
  private final CuratorComponent curator;

  @Inject
  public BlobStoreResourceLoader(CuratorComponent curator) {
    this.curator = curator;
  }

  @Override
  public boolean exists(String location) throws IOException {
    try {
      // checkExists returns a null Stat when the znode is absent.
      return curator.get().checkExists().forPath(ZKPaths.makePath(BLOB_PATH, location)) != null;
    } catch (Exception e) {
      // Any Curator failure becomes an IOException.
      throw new IOException("Could not look up blob " + location, e);
    }
  }

  @Override
  public InputStream get(String location) throws IOException {
    try {
      // The whole blob is read into memory. A missing blob throws here rather than returning null.
      return new ByteArrayInputStream(curator.get().getData().forPath(ZKPaths.makePath(BLOB_PATH, location)));
    } catch (Exception e) {
      throw new IOException("Could not read blob " + location, e);
    }
  }
}
