/*
 * Holds the four values that pick a JDBC data source. Equality and hash both use all four and
 * accept nulls, so two descriptors that differ in any one value, even only the password, are
 * distinct.
 */
package com.ixsadex.apollo.sql;

import java.util.Objects;

/**
 * What identifies a JDBC data source: driver class, JDBC URL and credentials. Equal descriptors share one pool.
 */
public class DataSourceDescriptor {

  private final String driver;
  private final String connection;
  private final String username;
  private final String password;

  public DataSourceDescriptor(String driver, String connection, String username, String password) {
    this.driver = driver;
    this.connection = connection;
    this.username = username;
    this.password = password;
  }

  public String getDriver() {
    return driver;
  }

  /**
   * @return the JDBC URL
   */
  public String getConnection() {
    return connection;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public boolean equals(Object o) {
    // This also returns false for null, because instanceof fails on it.
    if (!(o instanceof DataSourceDescriptor)) {
      return false;
    }
    DataSourceDescriptor d = (DataSourceDescriptor) o;
    return Objects.equals(driver, d.driver) && Objects.equals(connection, d.connection) && Objects.equals(username, d.username)
        && Objects.equals(password, d.password);
  }

  @Override
  public int hashCode() {
    // Built from the same four fields as equals, so equal descriptors hash alike.
    return Objects.hash(driver, connection, username, password);
  }
}
