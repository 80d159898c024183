package com.ixsadex.apollo.common.models;

/**
 * Figures of a collection's Solr collection: documents, search requests served, index size, and search
 * requests per second since its cores started.
 */
public class CollectionMetrics {
  public long documentCount;
  public long requestCount;
  public long sizeInBytes;
  public double qps;

  public long getDocumentCount() {
    return documentCount;
  }

  public long getRequestCount() {
    return requestCount;
  }

  public long getSizeInBytes() {
    return sizeInBytes;
  }

  /**
   * Requests per second averaged since the cores started, not a current rate.
   */
  public double getQps() {
    return qps;
  }
}
