package com.ixsadex.apollo.common.models;

/**
 * A Solr installation that collections live in: a SolrCloud cluster reached through its ZooKeeper, or a single
 * Solr server.
 */
public class SearchCluster {
  public String id;
  /**
   * SolrCloud: the ZooKeeper connect string (host:port[,host:port...][/chroot]); standalone: the Solr base URL
   * (http://host:port/solr).
   */
  public String connectString;
  /**
   * A new cluster is SolrCloud unless set otherwise, and only then is connectString read as a
   * ZooKeeper string.
   */
  public boolean cloud = true;
  /**
   * SolrCloud: the config set that a collection created without a config name gets a copy of.
   */
  public String templateConfigName;

  public SearchCluster() {
  }

  public SearchCluster(String id, String connectString, boolean cloud, String templateConfigName) {
    this.id = id;
    this.connectString = connectString;
    this.cloud = cloud;
    this.templateConfigName = templateConfigName;
  }

  public String getId() {
    return id;
  }

  public boolean isCloud() {
    return cloud;
  }
}
